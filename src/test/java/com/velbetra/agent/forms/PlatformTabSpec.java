package com.velbetra.agent.forms;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** The platform's own TabHost.TabSpec, in place of Robolectric's shadow, which keeps the tab's view from its host (with PlatformTabHost). */
@Implements(TabHost.TabSpec.class)
public class PlatformTabSpec {
}
