/*
 * Writes sync diagnostics to log files named in the shared Parameters: transport packets, SQL text
 * and errors, and exceptions. Every write opens the file in append mode, writes UTF-8 bytes and
 * closes it again, and IOExceptions are printed and swallowed rather than passed on. Packet and
 * SQL logging go through AppendToLog and depend on LoggingOn, while exception and error logging
 * depend only on ExceptionLogFile being set. getErrorFileContent reads back the tail of the
 * exception log so it can be sent with a session start.
 */
package SyncClient;

import Common.ErrorReporter;

import SyncClient.Common.FileHelper;
import SyncClient.Exceptions.SqlSyncException;
import SyncClient.SyncPacket.SyncPacket;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Date;

public class LogHelper
{

    final static String br = "\r\n";

    /**
     * Captured once when the class loads, so MnGlobals.createInstance must have run by then;
     * otherwise getInstance returns null and class initialization fails, and a later
     * createInstance is not seen here.
     */
    static final Parameters pars = MnGlobals.getInstance().Pars;

    private static String separator = "-----------------------------------------------------";

    /**
     * Keeps one backup by copying the file to its name plus an underscore, e.g. sync.log to
     * sync.log_, then deletes it; a failed copy is printed and the delete still happens.
     */
    public static void ClearLogFile(String fileName)
    {
        final File file = new File(fileName);
        if (file.exists())
        {
            try
            {
                FileHelper.copy(fileName, fileName + "_");
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            file.delete();
        }
    }

    public static void AppendToLog(String fileName, String data)
    {
        if (pars.LoggingOn)
        {
            final File file = new File(fileName);

            try
            {
                // Create the file if it does not exist.
                if (!file.exists())
                {
                    file.createNewFile();
                }

                // Write the data.
                final FileOutputStream fos = new FileOutputStream(file, true);

                final byte[] info = data.getBytes("UTF-8");
                
                try
                {
                    fos.write(info, 0, info.length);
                }
                finally
                {
                    fos.close();
                }

            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
        }

    }

    /**
     * Unlike AppendToLog this is not gated by LoggingOn, so errors are written even with logging
     * off.
     */
    public static void AppendToErrorsLog(String fileName, String data)
    {
        final File file = new File(fileName);

        try
        {

            final FileOutputStream fos = new FileOutputStream(file, true);

            try
            {
                final byte[] info = data.getBytes("UTF-8");

                fos.write(info, 0, info.length);
            }
            finally
            {
                fos.close();
            }

        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
    }

    public static void AppendSyncPacket(SyncPacket sp, boolean client) throws IOException
    {
        if (pars.LoggingOn)
        {
            final String rawData = sp.GetUncompressedRawData();
            // Positional format: date first, then direction, message type, packet number and the
            // character length of the uncompressed data.
            final String header = String.format(">>>>>>>>>> %1$s Direction:%5$s Type:%2$s Packet:%3$s Length:%4$s", new Date(), sp.PacketDescriptor.getPacketMessageType().toString(),
                    sp.PacketDescriptor.Number, rawData.length(), client ? "Sent" : "Receive");

            AppendToLog(pars.TransportLogFile, header);
            AppendToLog(pars.TransportLogFile, br);
            AppendToLog(pars.TransportLogFile, rawData);
            AppendToLog(pars.TransportLogFile, br);
            // The extra line break leaves a blank line between packet records.
            AppendToLog(pars.TransportLogFile, "\r\n");
        }
    }

    /**
     * Goes through AppendToLog, so nothing is written when LoggingOn is false; the stack trace
     * goes to the exception log file, not the SQL log.
     */
    public static void SqlWriteError(SqlSyncException ex) throws IOException
    {

        final String header = LogHelper.separator + LogHelper.br;

        AppendToLog(pars.SqlLogFile, header);
        AppendToLog(pars.SqlLogFile, ex.toString());
        AppendToLog(pars.SqlLogFile, LogHelper.br);

        AppendToLog(pars.SqlLogFile, "\r\n");
        AppendToLog(pars.ExceptionLogFile, LogHelper.getStackTrace(ex));
    }

    public static void SqlWrite(String qry) throws IOException
    {
        if (pars.LoggingOn)
        {
            final String header = LogHelper.separator + LogHelper.br;

            AppendToLog(pars.SqlLogFile, header);
            AppendToLog(pars.SqlLogFile, qry);
            AppendToLog(pars.SqlLogFile, LogHelper.br);
        }
    }

    public static void ExceptionWrite(Throwable ex)
    {
        // Only a configured file name is required; the text itself comes from ErrorReporter.
        if (pars.ExceptionLogFile != null)
        {
            final String header = LogHelper.separator + LogHelper.br;
            AppendToErrorsLog(pars.ExceptionLogFile, header);
            AppendToErrorsLog(pars.ExceptionLogFile, ErrorReporter.getInstance().processException(ex));
            AppendToErrorsLog(pars.ExceptionLogFile, LogHelper.br);
        }
    }

    public static void ErrorWrite(String strMessage) throws IOException
    {
        if (pars.ExceptionLogFile != null)
        {
            final String header = (new Date()).toString() + LogHelper.br;
            AppendToErrorsLog(pars.ExceptionLogFile, header);
            AppendToErrorsLog(pars.ExceptionLogFile, strMessage);
            AppendToErrorsLog(pars.ExceptionLogFile, LogHelper.br);
            AppendToErrorsLog(pars.ExceptionLogFile, LogHelper.br);
        }
    }

    /**
     * For callers that cannot handle checked exceptions; anything thrown by ErrorWrite is dropped.
     */
    public static void ErrorWriteWithoutResultException(String strMessage)
    {
        try
        {
            ErrorWrite(strMessage);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Renders the trace into a string by printing it to a StringWriter.
     */
    public static String getStackTrace(Throwable e)
    {
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);
        final String stackTrace = result.toString();
        printWriter.close();
        return stackTrace;
    }

    public static String getErrorFileContent() throws IOException
    {
        // Stays null when no exception log is configured or the file does not exist.
        String s = null;
        if (pars.ExceptionLogFile != null)
        {

            final File file = new File(pars.ExceptionLogFile);
            if (file.exists())
            {

                final InputStream in = new FileInputStream(file);
                try
                {
                    int len = (int) file.length();
                    // Multiplication binds tighter than the shift, so the cap is 3 << 20, which is
                    // 3,145,728 bytes; a 5 MiB file skips its first 2 MiB and keeps the last 3
                    // MiB.
                    if (len > (3 * 1 << 20))
                    {
                        in.skip(len - (3 * 1 << 20));
                        len = (3 * 1 << 20);
                    }
                    final byte[] b = new byte[len];
                    // A single read may return fewer bytes, so it loops until len bytes arrive; on
                    // an early end of file the rest of b stays zero.
                    for (int total = 0; total < len;)
                    {

                        final int result = in.read(b, total, len - total);

                        if (result == -1)
                        {
                            break;
                        }
                        total += result;
                    }
                    return new String(b, "UTF-8");
                }
                finally
                {
                    in.close();
                }
            }
        }
        return s;
    }
}
