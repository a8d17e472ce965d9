package android.support.v4.preference;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * The app's own preference page on a support Fragment, so that settings pages can sit in a
 * FragmentPagerAdapter. A page inflates its preference XML with addPreferencesFromResource, shows
 * it in a list, carries a tab title, and writes the edited values back in savePreferences.
 *
 * The view is the layout set in _layoutId, which must hold a ListView with the id
 * android.R.id.list, or else a plain list. The preference tree is run by the platform's
 * PreferenceManager, whose members for this use are not public and are reached by reflection.
 */
public abstract class PreferenceFragment extends Fragment {
	private static final int FIRST_REQUEST_CODE = 100;

	/** Layout of the page; 0 shows a plain list. */
	protected int _layoutId = 0;

	private String title;
	private PreferenceManager preferenceManager;
	private ListView list;
	private boolean havePrefs;
	private boolean initDone;

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Writes the values shown on the page back to where they belong.
	 */
	public abstract void savePreferences();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferenceManager = newPreferenceManager(getActivity(), FIRST_REQUEST_CODE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (_layoutId != 0)
			return inflater.inflate(_layoutId, container, false);
		ListView listView = new ListView(getActivity());
		listView.setId(android.R.id.list);
		return listView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (havePrefs)
			bindPreferences();
		initDone = true;
	}

	@Override
	public void onStop() {
		super.onStop();
		callManager("dispatchActivityStop", new Class<?>[0]);
	}

	@Override
	public void onDestroyView() {
		list = null;
		initDone = false;
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		callManager("dispatchActivityDestroy", new Class<?>[0]);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		callManager("dispatchActivityResult", new Class<?>[] { int.class, int.class, Intent.class },
				requestCode, resultCode, data);
	}

	public PreferenceManager getPreferenceManager() {
		return preferenceManager;
	}

	public PreferenceScreen getPreferenceScreen() {
		return (PreferenceScreen) callManager("getPreferenceScreen", new Class<?>[0]);
	}

	public void setPreferenceScreen(PreferenceScreen screen) {
		Object changed = callManager("setPreferences", new Class<?>[] { PreferenceScreen.class }, screen);
		if (Boolean.TRUE.equals(changed) && screen != null) {
			havePrefs = true;
			if (initDone)
				bindPreferences();
		}
	}

	/**
	 * Adds the preferences of the XML resource to the page.
	 */
	public void addPreferencesFromResource(int preferencesResId) {
		setPreferenceScreen((PreferenceScreen) callManager("inflateFromResource",
				new Class<?>[] { android.content.Context.class, int.class, PreferenceScreen.class },
				getActivity(), preferencesResId, getPreferenceScreen()));
	}

	/**
	 * The preference with the key, or null.
	 */
	public Preference findPreference(CharSequence key) {
		return preferenceManager == null ? null : preferenceManager.findPreference(key);
	}

	public ListView getListView() {
		ensureList();
		return list;
	}

	private void bindPreferences() {
		PreferenceScreen screen = getPreferenceScreen();
		if (screen != null)
			screen.bind(getListView());
	}

	private void ensureList() {
		if (list != null)
			return;
		View root = getView();
		if (root == null)
			throw new IllegalStateException("The preference page has no view yet");
		View listView = root.findViewById(android.R.id.list);
		if (!(listView instanceof ListView))
			throw new RuntimeException("The preference page layout must hold a ListView with the id android.R.id.list");
		list = (ListView) listView;
	}

	private static PreferenceManager newPreferenceManager(Activity activity, int firstRequestCode) {
		try {
			Constructor<PreferenceManager> c = PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
			c.setAccessible(true);
			return c.newInstance(activity, firstRequestCode);
		} catch (Exception e) {
			throw new IllegalStateException("Cannot create a PreferenceManager", e);
		}
	}

	private Object callManager(String name, Class<?>[] types, Object... args) {
		if (preferenceManager == null)
			return null;
		try {
			Method m = PreferenceManager.class.getDeclaredMethod(name, types);
			m.setAccessible(true);
			return m.invoke(preferenceManager, args);
		} catch (Exception e) {
			throw new IllegalStateException("PreferenceManager." + name + " failed", e);
		}
	}
}
