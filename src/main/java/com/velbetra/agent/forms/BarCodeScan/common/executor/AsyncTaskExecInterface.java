/*
 * Abstracts how an AsyncTask is started with its typed arguments.
 */
package com.velbetra.agent.forms.BarCodeScan.common.executor;

import android.os.AsyncTask;

public interface AsyncTaskExecInterface {

  public <T> void execute(AsyncTask<T, ?, ?> task, T... args);

}
