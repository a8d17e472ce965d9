package com.velbetra.agent.forms.FileExplorer;

import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velbetra.agent.forms.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * File browser screen. It shows one folder at a time, starting at the external-storage root;
 * every folder opened below it is one entry on the fragment back stack, so Back goes up one
 * level. A tap on a file, or a long press on any entry, ends the selection through
 * onFileSelectionFinished with result 1; Back at the root ends it with result 0.
 */
public class FileExplorer extends FragmentActivity {

	protected FragmentManager mFragmentManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fe_main_activity);

		mFragmentManager = getSupportFragmentManager();
		mFragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				showCurrentPath();
			}
		});

		// Fragments come back on their own after a restart only when the state was saved.
		if (mFragmentManager.findFragmentById(R.id.fe_folder_container) == null) {
			mFragmentManager.beginTransaction()
					.add(R.id.fe_folder_container, FolderFragment.newInstance(getRootFolder()))
					.commit();
		}
	}

	/**
	 * The folder the browser opens at.
	 */
	protected File getRootFolder() {
		File root = Environment.getExternalStorageDirectory();
		return root != null ? root : new File("/");
	}

	/**
	 * Called with 1 and the chosen entry when the user picks one, and with 0 and null when the
	 * user leaves the root folder with Back. This default returns the same result code and
	 * closes the screen.
	 */
	protected void onFileSelectionFinished(int result, File file) {
		setResult(result);
		finish();
	}

	@Override
	public void onBackPressed() {
		if (mFragmentManager.getBackStackEntryCount() > 0) {
			super.onBackPressed();
		} else {
			onFileSelectionFinished(0, null);
		}
	}

	/**
	 * Opens a sub-folder as a new back-stack entry.
	 */
	protected void openFolder(File folder) {
		mFragmentManager.beginTransaction()
				.replace(R.id.fe_folder_container, FolderFragment.newInstance(folder))
				.addToBackStack(folder.getAbsolutePath())
				.commit();
	}

	void onEntryClick(File entry) {
		if (entry.isDirectory()) {
			openFolder(entry);
		} else {
			onFileSelectionFinished(1, entry);
		}
	}

	void onEntryLongClick(File entry) {
		onFileSelectionFinished(1, entry);
	}

	void showCurrentPath() {
		TextView pathView = (TextView) findViewById(R.id.fe_current_path);
		FolderFragment current = (FolderFragment) mFragmentManager.findFragmentById(R.id.fe_folder_container);
		if (pathView != null && current != null) {
			pathView.setText(current.getFolder().getAbsolutePath());
		}
	}

	/**
	 * Entries of a folder: sub-folders first, then files, each group by name ignoring case. An
	 * unreadable folder gives an empty list.
	 */
	static List<File> listFolder(File folder) {
		File[] entries = folder.listFiles();
		if (entries == null) {
			return new ArrayList<File>();
		}
		List<File> result = new ArrayList<File>(Arrays.asList(entries));
		Collections.sort(result, new Comparator<File>() {
			@Override
			public int compare(File left, File right) {
				if (left.isDirectory() != right.isDirectory()) {
					return left.isDirectory() ? -1 : 1;
				}
				return left.getName().compareToIgnoreCase(right.getName());
			}
		});
		return result;
	}

	/**
	 * The list of one folder.
	 */
	public static class FolderFragment extends ListFragment {

		private static final String ARG_FOLDER = "Folder";

		public static FolderFragment newInstance(File folder) {
			FolderFragment fragment = new FolderFragment();
			Bundle args = new Bundle();
			args.putString(ARG_FOLDER, folder.getAbsolutePath());
			fragment.setArguments(args);
			return fragment;
		}

		public File getFolder() {
			return new File(getArguments().getString(ARG_FOLDER));
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			setListAdapter(new ArrayAdapter<File>(getActivity(), android.R.layout.simple_list_item_2,
					android.R.id.text1, listFolder(getFolder())) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View row = super.getView(position, convertView, parent);
					File entry = getItem(position);
					((TextView) row.findViewById(android.R.id.text1)).setText(
							entry.isDirectory() ? entry.getName() + File.separator : entry.getName());
					((TextView) row.findViewById(android.R.id.text2)).setText(
							entry.isDirectory() ? "" : Formatter.formatShortFileSize(getContext(), entry.length()));
					return row;
				}
			});

			getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					((FileExplorer) getActivity()).onEntryLongClick((File) parent.getItemAtPosition(position));
					return true;
				}
			});

			((FileExplorer) getActivity()).showCurrentPath();
		}

		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {
			((FileExplorer) getActivity()).onEntryClick((File) l.getItemAtPosition(position));
		}
	}
}
