/*
 * Shows the agent's settings as swipeable tabs of preference fragments, and when the user backs
 * out it saves them and applies the chosen language. onCreate loads the layout, connects a
 * ViewPager to PreferencesFragmentAdapter and styles the support action bar. onBackPressed first
 * asks the adapter to have each fragment save its values. It then writes the shared MnGlobals
 * parameters to config and resets the locale. The activity finishes at once, or after an error
 * alert is dismissed.
 */
package com.velbetra.agent.forms;

import Common.CmnUtil;

import SyncClient.LogHelper;
import SyncClient.MnGlobals;
import SyncClient.Parameters;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.preference.PreferenceFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.ViewGroup;
import android.view.Window;

import com.velbetra.agent.forms.AgentPreferences.AdditionalPreferencesFragment;
import com.velbetra.agent.forms.AgentPreferences.CommonPreferencesFragment;
import com.velbetra.agent.forms.AgentPreferences.RoutePreferencesFragment;

import java.util.ArrayList;

public class AgentPreferencesForm extends ActionBarActivity
{
    private ViewPager viewPager;
    private PreferencesFragmentAdapter preferenceAdapter;
	protected ActionBar formActionBar;

    public final static String STR_NO_PASSWORD_MODE_PARAMNAME = "NoPasswordMode";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
    	try
    	{
    		// On API levels below 11 the title bar is removed here, because requestWindowFeature
    		// has to be called before setContentView.
    		if (Build.VERSION.SDK_INT < 11)
    			requestWindowFeature(Window.FEATURE_NO_TITLE);

        	setContentView(R.layout.agent_preferences);
        	setTitle(MnGlobals.str("preference_title"));

            viewPager = (ViewPager)findViewById(R.id.preferences);
            initViewPager();

        	formActionBar = getSupportActionBar();
			// getSupportActionBar can return null when the theme provides no action bar, so all
			// styling is guarded.
			if (formActionBar != null)
			{
				formActionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.activity_caption_background));

				formActionBar.setDisplayHomeAsUpEnabled(false);
				formActionBar.setIcon(null);
				formActionBar.setDisplayUseLogoEnabled(false);

				formActionBar.setTitle(MnGlobals.str("preference_title"));
			}

        }
        catch (Exception e)
        {
        	CmnUtil.showAlertMessage(this, e.toString());
        	LogHelper.ExceptionWrite(e);
        }
    }

    /**
     * The adapter is built first because the offscreen page limit is taken from its page count.
     * With route calculation on there are three tabs, so the limit is 3 and every page stays
     * attached, including the fragments whose values onBackPressed saves.
     */
    private void initViewPager() {
        preferenceAdapter = new PreferencesFragmentAdapter(getSupportFragmentManager());
        viewPager.setAdapter(preferenceAdapter);
        //Убираем закрытие фрагментов
        viewPager.setOffscreenPageLimit(preferenceAdapter.getCount());
    }
    
	@Override
	public void onBackPressed()
	{
        // Runs before saveConfig so that whatever each tab saves is in place before the config is
        // written.
        preferenceAdapter.saveFragmentsData();

    	Parameters pars = MnGlobals.getInstance().Pars;
        // isError decides who finishes the activity: on success it finishes below, and on failure
        // it finishes only from the alert's callback, so the message is seen first.
        boolean isError = false;

    	try
		{
			pars.saveConfig();
			MnGlobals.getInstance().RM.setCurentLocale(pars.Language);
			Parameters.fixLanguageCode();
		}
		catch (Exception ex)
		{
			isError = true;
			LogHelper.ExceptionWrite(ex);
			CmnUtil.showAlertMessage(this, ex.toString(),  new CmnUtil.DialogCallback()
			{
				@Override
                public void onDialogSelect(boolean isSuccess) {
                    AgentPreferencesForm.this.finish();
                }
			});
		}

    	if (!isError)
    	{
    		AgentPreferencesForm.this.finish();
    	}
	}

    /**
     * Holds the tab fragments in display order. The list also supplies page titles and drives
     * saving, so it must hold the instances the pager actually shows.
     */
    public class PreferencesFragmentAdapter extends FragmentPagerAdapter {
        ArrayList<PreferenceFragment> _fragments;

        public PreferencesFragmentAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
            initAdapter();
        }

        /**
         * Builds two or three tabs: sync settings first, route settings only when
         * CmnUtil.isCalcRouteEnabled() is true, and additional settings last. When route
         * calculation is off, the additional tab moves from position 2 to position 1.
         */
        private void initAdapter() {
            _fragments = new ArrayList<PreferenceFragment>();

            PreferenceFragment preferencesFragment = new CommonPreferencesFragment();
            preferencesFragment.setTitle(MnGlobals.str("preferences_sync_tab"));
            _fragments.add(preferencesFragment);

            if (CmnUtil.isCalcRouteEnabled()) {
                preferencesFragment = new RoutePreferencesFragment();
                preferencesFragment.setTitle(MnGlobals.str("preferences_route_tab"));
                _fragments.add(preferencesFragment);
            }

            preferencesFragment = new AdditionalPreferencesFragment();
            preferencesFragment.setTitle(MnGlobals.str("preferences_additional_tab"));
            _fragments.add(preferencesFragment);
        }

        public void saveFragmentsData() {
            for (PreferenceFragment fragment: _fragments)
                fragment.savePreferences();
        }

        @Override
        public Fragment getItem(int position) {
            return _fragments.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object item = super.instantiateItem(container, position);
            PreferenceFragment attached = (PreferenceFragment) item;
            if (attached != _fragments.get(position)) {
                attached.setTitle(_fragments.get(position).getTitle());
                _fragments.set(position, attached);
            }
            return item;
        }

        @Override
        public int getCount() {
            return _fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return _fragments.get(position).getTitle();
        }
    }
}
