/*
 * Static helpers for an Android field-agent client, with no instance state. They cover SQL-style
 * date strings, number and text validation, dialog shortcuts, device and system queries, byte,
 * hash, file and distance utilities. Settings come from the "Pars.Get" parameter item and choose
 * the route form, workplace and feature flags. User checks run in a chain:
 * execUserChecksWOException wraps execUserChecks, which runs each listed check through
 * execCheckMethod; a failed check builds its text with getCheckErrorMessage and shows it with
 * showAlertMessage. Shared static state is limited to the date formatters, the medium time
 * formatter and the context that checkOldApp keeps for its dialog callback.
 */
package Common;

import SyncClient.Common.SqlHelper;
import SyncClient.LogHelper;
import SyncClient.MnGlobals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.DataItem.DataKey;
import com.velbetra.agent.FormEngine.FormManager;
import com.velbetra.agent.Helpers.MADataContext;
import com.velbetra.agent.Helpers.MADataObject;
import com.velbetra.agent.Helpers.MAException;
import com.velbetra.agent.Helpers.VelbetraApplication;
import com.velbetra.agent.forms.MnBaseForm;
import com.velbetra.agent.forms.NonCancelableMessageActivity;
import com.velbetra.agent.forms.OnSyncService.OnSyncCommandCreator;
import com.velbetra.agent.forms.RouteList;
import com.velbetra.agent.forms.RouteListAudit;
import com.velbetra.agent.forms.RouteListMap;
import com.velbetra.agent.forms.RouteListMapSV;
import com.velbetra.agent.forms.RouteListSV;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CmnUtil {
	/**
	 * Shared empty string returned by the converters in place of null input, so callers can
	 * concatenate or compare results without null checks.
	 */
	public static String EmptyString = "";
	
	/**
	 * Goes through toString, so any object whose text form is "" counts as empty, not just an
	 * empty String; a String argument binds to the String overload below at compile time.
	 */
	public static boolean IsNullOrEmpty(Object str) {
		return (str == null || IsNullOrEmpty(str.toString()));
	}
	
	public static boolean IsNullOrEmpty(String str) {
		return (str == null || str.length() == 0);
	}
	
	/**
	 * Both formatters write local time with a literal 'T' between date and time and no zone
	 * suffix; the second adds three millisecond digits. They are shared by every call to the two
	 * DateTo... methods.
	 */
	private static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	private static SimpleDateFormat formatMs = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
	
    /**
     * Replaces both shared formatters with new instances, so later calls use whatever default
     * locale and time zone are current at the moment this runs instead of those captured at class
     * load.
     */
    public static void recreateDateFormats(){
    	format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    	formatMs = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
    }
    
	public static String DateToSQLString(Date dt) {
		return (dt == null) ? CmnUtil.EmptyString : format.format(dt);
	}
	public static String DateWithMillisecondToSQLString(Date dt) {
		return (dt == null) ? CmnUtil.EmptyString : formatMs.format(dt);
	}
	
	/**
	 * Builds display text by the value's runtime type: null gives "", a Date gives the numeric
	 * date in the device format, a String gets its SQL line-break tags turned into newlines, a
	 * Double is rounded to two decimals, and anything else falls back to toString.
	 */
	public static String ValueToVisibleString(Context context, Object value) {
		String s = null;
		if (value == null) {
			s = CmnUtil.EmptyString;
		} else if (value instanceof Date) {
			Date dt = (Date)value;
			s = DateUtils.formatDateTime(context, dt.getTime(), DateUtils.FORMAT_NUMERIC_DATE);
			
			// The time is appended only when the hour, minute or second is non-zero, so a value at
			// exactly midnight shows as a bare date, while one at 9:30 gets the date plus the
			// medium-style time.
			if (DatePart(Calendar.HOUR_OF_DAY, dt)>0 || DatePart(Calendar.MINUTE, dt)>0 || DatePart(Calendar.SECOND, dt)>0) {
				s += " ";
				s += timeFormatInstance.format(dt);
			}
		} else if (value instanceof String) {
			s = convertNewLinesFromSQL((String)value);
		} else if (value instanceof Double) {
			// "#.##" keeps at most two fraction digits and drops trailing zeros: 3.456 prints as
			// "3.46" and 2.0 prints as "2".
			DecimalFormat df = new DecimalFormat("#.##");
			s = df.format((Double)value);
		} else {
			s = value.toString();
		}
		
		return s;
	}
	
	/**
	 * Reads one Calendar field, such as Calendar.HOUR_OF_DAY, from the date as seen in the
	 * device's default time zone.
	 */
	public static int DatePart(int CalendarDatePart, Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar.get(CalendarDatePart);
	}
	
	/**
	 * Shortcut for midnight on the given day; month is zero-based as in Calendar, so 0 means
	 * January.
	 */
	public static Date createDate(int year, int month, int day) {
		return createDate(year,month,day,0,0,0,0);
	}
	
	/**
	 * Starts from the current instant and then overwrites every field down to milliseconds;
	 * without the MILLISECOND set the result would keep the milliseconds of the current time.
	 */
	public static Date createDate(int year, int month, int day, int hour, int minute, int second, int millis) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(year, month, day, hour, minute, second);
		calendar.set(Calendar.MILLISECOND, millis);
		return calendar.getTime();
	}
	
	
	/**
	 * Truncates the current local time to midnight, so all calls on the same day return equal
	 * dates.
	 */
	public static Date getToday() {
		Calendar dCal = Calendar.getInstance();
		dCal.set(Calendar.HOUR_OF_DAY, 0);
		dCal.set(Calendar.MINUTE, 0);
		dCal.set(Calendar.SECOND,0);
		dCal.set(Calendar.MILLISECOND,0);
		
		return dCal.getTime();
	}
	
	/**
	 * Midnight today moved by whole days, letting Calendar roll months and years: -1 gives
	 * yesterday at midnight, 1 gives tomorrow.
	 */
	public static Date getTodayShiftDay(int shiftDay) {
		Calendar dCal = Calendar.getInstance();
		dCal.set(Calendar.HOUR_OF_DAY, 0);
		dCal.set(Calendar.MINUTE, 0);
		dCal.set(Calendar.SECOND,0);
		dCal.set(Calendar.MILLISECOND,0);
		
		dCal.add(Calendar.DATE, shiftDay);
		
		return dCal.getTime();
	}
	/**
	 * Like getTodayShiftDay, but shiftType is any Calendar field constant, so Calendar.MONTH with
	 * 1 gives midnight on the same day next month.
	 */
	public static Date getTodayWithShift(int shiftType, int shiftQuantity) {
		Calendar dCal = Calendar.getInstance();
		dCal.set(Calendar.HOUR_OF_DAY, 0);
		dCal.set(Calendar.MINUTE, 0);
		dCal.set(Calendar.SECOND,0);
		dCal.set(Calendar.MILLISECOND,0);
		
		dCal.add(shiftType, shiftQuantity);
		
		return dCal.getTime();
	}
	
	public static Date getNow() {
		return Calendar.getInstance().getTime();
	}
	
	/**
	 * Uses the Date getters directly: day and month are not zero-padded, the month index is
	 * shifted by one and the year is printed in full. Day 5 of the third month gives "5.3."
	 * followed by the four-digit year.
	 */
	public static String getDateStringInDDMMYYFormat(Date date) {
		return (date == null) ? EmptyString : date.getDate() + "." + (date.getMonth()+1) + "." + (date.getYear()+1900);
	}
	
	/**
	 * The spaced variants are replaced first so the spaces around the tag vanish with it, e.g. "a
	 * <br> b" becomes "a\nb". Reversing the order would leave "a \n b".
	 */
	public static String convertNewLinesFromSQL(String str) {
		return (str == null) ? CmnUtil.EmptyString : str.replace(" <br> ", "\n").replace(" <BR> ", "\n").replace("<br>", "\n").replace("<BR>", "\n");
	}
	/**
	 * Expects a non-null string; it writes the uppercase tag without spaces, which
	 * convertNewLinesFromSQL turns back into a newline, so "a\nb" round-trips through "a<BR>b".
	 */
	public static String convertNewLinesToSQL(String str) {
		return str.replace("\n", "<BR>");
	}
	
	/**
	 * Maps a database type name to a code: -1 for an empty type name, 0 integer-like, 2 real-like,
	 * 3 date, 1 for everything else. The column name is consulted only for the date case.
	 */
	public static int getColumnTypeByName(String typeName, String columnName) {
		int typeid = -1;
		if (!IsNullOrEmpty(typeName)) {
			typeName = typeName.toLowerCase();
			columnName = columnName.toLowerCase();
			// Order decides the result: anything containing "int" is 0 even before the real and
			// date tests, and a text type on a column named like "OrderDate" still yields 3.
			if (typeName.contains("int")) typeid = 0;
			else if (typeName.contains("real")||typeName.contains("decim")||typeName.contains("floa")||typeName.contains("money")||typeName.contains("doub"))
				typeid = 2;
			else if (typeName.contains("date") || (columnName != null && columnName.contains("date"))) typeid = 3;
			else typeid = 1;
		}
		
		return typeid;
	}
	
	/**
	 * Result callbacks for the dialog helpers; isSuccess is true for the positive button and false
	 * only where a negative listener is attached.
	 */
	public interface DialogCallback {
		public void onDialogSelect(boolean isSuccess);
	}
	public interface DialogEditTextCallback {
		public void onDialogEnter(String value);
	}
	
	/**
	 * Only an OK button is shown and back or outside taps cannot close the dialog, so the callback
	 * always fires with true once the user dismisses it.
	 */
	public static void showAlertNonCancelableMessage(Context ctx, String message, final DialogCallback dialogCallback) {
		new AlertDialog.Builder(ctx)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialogCallback.onDialogSelect(true);
			}

		})
		.setCancelable(false)
		.show();
	}
	
	/**
	 * Same as showAlertNonCancelableMessage, but the message is parsed as HTML, so tags such as
	 * line breaks or bold render instead of showing as text.
	 */
	public static void showAlertNonCancelableMessageFromHTMLText(Context ctx, String message, final DialogCallback dialogCallback) {
		new AlertDialog.Builder(ctx)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setMessage(Html.fromHtml(message))
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialogCallback.onDialogSelect(true);
			}

		})
		.setCancelable(false)
		.show();
	}
	
	/**
	 * Cancelable variant: dismissing with back skips the callback, which is called only from the
	 * OK button.
	 */
	public static void showAlertMessage(Context ctx, String message, final DialogCallback dialogCallback) {
		new AlertDialog.Builder(ctx)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialogCallback.onDialogSelect(true);
			}

		})
		.show();
	}

	public static void showAlertMessage(Context ctx, String message) {
		// Skips the dialog for an activity that is finishing, where showing a window would fail;
		// other contexts are used as given.
		if ((ctx instanceof Activity) && ((Activity)ctx).isFinishing())
			return; 
		new AlertDialog.Builder(ctx)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, null)
		.show();
	}
	
	public static void showMessage(Context ctx, String title, String message) {
		new AlertDialog.Builder(ctx)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(title)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, null)
		.show();
	}

	/**
	 * The "no" button has no listener, so the callback is only ever called with true; a caller
	 * waiting for a negative answer never hears of it.
	 */
	public static void showAlertDialog(Context ctx, String message, final DialogCallback dialogCallback) {
		new AlertDialog.Builder(ctx)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setMessage(message)
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialogCallback.onDialogSelect(true);
			}

		})
		.setNegativeButton(android.R.string.no, null)
		.show();
	}

	/**
	 * Uses the platform's localized yes and no labels and delegates to the overload with custom
	 * button texts.
	 */
	public static void showQuestionDialog(Context ctx, String message, final DialogCallback dialogCallback) {
		String posButtonText = ctx.getResources().getString(android.R.string.yes);
		String negButtonText = ctx.getResources().getString(android.R.string.no);
		showQuestionDialog(ctx, message, posButtonText, negButtonText, dialogCallback);
	}
	
	/**
	 * Both buttons report through the same callback with true or false; the dialog stays
	 * cancelable, so dismissing with back reports nothing.
	 */
	public static void showQuestionDialog(Context ctx, String message, String posButtonText, String negButtonText, final DialogCallback dialogCallback) {
		new AlertDialog.Builder(ctx)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setMessage(message)
		.setPositiveButton(posButtonText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialogCallback.onDialogSelect(true);
			}

		})
		.setNegativeButton(negButtonText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialogCallback.onDialogSelect(false);
			}

		})
		.show();
	}
	
	/**
	 * Hosts a plain EditText inside the dialog and passes its text, possibly empty, to the
	 * callback only when the positive button is pressed.
	 */
	public static void showQuestionEditLine(Context ctx, String message, final DialogEditTextCallback dialogCallback) {
		final EditText input = new EditText(ctx);
		new AlertDialog.Builder(ctx)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setMessage(message)
		.setView(input)
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String value = input.getText().toString(); 
				dialogCallback.onDialogEnter(value);
			}

		})
		.setNegativeButton(android.R.string.no, null)
		.show();
	}
	
	
	/**
	 * Workplace codes as stored in the PPCWorkplaceId parameter; getRoutesForm compares against
	 * WORKPLACE_SV and isAuditWorkPlace checks for the text "3".
	 */
	public static final int WORKPLACE_MANAGER = 0;
	public static final int WORKPLACE_SV = 1;
	public static final int WORKPLACE_TECH = 2;
	public static final int WORKPLACE_QUALITY_AUDIT = 3; //Аудит качества
	
	
	/**
	 * Address program types accepted by isEnableAddressProgram, matched to the parameter values
	 * "1" and "3".
	 */
	public static final int ADDRESS_PROGRAM_TYPE_BALTIKA = 0;
	public static final int ADDRESS_PROGRAM_TYPE_SLAVUTICH = 1;
	
	//Метод получения id рабочего места
	public static int getWorkPlaceId(){
		//Получаем данные из справочника параметров
		MADataContext ctx = new MADataContext();
		// Loads the parameter item afresh on each call, copies its single row into ctx and reads
		// PPCWorkplaceId; a failed load or a missing value yields 0, the manager workplace.
		DataItem di = ctx.getDataItem("Pars.Get");
		try{
			di.refresh();
		} catch (Exception e) {
			return 0;			
		}
		di.scalarToContext();
		int result = 0;
		if(ctx.get("PPCWorkplaceId")!=null){
			// The stored value is cast to Integer, so the parameter column must deliver an integer
			// rather than a string.
			result = ((Integer)ctx.get("PPCWorkplaceId")).intValue();	
		}else{
			result = 0;
		}
		
		return result;
	}
	
	private static Object workPlaceId = null;
	
	/**
	 * Picks the route-list activity class: supervisor forms for workplace 1, the audit form when
	 * isAuditWorkPlace is true, manager forms otherwise. Within the supervisor and manager
	 * branches, useOldRouteForms chooses between the list and map variants. Each call queries the
	 * parameters up to three times.
	 */
	public static Class <?>getRoutesForm(){
		if (getWorkPlaceId() == WORKPLACE_SV){
			//СВ
			if (useOldRouteForms())
				return RouteListSV.class;
			else
				return RouteListMapSV.class;
		}else if(isAuditWorkPlace()){
			//Форма аудита маршрута
			return RouteListAudit.class;
		}else{
			//Менеджер
			if (useOldRouteForms())
				return RouteList.class;
			else
				return RouteListMap.class;
		}
	}
	
	/**
	 * Returns true, selecting the older list forms, when the parameters have no rows, lack the
	 * UseOldRouteForms column or hold "1" there. Any other value, or an exception (which is
	 * logged), gives false.
	 */
	public static boolean useOldRouteForms(){
		try{
			DataItem dataItem = new MADataContext().getDataItem("Pars.Get");
			dataItem.refresh();
			if (dataItem.getRowsCount() == 0 || !dataItem.isColumnExist("UseOldRouteForms"))return true;
			if (dataItem.getField("UseOldRouteForms")!= null && dataItem.getField("UseOldRouteForms").toString().equals("1"))return true; 
		}catch(Exception ex){
			LogHelper.ExceptionWrite(ex);
		}
		
		return false;

	}
	
	/**
	 * Converts dp to pixels with the screen density, truncating toward zero; null resources return
	 * dp unchanged.
	 */
	public static int convertDPtoPX(int dp, Resources r) {
		if (r != null) {
			int res = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
			// Keeps a positive size visible: 1 dp on a 0.75 density screen computes 0.75,
			// truncates to 0 and is raised to 1.
			if (dp > 0 && res == 0) {
				dp = 1;
			} else {
				dp = res;
			}
		}
		return dp;
	}
	
	/**
	 * True only when the context holds FormReadOnly whose text is exactly "1"; a null context or
	 * any other value counts as editable.
	 */
	public static boolean isFormReadOnly(MADataContext formContext){
		boolean result = false;
		Object value;
		if (formContext != null){
			value = formContext.get("FormReadOnly");
			if (value != null && value.toString().equals("1"))result = true;
		}
		return result;
	}
	
	///Преобразование строкового типа в тип заказа
	public static int getPPCOrderType(String orderType){
		// Case-insensitive mapping from order type name to code 1 to 5; an empty or unknown name
		// returns -1.
		int i = -1;
		// определение типа заказа
		if (!IsNullOrEmpty(orderType)){
			if (orderType.equalsIgnoreCase("CustOrder")){
				i = 1; 
			} else if (orderType.equalsIgnoreCase("CustDespatch")){
				i = 2;
			} else if (orderType.equalsIgnoreCase("CustReturn")){
				i = 3;
			} else if (orderType.equalsIgnoreCase("CreditCashOrder")){
				i = 4;
			} else if (orderType.equalsIgnoreCase("VanOrder")){
				i = 5;
			}
		}
		
		return i;
	}
	
	/**
	 * Tests the text form of the object; null gives false.
	 */
	public static boolean isIntegerString(Object str){
		return (str != null && isIntegerString(str.toString()));
	}
	
	/**
	 * Accepts an optional leading minus followed by digits only: "-42" passes, "+5", "1.0" and "
	 * 7" fail. Length is not limited, so a string too large for int still passes.
	 */
	public static boolean isIntegerString(String str){
		boolean result;
		if (IsNullOrEmpty(str)){
			result = false;
		}else{
			Pattern pattern = Pattern.compile("^[-]?(\\d+)$");
			Matcher matcher = pattern.matcher(str);
			result = matcher.matches();
		}
		return result;
	}
	
	public static boolean isDecimalString(Object str){
		return (str != null && isDecimalString(str.toString()));
	}
	
	/**
	 * Accepts an optional minus and digits with at most one dot, where either side of the dot may
	 * be empty but not both: "1.", ".5" and "-0.25" pass, "." and "1,5" fail.
	 */
	public static boolean isDecimalString(String str){
		boolean result;
		
		if (IsNullOrEmpty(str)){
			result = false;
		}else{
			String ndSeparator = ".";
			// The backslash before the separator escapes it inside the character class, so the dot
			// matches only a literal dot.
			Pattern pattern = Pattern.compile("^[-]?(\\d+[\\" + ndSeparator +"]?\\d*|\\d*[\\" + ndSeparator + "]?\\d+)$");
			Matcher matcher = pattern.matcher(str);
			result = matcher.matches();
		}
		return result;
	}
	
	/**
	 * queryEquipOrderMode -1 means any active mode. With EnableEquipOrder 1 and the extended flag
	 * 0 the mode is 1, so a query of 2 gives false and a query of -1 gives true; mode 0 always
	 * gives false.
	 */
	public static boolean isEnableEquipOrderMode(MADataContext formContext, int queryEquipOrderMode){
		int eomode = getEquipOrderMode(formContext);
		
		return (eomode != 0 && (queryEquipOrderMode == -1 || queryEquipOrderMode == eomode));
	}
	
	/**
	 * Both flags are read as integers with parseInt, so a non-numeric value throws
	 * NumberFormatException; formContext must not be null.
	 */
	public static int getEquipOrderMode(MADataContext formContext){
		int mode;
		
		if (formContext.get("EnableEquipOrder") == null){
			mode = 0;
		}else{
			mode = Integer.parseInt(formContext.get("EnableEquipOrder").toString());
		}
		
		int extmode; 
		if (formContext.get("EnableEquipOrderExtendedMode") == null){
			extmode = 0;
		} else {
			extmode = Integer.parseInt(formContext.get("EnableEquipOrderExtendedMode").toString());
		}
			
		// The extended flag takes priority: any non-zero extended flag gives 2, only the basic
		// flag gives 1, neither gives 0.
		return (mode != 0 || extmode != 0) ? ((extmode != 0) ? 2 : 1) : 0;
	}
	
	public static boolean isEnableEquipOrderType(MADataContext formContext, Object type){
		if (type == null)return false;
		return isEnableEquipOrderType(formContext, type.toString());
	}
	
	public static boolean isEnableEquipOrderType(MADataContext formContext, int type){
		return isEnableEquipOrderType(formContext, String.valueOf(type));
	}
	
	/**
	 * Returns an empty array when the context is null or the list is missing, so callers can
	 * iterate without checks.
	 */
	public static String [] getEnableEquipOrderTypes(MADataContext formContext){
		String [] arr;
		if (formContext!= null && !IsNullOrEmpty(formContext.get("EnabledEquipOrderTypes"))){
			// Split on commas without trimming, so "1, 2" yields "1" and " 2", and the second
			// entry will not equal "2" in isEnableEquipOrderType.
			arr = formContext.get("EnabledEquipOrderTypes").toString().split(",");
		}
		else{
			arr = new String [0];
		}
		
		return arr;
	}
	
	/**
	 * An empty or missing allowed list permits every type; otherwise the type must equal one entry
	 * ignoring case.
	 */
	private static boolean isEnableEquipOrderType(MADataContext formContext, String type){
		boolean result = true;

		String [] arrTypes = getEnableEquipOrderTypes(formContext);
		
		if (arrTypes == null || arrTypes.length ==0){
			result = true;
		}else{
			result = false;
			for (String t:arrTypes){
				if (t.equalsIgnoreCase(type)){
					result = true;
					break; 
				}
			}
		}
		return result;
	}

	
	/**
	 * Compares the EnableAddressProgram text against the value for the requested type; an unknown
	 * type or a missing value gives false. formContext must not be null.
	 */
	public static boolean isEnableAddressProgram(MADataContext formContext, int addressProgrammType){
		boolean result = false;

		if (!IsNullOrEmpty(formContext.get("EnableAddressProgram"))){
			if (addressProgrammType == ADDRESS_PROGRAM_TYPE_BALTIKA){
				result = formContext.get("EnableAddressProgram").toString().equals("1"); 
			}else if (addressProgrammType == ADDRESS_PROGRAM_TYPE_SLAVUTICH){
				result = formContext.get("EnableAddressProgram").toString().equals("3");
			}
			
		}
		return result;		
	}
	//Существуют ли сторонние компании?
	public static boolean isExistExtCompanies() throws Exception {
		// True when the company relations list returns at least one row; query errors propagate to
		// the caller.
		return MADataObject.ExecuteSqlStatement("CrmExtCompanyRels.List", null).Rows().size() > 0;
	}
	
	/**
	 * Builds a two-line address label from the form context, joined by "\r\n", and stores it under
	 * commentText for the form to bind; the TextView itself is only made visible here.
	 */
	public static void assignAddressLabel(MnBaseForm parentView, TextView comment) {
		FormManager formManager = parentView.getFormManager();
		MADataContext formContext = parentView.getFormContext();

		comment.setVisibility(View.VISIBLE);
		// Stored address names use <BR> as a line break; these become ", " to keep the name on one
		// line. A missing name prints as "null" through string concatenation.
		String caName = ("" + formContext.get("ClientAddressName")).replace("<BR>", ", ");
		String addressLabel = "" + formManager.str("dbr_AddressCode") + ": " + formContext.get("ClientAddressId") + "\r\n" +
				"" + formManager.str("dbr_AddressName") + ": " + caName;					
		formContext.set("commentText", addressLabel);
	}
	
	/**
	 * Reads the workplace from the form context instead of the parameters item: only the text "1"
	 * counts as supervisor, and a null context gives false.
	 */
	public static boolean isSVWorkPlace(MADataContext formContext){
		boolean result = false;
		Object value;
		if (formContext != null){
			value = formContext.get("PPCWorkPlaceId");
			if (value != null && value.toString().equals("1"))result = true;
		}
		return result;
	}
	//Рабочее место аудита качества
	public static boolean isAuditWorkPlace(){
		// Queries the parameters directly and needs PPCWorkPlaceId to read "3"; an empty database,
		// no rows, a missing column or any exception gives false without logging.
		boolean result = false;
		try{
			if (!SqlHelper.IsEmptyDB()){
				DataItem di =new DataItem("Pars.Get", new MADataContext());
				di.refresh();
							
				if (di.getRowsCount() == 0 || !di.isColumnExist("PPCWorkPlaceId"))return result;
				Object value;
				value = di.getField("PPCWorkPlaceId");
				if (!IsNullOrEmpty(value) && value.toString().equals("3"))result = true;					
			}
				
		} catch (Exception e) {
			
		}
		return result;
	}
	
	/**
	 * Parses every key-value pair; see getParsedParam for the splitting rules.
	 */
	public static HashMap<String, String> parsParams(String paramsString, String splitParamsSymbol, String splitParamValueSymbol){
		return getParsedParam(paramsString, splitParamsSymbol, splitParamValueSymbol, null);
	}
	
	/**
	 * Both separators are regular expressions, as with String.split, so "|" or "." must be
	 * escaped. With paramName null every pair is kept and a repeated key keeps its last value.
	 * With paramName set, the loop stops at the first case-insensitive match, so the map holds at
	 * most one entry.
	 */
	public static HashMap<String, String> getParsedParam(String paramsString, String splitParamsSymbol, String splitParamValueSymbol, String paramName){
		HashMap<String, String> dict = new HashMap<String, String>();
		
		if (IsNullOrEmpty(paramsString))return dict;
		
		// Example: "A=1; B=2" split on ";" and "=" yields {A=1, B=2} after trimming.
		final String[] arrRules = paramsString.split(splitParamsSymbol);
		String[] args;
		for (String rule: arrRules){
			args = rule.split(splitParamValueSymbol);
			// Only exactly two parts count: "flag" and "a=b=c" are skipped, and so is "A=",
			// because split drops the trailing empty value.
			if (args.length == 2) {
				if (paramName == null){
					dict.put(args[0].trim(), args[1].trim());
				}else{
					if (args[0].trim().equalsIgnoreCase(paramName)){
						dict.put(args[0].trim(), args[1].trim());
						break;
					}
				}				
			}
		}
		
		return dict;
	}
	
	/**
	 * Asks the application storage whether a named data method is defined; false when the
	 * application is not initialized, has no storage, or the lookup throws MAException.
	 */
	public static boolean isMethodExists(String methodName){
		boolean result = false;
		try {
			if (VelbetraApplication.IsInitialized() && (VelbetraApplication.Current().getStorage()!=null)) 
				result = VelbetraApplication.Current().getStorage().isMethodExist(methodName);	
		} catch (MAException e) {
		}
		return result;
	}
	
	/**
	 * Little-endian: the lowest byte comes first, so 258 becomes {2, 1, 0, 0}.
	 */
	public static byte[] intToBytes(int value){
		return new byte[]{(byte)value, (byte)(value>>>8), (byte)(value >>> 16),(byte)(value >>> 24)};
	}
	
	/**
	 * Reads four little-endian bytes starting at offset, the inverse of intToBytes: {2, 1, 0, 0}
	 * gives 1*256 + 2 = 258.
	 */
	public static int bytesToInt(byte[] bytes, int offset) {
	    int ret = 0;
	    // Starting at the highest byte means the loop ends at once when offset+3 is past the
	    // array, so fewer than four remaining bytes return 0.
	    for (int i=3; i>=0 && i+offset <bytes.length; i--) {
	        ret <<= 8;
	        ret |= (int)bytes[i+offset] & 0xFF;
	    }
	    return ret;
	}
	
	/**
	 * Hashes the string's bytes in the platform default charset and returns 32 lowercase hex
	 * digits; null input throws IllegalArgumentException.
	 */
	public static String getMD5String(String strString) throws NoSuchAlgorithmException
    {
        if(strString == null)
        {
            throw new IllegalArgumentException("getMD5String");
        }
 
	    MessageDigest digest = MessageDigest.getInstance("MD5");
	    digest.update(strString.getBytes());
		byte messageDigest[] = digest.digest();
 
		StringBuffer hexString = new StringBuffer();
		for (int i=0; i<messageDigest.length; i++) {
			// Masking with 0xFF turns the signed byte into 0 to 255 before conversion; the padding
			// loop turns "a" into "0a" so every byte takes two digits.
			String h = Integer.toHexString(0xFF & messageDigest[i]);
		    while (h.length() < 2)
		        h = "0" + h;
		    hexString.append(h);
		}
 
		return hexString.toString();
    }
	
	/**
	 * True only when SaveLocation is "1" or "2". A given context is read directly; with null the
	 * parameters item is loaded instead.
	 */
	public static boolean isNeedSaveTrack(MADataContext ctx){
		boolean result = false;
		if (ctx == null){
			DataItem di =new DataItem("Pars.Get", null);
			try {
				// A failed load is only logged; the checks below then run on whatever the item
				// holds and normally return false.
				di.refresh();
			} catch (Exception ex) {
				LogHelper.ExceptionWrite(ex);
			}			
			if (!di.isColumnExist("SaveLocation") || di.getRowsCount() == 0 || IsNullOrEmpty(di.getField("SaveLocation")) ||
					(!di.getField("SaveLocation").toString().equalsIgnoreCase("1") && !di.getField("SaveLocation").toString().equalsIgnoreCase("2")))return result;
		}	else {
			if (!ctx.IsProperty("SaveLocation")  || IsNullOrEmpty(ctx.get("SaveLocation")) ||
					(!ctx.get("SaveLocation").toString().equalsIgnoreCase("1") && !ctx.get("SaveLocation").toString().equalsIgnoreCase("2")))return result;
		}
        	
		return true;
	}
	
	/**
	 * Key under which a form's input parameters are stored: the fixed prefix followed by the
	 * class's canonical name, which is null for anonymous or local classes.
	 */
	public static String getInputFormParamsFieldName(Class formClass){
		return "InputFormParams" + formClass.getCanonicalName();
	}

	/**
	 * Holds the context passed to checkOldApp so its dialog callback can start the uninstall
	 * later.
	 */
	private static Context _context;
	/**
	 * Runs the user checks, but an exception is logged, shown to the user and then treated as a
	 * pass, so errors never block the caller.
	 */
	public static boolean execUserChecksWOException(Context context, String checkListMethod, FormManager formManager, MADataContext formContext, DataKey keyParams){
		boolean execUserChecks;
		try{
			execUserChecks = execUserChecks(context, checkListMethod, formManager, formContext, keyParams);
		}catch(Exception ex){
			LogHelper.ExceptionWrite(ex);
			showAlertMessage(context, ex.getMessage());				
			execUserChecks = true;
		}
		return execUserChecks;
	}

	/**
	 * Wraps the key parameters in a new local context so the check queries can read them as
	 * properties.
	 */
	public static boolean execUserChecks(Context context, String checkListMethod, FormManager formManager, MADataContext formContext, DataKey keyParams) throws Exception{
		MADataContext localContext = new MADataContext();
		localContext.setKey(keyParams);
		return execUserChecks(context, checkListMethod, formManager, formContext, localContext);
	}
	
	/**
	 * The check-list method returns one row per check, with the check method name in the first
	 * column. Checks run in row order and the first failing one stops the loop with false. A
	 * missing or unknown list method, an empty list or any exception while running it (logged)
	 * results in true.
	 */
	public static boolean execUserChecks(Context context, String checkListMethod, FormManager formManager, MADataContext formContext, MADataContext localContext) throws Exception{
		boolean result = true;
		if (!IsNullOrEmpty(checkListMethod) && isMethodExists(checkListMethod)){
			try {
				//Список проверок
				DataItem di = formContext.getDataItem(checkListMethod);
				di.refresh(localContext);
				if (di.getRowsCount() == 0)return result;
				Object checkMethod;
				for(int i=0; i<di.getRowsCount(); i++){
					// Names that are empty or not defined in storage are skipped rather than
					// treated as failures.
					checkMethod = di.getField(0, i); 
					if (!IsNullOrEmpty(checkMethod) && isMethodExists(checkMethod.toString())){
						if (!execCheckMethod(context, checkMethod.toString(), formManager, formContext, localContext))return false;
					}						
				}

			} catch (Exception e) {
				LogHelper.ExceptionWrite(e);
			}
		}
		return result;
	}
	
	/**
	 * A check method returns an IsValid integer column; zero or below fails and shows the resolved
	 * error message. An empty result counts as valid.
	 */
	public static boolean execCheckMethod(Context context, String methodName, FormManager formManager, MADataContext formContext, MADataContext localContext) throws Exception{
		boolean result = true;
			DataItem checkItem = formContext.getDataItem(methodName);
			checkItem.refresh(localContext);
			if (checkItem.getRowsCount() != 0){
				// The field is cast to Integer and unboxed, so the column must be an integer and
				// not null.
				Integer isValid = (Integer)checkItem.getField("IsValid");
				if (isValid <= 0){
					String message = getCheckErrorMessage(formManager, checkItem, formContext, localContext);
					showAlertMessage(context, message);
					result = false;
				}
			}		
		return result;
	}

	public static String getCheckErrorMessage(FormManager formManager, DataItem checkItem, MADataContext formContext, MADataContext localContext){
		return getCheckErrorMessage(formManager, null, checkItem, formContext, localContext);
	}
	
	/**
	 * Resolves a message by code, taken from the check item's Message column unless messageCode is
	 * given, then substitutes &Name& placeholders. Each name is looked up first as a column of
	 * checkItem, then in localContext, then in formContext, else replaced by "". Values are
	 * formatted with GetValueAsSQLString and cached per name.
	 */
	public static String getCheckErrorMessage(FormManager formManager, String messageCode, DataItem checkItem, MADataContext formContext, MADataContext localContext){
		String message = formManager.str((messageCode == null)?((String)checkItem.getField("Message")):messageCode);
		if (IsNullOrEmpty(message)){
			message = "Message for check error not found";
		}else{
			int beginPos = message.indexOf('&');
			if (beginPos != -1){
				String paramName;
				String value;
				String resMessage = EmptyString;
				HashMap<String, Object> pars = new HashMap<String, Object>();
				int endPos = -1;//Позиция до которой мы уже набили resMessage
				// Trace for "A&X&B": the part before the first & gives "A", the closing & at 3
				// gives name "X", its value is appended, no further & is found and the tail "B" is
				// added after the loop.
				while (beginPos != -1){
					resMessage += message.substring(endPos + 1, beginPos);//Добавляем кусок до &
					endPos = message.indexOf('&', beginPos + 1);//ищем закрывающий &					
					// Unclosed placeholder: for "A&X", endPos is set just before the lone &, so
					// the tail appended after the loop is "&X" and the text stays "A&X".
					if (endPos < 0){//Не нашли закрывающий &: хвост строки оставляем как есть
						endPos = beginPos - 1;
						beginPos = -1;
						break;
					}
					paramName = message.substring(beginPos + 1, endPos);
					// A placeholder used twice is resolved once and reused from pars.
					if (pars.containsKey(paramName)){
						resMessage += pars.get(paramName).toString();
					}else{
						if (checkItem.isColumnExist(paramName)){
							value = MADataObject.GetValueAsSQLString(checkItem.getField(paramName));
						}else{
							if (localContext != null && localContext.IsProperty(paramName)){
								value = MADataObject.GetValueAsSQLString(localContext.get(paramName));
							}else{
								if (formContext.IsProperty(paramName)){
									value = MADataObject.GetValueAsSQLString(formContext.get(paramName));
								}else{
									value = EmptyString;
								}
							}							
						}
						
						resMessage += value;
						pars.put(paramName, value);
					}
					//Если последний символ, выход из цикла
					if (endPos == message.length() - 1)break;

					// Stepping over the closing & ensures it is not taken as the opening of the
					// next placeholder; the previous line already stops the loop when that & ends
					// the message, where the tail would be empty anyway.
					beginPos = message.indexOf('&', endPos + 1);//ищем открывающий &
				}
				
				// Reached after the search finds no further opening &, or for an unclosed one; the
				// remaining text after endPos is copied as is.
				if (beginPos == -1){//Не нашли больше открывающих значит хвост не раобрали
					resMessage += message.substring(endPos + 1, message.length());
				}
				
				message = resMessage;
			}
		}
		return message;
	}

	/**
	 * Stores on the application object whether the schedule-save message has been shown; failures
	 * are only logged.
	 */
	public static void setSaveScheduleMessageShownFlag(boolean bOpened){
		try{
			VelbetraApplication.Current().setSaveScheduleMessageShownFlag(bOpened);
		}catch(Exception ex){
			LogHelper.ExceptionWrite(ex);
		}		
	}

	/**
	 * Reads the same flag back; any error is logged and reported as not shown.
	 */
	public static boolean isSaveScheduleMessageShown(){
		boolean saveScheduleMessageShown = false;
		try{
			saveScheduleMessageShown = VelbetraApplication.Current().isSaveScheduleMessageShown();
		}catch(Exception ex){
			LogHelper.ExceptionWrite(ex);
			saveScheduleMessageShown = false;
		}
		return saveScheduleMessageShown;
	}

	/**
	 * Kills the current process at once; activity and service shutdown callbacks do not run.
	 */
	public static void killApplication()
	{
		int pid = android.os.Process.myPid();
		android.os.Process.killProcess(pid);
	}


	/**
	 * Reduces the SIM state to three codes: 0 absent, 1 ready, 2 for every other state, such as
	 * locked or unknown.
	 */
	public static int GetSimState(Context context)
	{
		int res = 2;
		TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		switch (telMgr.getSimState()) {
		case TelephonyManager.SIM_STATE_ABSENT:
			res = 0;
			break;
		case TelephonyManager.SIM_STATE_READY:
			res = 1;
			break;
		default: // any other state, SIM card is not usable
			break;
		}
		return res;
	}
	
	  public static boolean IsStatusAutoTime(Context context)
	  {
	    // True only when automatic time is on; an unset value reads as null and gives false.
	    String bufValue = Settings.System.getString(context.getContentResolver(), Settings.System.AUTO_TIME);
	    return "1".equals(bufValue);
	  }
	  
	  public static boolean IsStatusAutoTimeZone(Context context)
	  {
	    // Below API 14 the setting is not read and automatic time zone is assumed; an unset value
	    // on newer systems also counts as enabled.
	    if (Build.VERSION.SDK_INT < 14) {
	      return true;
	    }
	    
	    String bufValue = Settings.System.getString(context.getContentResolver(), Settings.System.AUTO_TIME_ZONE);
	    if (bufValue != null) {
	      return bufValue.equals("1");
	    }
	    return true;
	  }
	  
	  /**
	   * Avoids repeating the maker: with manufacturer "abc" and model "abc Z9" it returns "Abc
	   * Z9", with model "Z9" it returns "Abc Z9". The prefix test is case-sensitive.
	   */
	  public static String getDeviceName() {
			String manufacturer = Build.MANUFACTURER;
			String model = Build.MODEL;
			if (model.startsWith(manufacturer)) {
				return capitalize(model);
			} else {
				return capitalize(manufacturer) + " " + model;
			}
		}


		/**
		 * Upper-cases only the first character and leaves the rest as given; null or empty gives
		 * "".
		 */
		private static String capitalize(String s) {
		    if (s == null || s.length() == 0) {
		        return "";
		    }
		    char first = s.charAt(0);
		    if (Character.isUpperCase(first)) {
		        return s;
		    } else {
		        return Character.toUpperCase(first) + s.substring(1);
		    }
		} 
	    
	    /**
	     * Works only for plain color backgrounds; any other drawable, or no background, returns 0.
	     */
	    public static int getBackgroundColor(View view) {
	        if (view.getBackground() instanceof ColorDrawable) {
	    
	            // ColorDrawable.getColor exists from API 11 on, so older systems draw the drawable
	            // into a 1x1 bitmap and read that pixel instead.
	            if (Build.VERSION.SDK_INT < 11) {
	                Bitmap mBitmap = Bitmap.createBitmap(1,1,Bitmap.Config.ARGB_8888);
	                Canvas mCanvas = new Canvas(mBitmap);
	                Rect mBounds = new Rect();
	    
	                ColorDrawable colorDrawable = (ColorDrawable) view.getBackground();
	    
	                mBounds.set(colorDrawable.getBounds()); // get current bounds of drawable
	                colorDrawable.setBounds(0, 0, 1, 1);    // here we set up bounds with low values
	    
	                colorDrawable.draw(mCanvas);            // drawing canvas by our drawable with new bounds with all pixels taking the same color
	                int color = mBitmap.getPixel(0,0);      // now only first pixel has color info
	    
	                colorDrawable.setBounds(mBounds);       // restoring old bounds
	    
	                if (!view.isInEditMode()) {             // skip recycling in edit mode
	                    mBitmap.recycle();
	                }
	                return color;
	            } else {
	                return ((ColorDrawable) view.getBackground()).getColor();
	            }
	        }
	    
	        return 0;
	    }
	    
	    /**
	     * Starts the target activity, or shows a message if the database is still empty
	     *
	     * @param srcActivity activity the target form is started from
	     * @param nextActivityClass target form to be start
	     * @param intentStartParams parameters for target form
	     */
	    public static void startCheckedActivity(Activity srcActivity, Class <?> nextActivityClass, Bundle intentStartParams){
	    	// Without synchronized data the target form cannot work, so the user is told to sync
	    	// first and nothing is started.
	    	if (SqlHelper.IsEmptyDB()){
	    		showAlertMessage(srcActivity, MnGlobals.str("start_sync_is_required"));
	    	}else{
		    	final Intent myIntent = new Intent(srcActivity, nextActivityClass);
		    	myIntent.putExtras(intentStartParams);
		    	srcActivity.startActivity(myIntent);    		
	    	}
	    }
	    
	    /**
	     * Finds the first position at or after startSearchIndex whose character appears in
	     * targetSymbols, and stores which target character matched in foundedCharIndex. Example:
	     * source "a,b;c", targets ";,", start 0 returns 1 and sets foundedCharIndex to 1. When
	     * nothing matches, -1 is returned and foundedCharIndex is left unchanged.
	     */
	    public static int indexOfAnyChar(final String sourceString, final String targetSymbols, final int startSearchIndex, AtomicInteger foundedCharIndex)
	    {

	    	// A start at or past the end finds nothing, except that an empty target set reports
	    	// the source length.
	    	if (startSearchIndex >= sourceString.length())
	    	{
	    	    return (targetSymbols.length() == 0) ? sourceString.length() : -1;
	    	}
	    	
	    	// A negative start is clamped to 0; an empty target set then matches immediately at
	    	// that index.
	    	int i = startSearchIndex < 0 ? 0 : startSearchIndex;
	    	if (targetSymbols.length() == 0) return i;
	    	char[] target = targetSymbols.toCharArray();
	    	int targetLength = target.length;
	    	int max = sourceString.length() - 1;
	    	int j;
	    	for(;i <= max; i++)//Пробегаемся по строке source
	    	{
	    		char sourceChar = sourceString.charAt(i);//Берем символ
	    		j = 0;//идем по массиву искомых символов
	    		for(;;)
	    		{
	    			if (sourceChar == target[j])//если найден искомый символ выходим
	    				break;
	    			j++;
	    			if (j >= targetLength) break;
	    		}
	    		// j reaching targetLength means the inner scan went through every target character
	    		// without a match.
	    		if (j < targetLength) //нашли искомый символ
	    		{
	    			foundedCharIndex.set(j);
	    			return i;
	    		}
	    	}
    		return -1;
	    }
	    
	    //Читаем настройку поиска маршрута или маршрута из параметров
	    public static boolean isCalcRouteEnabled(){
	        // Reads CalcRouteEnable from the parameters; only "1" enables route calculation, and
	        // an empty database, missing data or any exception gives false without logging.
	        boolean result = false;
	        try{
		        if (!SqlHelper.IsEmptyDB()){
		            DataItem di =new DataItem("Pars.Get", new MADataContext());
		            di.refresh();
		                        
		            if (di.getRowsCount() == 0 || !di.isColumnExist("CalcRouteEnable"))return result;
		            Object value;
		            value = di.getField("CalcRouteEnable");
		            if (!IsNullOrEmpty(value) && value.toString().equals("1"))result = true;                    
		        }
	        } catch (Exception e) {
	            
	        }
	        return result;
	    }
	    
		public static void checkAndClearAPIKeyPreferences(Context context){
			try{
				if (!isCalcRouteEnabled()){
					// When route calculation is off, the whole route-map preference file is wiped;
					// commit writes it synchronously before returning.
					SharedPreferences sharedPreferences = context.getSharedPreferences("com.velbetra.agent.forms.GoogleRouteJSONParser.RouteMapPreferences", Context.MODE_PRIVATE);
					if (sharedPreferences!=null)sharedPreferences.edit().clear().commit();
				}
			}catch (Exception ex){
				LogHelper.ExceptionWrite(ex);
			}		
		}
		
		public static void writeActionInPPCLog(String eventType, String action, String extData){

			try{
				// The timestamp uses dd.MM.yyyy with kk, the 1 to 24 hour field of the Android
				// formatter.
				String operationTime = android.text.format.DateFormat.format("dd.MM.yyyy kk:mm:ss", Calendar.getInstance().getTimeInMillis()).toString();
			
				// The database row is written only when the application is running and the
				// PPCLog.Insert method exists; the local log line below is written in every case.
				if (VelbetraApplication.IsInitialized() && isMethodExists("PPCLog.Insert")){
				
					MADataContext ctx = new MADataContext();

					ctx.set("EventType", eventType);
					ctx.set("PPCOperationTime", operationTime);
					ctx.set("ExtData", extData);
					ctx.set("Action", action);

					// PersonID is set only when known, so the insert runs without it before a
					// person is identified.
					String personId = OnSyncCommandCreator.getPersonId();
					if(personId != null)
						ctx.set("PersonID", personId);

					ctx.getDataItem("PPCLog.Insert").refreshNonQuery(); } 
					// Also records elapsed time since boot, which keeps counting when the wall
					// clock is changed, next to the formatted time.
					LogHelper.ErrorWrite(String.format("Error: %s \n ActionType: %s\n Time: %s\n ElapsedRealtime: %s", eventType, action, operationTime, SystemClock.elapsedRealtime()));
		
			} catch (Exception ex) {
				LogHelper.ExceptionWrite(ex);
			}
		}
		
	  
		/**
		 * Starts the blocking message activity from the application context with Message and
		 * Action extras; failures are logged.
		 */
		public static void showAlertNonCancelableMessageActivity(String messageText, int action) {
			try{
				Context ctx = VelbetraApplication.Current().getApplicationContext();
				Intent i=new Intent(ctx,NonCancelableMessageActivity.class);
				// Starting an activity from a non-activity context requires
				// FLAG_ACTIVITY_NEW_TASK.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.putExtra("Message", messageText);
				i.putExtra("Action", action);
				ctx.startActivity(i);
			}	catch (Exception ex) {
				LogHelper.ExceptionWrite(ex);
			}
		}
	  
		/**
		 * Reads the whole file into one array and closes it in every case, including when reading
		 * fails.
		 */
		public static byte[] getBytesFromFile(File file) throws IOException {

	        RandomAccessFile raf = new RandomAccessFile(file, "r");
	        try {
	            long longlength = raf.length();
	            int length = (int) longlength;
	            // The int cast changes any length above Integer.MAX_VALUE, so the comparison
	            // rejects files an array cannot hold.
	            if (length != longlength)
	                throw new IOException("File size >= 2 GB");
	            byte[] data = new byte[length];
	            raf.readFully(data);
	            return data;
	        } finally {
	            raf.close();
	        }
	    }
		
		/**
		 * Great-circle distance in meters between two points given in degrees, on a sphere of
		 * radius 6372795 m.
		 */
		public static double getGeoDistance(double latitude1, double longitude1, double latitude2, double longitude2){
			double earthRadius = 6372795;
			double radiansLat1 = Math.toRadians(latitude1);
			double radiansLng1 = Math.toRadians(longitude1);
			double radiansLat2 = Math.toRadians(latitude2);
			double radiansLng2 = Math.toRadians(longitude2);
			double cosLat1 =  Math.cos(radiansLat1);
			double sinLat1 = Math.sin(radiansLat1);
			double cosLat2 = Math.cos(radiansLat2);
			double sinLat2 = Math.sin(radiansLat2);
			double deltaLng = radiansLng2 - radiansLng1;
			double cosDeltaLng = Math.cos(deltaLng);
			double sinDeltaLng = Math.sin(deltaLng);
			// atan2 of the chord-like term x and the cosine term y gives the central angle and
			// stays accurate for very close and nearly opposite points.
			double x = Math.sqrt(Math.pow(cosLat2*sinDeltaLng, 2) + Math.pow(cosLat1*sinLat2 - sinLat1*cosLat2*cosDeltaLng, 2));
			double y = sinLat1*sinLat2+cosLat1*cosLat2*cosDeltaLng;
			// Example: two equator points one degree of longitude apart give an angle of about
			// 0.017453 radians, about 111,226 m.
			return Math.atan2(x, y)*earthRadius;
		}
		
		/**
		 * Opens the system uninstall prompt for the package; removal happens only if the user
		 * confirms there.
		 */
		public static void uninstallOldApp(String targetPackage, Context context){
			Uri packageURI = Uri.parse("package:"+targetPackage);
			Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
			context.startActivity(uninstallIntent);	
		}
		
		/**
		 * Any installed package, enabled or not, returns true; NameNotFoundException means false.
		 */
		public static boolean isPackageExisted(String targetPackage, Context context){
			PackageManager pm = context.getPackageManager();
			boolean result = false;
			try {
				pm.getPackageInfo(targetPackage, PackageManager.GET_META_DATA);
				result = true;
			} catch (PackageManager.NameNotFoundException e) {}
			
			return result;
		}
		
		/**
		 * Needs a large screen layout (xlarge is also accepted from API 9) and one of the listed
		 * densities; higher densities such as xxhigh give false. When the layout qualifies, the
		 * context is cast to Activity and must be one.
		 */
		public static boolean isTabletDevice(Context activityContext){
			boolean device_large = false;
			int screenlayoutsize = (activityContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
			boolean nolimit;
			if (Build.VERSION.SDK_INT >=9){
				nolimit = (screenlayoutsize == Configuration.SCREENLAYOUT_SIZE_LARGE || screenlayoutsize == Configuration.SCREENLAYOUT_SIZE_XLARGE);
			}else{
				nolimit = (screenlayoutsize == Configuration.SCREENLAYOUT_SIZE_LARGE);
			}
			if (nolimit){
				DisplayMetrics metrics = new DisplayMetrics ();
				Activity activity = (Activity)activityContext;
				activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
				// DENSITY_DEFAULT equals DENSITY_MEDIUM, so the list covers four distinct
				// densities.
				if (metrics.densityDpi == DisplayMetrics.DENSITY_DEFAULT||
					metrics.densityDpi == DisplayMetrics.DENSITY_HIGH||
					metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM||					
					metrics.densityDpi == DisplayMetrics.DENSITY_TV||
					metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH)device_large = true;			
			}		
			
			return device_large;
		}
		
		/**
		 * Medium-style time format in the default locale at class load, used by
		 * ValueToVisibleString for dates with a time part.
		 */
		private static final DateFormat timeFormatInstance = DateFormat.getTimeInstance(DateFormat.MEDIUM);
		
		/**
		 * Returns true when the old "Agent.Forms" package is absent. Otherwise it asks whether to
		 * remove it and returns false at once without waiting for the answer.
		 */
		public static boolean checkOldApp(Context context){
			boolean packageExisted = isPackageExisted("Agent.Forms", context);
			if (!packageExisted)return true;
			
			// The context is kept in a static field so the callback can reach it after this method
			// has returned.
			_context = context;
	        showQuestionDialog(context, MnGlobals.str("check_old_version_app_success"), 
	        	new CmnUtil.DialogCallback() {
					
					@Override
					public void onDialogSelect(boolean isSuccess) {
						if (isSuccess && _context!=null)uninstallOldApp("Agent.Forms", _context);						
					}
				});
			
			return false;
		}
}
