/*
 * Fetches KPI parameter definitions from the server through an online sync command, keeps them in
 * a static list shared by every instance, and mirrors them into a private SharedPreferences file
 * so they can be rebuilt later without the server. updateKPIOnSync sends the request with this
 * object as the client. commandReceived clears the old cache, turns the reply table into
 * KPIParameters and stores each one at a numbered slot. It then either fills fact and plan values
 * from local data items and broadcasts refreshes to the four widget classes, or reports to the
 * loader. The static widgetUpdateOn flag decides which of these two paths results and errors take.
 */
package com.velbetra.agent.forms.KpiWidget;

import Common.CmnUtil;

import BradeRio.onSyncCommands.OnSyncCommand;
import BradeRio.onSyncCommands.params.IOnSyncParam;
import BradeRio.onSyncCommands.params.ParamConverter;

import SyncClient.LogHelper;
import SyncClient.MnGlobals;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.DataItem.DataRow;
import com.velbetra.agent.DataItem.DataTable;
import com.velbetra.agent.Helpers.MADataContext;
import com.velbetra.agent.forms.KpiWidget.Widgets.KPIWidgetX1;
import com.velbetra.agent.forms.KpiWidget.Widgets.KPIWidgetX2;
import com.velbetra.agent.forms.KpiWidget.Widgets.KPIWidgetX3;
import com.velbetra.agent.forms.KpiWidget.Widgets.KPIWidgetX4;
import com.velbetra.agent.forms.OnSyncService.OnSyncCommandCreator;
import com.velbetra.agent.forms.OnSyncService.OnSyncDirectConnector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The instance is the client that the direct connector calls back with the server reply, so its
 * context, preferences and loader must be set before a request is sent.
 */
public class KpiWidgetUpdater implements OnSyncDirectConnector.OnSyncClientDirect {
    private Context currentContext;
    private OnSyncDirectConnector directConnector;
    private SharedPreferences sharedPreferences;
    /**
     * Static, so each new instance overwrites the value seen by all others.
     */
    private static int currentWidgetID = 0;
    /**
     * Static flag: true sends results to the widgets; false with a loader set sends success and
     * errors to the loader instead. It is reset by each updateKPIOnSync call and set true after a
     * successful parse.
     */
    private static boolean widgetUpdateOn = false;
    /**
     * Column name to value from the first row of one local data item; updateAllWidgetsFromLocalDB
     * clears it before each KPI so values never carry over.
     */
    private HashMap<String, Object> _currentSettingsForOneKPIFromLocalDB;
    /**
     * Stays null until updateKPIOnSync; while null, replies are always applied to the widgets.
     */
    private IOnLoadKPIWidgetSettings loaderKPIWidgetSettings;

    public static final String MAX_COUNT_KPI_IN_WIDGET = "com.velbetra.agent.forms.KpiWidget.KpiWidgetUpdater.CountKPI";
    public static final String CURRENT_COUNT_KPI_IN_WIDGET = "com.velbetra.agent.forms.KpiWidget.KpiWidgetUpdater.RealCountKPI";

    /**
     * Name of the private preferences file that every method here opens, so slot keys, count and
     * widget keys all live together.
     */
    public static final String WIDGET_SETTINGS = "com.velbetra.agent.forms.KpiWidget.KpiWidgetUpdater.widget_settings";

    /**
     * Key holding how many KPI slots are stored; slots run from 0 to this count minus one.
     */
    public static final String STR_COUNT_PARAMETERS_KPI = "KpiWidgetUpdater.countParametersKPI";
    /**
     * Used both as the command name sent to the server and as the only reply name that
     * commandReceived handles.
     */
    public static final String STR_MOBILE_WIDGET_SETTINGS_METHOD = "GetWidgetKPISettings";

	/**
	 * Null until the first parse or restore; replaced with a new list on each of these.
	 */
	public static ArrayList<KPIParameters> KpiParametersList;  //Параметры KPI, переданные с сервера на время работы приложения

    /**
     * Проверяет содержит ли список Параметров KPI какие-то парметры
     * @return
     */
    public static boolean isEmptyParametersList() {
        // Null and empty are treated the same, so callers can skip the list without their own null
        // check.
        return (KpiParametersList == null || KpiParametersList.size() == 0);
    }

    /**
     * Проверяет содержит ли список Параметров KPI какие-то параметры и проверка на наличие конфигурации в SharedPreferences
     * @return
     */
    public static boolean isEmptyParametersListAndSP(SharedPreferences sp) {
        // With nothing in memory, tries to rebuild the list from preferences. It reports empty
        // only when the stored count is zero. With a non-zero count it reports non-empty even if
        // no slot could be restored.
        if ((KpiParametersList == null || KpiParametersList.size() == 0)) {
            if(!recreateParametersFromSharedPreferences(sp)) {
                return true;
            } else {
                return false;
            }
        }

        return false;
    }

    /**
     * Проверяет, содержится ли в списке параметров KPI KPI с переданным Идентификатором(так как идентификатор уникален)
     * @param identityCode идентификатор проверяемого KPI
     * @return содержится ли в списке
     */
    public static boolean ContainsElement(String identityCode) {
        // Linear scan that stops at the first match; identityCode must not be null when the list
        // has items, since equals is called on it.
        boolean result = false;
        if(!isEmptyParametersList()) {
            for (KPIParameters kpiParameters : KpiParametersList) {
                if(identityCode.equals(kpiParameters.getIdentityCode())) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Выдает позицию КПИ на идентификатору
     * @param identity идентификатор
     * @return номер КПИ в списке с таким идентификатором
     */
    public static int GetNumberKPIInListOnIdentity(String identity) {
        // Returns the first matching position, or -1 when the list is null, empty or has no match.
        if (!isEmptyParametersList()) {
            for (int i = 0; i < KpiParametersList.size(); i++) {
                if (identity.equals(KpiParametersList.get(i).getIdentityCode())) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Конструктор строки идентификатора для определенного виджета в определенной позиции с переданным порядковым номером KPI
     *
     * @param WidgetID идентификатр виджета
     * @param NumberKPI порядковый номер KPI
     * @return идентификатр KPI с привязкой к конкретному KPI
     */
    public static String CreateIdentityForNumberKPI(int WidgetID,int NumberKPI) {
        // Joins the widget id and the number, e.g. widget 17 and KPI 2 give the key "17KPI2".
        return Integer.toString(WidgetID) + "KPI" + Integer.toString(NumberKPI);
    }

    /**
     * Получение всех имен KPI переданных с сервера в классе KPIParameter(имена в свойствах FullKPIName)
     *
     * @return имена всех KPI имеющихся в списке
     */
    public static String[] GetAllFullNamesKPI() {
        // Returns null rather than an empty array when there is nothing to name, so callers must
        // check for null.
        String[] allNames = null;
        if (!isEmptyParametersList()) {
            allNames = new String[KpiParametersList.size()];
            for (int i=0; i < KpiParametersList.size();i++) {
                allNames[i] = KpiParametersList.get(i).getFullParameterName();
            }

            if(allNames.length == 0) {
                allNames = null;
            }
        } 

        return allNames;
    }

    /**
     * Получить идентификатор KPI, расположенный в списке параметров KPI(KpiParametersList) с переданным номером
     * @param id порядковый номер KPI в списке
     * @return идентификатор KPI расположенного на определенной позиции в списке
     */
    public static String GetKPIIdentityOnId(int id) {
        // Falls back to CmnUtil.EmptyString when the list is empty or id is past the end; id is
        // expected to be zero or more.
        String resultStr = CmnUtil.EmptyString;
        if ((!isEmptyParametersList()) && (id < KpiParametersList.size())) {
            resultStr = KpiParametersList.get(id).getIdentityCode();
        }

        return resultStr;
    }

    /**
     * Получить KPI, с определенным идентификатором
     * @param identity идентификатор
     * @return KPI с переданным идентификатором
     */
    public static KPIParameters GetKPIOnIdentityCode(String identity) {
        if (!isEmptyParametersList()) {
            for (KPIParameters kpiParameters : KpiParametersList) {
                if (identity.equals(kpiParameters.getIdentityCode())) {
                    return kpiParameters;
                }
            }
        }

        return null;
    }

    /**
     * Получить KPI, расположенный на определенной позиции в списке параметров KPI(KpiParametersList)
     * @param kpiId порядковый номер KPI в списке
     * @return KPI расположенный на определенной позиции в списке
     */
    public static KPIParameters GetKPIOnIdParametersList(int kpiId) {
        // The size check also covers the empty list, because no non-negative index is below zero.
        if ((KpiParametersList != null) &&(KpiParametersList.size() > kpiId)) {
            return KpiParametersList.get(kpiId);
        }

        return null;
    }

    /**
     * Воссоздание параметров KPI из SharedPreferences переданного из контекста
     * @param sharedPreferences объект класса SharedPreferences
     * @return
     */
    public static boolean recreateParametersFromSharedPreferences(SharedPreferences sharedPreferences) {
        boolean result = false;
        // A stored count of zero means nothing to restore, and the current list is left as it is,
        // possibly null.
        int _countParametersKPI = sharedPreferences.getInt(STR_COUNT_PARAMETERS_KPI, 0);
        if (_countParametersKPI != 0) {
            // Slots for which pushFromSharedPreferences returns false are skipped, so positions
            // can shift: count 3 with slot 1 missing gives a list of slots 0 and 2 at positions 0
            // and 1.
            KpiParametersList = new ArrayList<>();
            for(int i = 0; i < _countParametersKPI;i++) {
                KPIParameters kpiParameters = new KPIParameters();
                boolean isParamExist = kpiParameters.pushFromSharedPreferences(sharedPreferences, i);
                if(isParamExist) {
                    KpiParametersList.add(kpiParameters);
                }
            }
            // True whenever a count was stored, even if no slot was actually added.
            result = true;
        }

        return result;
    }

    /**
     * Помещение массива всех идентификаторов KPI(уникальность обеспечивает сам сервер) в SharedPreferences
     *
     * @param Widgetid идентификатр виджета
     * @param identityCodeKPI массив идентификаторов KPI
     */
    public void putIdentityCodesKPIInSharedPreferences(int Widgetid, String[] identityCodeKPI) {
        //Запись конфигурации в SharedPreferences
        if ((KpiParametersList != null) && (KpiParametersList.size() != 0) && (identityCodeKPI != null) && (identityCodeKPI.length != 0)) {
            // Numbers start at 1, e.g. widget 5 with ids {"a","b"} writes "5KPI1"="a" and
            // "5KPI2"="b"; each key is committed synchronously on its own.
            for(int i = 0; i< identityCodeKPI.length; i++) {
                sharedPreferences.edit().putString(CreateIdentityForNumberKPI(Widgetid, i+1), identityCodeKPI[i]).commit();
            }
        }
    }

    /**
     * Помещение идентификатора переданного КПИ в SharedPreferences
     *
     * @param Widgetid идентификатр виджета
     * @param identityCodeKPI идентификатор KPI
     * @param numberKPI номер KPI
     */
    public void putIdentityCodeKPIInSharedPreferences(int Widgetid, String identityCodeKPI, int numberKPI) {
        //Запись конфигурации в SharedPreferences
        if ((KpiParametersList != null) && (KpiParametersList.size() != 0) &&   !CmnUtil.IsNullOrEmpty(identityCodeKPI)) {
            // numberKPI is used as given, so it must follow the same 1-based numbering that
            // DeleteNamesKPIFromSharedPreferences clears.
            sharedPreferences.edit().putString(CreateIdentityForNumberKPI(Widgetid, numberKPI), identityCodeKPI).commit();
        }
    }


    /**
     * Удаление ключей, связанных идентификаторами KPI с идентификатором виджета, переданного в параметре  WidgetID
     *
     * @param WidgetID идентификатор виджета
     * @param context контекст запущенного приложения/активити
     */
    public static void DeleteNamesKPIFromSharedPreferences(int WidgetID, Context context) {
        // Static, so it opens the preferences file from the given context instead of using an
        // instance field.
        SharedPreferences sharedPreferences = context.getSharedPreferences(WIDGET_SETTINGS,
                Context.MODE_PRIVATE);

        // Clears numbers 1 through 4 only, and removes a key only when it holds a value other than
        // CmnUtil.EmptyString.
        for(int i = 1; i <= 4; i++) {
            if(!sharedPreferences.getString(CreateIdentityForNumberKPI(WidgetID,i), CmnUtil.EmptyString).equals(CmnUtil.EmptyString)) {
                sharedPreferences.edit().remove(CreateIdentityForNumberKPI(WidgetID, i)).commit();
            }
        }
    }

    /**
     * Получение таблицы с параметрами мобильных виджетов KPI из команды OnSyncCommand
     *
     * @param onSyncCommand команда с сервера
     *
     * @return таблица с настройками мобильных виджетов KPI
     */
    private DataTable GetDataTableFromSyncCommand(OnSyncCommand onSyncCommand) throws Exception {
        // Returns null when the key is missing, its parameter is null, or its value is not a
        // DataTable; the caller treats null like a reply without rows.
        DataTable dataTable = null;
        Map<String, IOnSyncParam> dictionary = onSyncCommand.getParamsDictionary();

        //заполняем dataTable (т. е. данными, пришедшими с сервера
        if (dictionary.containsKey("WidgetKPISettings")) {
            IOnSyncParam param = dictionary.get("WidgetKPISettings");
            if (param != null) {
                if (param.getObjectValue() instanceof DataTable) {
                    dataTable = (DataTable) param.getObjectValue();
                }
            }
        }

        return dataTable;
    }

    /**
     * Удаление параметров Мобильного виджета из кэша
     * @param sharedPreferences настройки мобильного виджета
     */
    private void deleteOldParametersFromSharedPreferences(SharedPreferences sharedPreferences) {
        // For each stored slot i, removes the six per-slot keys, e.g. slot 2 loses
        // "Param_2PlanValue", and then removes the count itself.
        int _countParametersKPI = sharedPreferences.getInt(STR_COUNT_PARAMETERS_KPI, 0);
        if (_countParametersKPI != 0) {
            for(int i = 0; i < _countParametersKPI;i++) {
                sharedPreferences.edit().remove("Param_" + Integer.toString(i) + "CRMTaskTypeId").commit();
                sharedPreferences.edit().remove("Param_" + Integer.toString(i) + "ShortTaskTypeName").commit();
                sharedPreferences.edit().remove("Param_" + Integer.toString(i) + "CRMTaskTypeName").commit();
                sharedPreferences.edit().remove("Param_" + Integer.toString(i) + "MethodKPI").commit();
                sharedPreferences.edit().remove("Param_" + Integer.toString(i) + "PlanValue").commit();
                sharedPreferences.edit().remove("Param_" + Integer.toString(i) + "FactValue").commit();
            }
            sharedPreferences.edit().remove(STR_COUNT_PARAMETERS_KPI).commit();
        }
    }

    /**
     * Парсинг DataTable в KPIParameters
     * @param KPIDataTable DataTabale с данными
     */
    public void parsingDataTableInKpiParameters(DataTable KPIDataTable)
    {
        // A null table changes nothing, so the list and stored slots keep their previous contents.
        if(KPIDataTable != null) {
            Context context = currentContext;
            SharedPreferences sharedPreferences = currentContext.getSharedPreferences(WIDGET_SETTINGS,
                    Context.MODE_PRIVATE);
            // Old slots are removed before new ones are written, so slots past the new count do
            // not remain from a longer earlier list.
            deleteOldParametersFromSharedPreferences(sharedPreferences);
            // The list is replaced before the loop; an exception partway leaves a partial list and
            // skips the count write, so the stored count stays removed.
            KpiParametersList = new ArrayList<>();


            try {
                for (int i = 0; i < KPIDataTable.Rows().size(); i++)
                {
                    DataRow dataRow = KPIDataTable.Rows().get(i);
                    KPIParameters kpiParameters = new KPIParameters();
                    // A result equal to CmnUtil.EmptyString means the row was valid; any other
                    // result is an error code for getErrorMessageText.
                    String result = kpiParameters.createFromDataRow(dataRow);
                    if(result.equals(CmnUtil.EmptyString)) {
                        KpiParametersList.add(kpiParameters);
                        // The slot index is the list position, so it stays in step with the
                        // stored count when a row has been dropped.
                        kpiParameters.putInSharedPreferences(sharedPreferences, KpiParametersList.size() - 1);
                    } else {
                        // Only rows without an identity code are dropped; other errors still keep
                        // and store the KPI and show a toast. Rows [valid, no id, no short name]
                        // give list positions 0 and 1 and a count of 2.
                        if(!result.equals("Empty identity code KPI")) {
                            KpiParametersList.add(kpiParameters);
                            kpiParameters.putInSharedPreferences(sharedPreferences, KpiParametersList.size() - 1);
                        }

                        Toast.makeText(currentContext, getErrorMessageText(result, kpiParameters), Toast.LENGTH_LONG).show();
                        LogHelper.ErrorWrite(result);
                    }
                }

                // The count is written once after the loop and always equals the list size,
                // matching the slot indexes used above.
                sharedPreferences.edit().putInt(STR_COUNT_PARAMETERS_KPI, KpiParametersList.size()).commit();
            } catch (Exception exception) {
                LogHelper.ExceptionWrite(exception);
            }
        }
    }

    /**
     * Turns known error codes into localized messages. For a missing full name it shows the short
     * name, or the identity code if that is empty too; an unknown code is shown as it is.
     */
    private String getErrorMessageText(String result, KPIParameters kpiParameters) {
        String errorMessage = result;
        if(result.equals("Empty full KPI name")) {
            errorMessage = String.format(MnGlobals.str("dbr_kpiWidgetError_isEmptyFullName"), CmnUtil.IsNullOrEmpty(kpiParameters.getShortParameterName()) ? kpiParameters.getIdentityCode() : kpiParameters.getShortParameterName());
        } else if(result.equals("Empty KPI name")) {
            errorMessage = String.format(MnGlobals.str("dbr_kpiWidgetError_isEmptyShortName"), CmnUtil.IsNullOrEmpty(kpiParameters.getFullParameterName()) ? kpiParameters.getIdentityCode() : kpiParameters.getFullParameterName());
        } else if(result.equals("Empty KPI names")) {
            errorMessage = String.format(MnGlobals.str("dbr_kpiWidgetError_isEmptyNames"), kpiParameters.getIdentityCode());
        } else if(result.equals("Empty identity code KPI")) {
            errorMessage = MnGlobals.str("dbr_kpiWidgetError_isEmptyIdentifier");
        }

        return errorMessage;
    }

    /**
     * Each construction overwrites the static widget id and builds a connector bound to this
     * context.
     */
    public KpiWidgetUpdater(Context context, int WidgetID) {
        currentWidgetID = WidgetID;
        currentContext = context;
        sharedPreferences = currentContext.getSharedPreferences(WIDGET_SETTINGS,
                Context.MODE_PRIVATE);

        directConnector = new OnSyncDirectConnector(currentContext);
        loaderKPIWidgetSettings = null;
        _currentSettingsForOneKPIFromLocalDB = new HashMap<>();
    }

    private Object getFieldByName(String fieldName) {
        return _currentSettingsForOneKPIFromLocalDB.get(fieldName);
    }

    /**
     * Tells an absent column apart from a column that holds null: absent leaves a value unchanged,
     * while null clears it.
     */
    private boolean isFieldExists(String fieldName) {
        return ((_currentSettingsForOneKPIFromLocalDB != null) && (_currentSettingsForOneKPIFromLocalDB.containsKey(fieldName)))? true : false;
    }

    /**
     * Сохранение в настройки приложения значений планового и фактических показателей, полученных после обновления
     *
     * @param kpiParameters Текущие параметры KPI
     * @param numberParameter порядковый номер виджета в списке
     */
    public void updateFactAndPlanProgressValue(KPIParameters kpiParameters, int numberParameter) {
        // For each value: present and null sets null, present and decimal sets the number, present
        // and not decimal or absent leaves the old value.
        if(isFieldExists("FactValue")) {
            Object fact = getFieldByName("FactValue");
            if (fact != null) {
                if(CmnUtil.isDecimalString(fact)) {
                    kpiParameters.setFactValue((Double) fact);
                }
            } else {
                kpiParameters.setFactValue(null);
            }
        }

        if(isFieldExists("PlanValue")) {
            Object plan = getFieldByName("PlanValue");
            if (plan != null) {
                if(CmnUtil.isDecimalString(plan)) {
                    kpiParameters.setKPIPlanValue((Double) plan);
                }
            } else {
                kpiParameters.setKPIPlanValue(null);
            }
        }

        // Always rewrites the KPI at numberParameter, so the index must be the same slot the KPI
        // was parsed into, or another KPI's slot is overwritten.
        kpiParameters.putInSharedPreferences(sharedPreferences, numberParameter);
    }

    /**
     * Обновление KPI с сервера
     */
    public void updateKPIOnSync(boolean isUpdateWidget, IOnLoadKPIWidgetSettings loader) {
            Toast.makeText(currentContext, MnGlobals.str("kpi_request_settings_from_server"), Toast.LENGTH_SHORT).show();
            loaderKPIWidgetSettings = loader;
            // Sets the static flag for this request; it decides whether the reply and errors go to
            // the widgets or to the loader.
            widgetUpdateOn = isUpdateWidget;
            try {
                // A random key tags each request, and the PersonId comes from a freshly refreshed
                // "Pars.Get" data item.
                OnSyncCommand cmd = OnSyncCommandCreator.CreateCommand(STR_MOBILE_WIDGET_SETTINGS_METHOD);
                cmd.setKey(UUID.randomUUID());
                DataItem dataItem = (new MADataContext()).getDataItem("Pars.Get");
                dataItem.refresh();
                cmd.addParameter(ParamConverter.getByValue("PersonId", dataItem.getField("PersonId")));
                String description = "Получение списка KPI";
                cmd.setDescription(description, true);
                if (directConnector != null) {
                    // Passes this as the client, whose commandReceived and commandError handle the
                    // reply.
                    directConnector.ExecOnlineCommand(cmd, this, false);
                }
            } catch (Exception ex) {
                LogHelper.ExceptionWrite(ex);
                // Errors go to the loader only in loader mode; in widget mode they are only
                // logged.
                if(!widgetUpdateOn && loaderKPIWidgetSettings != null) {
                    loaderKPIWidgetSettings.errorSettingsLoad(MnGlobals.str("kpi_error_update_settings"));
                }
            }
    }

    /**
     * Обновление показателей kpiWidget'a из локальной базы данных
     * @param methodNameKPI название метода, включающего в обновляемые данные показателей
     *
     * @return нужно ли обновить KPI
     */
    public boolean updateKPIFromLocalDB(String methodNameKPI) {
        // Returns true only when the method exists and its data item has at least one row. The map
        // is not cleared here; the caller must do that.
        boolean result = false;

        if(!CmnUtil.IsNullOrEmpty(methodNameKPI)) {
            try {
                boolean isMethodExists = CmnUtil.isMethodExists(methodNameKPI);
                if(!isMethodExists) {
                    Toast.makeText(currentContext, MnGlobals.str("kpi_method_not_found"), Toast.LENGTH_SHORT).show();
                } else {
                    MADataContext context = new MADataContext();
                    DataItem dataItem = null;

                    dataItem = context.getDataItem(methodNameKPI);
                    dataItem.refresh(context);
                    int countRows = dataItem.getRowsCount();

                    if (countRows != 0) {
                        DataRow nextRow = dataItem.getDataRow(0);
                        for (int countColumn = 0; countColumn < dataItem.getColumnCount(); countColumn++) {
                            // Only row 0 is read, e.g. columns FactValue and PlanValue give the
                            // map {FactValue: first cell, PlanValue: second cell}.
                            _currentSettingsForOneKPIFromLocalDB.put(dataItem.getFieldName(countColumn), nextRow.get(countColumn));
                        }

                        result = true;
                    }
                }
            } catch (Exception exception) {
                Toast.makeText(currentContext, MnGlobals.str("kpi_error_update_settings"), Toast.LENGTH_SHORT).show();
                LogHelper.ExceptionWrite(exception);
            }
        }

        return result;
    }

    /**
     * Обновление всех виджетов-KPI(по идентификаторам)
     */
    public void updateAllWidgetsFromLocalDB() {
        // KPIs without a local method keep their previous fact and plan values.
        if(!isEmptyParametersList()) {
            for(int i = 0; i < KpiParametersList.size();i++) {
                KPIParameters tempParam = KpiParametersList.get(i);
                if (tempParam.isLocalMethodKPIExists()) {
                    _currentSettingsForOneKPIFromLocalDB.clear();
                    if (updateKPIFromLocalDB(tempParam.getMethodName())) {
                        // Here the value is persisted at list position i, the same slot used
                        // when parsing.
                        updateFactAndPlanProgressValue(tempParam, i);
                    }
                }
            }
        }
    }


    /**
     * Обновление всех виджетов-KPI(по идентификаторам)
     *
     * @param context
     */
    public static void updateKPIView(Context context) {
        Log.d("kpiWidgetLog", "updateKPIView");

        // Sends one broadcast to each of the four widget classes.
        for(int i = 1; i<=4; i++) {
            Intent intentForUpdateWidgetX1 = null;

            switch(i) {
                case 1: intentForUpdateWidgetX1 = new Intent(context, KPIWidgetX1.class);
                    break;
                case 2: intentForUpdateWidgetX1 = new Intent(context, KPIWidgetX2.class);
                    break;
                case 3: intentForUpdateWidgetX1 = new Intent(context, KPIWidgetX3.class);
                    break;
                case 4: intentForUpdateWidgetX1 = new Intent(context, KPIWidgetX4.class);
                    break;
                default:
                    intentForUpdateWidgetX1 = new Intent(context, BaseKPIWidget.class);
                    break;
            }

            // Every intent carries the same action and differs only in its target class.
            intentForUpdateWidgetX1.setAction("Agent.Form.KpiWidget.BaseKPIWidget.kpi_update_all");
            // Request code and flags are both 0, but the target classes differ, so each
            // PendingIntent is distinct and none replaces another.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intentForUpdateWidgetX1, 0);
            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // An RTC alarm set to the current time goes off as soon as possible and does not wake
            // the device.
            manager.set(AlarmManager.RTC, System.currentTimeMillis(), pendingIntent);
        }
    }

    /**
     * Обновление всех виджетов-KPI(по идентификаторам)
     *
     */
    public void updateKPIView() {
        // Adds a success toast to the static refresh, so it needs the instance context.
        updateKPIView(currentContext);
        Toast.makeText(currentContext, MnGlobals.str("kpi_success_update_settings"), Toast.LENGTH_SHORT).show();
    }

    /**
     * Progress reports from the connector are ignored.
     */
    @Override
    public void progressMax(Long aLong) {
    }

    @Override
    public void progressCurrent(Long aLong) {
    }

    @Override
    public void commandReceived(OnSyncCommand onSyncCommand) {

        try {
            String name = onSyncCommand.getName(); //Получаем имена настроечных таблиц "KPI Виджеты"

            // Replies with any other command name are ignored.
            if (name.equals(STR_MOBILE_WIDGET_SETTINGS_METHOD)) {
                // The cache is wiped before the reply is checked, so a reply without rows still
                // leaves no stored KPI settings.
                if(sharedPreferences != null) {//удаление всех старых параметров
                    deleteOldParametersFromSharedPreferences(sharedPreferences);

                    if(!isEmptyParametersList()) { //Удаление всех старых данных с параметрами с сервера
                        KpiParametersList.clear();
                    }
                }

                DataTable KPIDataTable = GetDataTableFromSyncCommand(onSyncCommand);
                // An empty table is handled the same as a missing one.
                if ((KPIDataTable != null) && (KPIDataTable.Rows().size() != 0)) {
                    parsingDataTableInKpiParameters(KPIDataTable); //Парсинг DataTable в KPIParameters

                    // In widget mode or with no loader, values are filled from local data and the
                    // widgets refreshed; otherwise the loader only learns that loading succeeded.
                    if(widgetUpdateOn || loaderKPIWidgetSettings == null) {
                        updateAllWidgetsFromLocalDB(); //Обновление всех виджетов KPI по умолчанию
                        updateKPIView();
                    } else if(loaderKPIWidgetSettings != null) {
                        loaderKPIWidgetSettings.successSettingsLoad();
                    }

                    // Once settings are parsed, later errors no longer reach the loader until
                    // updateKPIOnSync resets the flag.
                    widgetUpdateOn = true;
                } else {
                    if(widgetUpdateOn || loaderKPIWidgetSettings == null) {
                        Toast.makeText(currentContext, MnGlobals.str("kpi_widgets_settings_not_found"), Toast.LENGTH_SHORT).show();
                    } else if(loaderKPIWidgetSettings != null) {
                        loaderKPIWidgetSettings.errorSettingsLoad(MnGlobals.str("kpi_widgets_settings_not_found"));
                    }
                }
            }
        } catch (Exception e) {
            LogHelper.ExceptionWrite(e);
            // As in updateKPIOnSync, the loader hears of the failure only in loader mode.
            if(!widgetUpdateOn && loaderKPIWidgetSettings != null) {
                loaderKPIWidgetSettings.errorSettingsLoad(MnGlobals.str("kpi_error_update_settings"));
            }
        }
    }

    @Override
    public void commandError(Object o, Exception e) {
        // The toast is shown in both modes. The loader gets the exception text when there is one,
        // and the generic message otherwise.
        Toast.makeText(currentContext, MnGlobals.str("kpi_error_update_settings"), Toast.LENGTH_SHORT).show();

        if(e != null) {
            LogHelper.ExceptionWrite(e);
            if(!widgetUpdateOn && loaderKPIWidgetSettings != null) {
                loaderKPIWidgetSettings.errorSettingsLoad(e.toString());
            }
        } else {
            if(!widgetUpdateOn && loaderKPIWidgetSettings != null) {
                loaderKPIWidgetSettings.errorSettingsLoad(MnGlobals.str("kpi_error_update_settings"));
            }
        }
    }

}
