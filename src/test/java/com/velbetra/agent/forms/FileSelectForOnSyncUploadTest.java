/*
 * Drives the file-select form end to end. The test seeds a form setting and a stored query, writes
 * a text file to external storage, puts a PersonId parameter into the application context and
 * opens the form. It then clicks that file in the form's folder list. It checks that the form
 * finishes with result code 1 and that the persistent queue gained one item. That item, parsed
 * back, must be an UploadPersonFile command for the file's name that carries a PersonId parameter.
 * Items already queued before the form opened do not change the outcome, because the check is a
 * difference from the earlier count.
 */
package com.velbetra.agent.forms;

import static com.velbetra.agent.forms.BarCodeScan.CaptureActivityTest.exec;
import static com.velbetra.agent.forms.BarCodeScan.CaptureActivityTest.initApplication;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import BradeRio.Infrastructure.CommandEx;
import BradeRio.onSyncCommands.OnSyncCommand;
import BradeRio.onSyncCommands.TransferCommandParser;

import Common.CmnUtil;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import com.velbetra.agent.DataItem.DataKey;
import com.velbetra.agent.Helpers.VelbetraApplication;
import com.velbetra.agent.forms.FileExplorer.FileExplorer;
import com.velbetra.agent.forms.OnSyncService.PersistentQueue;
import com.velbetra.agent.forms.OnSyncService.QueueItem;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileSelectForOnSyncUploadTest {

    @Test
    public void pickedFileIsQueuedForUploadUnderTheFormKey() throws Exception {
        initApplication();
        // The label's ExtendedData "FileKey:PersonId" ties the form's settings to PersonId, the
        // parameter the final assertion expects to find in the queued command.
        exec("create table FormElementSettings (FormId text, ElementId text, ElementType text, ExtendedData text)");
        exec("insert into FormElementSettings (FormId, ElementId, ElementType, ExtendedData) values (?, ?, ?, ?)",
                "FileSelectForOnSyncUpload", "lblSettings", "Label", "FileKey:PersonId");
        // The form's settings are read through the stored query FormElementSettings.List. Its
        // #FormId# placeholder selects the row inserted above for FileSelectForOnSyncUpload.
        exec("insert into SQLQuery (SelectId, SelectStmt) values (?, ?)", "FormElementSettings.List",
                "select ElementId, ElementType, ExtendedData from FormElementSettings where FormId = #FormId#");
        VelbetraApplication.Current().getStorage().initialize();

        File root = Environment.getExternalStorageDirectory();
        // The file goes straight under the external storage root, where the folder list shows it.
        // Its name is what the click loop below searches for.
        FileOutputStream out = new FileOutputStream(new File(root, "visit.txt"));
        out.write("shelf photo notes".getBytes("UTF-8"));
        out.close();

        DataKey params = new DataKey();
        params.set("PersonId", "P-5");
        // The parameters are stored under the field name that CmnUtil derives from the form class.
        // The intent carries ParametersPassed = 1 alongside them.
        VelbetraApplication.Current().getContext().set(
                CmnUtil.getInputFormParamsFieldName(FileSelectForOnSyncUpload.class), params);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileSelectForOnSyncUpload.class)
                .putExtra("ParametersPassed", 1);
        // Counted before the activity starts, so the later check asks for exactly one new item
        // whatever the queue already held.
        int queuedBefore = new PersistentQueue().getItems().size();
        FileSelectForOnSyncUpload form = Robolectric.buildActivity(FileSelectForOnSyncUpload.class, intent).setup().get();
        // Idling the main looper runs work posted during setup, such as fragment creation, before
        // the list is read.
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = ((FileExplorer.FolderFragment) form.getSupportFragmentManager()
                .findFragmentById(R.id.fe_folder_container)).getListView();
        // position stays -1 if no row is visit.txt. If several rows matched, the last one would
        // win.
        int position = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((File) list.getAdapter().getItem(i)).getName().equals("visit.txt")) position = i;
        shadowOf(list).performItemClick(position);

        assertTrue(form.isFinishing());
        assertEquals(1, shadowOf(form).getResultCode());
        ArrayList<QueueItem> items = new PersistentQueue().getItems();
        assertEquals(queuedBefore + 1, items.size());
        // Each queued item is parsed back from its binary data and the last UploadPersonFile
        // command is kept. If none matches, command stays null and the getName call below throws.
        OnSyncCommand command = null;
        for (QueueItem item : items) {
            OnSyncCommand queued = new TransferCommandParser().Parse(new CommandEx(new PersistentQueue().getBinaryData(item.Id)));
            if (queued.getName().equals("UploadPersonFile")) command = queued;
        }
        assertEquals("UploadPersonFile", command.getName());
        assertEquals("visit.txt", command.getFileName());
        assertTrue(command.getParamsDictionary().containsKey("PersonId"));
    }
}
