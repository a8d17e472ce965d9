/*
 * Displays an HTML report that is passed in the form context as ReportData, and prints it through
 * an external printing app. Printing writes the report to a uniquely named temp HTML file after
 * clearing earlier ones, then sends it to that app through a FileProvider URI. If the app is
 * missing, the user is offered to install it from the app store.
 */
package com.velbetra.agent.forms;

import Common.CmnUtil;

import SyncClient.Common.FileHelper;
import SyncClient.MnGlobals;
import SyncClient.Parameters;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.velbetra.agent.FormEngine.FormElement;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.UUID;

public class ReportViewer extends MnBaseForm
{
    private static Parameters pars = MnGlobals.getInstance().Pars;
    private WebView webView;
    /**
     * Package name of the external printing app, used to check that it is installed, to target the
     * view intent and to build the store link.
     */
    private static final String COM_DYNAMIXSOFTWARE_PRINTERSHARE = "com.dynamixsoftware.printershare";

    public ReportViewer()
    {
        layoutId = R.layout.report_viewer;
    }

    @Override
    public void onResolveView()
    {
        super.onResolveView();

        webView = (WebView) findViewById(R.id.webview);
        // Without ReportData the web view stays empty and the zoom settings are left unchanged.
        if (formContext.get("ReportData") != null)
        {
            String uriEscapeData = uriEscape((String) formContext.get("ReportData"));
            // loadData treats the string as data URI content, where % and # have special meaning,
            // so they are escaped first.
            webView.loadData(uriEscapeData, "text/html; charset=UTF-8", null);
            WebSettings webSettings = webView.getSettings();
            webSettings.setSupportZoom(true);
            webSettings.setBuiltInZoomControls(true);
        }
    }

    // '%' must be escaped before '#', otherwise the produced "%23" gets escaped again
    private String uriEscape(String reportData)
    {
        // For example "50% #1" becomes "50%25 %231".
        return reportData.replaceAll("%", "%25").replaceAll("#", "%23");
    }

    @Override
    public void onPrintReport(FormElement element) throws Exception
    {
        // When the printing app is missing the user is asked to install it, and printing does not
        // start.
        if (!isPrintingInstalled())
        {
            CmnUtil.showQuestionDialog(this, formManager.str("dbr_install_printing"), new CmnUtil.DialogCallback()
            {
                @Override
                public void onDialogSelect(boolean isSuccess)
                {
                    if (isSuccess)
                        installFromMarket();
                }
            });
        }
        else
        {
            String tempFileName = saveReport();
            startPrintingIntent(tempFileName);
        }
    }

    private void startPrintingIntent(String tempFileName)
    {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setPackage(COM_DYNAMIXSOFTWARE_PRINTERSHARE);
        // The temp file is shared as a content URI under the authority package name plus
        // .fileprovider, which must match a provider the app declares; the flag grants the
        // receiving app read access.
        i.setDataAndType(FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(tempFileName)), "text/html");
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(i);
    }

    private String saveReport() throws IOException
    {
        // Earlier report files that match the filter below are deleted before a new one is
        // written.
        ClearTempFiles();
        String report = (String) formContext.get("ReportData");
        // A random UUID keeps each name unique: TempPath followed by _, the UUID and .html.
        String tempFileName = String.format("%s_%s.html", pars.TempPath, UUID.randomUUID());
        FileHelper.SaveFileString(tempFileName, report.toString());
        return tempFileName;
    }

    private void ClearTempFiles()
    {
        FilenameFilter filter = new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String name)
            {
                String lowerName = name.toLowerCase();
                // Matches names that start with an underscore and end in .html; names built by
                // saveReport have this shape when TempPath ends in a path separator.
                return lowerName.startsWith("_") && lowerName.endsWith(".html");
            }
        };
        FileHelper.deleteFiles(pars.TempPath, filter);
    }

    private boolean isPrintingInstalled()
    {
        boolean installed = false;
        try
        {
            // The lookup throws NameNotFoundException when the package is not installed, which
            // leaves installed false.
            getPackageManager().getApplicationInfo(COM_DYNAMIXSOFTWARE_PRINTERSHARE, 0);
            installed = true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }
        return installed;
    }

    private void installFromMarket()
    {
        // Opens the store page for the printing app through a market URI.
        Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(String.format("market://details?id=%s",
                COM_DYNAMIXSOFTWARE_PRINTERSHARE)));
        startActivity(goToMarket);
    }

}
