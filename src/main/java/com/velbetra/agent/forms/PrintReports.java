/*
 * Builds a printable report from a template fetched through a data method, lets the user preview
 * its pages, and sends the chosen pages and copy count to a Bluetooth printer. The Preview and
 * Print listeners both pass through isCreatedReport. If no pages exist yet, it stores the clicked
 * listener and starts createReport on a background thread. A successful render posts
 * startActionAfterCreateReport, which replays that click. Printing validates the copy and page
 * fields, checks the adapter, and then either prints over an existing static ConnectedThread or
 * opens a new one. The new thread's callbacks are wrapped in ConnectionThreadUIUpdater so that
 * only the current device's outcome reaches the screen. The shared state is pagesList,
 * quantityPagesInReport, numbersPagesForPrint, the single progressDialog field and the static
 * isShownErrorConnectionDialog flag.
 */
package com.velbetra.agent.forms;

import Common.CmnUtil;
import Common.PrintReportDataProvider;
import Common.UIMessenger;

import SyncClient.Common.FileHelper;
import SyncClient.LogHelper;
import SyncClient.MnGlobals;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velbetra.agent.Controls.ComboBox;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.DataItem.DataKey;
import com.velbetra.agent.FormEngine.FormElement;
import com.velbetra.agent.Helpers.VelbetraApplication;
import com.velbetra.agent.forms.PhotoGallery.PreviewPrintPhotoSwipeActivity;
import com.velbetra.mobile.printing.ConnectedThread;
import com.velbetra.mobile.printing.Helpers.ProgressDialogMultiThreadsController;
import com.velbetra.mobile.printing.PrinterOutput.EpsonFxWriter;
import com.velbetra.mobile.printing.PrinterOutput.IPrinterWriter;
import com.velbetra.mobile.printing.PrinterOutput.PclWriter;
import com.velbetra.mobile.printing.ReportRendering.BitmapDrawer;
import com.velbetra.mobile.printing.ReportRendering.CellDrawer;
import com.velbetra.mobile.printing.ReportRendering.IReportDrawer;
import com.velbetra.mobile.printing.ReportRendering.IReportOutput;
import com.velbetra.mobile.printing.ReportRendering.PageHandle;
import com.velbetra.mobile.printing.ReportRendering.ReportOutputBitmap;
import com.velbetra.mobile.printing.ReportRendering.ReportOutputText;
import com.velbetra.mobile.printing.ReportRendering.ReportRenderer;
import com.velbetra.mobile.printing.ReportRendering.ReportXmlStructureBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps the rendered pages and print settings between clicks. The connection thread and the
 * error-dialog flag are static, so they outlive a single instance of the form.
 */
public class PrintReports extends MnBaseForm {
    /**
     * Non-null means a connection has been started. A print click then prints over it directly
     * instead of connecting. closeBTConnection sets it back to null.
     */
    public static ConnectedThread bluetoothConnectThread;
    /**
     * Reloaded from the global parameters by setCurrentPrintersInfo on resolve, on every resume
     * and after each successful connection.
     */
    private String PRINTER_MAC_ADDRESS;
    private String PRINTER_NAME;
    private RelativeLayout settingsPanel;
    private View verticalDelimiter;
    private Button btnPreviewPortrait;
    private Button btnPrintingStartPortrait;
    private Button btnPreviewLandscape;
    private Button btnPrintingStartLandscape;
    private Button btnSearchDevicesPortrait;
    private Button btnSearchDevicesLandscape;
    private RelativeLayout buttonsPortraitLayout;
    private RelativeLayout buttonsLandscapeLayout;
    private EditText etCopyQuantity;
    private EditText etPagesForPrint;
    private TextView lblCopyQuantity;
    private TextView lblPagesForPrint;
    private TextView lblPrinterMacAddress;
    private TextView lblPrinterName;
    private TextView lblReportType;
    private TextView lblCurrentPrinter;
    private ComboBox cbReportType;
    private ProgressDialog progressDialog;
    private UIMessenger uiMessenger;
    /**
     * Checked with isMethodExists before use, and also used as the key for the DataItem that
     * returns the template text.
     */
    final private String STR_GET_TEMPLATE_METHOD = "CRMReportTemplate.GetTemplate";
    /**
     * Static and shared by every updater. It is true while the reboot question is on screen, and
     * while it is true, code-2 updaters and the plain connection-error alert stay silent. A back
     * press or handling the dialog answer sets it to false again.
     */
    private static boolean isShownErrorConnectionDialog = false;
    /**
     * Guards only the write of isShownErrorConnectionDialog in the fallback updater.
     */
    private final Object lock = new Object();

    /**
     * Render and connection threads post UI work through this handler instead of touching views
     * directly.
     */
    private final Handler updateUIHandler = new Handler();
    /**
     * Set by checkPrintSettings from the copy field and passed to printPCL with the pages.
     */
    private int printCopyQuantity = 1;
    /**
     * Holds 1-based page numbers, sorted and without duplicates once parsing succeeds.
     * startPrinting turns each number n into index n - 1 of pagesList.
     */
    private ArrayList<Integer> numbersPagesForPrint = new ArrayList<Integer>();
    /**
     * Taken from pagesList.size() after rendering. It is the upper bound for typed page numbers
     * and the range used for "All".
     */
    private int quantityPagesInReport;
    // Список страниц отчета
    private List<PageHandle> pagesList;
    /**
     * True while the background render runs, or permanently when the template method is missing.
     * While it is true, isCreatedReport reports the report as available and never starts a second
     * render.
     */
    private boolean _isCreatingReport = false;
    /**
     * When true, the success updater only stores the printer settings and skips printing.
     */
    private boolean _isOnlyConnect = false;
    /**
     * TemplateId of the last report whose build was started. A different TemplateId in the context
     * discards pagesList so the report is rebuilt.
     */
    private String _lastCreatedReportId = CmnUtil.EmptyString;
    /**
     * The click to replay once a build finishes successfully. It is cleared after being replayed.
     */
    private View.OnClickListener _onClickListenerAfterCreateReports;

    public PrintReports() {
        layoutId = R.layout.print_reports_layout;
    }

    /**
     * Looks up every view, creates the messenger, and applies the current orientation. It then
     * either blocks report creation (template method missing) or shows the stored printer and the
     * settings panel.
     */
    @Override
    public void onResolveView() {
        formActionBar.setTitle(MnGlobals.str("dbr_title_printreports"));
        formActionBar.setDisplayShowHomeEnabled(false);

        lblCopyQuantity = (TextView) findViewById(R.id.lblCopyQuantity);
        lblPagesForPrint = (TextView) findViewById(R.id.lblPagesForPrint);
        lblPrinterMacAddress = (TextView) findViewById(R.id.printerMacAddress);
        lblPrinterName = (TextView) findViewById(R.id.printerName);
        lblReportType = (TextView) findViewById(R.id.lblReportType);
        lblCurrentPrinter = (TextView) findViewById(R.id.lblCurrentPrinter);
        btnPreviewPortrait = (Button) findViewById(R.id.btnPreviewPortrait);
        btnPrintingStartPortrait = (Button) findViewById(R.id.btnPrintingStartPortrait);
        btnSearchDevicesPortrait = (Button) findViewById(R.id.btnPrinterSearchPortrait);
        btnPreviewLandscape = (Button) findViewById(R.id.btnPreviewLandscape);
        btnPrintingStartLandscape = (Button) findViewById(R.id.btnPrintingStartLandscape);
        btnSearchDevicesLandscape = (Button) findViewById(R.id.btnPrinterSearchLandscape);
        buttonsPortraitLayout = (RelativeLayout) findViewById(R.id.buttonsLayoutPortrait);
        buttonsLandscapeLayout = (RelativeLayout) findViewById(R.id.buttonsLayoutLandscape);
        verticalDelimiter = findViewById(R.id.delimiter_vertical);
        settingsPanel = (RelativeLayout) findViewById(R.id.printSettingsLayout);
        etCopyQuantity = (EditText) findViewById(R.id.etCopyQuantity);
        etPagesForPrint = (EditText) findViewById(R.id.etPagesForPrint);
        cbReportType = (ComboBox) findViewById(R.id.cbReportType);

        // The render thread shows its error messages through this messenger, which is built on the
        // UI handler.
        uiMessenger = new UIMessenger(updateUIHandler, this);

        // Applied here because onConfigurationChanged only reports later changes, not the starting
        // orientation.
        changeOrientation(getResources().getConfiguration().orientation);

        // With the flag forced on, a preview click finds pagesList null and only resets the page
        // field to the "not created" text.
        if (!CmnUtil.isMethodExists(STR_GET_TEMPLATE_METHOD)) {
            CmnUtil.showAlertMessage(PrintReports.this, String.format(MnGlobals.str("dbr_print_errorMethodNotFound"), STR_GET_TEMPLATE_METHOD));
            setDefaultPrintSettings();
            // Принудительно блокируем выполнение попытки на формирование отчета, так как формировать
            // его некому было бы
            _isCreatingReport = true;
        } else {
            setCurrentPrintersInfo();

            if (settingsPanel != null) {
                settingsPanel.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Wires the buttons. If an order save-complete method exists and the context carries both
     * CreateId and OrderNumber, it runs that DataItem once as a non-query without reading results.
     * Failures are only logged, so the form still opens.
     */
    @Override
    public void onCreated() {
        initButtons();

        if (CmnUtil.isMethodExists("PPCOrder.Line.SaveComplete"))
            if ((formContext.get("CreateId") != null) && (formContext.get("OrderNumber") != null))
                try {
                    DataItem order = formContext.getDataItem("PPCOrder.Line.SaveComplete");
                    order.refreshNonQuery();
                } catch (Exception ex) {
                    LogHelper.ExceptionWrite(ex);
                }
    }

    /*
     * При изменении ориентации устройства, отображаем соответствующую панель с кнопками
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only the button rows are switched. Report state and field contents remain as they were.
        super.onConfigurationChanged(newConfig);
        changeOrientation(newConfig.orientation);
    }

    /**
     * Landscape shows the landscape row and the vertical delimiter and hides the portrait row and
     * its search button; any other orientation does the reverse. Nothing changes if either layout
     * or the portrait search button is missing.
     */
    private void changeOrientation (int orientation) {
        if (buttonsPortraitLayout != null && buttonsLandscapeLayout != null && btnSearchDevicesPortrait != null)
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                buttonsLandscapeLayout.setVisibility(View.VISIBLE);
                buttonsPortraitLayout.setVisibility(View.GONE);
                btnSearchDevicesPortrait.setVisibility(View.GONE);

                if (verticalDelimiter != null) {
                    verticalDelimiter.setVisibility(View.VISIBLE);
                }
            } else {
                buttonsLandscapeLayout.setVisibility(View.GONE);
                buttonsPortraitLayout.setVisibility(View.VISIBLE);
                btnSearchDevicesPortrait.setVisibility(View.VISIBLE);
                if (verticalDelimiter != null) {
                    verticalDelimiter.setVisibility(View.GONE);
                }
            }
    }

    /**
     * Leaving the form also clears the static error-dialog flag and closes the static connection,
     * so the next time the form opens it starts without them.
     */
    @Override
    public void onBackPressed() {
        //Запрет возврата назад, если отобрадается progressDialog
        if (!(progressDialog != null && progressDialog.isShowing())) {
            if (isShownErrorConnectionDialog)
                isShownErrorConnectionDialog = false;
            closeBTConnection();
            super.onBackPressed();
        }
    }

    /**
     * Printer info is reloaded on each resume so that changes to the stored printer settings made
     * elsewhere appear here.
     */
    @Override
    public void onResume() {
        super.onResume();

        try {
            setCurrentPrintersInfo();

            DataKey dk = (DataKey) VelbetraApplication.Current().getContext().get("OutputFormParams");
            if (dk != null) {
                Object isPrint = dk.getValue("OnPrintFromPreviewForm");
                if (isPrint != null) {
                    // The flag is reset before acting on it, so a print request coming from the
                    // preview form fires only once.
                    dk.set("OnPrintFromPreviewForm", false);
                    if ((Boolean) isPrint) {
                        // The print listener ignores its view argument, so a null view works the
                        // same as a button click.
                        btnPrintingStartOnClickListener.onClick(null);
                    }
                }
            }
        } catch (Exception e) {
            CmnUtil.showAlertMessage(PrintReports.this, e.toString());
            LogHelper.ExceptionWrite(e);
        }
    }

    /**
     * Any element whose view is not the portrait preview button is treated as the landscape one.
     * Both go to the same listener, which does not use the view.
     */
    public void OnPreviewButtonClick(FormElement fe) {
        if (fe.getView() == btnPreviewPortrait) {
            btnPreviewOnClickListener.onClick(btnPreviewPortrait);
        } else {
            btnPreviewOnClickListener.onClick(btnPreviewLandscape);
        }
    }

    /*
     * Инициализация кнопок, для обеих ориентаций устройства
     */
    private void initButtons() {
        // Buttons in both orientation rows share the same three listeners, so either row runs the
        // same logic. Buttons missing from the layout are skipped.
        if (btnPreviewPortrait != null) {
            btnPreviewPortrait.setOnClickListener(btnPreviewOnClickListener);
        }

        if (btnPrintingStartPortrait != null) {
            btnPrintingStartPortrait.setOnClickListener(btnPrintingStartOnClickListener);
        }

        if (btnSearchDevicesPortrait != null) {
            btnSearchDevicesPortrait.setOnClickListener(btnSearchDevicesListener);
        }

        if (btnPreviewLandscape != null) {
            btnPreviewLandscape.setOnClickListener(btnPreviewOnClickListener);
        }

        if (btnPrintingStartLandscape != null) {
            btnPrintingStartLandscape.setOnClickListener(btnPrintingStartOnClickListener);
        }

        if (btnSearchDevicesLandscape != null) {
            btnSearchDevicesLandscape.setOnClickListener(btnSearchDevicesListener);
        }
    }

    /*
     * Обработчик событий для кнопки "Просмотр"
     */
    View.OnClickListener btnPreviewOnClickListener = new View.OnClickListener() {
        // When isCreatedReport returns true but pagesList is still null (a build is running or was
        // blocked), it only resets the page field. Otherwise it passes each page's previewPath, in
        // page order, to the swipe preview under "ListPaths". If no report existed,
        // isCreatedReport has started the build and this listener runs again once the build
        // finishes.
        @Override
        public void onClick(View v) {
            if (isCreatedReport(btnPreviewOnClickListener)) {
                if (pagesList == null) {
                    setDefaultPrintSettings();
                    return;
                }

                Intent intent = new Intent(PrintReports.this, PreviewPrintPhotoSwipeActivity.class);
                ArrayList<String> listPaths = new ArrayList<String>();

                for (PageHandle page : pagesList) {
                    listPaths.add(page.previewPath);
                }

                intent.putStringArrayListExtra("ListPaths", listPaths);
                startActivity(intent);
            }
        }
    };

    /*
     * Обработчик события для кнопки "Печать"
     */
    View.OnClickListener btnPrintingStartOnClickListener = new View.OnClickListener() {
        // After the settings and the adapter pass their checks, it picks one of three paths. With
        // no thread and no stored address it shows an alert. With no thread but a stored address
        // it resolves the device and connects, and printing starts from the success updater. With
        // a thread already present it prints at once.
        @Override
        public void onClick(View v) {
            if (isCreatedReport(btnPrintingStartOnClickListener)) {
                // The progress dialog covers the checks, and each early return dismisses it.
                showProgressDialog(MnGlobals.str("dbr_print_checkSettingsMessage"));

                if (!checkPrintSettings()) {
                    dismissProgressDialog();
                    return;
                }

                // When the adapter is off, isBTAdapterEnable has already asked the system to turn
                // it on. The user then has to press Print again.
                if (!isBTAdapterEnable()) {
                    dismissProgressDialog();
                    return;
                }

                dismissProgressDialog();

                if (bluetoothConnectThread == null && CmnUtil.IsNullOrEmpty(PRINTER_MAC_ADDRESS)) {
                    CmnUtil.showAlertMessage(PrintReports.this, MnGlobals.str("dbr_print_errorPrinterNotFound"));

                } else if (bluetoothConnectThread == null && !CmnUtil.IsNullOrEmpty(PRINTER_MAC_ADDRESS)) {
                    BluetoothDevice btDevice = null;

                    try {
                        // getRemoteDevice throws IllegalArgumentException for a malformed address.
                        // Catching it leaves btDevice null, so the not-found alert follows.
                        btDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PRINTER_MAC_ADDRESS);
                    } catch (IllegalArgumentException ex) {
                        LogHelper.ExceptionWrite(ex);
                    }

                    if (btDevice == null) {
                        CmnUtil.showAlertMessage(PrintReports.this, MnGlobals.str("dbr_print_errorPrinterNotFound"));

                    } else {
                        // Passing false makes the success updater print as soon as the connection
                        // is established.
                        createNewConnectionThread(btDevice, false);
                    }

                } else if (bluetoothConnectThread != null) {
                    // startPrinting closes the connection after every job, so a thread is found
                    // here only when an earlier connection has not been closed yet.
                    startPrinting();
                }
            }
        }
    };

    /**
     * Opens device search. When the form returns, onResume reloads the printer info from the
     * parameters.
     */
    private View.OnClickListener btnSearchDevicesListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startActivity(new Intent(PrintReports.this, SearchBluetoothDevicesActivity.class));
        }
    };

    /*
     * Обработчик события после создания отчета
     */
    private Runnable startActionAfterCreateReport = new Runnable() {
        // Posted only after a successful render. It replays the stored click with a null view and
        // then clears it so the click runs once. Error paths never post it, so a failed build does
        // not replay the click.
        public void run() {
            if (_onClickListenerAfterCreateReports != null)
                _onClickListenerAfterCreateReports.onClick(null);
            _onClickListenerAfterCreateReports = null;
        }
    };

    /*
     * Функция проверки отчета на создание. Методы непосредственно связанные с отчетом, должны быть закрыты для
     * неинициализированного отчета
     *
     * @return true - отчет создан либо происходит создание отчета, false - не задан шаблон либо запущено создание отчета
     */
    private boolean isCreatedReport(View.OnClickListener onClickListener) {
        // Example: pages were built for template A and the context now holds B. The pages are
        // dropped, a render starts, this listener is stored and the method returns false. After
        // the render, the replayed listener calls here again, finds pagesList set and gets true.
        if (formContext.get("TemplateId") == null) {
            return getErrorMessage(MnGlobals.str("dbr_print_errorEmptyTemplateId"));
        }
        // A different id drops the pages so the check below triggers a rebuild.
        if (_lastCreatedReportId != null && !_lastCreatedReportId.equals(formContext.get("TemplateId")))
            pagesList = null;
        if (_isCreatingReport || pagesList != null)
            return true;

        // После того, как отчет будет создан, дальнейшие действия продолжаются в потоке, запускаемом после createReport()
        _onClickListenerAfterCreateReports = onClickListener;

        // Returns immediately, because rendering runs on its own thread. The id is recorded at
        // once, so a repeated click with the same template does not clear pages still being built.
        createReport();
        if (formContext.get("TemplateId") != null)
            _lastCreatedReportId = formContext.get("TemplateId").toString();

        return false;
    }

    /**
     * Posted to the UI handler because setDefaultPrintSettings edits a view and the render thread
     * calls it.
     */
    private Runnable updateDefaultPrintSettings = new Runnable() {
        public void run() {
            setDefaultPrintSettings();
        }
    };

    /**
     * Success variant called from the render thread. It leaves _isCreatingReport for the caller,
     * which clears it only after dismissing the controller's dialog.
     */
    private void endReportCreating(Runnable updateUI) {
        dismissProgressDialog();

        if (pagesList != null)
            quantityPagesInReport = pagesList.size();

        updateUIHandler.post(updateUI);
    }

    /**
     * Failure variant. It clears the build flag, refreshes the page count if pages exist, resets
     * the page field on the UI thread and shows the message through the messenger.
     */
    private void endReportCreating(String message) {
        _isCreatingReport = false;
        dismissProgressDialog();

        if (pagesList != null)
            quantityPagesInReport = pagesList.size();

        updateUIHandler.post(updateDefaultPrintSettings);

        if (uiMessenger != null)
            uiMessenger.showMessage(message);
    }

    /**
     * Shows a progress dialog shared with the renderer. A new thread then empties the output
     * directory, loads the template text, picks the renderer from TemplateType, renders and stores
     * pagesList. Every exit path, error or not, dismisses the controller's dialog.
     */
    private void createReport() {
        // Удаляем предыдущую версию отчета
        // Получаем шаблон и заполняем данные из БД.

        ProgressDialogMultiThreadsController progressDialogController = new ProgressDialogMultiThreadsController(
                this, updateUIHandler, progressDialog, MnGlobals.str("dbr_print_titleBuildingReport"));
        progressDialogController.showProgressDialog();

        new Thread(new Runnable() {
            public void run() {
                // Emptied before each build so that page files from an earlier report do not mix
                // with the new pages.
                clearReportDirectory();
                try {
                    _isCreatingReport = true;
                    if (formContext.get("TemplateId") != null && CmnUtil.isMethodExists(STR_GET_TEMPLATE_METHOD)) {
                        DataItem templateDI = formContext.getDataItem(STR_GET_TEMPLATE_METHOD);

                        templateDI.refresh();

                        // A result with no rows or without a TemplateText column ends the build
                        // with the template-not-found message.
                        if (templateDI == null || templateDI.getRowsCount() == 0 || !templateDI.isColumnExist("TemplateText")) {
                            endReportCreating(MnGlobals.str("dbr_print_errorReportTemplateNotFound"));

                            if (progressDialogController != null) {
                                progressDialogController.dismissProgressDialog();
                            }
                            return;
                        }

                        Object value = templateDI.getField("TemplateText");

                        if (CmnUtil.IsNullOrEmpty(value)) {
                            endReportCreating(MnGlobals.str("dbr_print_errorEmptyReportTemplate"));

                            if (progressDialogController != null) {
                                progressDialogController.dismissProgressDialog();
                            }
                            return;
                        }

                        String reportTemplate = value.toString();
                        // The template text is encoded as UTF-8 bytes and parsed as XML by
                        // ReportXmlStructureBuilder.
                        InputStream xmlTemplateInputStream = new ByteArrayInputStream(reportTemplate.getBytes("UTF-8"));

                        // Built the same way as in clearReportDirectory: "/!pcl" is appended only
                        // when the storage path does not end in "/". Both methods therefore point
                        // at the same directory.
                        File sdCard = Environment.getExternalStorageDirectory();
                        String outputPath = sdCard.getPath();
                        if (!outputPath.endsWith("/")) {
                            outputPath = outputPath + "/!pcl";
                        }

                        Object valueTemplateType = formContext.get("TemplateType");
                        ReportRenderer reportRenderer;

                        // A null or empty TemplateType, or "bitmap", selects the bitmap branch
                        // with PCL output. "text" selects cell drawing with Epson FX output. Any
                        // other value skips rendering, so pagesList is not assigned in this pass.
                        if (!CmnUtil.IsNullOrEmpty(valueTemplateType) && !valueTemplateType.toString().equals("bitmap")) {
                            if (valueTemplateType.toString().equals("text")) {
                                ReportXmlStructureBuilder rmsb = new ReportXmlStructureBuilder(xmlTemplateInputStream);
                                // The cell grid takes its size from the template's Width and
                                // Height.
                                IReportDrawer drawer = new CellDrawer(rmsb.reportTemplate.Width, rmsb.reportTemplate.Height);
                                IPrinterWriter writer = new EpsonFxWriter();
                                IReportOutput printerOutput = new ReportOutputText(outputPath, writer);
                                reportRenderer = new ReportRenderer(rmsb.reportTemplate, new PrintReportDataProvider(PrintReports.this, formContext, uiMessenger),
                                        drawer, printerOutput, PrintReports.this);
                                reportRenderer.render(progressDialogController);
                                pagesList = printerOutput.getPageHandles();
                            }
                        } else {
                            ReportXmlStructureBuilder rmsb = new ReportXmlStructureBuilder(xmlTemplateInputStream);
                            IReportDrawer drawer;
                            // Bitmap drawing and the PCL writer both use the template's
                            // Resolution, so the drawn pages and the printer data agree on scale.
                            drawer = new BitmapDrawer(rmsb.reportTemplate.Width, rmsb.reportTemplate.Height, rmsb.reportTemplate.Resolution, PrintReports.this);
                            PclWriter printerWriter = new PclWriter(rmsb.reportTemplate.Resolution);

                            ReportOutputBitmap printerOutput = new ReportOutputBitmap(outputPath, printerWriter, PrintReports.this);
                            printerOutput.MaxPreviewDimension = 2000;
                            reportRenderer = new ReportRenderer(rmsb.reportTemplate, new PrintReportDataProvider(PrintReports.this, formContext, uiMessenger),
                                    drawer, printerOutput, PrintReports.this);
                            reportRenderer.render(progressDialogController);
                            pagesList = printerOutput.getPageHandles();
                        }
                        Log.d("MnPrint", "End rendering");
                        // The UI handler runs posts in order. The page field shows "1-N" first and
                        // the pending click is replayed after it. Example: a 3-page report sets
                        // the field to "1-3", and a replayed print parses that into pages 1, 2 and
                        // 3.
                        endReportCreating(updateDefaultPrintSettings);

                        if (progressDialogController != null) {
                            progressDialogController.dismissProgressDialog();
                        }

                        // Cleared before the pending click is posted, so the replayed listener
                        // sees a finished build.
                        _isCreatingReport = false;
                        updateUIHandler.post(startActionAfterCreateReport);
                    } else {
                        // Reached when TemplateId is null or the template method is missing at the
                        // moment the thread runs.
                        endReportCreating(String.format(MnGlobals.str("dbr_print_errorEmptyTemplateIdOrMethodNotFound"), STR_GET_TEMPLATE_METHOD));

                        if (progressDialogController != null) {
                            progressDialogController.dismissProgressDialog();
                        }
                    }
                } catch (OutOfMemoryError ex) {
                    _isCreatingReport = false;
                    endReportCreating(ex.getMessage());

                    if (progressDialogController != null) {
                        progressDialogController.dismissProgressDialog();
                    }

                    if (uiMessenger != null) {
                        uiMessenger.showMessage(ex.toString());
                    }
                    LogHelper.ExceptionWrite(ex);
                } catch (IndexOutOfBoundsException ex) {
                    _isCreatingReport = false;
                    endReportCreating(MnGlobals.str("dbr_printReportsError_errorCountOrderLine"));

                    if (progressDialogController != null) {
                        progressDialogController.dismissProgressDialog();
                    }
                    LogHelper.ExceptionWrite(ex);

                } catch (Exception ex) {
                    _isCreatingReport = false;
                    endReportCreating(ex.getMessage());

                    if (progressDialogController != null) {
                        progressDialogController.dismissProgressDialog();
                    }

                    if (uiMessenger != null) {
                        uiMessenger.showMessage(ex.toString());
                    }
                    LogHelper.ExceptionWrite(ex);
                }
            }
        }).start();
    }

    /**
     * Removes the output directory with FileHelper and recreates it with mkdirs, so the renderer
     * always starts with an empty directory.
     */
    private void clearReportDirectory() {
        File sdCard = Environment.getExternalStorageDirectory();
        String reportPath = sdCard.getPath();

        if (!reportPath.endsWith("/")) {
            reportPath = reportPath + "/!pcl";
        }

        FileHelper.deleteDirectory(new File(reportPath));

        File dir = new File(reportPath);

        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * With N pages the field becomes an enabled "1-N", for example "1-5" when N is 5. With zero
     * pages it shows the "not created" text and is disabled.
     */
    private void setDefaultPrintSettings() {
        if (etPagesForPrint != null) {
            etPagesForPrint.setEnabled(true);
        }

        if (etPagesForPrint != null && quantityPagesInReport > 0) {
            etPagesForPrint.setText("1-" + quantityPagesInReport);
        } else if (etPagesForPrint != null) {
            etPagesForPrint.setText(MnGlobals.str("dbr_print_reportNotCreated"));
            etPagesForPrint.setEnabled(false);
        }
    }

    /*
     * Проверка БТ адаптера. Если он не включен, то отправляем интент
     */
    private boolean isBTAdapterEnable() {
        // Returns true only when an adapter exists and is enabled. A missing adapter shows an
        // alert. A disabled adapter triggers the system enable request and returns false, so the
        // caller stops.
        boolean isEnable = false;

        if (BluetoothAdapter.getDefaultAdapter() == null) {
            CmnUtil.showAlertMessage(PrintReports.this, MnGlobals.str("dbr_print_btAdapterNotExists"));

        } else if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            isEnable = true;

        } else {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 1);
        }

        return isEnable;
    }

    /**
     * Re-reads the stored address and name each time, so the print path always uses the latest
     * saved printer.
     */
    private void setCurrentPrintersInfo() {
        PRINTER_MAC_ADDRESS = MnGlobals.parameters().getPrinterMacAddress();
        PRINTER_NAME = MnGlobals.parameters().getPrinterName();

        if (lblPrinterMacAddress != null) {
            lblPrinterMacAddress.setText(PRINTER_MAC_ADDRESS);
        }
        if (lblPrinterName != null) {
            lblPrinterName.setText(PRINTER_NAME);
        }
    }

    /**
     * Closes the static thread and sets the field to null so that the next print click opens a new
     * connection.
     */
    private void closeBTConnection() {
        try {
            if (bluetoothConnectThread != null) {
                bluetoothConnectThread.close();
                bluetoothConnectThread = null;
            }
        } catch (Exception ex) {
            CmnUtil.showAlertMessage(PrintReports.this, ex.toString());
            Log.e("MnPrint", ex.getMessage());
        }
    }

    /*
     * Создание потока для связи с принтером
     */
    private void createNewConnectionThread(BluetoothDevice btDevice, boolean isOnlyConnect) {
        // Creates four updaters for the same device. The success, disconnect and error updaters
        // receive the thread so they can close it when they turn out to be stale. The fallback
        // updater is not given the thread.
        _isOnlyConnect = isOnlyConnect;

        ConnectionThreadUIUpdater afterSuccessUIUpdater = getUpdateUIAfterSuccess(btDevice);
        ConnectionThreadUIUpdater afterDisconnectSocketUIUpdater = getUpdateUIAfterDisconnectSocket(btDevice);
        ConnectionThreadUIUpdater afterErrorConnectionUIUpdater = getUpdateAfterErrorConnection(btDevice);
        ConnectionThreadUIUpdater afterFallbackExceptionUIUpdater = getUpdateAfterFallbackException(btDevice);

        // Stored in the static field before starting, because the updaters compare their device
        // against this thread's device.
        bluetoothConnectThread = new ConnectedThread(btDevice, updateUIHandler, afterSuccessUIUpdater,
                afterDisconnectSocketUIUpdater, afterErrorConnectionUIUpdater, afterFallbackExceptionUIUpdater);

        afterErrorConnectionUIUpdater.setConnectedThread(bluetoothConnectThread);
        afterDisconnectSocketUIUpdater.setConnectedThread(bluetoothConnectThread);
        afterSuccessUIUpdater.setConnectedThread(bluetoothConnectThread);

        // A failure to start is only logged. The connecting dialog below is shown either way.
        try {
            bluetoothConnectThread.start();
        } catch (Exception ex) {
            Log.e("MnPrint", ex.toString());
        }

        // The dialog stays up until an updater dismisses it.
        showProgressDialog(String.format(MnGlobals.str("dbr_print_connectWithDeviceMessage"), btDevice.getName()));
    }

    /* Печать
     */
    private void startPrinting() {
        // Needs a thread, parsed page numbers and rendered pages. Numbers are 1-based, so [2, 3]
        // selects pagesList.get(1) and get(2). A false result from printPCL shows a generic error.
        // The connection is closed after every job, so the next print reconnects.
        if (bluetoothConnectThread == null || numbersPagesForPrint == null || pagesList == null) {
            CmnUtil.showAlertMessage(PrintReports.this, MnGlobals.str("dbr_print_errorCreateReportOrConnectionWithPrinter"));
            return;
        }

        try {
            ArrayList<PageHandle> pages = new ArrayList<PageHandle>();
            for (int pageNumberForPrint : numbersPagesForPrint)
                pages.add(pagesList.get(pageNumberForPrint - 1));

            showProgressDialog(MnGlobals.str("dbr_print_printingProcessMessage"));
            if (!bluetoothConnectThread.printPCL(pages, printCopyQuantity))
                CmnUtil.showAlertMessage(PrintReports.this, MnGlobals.str("dbr_print_error"));

            dismissProgressDialog();
            closeBTConnection();
        } catch (Exception ex) {
            dismissProgressDialog();
            CmnUtil.showAlertMessage(PrintReports.this, ex.toString());
            LogHelper.ExceptionWrite(ex);
        }
    }

    /*
     * Проверка правильности ввода настроек печати, относительно их формата. Также проверяется, чтобы не приходилось
     * печатать отсутствующие в отчете страницы
     */
    private boolean checkPrintSettings() {
        // The page list is replaced first, so a failed check leaves it empty. Example: copies "2"
        // and pages "1-3" give printCopyQuantity 2 and the numbers [1, 2, 3].
        numbersPagesForPrint = new ArrayList<Integer>();

        if (etPagesForPrint == null || etCopyQuantity == null || etPagesForPrint.getText() == null || etCopyQuantity.getText() == null)
            return false;
        if (CmnUtil.IsNullOrEmpty(etCopyQuantity.getText().toString()))
            return getErrorMessage(MnGlobals.str("dbr_print_errorFieldCopyIsEmpty"));
        if (!CmnUtil.isIntegerString(etCopyQuantity.getText().toString()))
            return getErrorMessage(MnGlobals.str("dbr_print_errorIncorrectDataInFieldCountCopy"));

        printCopyQuantity = Integer.parseInt(etCopyQuantity.getText().toString());

        return parsPagesForPrint(etPagesForPrint.getText().toString());
    }

    /**
     * Always returns false, which lets callers write return getErrorMessage(...). It also empties
     * the page list so no partial selection remains.
     */
    private boolean getErrorMessage(String message) {
        CmnUtil.showAlertMessage(PrintReports.this, message);

        if(numbersPagesForPrint != null)
            numbersPagesForPrint.clear();

        return false;
    }

    /*
     * Разделение строки с номерами страниц для печати на отдельные лексемы (числа, разделительые символы - ",/ .-") и проверка корректности ввода на основе
     * лексем. Создается массив numbersPagesForPrint, содержащий номера страниц для печати.
     */
    private boolean parsPagesForPrint(String stringWithPages) {
        // Example "1-3,5-7": after separator normalisation it becomes "1-3.5-7", which passes the
        // pattern, splits into lexemes and expands to [1, 2, 3, 5, 6, 7].
        if (CmnUtil.IsNullOrEmpty(stringWithPages))
            return getErrorMessage(MnGlobals.str("dbr_print_errorFieldPagesForPrintIsEmpty"));

        // Case-insensitive match. Every page from 1 to N is selected, and with N = 0 the list is
        // empty and the method still returns true.
        if (stringWithPages.equalsIgnoreCase("All") || stringWithPages.equalsIgnoreCase("Все")) {
            numbersPagesForPrint = new ArrayList<Integer>();

            for (int i = 1; i <= quantityPagesInReport; i++) {
                numbersPagesForPrint.add(i);
            }

            return true;
        }

        // Strips one space from each end per pass until neither end has a space. Inner spaces are
        // turned into separators below.
        while (stringWithPages.startsWith(" ") || stringWithPages.endsWith(" ")) {
            if (stringWithPages.startsWith(" ")) {
                stringWithPages = stringWithPages.substring(1);
            }

            if (stringWithPages.endsWith(" ")) {
                stringWithPages = stringWithPages.substring(0, stringWithPages.length() - 1);
            }
        }

        ArrayList<String> lexemes = new ArrayList<String>();
        char chSplit = 0;
        // Приводим разделители ",", "/" и пробел к точке
        stringWithPages = stringWithPages.replace(',', '.');
        stringWithPages = stringWithPages.replace('/', '.');
        stringWithPages = stringWithPages.replace(' ', '.');

        // Accepts either a single number, or a number, a '-' or '.', and a number, followed by any
        // count of "." plus a number or a range. "10", "2.4.6" and "1-3.5-7" all match.
        String regexStr = "\\d+|\\d+([-]|[.])\\d+([.](\\d+|\\d+[-]\\d+))*";
        Pattern p = Pattern.compile(regexStr);
        Matcher m = p.matcher(stringWithPages);

        if(!m.matches())
            return getErrorMessage(MnGlobals.str("dbr_print_errorIncorrectNumbersPageForPrint"));

        String buf = CmnUtil.EmptyString;
        int chIndex = 0;

        // Splits at each '.' or '-' and stores the separator as its own lexeme. "1-3.5-7" gives 1,
        // -, 3, ., 5, -, 7.
        while (chIndex < stringWithPages.length()) {
            char currentChar = stringWithPages.charAt(chIndex++);

            if (currentChar == '.' || currentChar == '-') {
                chSplit = currentChar;

                if (chIndex == 1)
                    return getErrorMessage(MnGlobals.str("dbr_print_errorIncorrectNumbersPageForPrint"));

                lexemes.add(buf);
                buf = CmnUtil.EmptyString;
                buf = buf + chSplit;
                lexemes.add(buf);
                buf = CmnUtil.EmptyString;
            } else
                buf += currentChar;
        }

        if (!CmnUtil.IsNullOrEmpty(buf)) {
            lexemes.add(buf);
        }

        boolean isSplitWithMinus = false; // Знак того, что число, которое будет записано, относится к диапазону

        numbersPagesForPrint = new ArrayList<Integer>();

        // A "-" sets the range flag. The next number then fills the range from the last stored
        // number + 1 up to itself. "." lexemes are skipped.
        for (int i = 0; i < lexemes.size(); i++) {
            if (lexemes.get(i).equals("-")) {
                isSplitWithMinus = true;
                continue;
            } else if (lexemes.get(i).equals("."))
                continue;

            if (!CmnUtil.isIntegerString(lexemes.get(i)))
                return getErrorMessage(MnGlobals.str("dbr_print_errorIncorrectNumbersPageForPrint"));

            int numberPage;

            try {
                // parseInt throws NumberFormatException for digit strings beyond int range, such
                // as "99999999999". That case is reported as a page that does not exist.
                numberPage = Integer.parseInt(lexemes.get(i));
            } catch (Exception ex) {
                LogHelper.ExceptionWrite(ex);
                return getErrorMessage(String.format(MnGlobals.str("dbr_print_errorPageWithNumberNotExists"), lexemes.get(i)));
            }

            // Checked before expansion, so the end of a range is bounded too. With 5 pages, "3-9"
            // fails on 9.
            if (numberPage > quantityPagesInReport)
                return getErrorMessage(String.format(MnGlobals.str("dbr_print_errorNumberPagesGreaterMax"), quantityPagesInReport));

            if (!isSplitWithMinus) {
                numbersPagesForPrint.add(numberPage);
            } else {
                int startIndexOfRange = numbersPagesForPrint.get(numbersPagesForPrint.size() - 1) + 1; // Начало дапазона номеров страниц

                // An end equal to the previous number is allowed. "3-3" makes the start 4, the
                // loop adds nothing and the list stays [3]. "5-3" is rejected.
                if(numberPage >= startIndexOfRange - 1) {
                    for (int j = startIndexOfRange; j <= numberPage; j++) {
                        numbersPagesForPrint.add(j);
                    }
                } else
                    return getErrorMessage(MnGlobals.str("dbr_print_errorIncorrectRangePagesForPrint"));

                // Сбрасываем признак того, что число относится к диапазону, так как мы его прочитали
                isSplitWithMinus = false;
            }
        }

        // After sorting, equal values sit next to each other. The inner loop removes copies of
        // element i and stops at the first larger value. Example: "2.2.1" gives [2, 2, 1], then
        // sorts to [1, 2, 2] and ends as [1, 2].
        Collections.sort(numbersPagesForPrint);

        for(int i=0; i<numbersPagesForPrint.size(); i++) {
            for(int j=i+1; j<numbersPagesForPrint.size(); j++) {
                if(numbersPagesForPrint.get(j).compareTo(numbersPagesForPrint.get(i))<=0) {
                    if(numbersPagesForPrint.get(i).equals(numbersPagesForPrint.get(j))) {
                        numbersPagesForPrint.remove(j);
                        j--;
                    }
                } else
                    break;
            }
        }

        // Zero passes the pattern and the range checks, so it is rejected only here. "0-2" gives
        // [0, 1, 2] and fails.
        if (numbersPagesForPrint.contains(0)) {
            return getErrorMessage(String.format(MnGlobals.str("dbr_print_errorPageWithNumberNotExists"), "0"));
        }

        return true;
    }

    /**
     * Dismisses any current dialog first, so the field refers to one visible dialog at a time. A
     * new ProgressDialog is built for each call.
     */
    private void showProgressDialog(String message) {
        dismissProgressDialog();

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    /**
     * Dismisses but does not set the field to null, so it can be called repeatedly on every exit
     * path.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /*
     * Вспомогательный класс для запуска потока и обновления UI для разных BluetoothDevice, когда все потоки
     * (которые не были уничтожены до запуска обновления UI) пытаются получить доступ к UI
     */
    private class ConnectionThreadUIUpdater implements Runnable {
        /**
         * The UI work to run on the UI thread if this updater is still current.
         */
        private Runnable _runnable;
        private BluetoothDevice _device;
        private ConnectedThread btConnect;
        /**
         * 0 makes run always skip the runnable. 2 makes run skip it while the error-dialog flag is
         * set. 1 has no extra rule.
         */
        private int _updaterCode;

        public ConnectionThreadUIUpdater(Runnable runnable, BluetoothDevice btDevice, int codeUpdater) {
            _runnable = runnable;
            _device = btDevice;
            _updaterCode = codeUpdater;
        }

        public void setConnectedThread(ConnectedThread btConnect) {
            this.btConnect = btConnect;
        }

        public void run() {

            if (_runnable != null) {

                // The updater is current when the static thread is null or its device is this
                // updater's device, compared with == (object identity). A stale updater closes its
                // own thread with close(false) instead of touching the UI, so an abandoned
                // connection attempt cannot dismiss dialogs or show errors for the current one.
                if ((bluetoothConnectThread == null || _device == bluetoothConnectThread.getDevice())
                        && (_updaterCode != 0)) {

                    switch (_updaterCode) {
                        case 2:
                            // если сообщение об ошибке уже показано, то второй раз его не запускать
                            if (isShownErrorConnectionDialog) return;
                            break;
                    }

                    _runnable.run();
                } else if (btConnect != null) {
                    btConnect.close(false);
                    btConnect = null;
                    Log.e("MnPrint", "Connecting thread close");
                }
            }
        }
    }

    /*
     * Runnable функция, которая выполняется по UI Thread'у при удачном соединении с принтером. Запускает печать
     */
    private ConnectionThreadUIUpdater getUpdateUIAfterSuccess(final BluetoothDevice btDevice) {
        // Dismisses the dialog, saves the connected device's address and name as the printer
        // settings, refreshes the labels, and prints unless _isOnlyConnect is set. Exceptions are
        // only logged.
        Runnable uiUpdater = new Runnable() {
            public void run() {
                dismissProgressDialog();

                try {
                    // The thread may already have been closed, for example by a back press, by the
                    // time this runs.
                    if (bluetoothConnectThread == null) {
                        return;
                    }

                    MnGlobals.parameters().setPrinterSettings(bluetoothConnectThread.getDeviceMacAddress(), bluetoothConnectThread.getDeviceName());
                    setCurrentPrintersInfo();

                    if (!_isOnlyConnect) {
                        startPrinting();
                    }
                } catch (Exception ex) {
                    LogHelper.ExceptionWrite(ex);
                }

                Log.d("MnPrint", "UI update");
            }
        };

        return new ConnectionThreadUIUpdater(uiUpdater, btDevice, 1);
    }

    /*
     * Runnable функция, которая выполняется по UI Thread'у при потере соединения с принтером после закрытия потока
     */
    private ConnectionThreadUIUpdater getUpdateUIAfterDisconnectSocket(final BluetoothDevice btDevice) {
        Runnable uiUpdater = new Runnable() {
            public void run() {
                dismissProgressDialog();
                Log.d("MnPrint", "UI update after disconnect socket");
            }
        };

        // With code 0, run never calls the runnable above. It only closes the thread given to the
        // updater, if any.
        return new ConnectionThreadUIUpdater(uiUpdater, btDevice, 0);
    }

    /**
     * Shows the reboot question once. The flag is set under the lock so that other code-2 updaters
     * stay silent. After dismissing the dialog it checks the flag again, because a back press may
     * have cleared it in between.
     */
    private ConnectionThreadUIUpdater getUpdateAfterFallbackException(final BluetoothDevice btDevice) {
        Runnable uiUpdater = new Runnable() {
            public void run() {
                if (!isShownErrorConnectionDialog) {
                    synchronized (lock) {
                        isShownErrorConnectionDialog = true; // начнем показ сообщения. Следующие потоки не стартанут.
                    }
                    dismissProgressDialog();
                    // проверим не изменился ли признак, так как кто-то мог нажать Back и закрыть диалог
                    if(!isShownErrorConnectionDialog)
                        return;
                    CmnUtil.showQuestionDialog(PrintReports.this,
                            MnGlobals.str("dbr_print_errorConnectionWithPrinterNeedReboot"),
                            new CmnUtil.DialogCallback() {

                                @Override
                                public void onDialogSelect(boolean isSuccess) {
                                    // Turns the adapter off and then waits on a background thread
                                    // until it reports enabled again, calling enable() and
                                    // sleeping one second on each pass.
                                    if (isSuccess) {
                                        new Thread(new Runnable() {
                                            public void run() {
                                                BluetoothAdapter.getDefaultAdapter().disable();
                                                // disable() is asynchronous: wait up to 10 s for the adapter to go off first.
                                                for (int i = 0; i < 10 && BluetoothAdapter.getDefaultAdapter().isEnabled(); i++) {
                                                    try {
                                                        Thread.sleep(1000, 0);
                                                    } catch (Exception ex) {

                                                    }
                                                }
                                                while (true) {
                                                    if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                                                        BluetoothAdapter.getDefaultAdapter().enable();
                                                        try {
                                                            Thread.sleep(1000, 0);
                                                        } catch (Exception ex) {

                                                        }
                                                    } else {
                                                        break;
                                                    }
                                                }
                                            }
                                        }).start();
                                    }
                                    // Runs for both answers. The connection is closed so the next
                                    // print reconnects, and clearing the flag lets later error
                                    // messages appear again.
                                    closeBTConnection();
                                    isShownErrorConnectionDialog = false;
                                }
                            });
                }

                Log.e("MnPrint", "UI update. Error connection (FallbackException)");
            }
        };

        // Code 2 makes run skip this updater while the reboot question is already on screen.
        return new ConnectionThreadUIUpdater(uiUpdater, btDevice, 2);
    }

    /*
     * Runnable функция, которая выполняется по UI Thread'у при неудачном соединении с принтером. показывает
     * сообщение и закрывает поток
     */
    private ConnectionThreadUIUpdater getUpdateAfterErrorConnection(final BluetoothDevice btDevice) {
        // Dismisses the dialog. Unless the reboot question is showing, it shows the check-printer
        // alert and closes the connection so the next print click connects again.
        Runnable uiUpdater = new Runnable() {
            public void run() {
                dismissProgressDialog();
                if(isShownErrorConnectionDialog == false) {
                    CmnUtil.showAlertMessage(PrintReports.this, MnGlobals.str("dbr_print_errorConnectionWithPrinterCheckPrinter"));
                    closeBTConnection();
                }

                Log.e("MnPrint", "UI update. Connection refused");
            }
        };

        // Shares code 2 with the fallback updater, so both stay silent while the reboot question
        // is shown.
        return new ConnectionThreadUIUpdater(uiUpdater, btDevice, 2);
    }
}
