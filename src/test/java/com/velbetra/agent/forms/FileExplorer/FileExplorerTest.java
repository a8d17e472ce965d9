/*
 * Checks FileExplorer against Robolectric's external storage directory, which is filled with empty
 * files made by touch. The first test reads the names held by the folder fragment's list adapter.
 * It taps the folder to walk in, which adds one back-stack entry and updates the path label, and
 * then uses back to return to the root listing. The second test checks the two ways the activity
 * finishes: a tap on a file sets result code 1, and back at the root sets 0.
 */
package com.velbetra.agent.forms.FileExplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velbetra.agent.forms.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileExplorerTest {

    private static File touch(File file) throws Exception {
        // Opening and closing a stream leaves an empty file, or truncates an existing one.
        new FileOutputStream(file).close();
        return file;
    }

    private static List<String> shownNames(FileExplorer activity) {
        // Both helpers read from the fragment now in fe_folder_container, so they see whichever
        // folder is shown after a navigation.
        FileExplorer.FolderFragment fragment = (FileExplorer.FolderFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.fe_folder_container);
        ListAdapter adapter = fragment.getListView().getAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((File) adapter.getItem(i)).getName());
        }
        return names;
    }

    private static ListView shownList(FileExplorer activity) {
        return ((FileExplorer.FolderFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fe_folder_container)).getListView();
    }

    @Test
    public void listsFoldersFirstAndWalksIntoAndOutOfThem() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        root.mkdirs();
        touch(new File(root, "b.txt"));
        touch(new File(root, "A.csv"));
        File docs = new File(root, "docs");
        docs.mkdir();
        touch(new File(docs, "order.pdf"));

        FileExplorer activity = Robolectric.buildActivity(FileExplorer.class).setup().get();

        // The folder comes before the files, and the files follow as A.csv, then b.txt.
        assertEquals(List.of("docs", "A.csv", "b.txt"), shownNames(activity));

        shadowOf(shownList(activity)).performItemClick(0);
        // The tap commits a fragment change, so the looper must run before the list shows the new
        // folder.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(List.of("order.pdf"), shownNames(activity));
        assertEquals(docs.getAbsolutePath(),
                ((TextView) activity.findViewById(R.id.fe_current_path)).getText().toString());
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());

        activity.onBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(List.of("docs", "A.csv", "b.txt"), shownNames(activity));
    }

    @Test
    public void fileTapReturnsOneAndBackAtRootReturnsZero() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        root.mkdirs();
        touch(new File(root, "report.xls"));

        ActivityController<FileExplorer> picked = Robolectric.buildActivity(FileExplorer.class).setup();
        // Item 0 is report.xls only while root holds no folder, since folders are listed first;
        // the file tap finishes the activity without idling the looper.
        shadowOf(shownList(picked.get())).performItemClick(0);
        assertTrue(picked.get().isFinishing());
        assertEquals(1, shadowOf(picked.get()).getResultCode());

        ActivityController<FileExplorer> left = Robolectric.buildActivity(FileExplorer.class).setup();
        left.get().onBackPressed();
        assertTrue(left.get().isFinishing());
        assertEquals(0, shadowOf(left.get()).getResultCode());
    }
}
