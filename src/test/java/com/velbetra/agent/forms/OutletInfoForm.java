package com.velbetra.agent.forms;

import android.os.Bundle;

import com.velbetra.agent.FormEngine.FormElement;

/** A DB-defined form whose caption asks for outlet data to be loaded before its callbacks run. */
public class OutletInfoForm extends MnBaseForm {
    int shown;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onCreated() {
    }

    public void onShowInfo(FormElement element) {
        shown++;
    }
}
