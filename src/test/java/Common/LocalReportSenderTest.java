/*
 * Sending a crash report through LocalReportSender writes its fields to the local exception log
 * and, while the OnSync server runs, stores one dump file on that server. Once the server is
 * stopped, the same send adds a CMD_CRASH_DUMP command to the persistent queue instead. The queue
 * database is cleared before and after each test, so the item count read here cannot include items
 * from another run. The server keeps its files in a JUnit temporary folder, which is deleted after
 * the test.
 */
package Common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import BradeRio.Infrastructure.CommandEx;

import android.app.Application;

import com.velbetra.agent.forms.OnSyncService.PersistentQueue;
import com.velbetra.agent.forms.OnSyncService.LongTaskServiceTest;
import com.velbetra.agent.forms.OnSyncService.QueueItem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.server.OnSyncServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocalReportSenderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // The queue is cleared on both sides of each test so crash dumps queued by one run cannot
        // shift the item count another run compares against.
        LongTaskServiceTest.forgetQueueDatabase();
    }

    @After
    public void tearDown() throws Exception {
        LongTaskServiceTest.forgetQueueDatabase();
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void dumpIsLoggedSentAndQueuedWhenTheServerIsGone() throws Exception {
        File data = tmp.newFolder("onsync");
        // The test reads the server's address back through getUrl instead of assuming a port.
        OnSyncServer server = new OnSyncServer(0, data);
        server.start();
        // Globals are pointed at this server's URL before the sender is built, so the first send
        // can reach it.
        com.velbetra.agent.forms.OnSyncService.OnSyncDirectConnectorTest.initGlobals(server.getUrl());
        CrashReportData report = new CrashReportData();
        report.put(ReportField.STACK_TRACE, "java.lang.IllegalStateException: first");
        LocalReportSender sender = new LocalReportSender(RuntimeEnvironment.getApplication());

        sender.send(report);

        // Both the log and the dump hold each field as "[FIELD] = value", which is the form both
        // checks look for.
        String log = read(new File(LocalReportSender.pars.getExceptionLogFile()));
        assertTrue(log.contains("[STACK_TRACE] = java.lang.IllegalStateException: first"));
        // Exactly one file under dumps means the first send produced a single dump on the server.
        File[] dumps = new File(data, "dumps").listFiles();
        assertEquals(1, dumps.length);
        assertTrue(read(dumps[0]).contains("[STACK_TRACE] = java.lang.IllegalStateException: first"));

        // With the server gone, the second send cannot be delivered, and that is the path that has
        // to fall back to the queue.
        server.stop();
        report.put(ReportField.STACK_TRACE, "java.lang.IllegalStateException: second");
        PersistentQueue queue = new PersistentQueue();
        // The count is taken just before the send, so the check below proves exactly one item was
        // added.
        int before = queue.getItems().size();
        sender.send(report);

        assertEquals(before + 1, queue.getItems().size());
        String queued = null;
        // Each item's binary data is decoded as a CommandEx and its raw payload as UTF-8. Only the
        // item carrying the second stack trace sets queued, so a different leftover item cannot
        // satisfy the check.
        for (QueueItem item : queue.getItems()) {
            CommandEx cmd = new CommandEx(queue.getBinaryData(item.Id));
            String text = new String(cmd.getCurrentRawData(), StandardCharsets.UTF_8);
            if (text.contains("IllegalStateException: second")) queued = cmd.getCommandName();
        }
        assertEquals("CMD_CRASH_DUMP", queued);
    }
}
