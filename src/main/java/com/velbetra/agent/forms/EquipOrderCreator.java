/*
 * Creates an equipment order of type 8 from values in the form context. It refuses with an alert
 * when type 8 is not enabled, and returns false silently when the context's CRMEquipOrderType is
 * not 8. It then runs "CRMEquipOrder.Add", falls back to "CRMEquipOrder.Restore" when Add affects
 * no rows, and returns true only if one of them changes a row.
 */
package com.velbetra.agent.forms;

import Common.CmnUtil;

import SyncClient.LogHelper;
import SyncClient.MnGlobals;

import android.content.Context;

import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.Helpers.MADataContext;

public class EquipOrderCreator
{
        private MADataContext _formContext;
        private Context _context;

        
        public EquipOrderCreator(MADataContext baseContext, Context context)
        {
        	_formContext = baseContext;
        	_context = context;
        }
        
        /// <summary>
        /// Creates new equipment order for the found FA
        /// </summary>
        /// <returns>bool: True / False if success</returns>
        public boolean createNewEquipOrderWithFoundEquipType()
        {
            boolean result = false;

            // Order type 8 must be enabled
            if (CmnUtil.isEnableEquipOrderType(_formContext, 8) == false)
            {
                CmnUtil.showAlertMessage(_context, MnGlobals.str("dbr_EqOrder_TypeOnlyForView"));
                return false;
            }

            // Checking type of order
            if (_formContext.get("CRMEquipOrderType") == null || !_formContext.get("CRMEquipOrderType").equals(8))
                return false;

            MADataContext ctx = new MADataContext();

            ctx.set("ActionDate", CmnUtil.DateToSQLString(CmnUtil.getToday()));
            ctx.set("ClientAddressId", _formContext.get("ClientAddressId"));
            ctx.set("PersonId", _formContext.get("PersonId"));
            // The scanned BarCode is sent as both FACode and BarCode, and the current
            // ClientAddressId also as NewClientAddressId.
            ctx.set("FACode", _formContext.get("BarCode"));
            ctx.set("BarCode", _formContext.get("BarCode"));
            ctx.set("CRMEquipOrderType", _formContext.get("CRMEquipOrderType"));
            ctx.set("NewClientAddressId", _formContext.get("ClientAddressId"));

            DataItem di = _formContext.getDataItem("CRMEquipOrder.Add");
            
            try
			{
            	int rowsAffected = di.refreshNonQuery(ctx);

                if (rowsAffected == 0)
                    rowsAffected = _formContext.getDataItem("CRMEquipOrder.Restore").refreshNonQuery(ctx);
                // Zero rows from both Add and Restore is reported as an existing order; exceptions
                // are shown and logged, and the result stays false.
                if (rowsAffected == 0)
                    CmnUtil.showAlertMessage(_context, MnGlobals.str("dbr_EqOrder_OrderAlreadyExists"));
                  else result = true;
			}
            catch (Exception e)
			{
				CmnUtil.showAlertMessage(_context, e.toString());
				LogHelper.ExceptionWrite(e);
			}
            return result;
        }        
}
