package com.velbetra.agent.forms;

import Common.CmnUtil;

import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;

public class CreateRouteFromList extends MnBaseForm implements ActionBar.OnNavigationListener {

	private ViewPager viewPager;
    private ActionBar actionBar;
    String[] routeDates = { "No data" };

	public CreateRouteFromList() {
		layoutId = R.layout.route_add_page;
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        return false;
    }
	
	@Override
	public void onCreated() { }
	
	@Override
	public void onResolveView() {
        actionBar = getSupportActionBar();
        actionBar.show();
        // No list is given to the bar's navigation (routeDates is never filled): a list mode would
        // show an empty drop-down, so the bar keeps its caption.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setTitle(CmnUtil.EmptyString);

        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.activity_caption_background));
        actionBar.setLogo(R.drawable.ic_bar_accept);
    }
	
	@Override
    public void onBackPressed() {
		super.onBackPressed();
	}
}
