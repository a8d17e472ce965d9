/*
 * Lets controls that look up strings through MnGlobals run in tests: any key comes back unchanged,
 * and the locale is fixed at "en".
 */
package com.velbetra.agent.Controls;

import SyncClient.Interfaces.IResourceAccessor;

/** Test strings: every key reads as itself. */
public class KeyResources implements IResourceAccessor {
    @Override
    public String get(String key) {
        return key;
    }

    @Override
    public String getCurrentLocaleId() {
        return "en";
    }

    /**
     * Does nothing, so getCurrentLocaleId keeps returning "en".
     */
    @Override
    public void setCurentLocale(String localeId) {
    }
}
