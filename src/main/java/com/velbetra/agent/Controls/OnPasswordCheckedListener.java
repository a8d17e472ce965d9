/*
 * Callback that receives a boolean check result and a Bundle of parameters.
 */
package com.velbetra.agent.Controls;

import android.os.Bundle;

public interface OnPasswordCheckedListener {
    public void onPasswordChecked(boolean isCheck, Bundle nextScriptParams);
}
