/*
 * Shows the main menu as a fragment: onCreateView inflates the layout and keeps its item
 * container, then onActivityCreated fills it with caption rows. Most rows start a form class
 * through CmnUtil.startCheckedActivity with a ReturnToMainForm flag. The exit row asks for
 * confirmation and then relaunches the main form with a close flag. setParentForm must be given a
 * form that is also an Activity, because clicks cast it; until it is set, the form rows do
 * nothing.
 */
package com.velbetra.agent.FormEngine;

import Common.CmnUtil;

import SyncClient.MnGlobals;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velbetra.agent.forms.AgentPreferencesForm;
import com.velbetra.agent.forms.FullOrderListNew;
import com.velbetra.agent.forms.IMnBaseForm;
import com.velbetra.agent.forms.ManagerEquipment;
import com.velbetra.agent.forms.MnBaseForm;
import com.velbetra.agent.forms.PersistentQueueForm;
import com.velbetra.agent.forms.R;
import com.velbetra.agent.forms.Synchronization;
import com.velbetra.agent.forms.TradePointList;

public class DefaultMenuFragment extends Fragment {
    private LinearLayout _menuContainer;
    /**
     * Package-visible and null until setParentForm; form-row clicks and the exit confirmation
     * check it before use.
     */
    IMnBaseForm _parentForm = null;
    private TextView _menuHeader;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View menuFragmentView = inflater.inflate(R.layout.default_menu, null);
        _menuContainer = (LinearLayout) menuFragmentView.findViewById(R.id.menu_container);

        // Returning true consumes every touch on the menu background, so taps do not reach views
        // lying under the menu.
        menuFragmentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        _menuHeader = (TextView) menuFragmentView.findViewById(R.id.menu_header);
        // The header view is optional in the layout; without it the menu still builds.
        if (_menuHeader != null) {
            _menuHeader.setText(MnGlobals.str("main_menu"));
        }
        return menuFragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Built here rather than in onCreateView because createMenuItem reads getView(), which
        // returns the view only after onCreateView has returned. Each view creation inflates a
        // fresh container, so a rebuild does not duplicate rows.
        buildMenu();
    }

    public void setParentForm(IMnBaseForm parentForm) {
        _parentForm = parentForm;
    }

    private void buildMenu() {

        _menuContainer.addView(createMenuItem(MnGlobals.str("start_btn_route_list"), CmnUtil.getRoutesForm()));

        // Audit workplaces get no order list or trade point list rows; every other row is added in
        // all cases.
        if (!CmnUtil.isAuditWorkPlace()) {
            _menuContainer.addView(createMenuItem(MnGlobals.str("start_btn_orderlist"), FullOrderListNew.class));

            _menuContainer.addView(createMenuItem(MnGlobals.str("start_btn_tradepointlist"), TradePointList.class));
        }

        _menuContainer.addView(createMenuItem(MnGlobals.str("start_btn_syncform"), Synchronization.class));

        _menuContainer.addView(createMenuItem(MnGlobals.str("start_btn_configuration"), AgentPreferencesForm.class));

        _menuContainer.addView(createMenuItem(MnGlobals.str("start_btn_onsyncqueue"), PersistentQueueForm.class));

        _menuContainer.addView(createMenuItem(MnGlobals.str("menu_equipment"), ManagerEquipment.class));

        _menuContainer.addView(createMenuItem(MnGlobals.str("menu_exit"), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CmnUtil.showQuestionDialog((Activity) _parentForm, MnGlobals.str("start_application_exit"), new CmnUtil.DialogCallback() {
                    @Override
                    public void onDialogSelect(boolean isSuccess) {
                        // Only a positive answer with a parent form set goes on to close.
                        if (isSuccess && _parentForm != null) {

                            Intent intent = new Intent((Activity) _parentForm,
                                    MnBaseForm.getMainFormClass());
                            // CLEAR_TOP drops the activities above an existing main form instance,
                            // and MN_CLOSE_APP is set to true for it to read; the parent form then
                            // finishes itself.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("MN_CLOSE_APP", true);
                            startActivity(intent);
                            ((Activity) _parentForm).finish();

                        }

                    }
                });
            }
        }));

    }

    private View createMenuItem(String itemTitle, final View.OnClickListener listener) {

        // The click listener goes on the caption TextView, not the inflated row, so only taps on
        // the caption act.
        View menuItemView = LayoutInflater.from(getView().getContext()).inflate(R.layout.default_menu_item, null);
        TextView tbMenuItemCaption = (TextView) menuItemView.findViewById(R.id.tb_menu_item_caption);
        tbMenuItemCaption.setText(itemTitle);
        tbMenuItemCaption.setOnClickListener(listener);
        return menuItemView;
    }

        private View createMenuItem(String itemTitle, final Class<?> intentClass) {

            View menuItemView = LayoutInflater.from(getView().getContext()).inflate(R.layout.default_menu_item, null);
            TextView tbMenuItemCaption = (TextView) menuItemView.findViewById(R.id.tb_menu_item_caption);
            tbMenuItemCaption.setText(itemTitle);
            tbMenuItemCaption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Without a parent form the tap is ignored; otherwise the target class goes to
                    // CmnUtil.startCheckedActivity with ReturnToMainForm set in a Bundle.
                    if (_parentForm != null) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("ReturnToMainForm", true);
                        CmnUtil.startCheckedActivity((Activity) _parentForm, intentClass, bundle);
                    }
                }
            });
            return menuItemView;
        }
}
