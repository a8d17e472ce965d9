/*
 * Checks that the queue database file is absent after start-up and is created when the first
 * command is placed. The item must read back with its key, name, description and placed status,
 * and its stored bytes must begin with their own length. A separate QueueDatabaseInitializer then
 * opens the same file and must find the row, with no attempts made.
 */
package com.velbetra.agent.forms.OnSyncService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import BradeRio.onSyncCommands.OnSyncCommand;

import SyncClient.MnGlobals;

import com.velbetra.agent.DataItem.DataTable;
import com.velbetra.agent.Helpers.VelbetraApplication;

import android.app.Application;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class PersistentQueueTest {

	/** The app's start-up: globals and storage paths. */
	@Before
	public void startApp() throws Exception {
		VelbetraApplication.Initialize(RuntimeEnvironment.getApplication());
	}

	@Test
	public void queueDatabaseIsCreatedOnFirstOpenAndKeepsPlacedCommand() throws Exception {
		File file = new File(MnGlobals.getInstance().Pars.GetQueueDatabaseName());
		// This assertion needs a storage path that no earlier run has left a queue file in.
		assertFalse(file.exists());

		OnSyncCommand command = new OnSyncCommand("UploadPhoto");
		command.setKey("photo-17");
		command.setDescription("Витрина", true);
		PersistentQueue queue = new PersistentQueue();
		queue.placeSyncCommand(command);

		ArrayList<QueueItem> items = queue.getItems();
		assertEquals(1, items.size());
		assertEquals("photo-17", items.get(0).Id);
		assertEquals("UploadPhoto", items.get(0).Title);
		assertEquals("Витрина", items.get(0).Description);
		assertEquals(PersistentQueue.QUEUE_ITEM_PLACED, items.get(0).Status);
		// The stored command starts with its own total length, little-endian.
		byte[] data = queue.getBinaryData("photo-17");
		// "& 0xff" turns each signed byte into 0..255 before shifting. For example, a 300-byte
		// blob would begin 0x2C, 0x01, 0x00, 0x00: 0x2C | 0x01 << 8 is 300.
		assertEquals(data.length, (data[0] & 0xff) | (data[1] & 0xff) << 8 | (data[2] & 0xff) << 16 | (data[3] & 0xff) << 24);

		// A second initializer over the file written above. The null return and the surviving row
		// show that opening an existing file keeps its data.
		QueueDatabaseInitializer reopened = new QueueDatabaseInitializer();
		assertNull(reopened.initQueueDatabase());
		DataTable rows = reopened.getDatabase().get_mn_table("select Id, Status, AttemptCount from UploadQueue");
		assertEquals(1, rows.Rows().size());
		assertEquals("photo-17", rows.Rows().get(0).get(0));
		// AttemptCount is 0 for a command that has never been sent.
		assertEquals(0, rows.Rows().get(0).get(2));
		reopened.getDatabase().close();
	}
}
