/*
 * Dialog activity that asks the user to confirm adding or deleting an outlet for a route form,
 * optionally choosing a CRM job and a plan date. onCreate binds the views, then init copies intent
 * extras into a DataKey. initActionParams picks title, messages and visible combo boxes from
 * FormName and ActionCode, filling combos from data items named by method strings. OK returns the
 * launching intent with the chosen CRMJobId and PlanDate added, cancel returns RESULT_CANCELED,
 * and back is ignored, so only the two buttons close the window.
 */
package com.velbetra.agent.forms.outletsmap;

import Common.CmnUtil;

import SyncClient.LogHelper;
import SyncClient.MnGlobals;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velbetra.agent.Controls.ComboBox;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.DataItem.DataKey;
import com.velbetra.agent.Helpers.MADataContext;
import com.velbetra.agent.forms.R;
import com.velbetra.agent.forms.RouteListAudit;
import com.velbetra.agent.forms.RouteListMap;
import com.velbetra.agent.forms.RouteListMapSV;

import java.util.Date;

@SuppressWarnings({"MagicConstant", "UnusedDeclaration"})
public class ActionWindowForOutlet extends Activity {

    private RelativeLayout bPositiveButton;
    private TextView bPositiveButtonText;
    private RelativeLayout bNegativeButton;
    private TextView bNegativeButtonText;
    private RelativeLayout ltTitle;
    private TextView tvTitle;
    private TextView tvMessage;
    private ComboBox cbCRMJobId;
    private TextView tvMessage2;
    private ComboBox cbPlanDate;
    // These names are passed to MADataContext.getDataItem: a job list and a calendar of dates for
    // adding, and jobs scheduled for the client address for deleting.
    private final String STR_COMBO_JOB_FOR_ADD_METHOD = "CRMJob.List";
    private final String STR_COMBO_DATE_FOR_ADD_METHOD = "WorkPeriodCal.List";
    private final String STR_COMBO_JOB_FOR_DELETE_METHOD = "CRMJobSchedule.JobListByCAId";
    private DataItem _comboJobIdDataItem;
    private DataItem _comboDateDataItem;
    private DataKey _dataKey;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.action_window_for_outlet_layout);
        bPositiveButton = (RelativeLayout) findViewById(R.id.PositiveButton);
        bPositiveButtonText = (TextView) findViewById(R.id.PositiveButtonText);

        bNegativeButton = (RelativeLayout) findViewById(R.id.NegativeButton);
        bNegativeButtonText = (TextView) findViewById(R.id.NegativeButtonText);
        ltTitle = (RelativeLayout) findViewById(R.id.title_layout);
        tvTitle = (TextView) findViewById(R.id.title);
        tvMessage = (TextView) findViewById(R.id.message);
        cbCRMJobId = (ComboBox) findViewById(R.id.messageComboBox);
        tvMessage2 = (TextView) findViewById(R.id.message2);
        cbPlanDate = (ComboBox) findViewById(R.id.messageComboBox2);
        // Views are bound first because init writes text and visibility into them.
        init(getIntent().getExtras());
    }

    @Override
    public void onBackPressed() {
        //do not quit on back button
    }

    private void init(Bundle params) {
        // With no extras, no key is built, no text is set and neither button gets a listener.
        if (params != null) {
            createDataKey(params);
            initActionParams();
            if (bPositiveButton != null) {
                bPositiveButtonText.setText(MnGlobals.str("ok"));
                bPositiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The result intent holds the launching extras plus the chosen job and
                        // date.
                        Intent intent = getResultIntent();
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
            }
            if (bNegativeButton != null) {
                bNegativeButtonText.setText(MnGlobals.str("cancel"));
                bNegativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });
            }
        }
    }

    private void createDataKey(Bundle params) {
        if (params != null) {
            // Only the listed extras are copied; any that are absent stay out of the key instead
            // of being set to null.
            _dataKey = new DataKey();
            if (params.containsKey("ClientAddressId")) {
                _dataKey.set("ClientAddressId", params.get("ClientAddressId"));
            }
            if (params.containsKey("PlanDate")) {
                _dataKey.set("PlanDate", params.get("PlanDate"));
            }
            if (params.containsKey("CRMJobId")) {
                _dataKey.set("CRMJobId", params.get("CRMJobId"));
            }
            if (params.containsKey("PersonId")) {
                _dataKey.set("PersonId", params.get("PersonId"));
            }
            if (params.containsKey("ActionCode")) {
                _dataKey.set("ActionCode", params.get("ActionCode"));
            }
            if (params.containsKey("FormName")) {
                _dataKey.set("FormName", params.get("FormName"));
            }
            if (params.containsKey("PlanDate")) {
                _dataKey.set("PlanDate", params.get("PlanDate"));
            }
        }
    }

    private void initActionParams() {
        // An empty key, with no recognised extras, leaves the layout's default text and combos
        // untouched.
        if ((_dataKey != null) && (_dataKey.size() != 0)) {
            String formName = _dataKey.getValue("FormName").toString();
            String actionCode = _dataKey.getValue("ActionCode").toString();
            if (!CmnUtil.IsNullOrEmpty(formName) && !CmnUtil.IsNullOrEmpty(actionCode)) {
                MADataContext localContext = new MADataContext();
                // The context is given the extras key before any combo data item is requested from
                // it.
                localContext.setKey(_dataKey);

                // Form names are compared case-insensitively with the simple class names;
                // ActionCode "0" means add and "1" means delete.
                if (formName.equalsIgnoreCase(RouteListMapSV.class.getSimpleName()) || formName.equalsIgnoreCase(RouteListMap.class.getSimpleName())) {
                    if (actionCode.equals("0")) {
                        setTitleText(MnGlobals.str("dbr_ActionWindowForOutlet_addPoint"));
                        setMessageText(tvMessage, MnGlobals.str("dbr_ActionWindowForOutlet_addPointQuestionWithJob"));

                        initCRMJobIdComboBox(STR_COMBO_JOB_FOR_ADD_METHOD, localContext);

                        // Only RouteListMapSV also asks for a plan date; RouteListMap hides the
                        // date prompt and combo.
                        if (formName.equalsIgnoreCase(RouteListMapSV.class.getSimpleName())) {
                            setMessageText(tvMessage2, MnGlobals.str("dbr_ActionWindowForOutlet_chooseData"));
                            initDateComboBox(STR_COMBO_DATE_FOR_ADD_METHOD, localContext);
                        } else {
                            setComboBoxVisible(cbPlanDate, false);
                            setTextViewVisible(tvMessage2, false);
                        }
                    } else if (actionCode.equals("1")) {
                        setComboBoxVisible(cbPlanDate, false);
                        setTextViewVisible(tvMessage2, false);
                        setTitleText(MnGlobals.str("dbr_ActionWindowForOutlet_deletePoint"));
                        initCRMJobIdComboBox(STR_COMBO_JOB_FOR_DELETE_METHOD, localContext);

                        // The job combo, which the call above has just shown, stays visible only
                        // when more than one job exists; with one row it is hidden and the plain
                        // delete question is shown.
                        if ((cbCRMJobId != null) && (cbCRMJobId.getDataItem() != null) && (cbCRMJobId.getDataItem().getRowsCount() > 1)) {
                            setMessageText(tvMessage, MnGlobals.str("dbr_ActionWindowForOutlet_deletePointQuestionJob"));
                        }else{
                            setComboBoxVisible(cbCRMJobId, false);
                            setMessageText(tvMessage, MnGlobals.str("dbr_ActionWindowForOutlet_deletePointQuestion"));
                        }
                    }
                } else if (formName.equalsIgnoreCase(RouteListAudit.class.getSimpleName())) {
                    setComboBoxVisible(cbCRMJobId, false);
                    setComboBoxVisible(cbPlanDate, false);
                    setTextViewVisible(tvMessage2, false);
                    if (actionCode.equals("0")) {
                        setTitleText(MnGlobals.str("dbr_ActionWindowForOutlet_addPoint"));
                        setMessageText(tvMessage, MnGlobals.str("dbr_Audit_AddOutletQuestion"));
                    } else if (actionCode.equals("1")) {
                        setTitleText(MnGlobals.str("dbr_ActionWindowForOutlet_deletePoint"));
                        setMessageText(tvMessage, MnGlobals.str("dbr_Audit_DeleteOutletQuestion"));
                    }
                } else if (actionCode.equals("0")) {
                    setTitleText(MnGlobals.str("dbr_ActionWindowForOutlet_addPoint"));
                    setMessageText(tvMessage, MnGlobals.str("dbr_ActionWindowForOutlet_addPointQuestionWithJob"));
                    initCRMJobIdComboBox(STR_COMBO_JOB_FOR_ADD_METHOD, localContext);
                    setComboBoxVisible(cbPlanDate, false);
                    setTextViewVisible(tvMessage2, false);
                }
            }
        }
    }

    private void initCRMJobIdComboBox(String methodName, MADataContext localContext) {
        if (!CmnUtil.IsNullOrEmpty(methodName) && (localContext != null)) {
            // A failed refresh is only logged, and the combo is then bound to whatever rows the
            // item holds.
            _comboJobIdDataItem = localContext.getDataItem(methodName);

            try {
                _comboJobIdDataItem.refresh();
            } catch (Exception ex) {
                LogHelper.ExceptionWrite(ex);
            }

            // For any non-null data item, empty or not, the job combo is shown and bound to it.
            if ((_comboJobIdDataItem != null) && (_comboJobIdDataItem.getRowsCount() == 0)) {
                setComboBoxVisible(cbCRMJobId, true);
                cbCRMJobId.setDataItem(_comboJobIdDataItem);
            } else if (_comboJobIdDataItem != null) {
                setComboBoxVisible(cbCRMJobId, true);
                cbCRMJobId.setDataItem(_comboJobIdDataItem);
            }
        }
    }

    private void initDateComboBox(String methodName, MADataContext localContext) {
        if (!CmnUtil.IsNullOrEmpty(methodName) && (localContext != null)) {
            _comboDateDataItem = localContext.getDataItem(methodName);
            try {
                _comboDateDataItem.refresh();
            } catch (Exception ex) {
                LogHelper.ExceptionWrite(ex);
            }

            // For any non-null data item, empty or not, the date combo and its prompt are shown
            // and bound.
            if ((_comboDateDataItem != null) && (_comboDateDataItem.getRowsCount() == 0)) {
                setComboBoxVisible(cbPlanDate, true);
                setTextViewVisible(tvMessage2, true);
                cbPlanDate.setDataItem(_comboDateDataItem);
            } else if (_comboDateDataItem != null) {
                setComboBoxVisible(cbPlanDate, true);
                setTextViewVisible(tvMessage2, true);
                cbPlanDate.setDataItem(_comboDateDataItem);
            }

            //если можно установить дату для выбранной активной точки - устанавливаем
            if ((_dataKey != null) && _dataKey.containsKey("PlanDate") &&
                    !CmnUtil.IsNullOrEmpty(_dataKey.getValue("PlanDate")) && (_comboDateDataItem != null) &&
                    (_comboDateDataItem.isColumnExist("PlanDate"))) {

                // The key's PlanDate must be stored in the same text form DateToSQLString
                // produces; each row's Date is converted and the first equal row is selected,
                // otherwise the combo's selection is left unchanged.
                String str = _dataKey.getValue("PlanDate").toString();
                for (int t = 0; t < _comboDateDataItem.getRowsCount(); t++) {
                    Object value = _comboDateDataItem.getField("PlanDate", t);
                    if (!CmnUtil.IsNullOrEmpty(value)) {
                        if (str.equals(CmnUtil.DateToSQLString((Date) value))) {
                            cbPlanDate.setSelectedIndex(t);
                            break;
                        }
                    }
                }
            }
        }
    }

    @SuppressWarnings("SameParameterValue")
    public void setMessageText(TextView messageView, String message) {
        if (messageView != null)
            messageView.setText(message);
    }

    public void setTitleText(String title) {
        if (tvTitle != null)
            tvTitle.setText(title);
    }

    // GONE removes the view from layout, not just from sight, so the remaining views close up.
    public void setComboBoxVisible(ComboBox comboBox, boolean visible) {
        if (comboBox != null)
            comboBox.setVisibility((visible ? View.VISIBLE : View.GONE));
    }

    public void setTextViewVisible(TextView textView, boolean visible) {
        if (textView != null)
            textView.setVisibility((visible ? View.VISIBLE : View.GONE));
    }

    private Intent getResultIntent() {
        // The launching intent is reused, so the caller receives its own extras back with the
        // selections added or overwritten.
        Intent intent = getIntent();

        // A hidden job combo that still holds rows, as in a single-job delete, still supplies its
        // selected row here.
        if ((cbCRMJobId != null) && (cbCRMJobId.getDataItem() != null) && (cbCRMJobId.getDataItem().getRowsCount() != 0)) {
            DataKey dataKey = cbCRMJobId.getSelectedRow();
            String value = null;
            // CRMJobId is returned as a string, or as null when the selected row has none.
            value = (dataKey.getValue("CRMJobId") == null ? null : dataKey.getValue("CRMJobId").toString());
            intent.putExtra("CRMJobId", value);
            // The plan date is returned only when the job combo also has rows, converted to the
            // SQL date string form.
            if ((cbPlanDate != null) && (cbPlanDate.getDataItem() != null) && (cbPlanDate.getDataItem().getRowsCount() != 0)) {
                dataKey = cbPlanDate.getSelectedRow();
                value = (dataKey.getValue("PlanDate") != null ? CmnUtil.DateToSQLString((Date) dataKey.getValue("PlanDate")) : null);
                intent.putExtra("PlanDate", value);
            }
        }

        return intent;
    }
}
