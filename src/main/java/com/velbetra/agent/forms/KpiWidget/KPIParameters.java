/*
 * Holds one KPI entry (an identity code, short and full names, optional plan and fact values, and
 * an optional local method name) and draws it into an app widget's RemoteViews. The entry is
 * filled either by createFromDataRow, which reports missing fields through a returned message
 * instead of failing, or by pushFromSharedPreferences. putInSharedPreferences and
 * pushFromSharedPreferences use the same keys built from a position number, so reading back needs
 * the position used when writing. SetParametersForKPIBlock and SetProgressBars only read the
 * fields, so they show whatever the last fill left.
 */
package com.velbetra.agent.forms.KpiWidget;

import static Common.CmnUtil.EmptyString;
import static Common.CmnUtil.IsNullOrEmpty;

import Common.CmnUtil;

import SyncClient.LogHelper;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.RemoteViews;

import com.velbetra.agent.DataItem.DataRow;

public class KPIParameters{

    /**
     * Column names looked up in a DataRow; the same strings also end the SharedPreferences keys.
     */
    public static final String KPI_FACT_VALUE = "FactValue";
    public static final String KPI_PLAN_VALUE = "PlanValue";
    public static final String KPI_IDENTITY = "CRMTaskTypeId";
    public static final String KPI_SHORT_NAME = "ShortTaskTypeName";
    public static final String KPI_FULL_NAME = "CRMTaskTypeName";
    public static final String KPI_LOCAL_METHOD = "MethodKPI";

    /**
     * Returned by the parser to report missing fields; when several are missing, only the last one
     * assigned is returned.
     */
    public static final String KPI_ERROR_EMPTY_IDENTITY = "Empty identity code KPI";
    public static final String KPI_ERROR_EMPTY_NAMES = "Empty KPI names";
    public static final String KPI_ERROR_EMPTY_SHORT_NAME = "Empty KPI name";
    public static final String KPI_ERROR_EMPTY_FULL_NAME = "Empty full KPI name";

    /**
     * Start of every stored key: prefix, position, then column name, so position 2's identity is
     * stored under "Param_2CRMTaskTypeId".
     */
    public static final String PARAM_IN_SP_PREFIX = "Param_";

    /**
     * kpiInformation is set only by DataRow parsing, and only when both values are present.
     */
    private String kpiIdentity, kpiShortName, kpiFullName, kpiInformation, kpiMethod;
    /**
     * null means the value is absent; display and progress code treat null differently from zero.
     */
    private Double kpiPlanValue = null, kpiFactValue = null;

    public KPIParameters(){
        kpiPlanValue = null;
        kpiFactValue = null;
    }

    public String getIdentityCode(){
        return kpiIdentity;
    }

    public String getShortParameterName() {
        return kpiShortName;
    }
    
    public String getFullParameterName(){
    	return kpiFullName;
    }

    public String getKPIInformation() {
        return kpiInformation;
    }

    public Double getKPIPlanValue() {
        return kpiPlanValue;
    }

    public void setKPIPlanValue(Double kpiPlanValue) {
        this.kpiPlanValue = kpiPlanValue;
    }

    public Double getKPIFactValue() {
        return kpiFactValue;
    }

    public void setFactValue(Double valueFactKPI) {
        this.kpiFactValue = valueFactKPI;
    }

    /**
     * intValue truncates toward zero, so 7.9 gives 7; null gives 0.
     */
    public int getIntKpiPlanValue() {
        return kpiPlanValue == null ? 0 : kpiPlanValue.intValue();
    }

    public int getIntKpiFactValue() {
        return kpiFactValue == null ? 0 : kpiFactValue.intValue();
    }

    public String getMethodName(){
        return kpiMethod;
    }

    /**
     * A non-empty method name makes the title bold in SetParametersForKPIBlock.
     */
    public boolean isLocalMethodKPIExists(){
        return !IsNullOrEmpty(kpiMethod);
    }
    
    /**
     * Returns an empty string when every field was found, otherwise a message. Missing names are
     * filled from each other so the widget always has a title.
     */
    private String parsingParametersFromDataRow(DataRow row){
    	String errorMessage = EmptyString;
        Object temp;
        try {
            temp = row.getByName(KPI_IDENTITY);
            // Returning here leaves every other field as it was before the call.
            if (IsNullOrEmpty(temp))
            	return KPI_ERROR_EMPTY_IDENTITY;
            
            kpiIdentity = temp.toString();
            
            temp = row.getByName(KPI_FULL_NAME);
            if (IsNullOrEmpty(temp)){
            	errorMessage = KPI_ERROR_EMPTY_FULL_NAME;
            }else{
                kpiFullName = temp.toString();
            }
            temp = row.getByName(KPI_SHORT_NAME);
            if (IsNullOrEmpty(temp)){
            	errorMessage = KPI_ERROR_EMPTY_SHORT_NAME;
            }else{
                kpiShortName = temp.toString();
            }

            // Both names missing gives "No name" for each. Only the full name missing copies the
            // short name. Only the short name missing copies the full name.
            if (IsNullOrEmpty(kpiFullName) && IsNullOrEmpty(kpiShortName)) {
                kpiShortName = "No name";
                kpiFullName = "No name";
                errorMessage = KPI_ERROR_EMPTY_NAMES;
            } else if (IsNullOrEmpty(kpiFullName)) {
                kpiFullName = kpiShortName;
                errorMessage = KPI_ERROR_EMPTY_FULL_NAME;
            } else if (IsNullOrEmpty(kpiShortName)) {
                kpiShortName = kpiFullName;
                // Cuts the copied full name to its first 20 characters, so a 25-character name
                // keeps characters 0 to 19.
                if (kpiShortName.length() > 20) {
                    StringBuffer sb = new StringBuffer(kpiShortName);
                    sb.delete(20, kpiShortName.length());
                    kpiShortName = sb.toString();
                }
                errorMessage = KPI_ERROR_EMPTY_SHORT_NAME;
            }
            // The cast expects the column to hold a Double; any other type throws
            // ClassCastException, which is caught below and returned as the message.
            if (CmnUtil.isDecimalString(row.getByName(KPI_FACT_VALUE))) {
                kpiFactValue = (Double) row.getByName(KPI_FACT_VALUE);
            }
            if (CmnUtil.isDecimalString(row.getByName(KPI_PLAN_VALUE))) {
                kpiPlanValue = (Double) row.getByName(KPI_PLAN_VALUE);
            }
            // Fact first, plan on the second line.
            if (kpiFactValue != null && kpiPlanValue != null) {
                kpiInformation = kpiFactValue + "\n" + kpiPlanValue;
            }
            temp = row.getByName(KPI_LOCAL_METHOD);
            // Only null is skipped; an empty string is stored, and isLocalMethodKPIExists then
            // treats it as absent.
            if (temp != null) {
                kpiMethod = temp.toString();
            }

        } catch (Exception ex) {
            // Fields assigned before the failure keep their new values; the exception text becomes
            // the result.
            LogHelper.ExceptionWrite(ex);
            errorMessage = ex.toString();
        }
        return errorMessage;
    }

    /**
     * Callers check the returned string for emptiness to know whether every field was found.
     */
    public String createFromDataRow(DataRow row) throws Exception{
        return parsingParametersFromDataRow(row);
    }

    /**
     * The larger the value, the fewer decimals: 12345.6 gives "12346", 1234.56 gives "1234.6",
     * 12.3 gives "12.30". With no locale given, the decimal separator follows the default locale.
     */
    private String getRoundFormat(Double value){
        if (value == null)
            return CmnUtil.EmptyString;

        return value >= 10000.0d ? String.format("%.0f", value): (
                value >= 1000.0d ? String.format("%.1f", value) : String.format("%.2f", value)
        );
    }
    
    /**
     * Fact on the first line and plan on the second; when one value is missing, only the other is
     * shown, with no newline.
     */
    private SpannableString getProgressInfo(){
    	if (kpiPlanValue == null && kpiFactValue == null)
        	return new SpannableString(EmptyString);

    	if (kpiFactValue == null)
    		return new SpannableString(getRoundFormat(kpiPlanValue));

    	if (kpiPlanValue == null)
	    	return new SpannableString(getRoundFormat(kpiFactValue));

    	return new SpannableString(getRoundFormat(kpiFactValue) + '\n' + getRoundFormat(kpiPlanValue));
    }

    /**
     * With isDefault, a placeholder title and a red "no data" are shown instead of this entry; in
     * both cases the block and its delimiter are made visible.
     */
    public void SetParametersForKPIBlock(RemoteViews widgetView, int KpiId, int delimiterId, int lblTitle, int lblInfo, boolean isDefault) {
        widgetView.setViewVisibility(KpiId, View.VISIBLE);
        widgetView.setViewVisibility(delimiterId, View.VISIBLE);

        if (!isDefault) {
            if (isLocalMethodKPIExists()) {
                SpannableString wordToSpan = new SpannableString(kpiShortName);
                wordToSpan.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, kpiShortName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                widgetView.setTextViewText(lblTitle, wordToSpan);
            } else
                widgetView.setTextViewText(lblTitle, kpiShortName);

            SpannableString wordToSpan = getProgressInfo();
            if (wordToSpan != null){
                // Green covers the fact text and grey the rest. For fact 12.5 and plan 40 the text
                // is "12.50\n40.00", green over 0 to 5 and grey over 5 to 11. A null fact gives
                // position 0, so all of the plan text is grey; a null plan puts the position at
                // the end, so no grey span is added.
                int colorChangePos = kpiFactValue == null ? 0 : getRoundFormat(kpiFactValue).length();

                wordToSpan.setSpan(new ForegroundColorSpan(Color.GREEN), 0, colorChangePos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (colorChangePos != wordToSpan.length()){
                    wordToSpan.setSpan(new ForegroundColorSpan(Color.GRAY), colorChangePos, wordToSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                widgetView.setTextViewText(lblInfo, wordToSpan);
            }
        } else {
            widgetView.setTextViewText(lblTitle, "-------");
            SpannableString WordToSpan = new SpannableString("no data\n");
            WordToSpan.setSpan(new ForegroundColorSpan(Color.RED), 0, WordToSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            widgetView.setTextViewText(lblInfo, WordToSpan);
        }
    }

    /**
     * The progress layout is shown only for a plan that is non-null and non-zero; otherwise it is
     * made invisible, so it still takes its space.
     */
    public void SetProgressBars(RemoteViews widgetView, int pbKPIProgress, int progressLayoutId) {
        if ((kpiPlanValue != null)&&(kpiPlanValue != 0)){
            widgetView.setViewVisibility(progressLayoutId, View.VISIBLE);
            // A plan between -1 and 1, such as 0.5, truncates to 0, so 1 is used as the bar
            // maximum.
            if (getIntKpiPlanValue() == 0)
                widgetView.setProgressBar(pbKPIProgress, 1, getIntKpiFactValue(), false);
            else
                widgetView.setProgressBar(pbKPIProgress, getIntKpiPlanValue(), getIntKpiFactValue(), false);
        } else
            widgetView.setViewVisibility(progressLayoutId, View.INVISIBLE);
    }

    /**
     * Each key is committed separately. Plan and fact are written only when non-null, so an older
     * value stored at the same position stays under its key.
     */
    public void putInSharedPreferences(SharedPreferences sharedPreferences, int numberParametersInList) {
        if (sharedPreferences != null) {
        	sharedPreferences.edit().putString(PARAM_IN_SP_PREFIX + Integer.toString(numberParametersInList) + KPI_IDENTITY, kpiIdentity).commit();
        	sharedPreferences.edit().putString(PARAM_IN_SP_PREFIX + Integer.toString(numberParametersInList) + KPI_SHORT_NAME, kpiShortName).commit();
        	sharedPreferences.edit().putString(PARAM_IN_SP_PREFIX + Integer.toString(numberParametersInList) + KPI_FULL_NAME, kpiFullName).commit();
        	sharedPreferences.edit().putString(PARAM_IN_SP_PREFIX + Integer.toString(numberParametersInList) + KPI_LOCAL_METHOD, kpiMethod).commit();
            if (kpiPlanValue != null)
            	sharedPreferences.edit().putString(PARAM_IN_SP_PREFIX + Integer.toString(numberParametersInList) + KPI_PLAN_VALUE, kpiPlanValue.toString()).commit();
            if (kpiFactValue != null)
            	sharedPreferences.edit().putString(PARAM_IN_SP_PREFIX + Integer.toString(numberParametersInList) + KPI_FACT_VALUE, kpiFactValue.toString()).commit();
        }

    }

    /**
     * Returns true only when an identity is stored at this position. kpiIdentity is overwritten
     * even when nothing is found, while the other fields keep their values.
     */
    public boolean pushFromSharedPreferences(SharedPreferences sharedPreferences, int numberParametersInList) {
        boolean isSharedPreferencesExists = false;
        if (sharedPreferences != null) {
            kpiIdentity = sharedPreferences.getString(PARAM_IN_SP_PREFIX + Integer.toString(numberParametersInList) + KPI_IDENTITY, null);

            if (kpiIdentity != null){
                kpiShortName = sharedPreferences.getString(PARAM_IN_SP_PREFIX + Integer.toString(numberParametersInList) + KPI_SHORT_NAME, null);
                kpiFullName = sharedPreferences.getString(PARAM_IN_SP_PREFIX + Integer.toString(numberParametersInList) + KPI_FULL_NAME, null);
                kpiMethod = sharedPreferences.getString(PARAM_IN_SP_PREFIX + Integer.toString(numberParametersInList) + KPI_LOCAL_METHOD, null);

                String value = sharedPreferences.getString(PARAM_IN_SP_PREFIX + Integer.toString(numberParametersInList) + KPI_PLAN_VALUE, null);
                // A stored string that isDecimalString rejects leaves the current value unchanged.
                if (value == null)
                    kpiPlanValue = null;
                else if (CmnUtil.isDecimalString(value))
                    kpiPlanValue = Double.parseDouble(value);

                value = sharedPreferences.getString(PARAM_IN_SP_PREFIX + Integer.toString(numberParametersInList) + KPI_FACT_VALUE, null);

                if (value == null)
                    kpiFactValue = null;
                else if (CmnUtil.isDecimalString(value))
                    kpiFactValue = Double.parseDouble(value);
                isSharedPreferencesExists = true;
            }

        }
        return isSharedPreferencesExists;
    }
}
