package com.velbetra.agent.FormEngine;

import Common.CmnUtil;

import Lib.QuickActions.ActionItem;
import Lib.QuickActions.QuickActionDropDown;

import SyncClient.MnGlobals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.velbetra.agent.Controls.TopBar;
import com.velbetra.agent.forms.FullOrderListNew;
import com.velbetra.agent.forms.IMnBaseForm;
import com.velbetra.agent.forms.R;
import com.velbetra.agent.forms.Synchronization;
import com.velbetra.agent.forms.TradePointList;

/**
 * Fills the top bar with a work dropdown and a back button. The parent form must also be an
 * Activity, because both the drawable lookup and startActivityForResult cast it.
 */
public class DefaultMenuBuilder {
    private IMnBaseForm _parentForm;

    public DefaultMenuBuilder(IMnBaseForm parentForm) {
        _parentForm = parentForm;
    }

    public void buildMenu(TopBar defaultMenu) {
        defaultMenu.addButton(MnGlobals.str("dbr_Work"), onBtnWorkClickListener);
        defaultMenu.addButton(((Activity) _parentForm).getString(R.string.navigate_backward), onBackClickListener);
    }

    private View.OnClickListener onBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            _parentForm.returnCancel();
        }
    };

    private View.OnClickListener onBtnWorkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The dropdown is rebuilt on every tap and anchored to the tapped button.
            QuickActionDropDown qa = new QuickActionDropDown(v);

            // The route list form class is chosen at run time by CmnUtil.getRoutesForm().
            ActionItem firstItem = createActionItem(MnGlobals.str("start_btn_route_list"), CmnUtil.getRoutesForm());
            qa.addActionItem(firstItem);

            ActionItem secondItem = createActionItem(MnGlobals.str("start_btn_orderlist"), FullOrderListNew.class);
            qa.addActionItem(secondItem);

            ActionItem tpItem = createActionItem(MnGlobals.str("start_btn_tradepointlist"), TradePointList.class);
            qa.addActionItem(tpItem);

            ActionItem syncItem = createActionItem(MnGlobals.str("start_btn_syncform"), Synchronization.class);
            qa.addActionItem(syncItem);

            qa.show();
        }
    };

    private ActionItem createActionItem(String itemTitle, final Class<?> intentClass) {
        ActionItem first = new ActionItem();
        first.setTitle(itemTitle);
        first.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(), intentClass);
                // Every item starts its form with the ReturnToMainForm flag and the same request
                // code 0, so results cannot be told apart by request code.
                intent.putExtra("ReturnToMainForm", true);
                ((Activity) _parentForm).startActivityForResult(intent, 0);
            }
        });
        return first;
    }

}
