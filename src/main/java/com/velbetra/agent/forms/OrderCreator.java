/*
 * Creates a new order from a form after a chain of checks, and any check can stop the flow with an
 * alert. createOrder reads flags from a clone of the form's context keyed with extData. It then
 * checks, in this order, the order type, the new-client block, the route date window, required
 * info forms, the order warehouse and the ban list, and ends in checkSupply and saveNewOrder. Some
 * checks end in a dialog; then createOrder returns at once and the dialog callback carries the
 * flow on to saveNewOrder or exit. On success the new order's values go into the source form's
 * context and the activating element's link action runs.
 */
package com.velbetra.agent.forms;

import Common.CmnUtil;

import SyncClient.LogHelper;
import SyncClient.MnGlobals;

import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.DataItem.DataKey;
import com.velbetra.agent.FormEngine.FormElement;
import com.velbetra.agent.Helpers.MADataContext;
import com.velbetra.agent.Helpers.MADataObject;

import java.util.Calendar;
import java.util.Date;

public class OrderCreator {

    /**
     * Set from ForOrderCreate in createOrder and read by saveNewOrder, where the value 3 brings in
     * the return-warehouse check.
     */
    int orderType;
    /**
     * When true, exit cancels the source form through returnCancel; when false, a failed check
     * only shows its alert and stops.
     */
    boolean bReturnOnError = false;

    MnBaseForm srcForm;
    FormElement activatingElement;
    MADataContext dataContext;

    public OrderCreator(MnBaseForm _srcForm, FormElement _activatingElement,
                        DataKey extData, boolean _bReturnOnError){
        srcForm = _srcForm;
        bReturnOnError = _bReturnOnError;
        activatingElement = _activatingElement;

        // Later writes (CreateId, IsEnabled, the default row key) go to this clone; only
        // saveNewOrder writes results into srcForm.formContext.
        dataContext = srcForm.formContext.clone();
        dataContext.setKey(extData);
    }

    public void createOrder(){
        Object eOrderType = dataContext.get("ForOrderCreate");
        if (eOrderType == null ) {
			CmnUtil.showAlertMessage(
					srcForm,
					srcForm.formManager.str("dbr_Order_NewOrderTypeNotFound"));
			exit();
			return;
		}
        // A type string that getPPCOrderType maps to -1 stops the flow with the unknown-type
        // alert.
        orderType = CmnUtil.getPPCOrderType(eOrderType.toString());
        if (orderType == -1) {
			CmnUtil.showAlertMessage(
					srcForm,
					srcForm.formManager.str("dbr_Order_NewOrderTypeIsUnknown"));
			exit();
			return;
		}
        Object caAdded = dataContext.get("Added");
        if (caAdded != null) {
			// Only the value "1" blocks the order; a missing Added value or any other value
			// passes.
			if(caAdded.toString().equals("1")) {
                CmnUtil.showAlertMessage(srcForm, srcForm.formManager.str("dbr_Order_OrderForNewClientIsBlocked"));
                exit();
                return;
            }
        }

		// дата правильного создания
		Calendar createId = Calendar.getInstance();
		// получим лимиты по зарпущенному маршруту
		if (checkOrderCreateDate() && !isDateInRouteDatesInterval(createId)) {
			// Reached only when CheckOrderCreateDate is "1" and the current time is outside the
			// route window; the limits are refreshed again here just to fill the two dates of the
			// error text, and a null limit prints as an empty string.
			Calendar[] datesLimit = GetRouteDateLimits();
			CmnUtil.showAlertMessage(
					srcForm,
					String.format(
							MnGlobals.str("dbr_Order_CreateIdError"),
							datesLimit[0] == null ? "" : CmnUtil.getDateStringInDDMMYYFormat(datesLimit[0]
									.getTime()),
							datesLimit[1] == null ? "" : CmnUtil.getDateStringInDDMMYYFormat(datesLimit[1]
									.getTime())));
			exit();
			return;
		}
        // check infoform
        if (!checkInfoForm()){
            exit();
            return;
        }
        //Проверка существования склада заявки для клиента
        if(!isWareHouseExists()){
            exit();
            return;
        }
        // set CreateId
        dataContext.set("CreateId", createId.getTime());

        // check ban info
        if (!isIgnoreBanPPCOrder() && isBanPPCOrder()) {
            // ProcessBanPPCOrder picks the ban flow: null or "0" skips it, "1" blocks banned
            // addresses and turns on the supply check, and "2" asks the user whether to go on; the
            // block is entered only when BanPPCOrder is also "1".
            DataItem di = dataContext.getDataItem("ClientAddressBan.ListBanCompany");
            try {
                di.refresh();
            } catch (Exception e) {
                CmnUtil.showAlertMessage(srcForm, e.toString());
                LogHelper.ExceptionWrite(e);
                exit();
                return;
            }
            String msg;
            if (di.getRowsCount() > 0) {
                String supplyList = "";
                // At most five supply companies are listed, one per line as name (id).
                for (int i = 0; i < Math.min(5, di.getRowsCount()); i++){
                    supplyList = supplyList + String.format("%1$s (%2$s)\n",
                            di.getField("SupplyCompanyName", i).toString(),
                            di.getField("SupplyCompanyId", i).toString()
                    );
                }
                // Example: 7 banned rows list the first 5 and format the Ex1 text with 7, 5 and
                // that list; 1 to 5 rows use the shorter Ex text with the list alone.
                if (di.getRowsCount() > 5)
                    msg = String.format(srcForm.formManager.str("dbr_Order_BannedMessageEx1"),
                            di.getRowsCount(), Math.min(5, di.getRowsCount()), supplyList);
                else
                    msg = String.format(srcForm.formManager.str("dbr_Order_BannedMessageEx"), supplyList);
            }
            else
                msg = srcForm.formManager.str("dbr_Order_BannedMessage");
            // In mode "2" the question is appended; on yes, IsEnabled is set to 1, and because
            // isNeedCheckSupplyBeforeOrder is false in this mode, checkSupply returns true and
            // saveNewOrder runs.
            if (AllowCreateOrderForBanCA()){
                msg = msg + srcForm.formManager.str("dbr_Order_BannedQuestion");
                CmnUtil.showAlertDialog(srcForm, msg,
                        new CmnUtil.DialogCallback() {
                            @Override
                            public void onDialogSelect(boolean isSuccess) {
                                if (!isSuccess){
                                    exit();
                                    return;
                                }

                                dataContext.set("IsEnabled", 1);
                                if (checkSupply())
                                    saveNewOrder();
                            }
                        });
                // The rest of the flow runs only from the dialog callback.
                return;
            }
            else {
                // Mode "1" with a ban: the order is refused outright.
                CmnUtil.showAlertMessage(srcForm, msg);
                exit();
                return;
            }
        }

        // checkSupply returns false both on failure and when it has opened its own dialog, which
        // then calls saveNewOrder or exit itself.
        if (!checkSupply())
            return;

        saveNewOrder();
    }

    /**
     * Returns true when the server method does not exist or returns no rows; a refresh error is
     * shown and logged but still lets the order through. Each row names one unfilled form, by
     * FormName or, when that is null, as SalesCycleIntId_FormNumber, e.g. 12_3 for id 12 and
     * number 3.
     */
    private boolean checkInfoForm() {
        if (!CmnUtil.isMethodExists("WorkReportInfoFormRow.CheckRequiredForOrder"))
            return true;
        DataItem di = dataContext.getDataItem("WorkReportInfoFormRow.CheckRequiredForOrder");
        try {
            di.refresh();
        } catch (Exception ex) {
            CmnUtil.showAlertMessage(srcForm, ex.toString());
            LogHelper.ExceptionWrite(ex);
            return true;    // не собираем текст при ошибке
        }
        if (di.getRowsCount() == 0)
            return true;

        String formList = CmnUtil.EmptyString;
        for(int i=0; i < di.getRowsCount(); i++){
            formList += di.getField("FormName", i) == null? di.getField("SalesCycleIntId", i).toString() + "_" + di.getField("FormNumber", i).toString(): di.getField("FormName", i).toString();
            formList += '\n';
        }
        CmnUtil.showAlertMessage(srcForm, String.format (srcForm.formManager.str("dbr_Order_RequiredInfoFormNotFilled"), formList));
        return false;
    }

    // true, если дата попадает в один из маршрутов
    private boolean isDateInRouteDatesInterval(Calendar rightNow) {
        // Needs both limits; if either is missing or the argument is null, it returns false. A
        // time strictly between the limits passes, as does any time on the same day as either
        // limit, compared by their DDMMYY date strings, e.g. a time on the end date after the
        // end's hour.
        boolean inInterval = false;
        // получим лимиты по зарпущенным маршрутам
        Calendar[] dates = GetRouteDateLimits();
        // проверим, попадают ли даты маршрута в интервал сегодняшнего дня
        if (rightNow != null && !(dates[0] == null) && !(dates[1] == null))
            if (rightNow.after(dates[0]) && rightNow.before(dates[1]))
                inInterval = true;
            else if (CmnUtil.getDateStringInDDMMYYFormat(rightNow.getTime()).
                    equals(CmnUtil.getDateStringInDDMMYYFormat(dates[0].getTime()))
		|| CmnUtil.getDateStringInDDMMYYFormat(rightNow.getTime()).
                    equals(CmnUtil.getDateStringInDDMMYYFormat(dates[1].getTime())))
	    inInterval = true;
		return inInterval;
    }

    // получим лимиты по зарпущенным маршрутам, null если нет открытых маршрутов
    public Calendar[] GetRouteDateLimits() {
        // Every return is a two-element array [begin, end]; an element is null when the query
        // fails (after an alert), returns no rows, or the field is not a Date.
        Calendar rdLowLimit = null, rdHighLimit = null;
        DataItem di = dataContext.getDataItem("CRMJobSchedule.GetNewRouteDates");
        try {
            di.refresh();
        } catch (Exception e) {
            CmnUtil.showAlertMessage(srcForm, e.toString());
            LogHelper.ExceptionWrite(e);
            return new Calendar[] { rdLowLimit, rdHighLimit };
        }
        if (di.getRowsCount() > 0) {
            Object dt = di.getField("BeginDate");
            if (dt != null && dt instanceof Date) {
                rdLowLimit = Calendar.getInstance();
                rdLowLimit.setTime((Date) dt);
            }
            dt = di.getField("EndDate");
            if (dt != null && dt instanceof Date) {
                rdHighLimit = Calendar.getInstance();
                rdHighLimit.setTime((Date) dt);
            }
        }
        return new Calendar[] { rdLowLimit, rdHighLimit };
    }

    /**
     * Runs only when ProcessBanPPCOrder is "1". With no linked supply company the user is asked:
     * yes saves the order, no exits, and false is returned so createOrder does not save a second
     * time.
     */
    private boolean checkSupply(){

        //проверяем включена ли настройка проверки точки на юридическое лицо
        if (!isNeedCheckSupplyBeforeOrder())
            return true;

        // check supply
        DataItem di = dataContext.getDataItem("ClientAddressSupply.List");
        try {
            di.refresh();
        } catch (Exception e) {
            CmnUtil.showAlertMessage(srcForm, e.toString());
            LogHelper.ExceptionWrite(e);
            exit();
            return false;
        }
        if (di.getRowsCount() <= 0){
            CmnUtil.showAlertDialog(srcForm, srcForm.formManager.str("dbr_Order_NeedLinkWithSupplyCompany"),
                    new CmnUtil.DialogCallback() {
                        @Override
                        public void onDialogSelect(boolean isSuccess) {
                            if (!isSuccess)
                                exit();
                            else
                                saveNewOrder();
                        }
                    });
            return false;
        }
        return true;
    }

    //Необходимость проверки даты создания заявки по маршруту
    public boolean checkOrderCreateDate() {
		Object val = dataContext.get("CheckOrderCreateDate");
		return (val != null && val.toString().equals("1"));
	}

    private boolean isNeedCheckSupplyBeforeOrder(){
        Object val = dataContext.get("ProcessBanPPCOrder");
        return (val != null && val.toString().equals("1"));
    }

    private boolean isIgnoreBanPPCOrder(){
        Object val = dataContext.get("ProcessBanPPCOrder");
        return (val == null || val.toString().equals("0"));
    }

    private boolean isBanPPCOrder(){
        Object val = dataContext.get("BanPPCOrder");
        return (val != null && val.toString().equals("1"));
    }

    private boolean AllowCreateOrderForBanCA(){
        Object val = dataContext.get("ProcessBanPPCOrder");
        return (val != null && val.toString().equals("2"));
    }

    //Существует ли для точки склад заявки
    private boolean isWareHouseExists(){
        // Returns true when the server method is missing. Otherwise the first cell must be a
        // decimal string: 0 and 2 show the warehouse and van-sale warehouse alerts and fail, and
        // other values such as 1 pass. No rows or an empty or non-numeric value fail with no
        // alert, and an exception fails after an alert.
        boolean result = true;
        if (!CmnUtil.isMethodExists("PPCOrder.IsWareHouseExists")){
            return result;
        }
        DataItem dataItem = dataContext.getDataItem("PPCOrder.IsWareHouseExists");
        try {
            dataItem.refresh();
            if (dataItem == null || dataItem.getRowsCount() == 0){
                result = false;
            }
            else {
                Object value = dataItem.getField(0, 0);
                if (CmnUtil.IsNullOrEmpty(value)){
                    result = false;
                }
                else if(!CmnUtil.isDecimalString(value)){
                    result = false;
                }
                else {
                    Double dValue = Double.parseDouble(value.toString());
                    if (dValue == null) {
                        result = false;
                    }
                    else {
                        // intValue truncates, so a value of 2.7 is handled as case 2.
                        switch (dValue.intValue()) {
                            case 0: {
                                CmnUtil.showAlertMessage(srcForm, MnGlobals.str("dbr_Order_wareHouseNotFound"));
                                result = false;
                                break;
                            }
                            case 2: {
                                CmnUtil.showAlertMessage(srcForm, MnGlobals.str("dbr_Order_vanSaleWareHouseNotFound"));
                                result = false;
                                break;
                            }
                        }
                    }
                }
            }
        }catch (Exception ex){
            CmnUtil.showAlertMessage(srcForm, ex.toString());
            LogHelper.ExceptionWrite(ex);
            result = false;
        }
        return result;
    }

    private void saveNewOrder() {
        // The default row supplies the new order's initial values; an empty result means no number
        // could be made.
        DataItem di = dataContext.getDataItem("PPCOrder.DefaultInitRow");
        try {
            di.refresh();
        } catch (Exception e) {
            CmnUtil.showAlertMessage(srcForm, e.toString());
            LogHelper.ExceptionWrite(e);
            exit();
            return;
        }
        if (di.getRowsCount() == 0){
            CmnUtil.showAlertMessage(srcForm, srcForm.formManager.str("dbr_Order_NewNumberCreatingError"));
            exit();
            return;
        }

        // если возврат и нет складов возврата для адреса, то выходим
        if (orderType == 3 && di.isColumnExist("ExistsReturnWH")) {
            // The return-warehouse check applies only when the default row has an ExistsReturnWH
            // column; without that column returns are not blocked.
            Object eReturnWH = di.getField("ExistsReturnWH");
            if (eReturnWH == null || !eReturnWH.toString().equals("1")) {
                CmnUtil.showAlertMessage(srcForm, srcForm.formManager.str("dbr_Order_ReturnWHNotExists"));
                exit();
                return;
            }
        }

        // Keys the context with the default row before PPCOrder.Default is executed against it.
        dataContext.setKey(di.getRowAsKey());

        int i;
        try {
            i = MADataObject.ExecuteNonQueryStatement("PPCOrder.Default", dataContext);
        } catch (Exception e) {
            CmnUtil.showAlertMessage(srcForm, e.toString());
            LogHelper.ExceptionWrite(e);
            exit();
            return;
        }
        // A result of 0 from the statement is treated as a failed creation.
        if (i == 0){
            CmnUtil.showAlertMessage(srcForm, srcForm.formManager.str("dbr_Order_CreateFail"));
            exit();
        }
        else {
            // записываем в параметры формы для последующей отработки линками, условиями
            srcForm.formContext.set("OrderNumber", dataContext.get("OrderNumber"));
            srcForm.formContext.set("OrderCreated", 1);
            srcForm.formContext.set("ClientAddressId", dataContext.get("ClientAddressId"));
            // после создания отрабатываем линком с формы, на которой создаем
            activatingElement.executeLinkAction();
        }
    }

    /**
     * Ends the source form only when bReturnOnError is set; otherwise callers just return after
     * their alert.
     */
    private void exit(){
        if (bReturnOnError) {
            //как то обработать некорректный контекст формы или отмену обработки ошибки
            srcForm.returnCancel();
        }
    }

}
