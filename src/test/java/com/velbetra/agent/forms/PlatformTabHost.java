package com.velbetra.agent.forms;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's part of tabs: the platform's own TabHost, in place of Robolectric's shadow, which adds
 * no tab views (with PlatformTabSpec). The tab order form (PPCOrder) styles its tab views and shows
 * the order's total on its fourth.
 */
@Implements(TabHost.class)
public class PlatformTabHost extends ShadowViewGroup {
}
