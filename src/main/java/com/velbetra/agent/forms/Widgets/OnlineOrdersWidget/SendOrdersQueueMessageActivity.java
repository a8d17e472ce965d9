/*
 * Hosts only a dialog: by default it asks whether to send the queued orders, and when started with
 * the IsError extra it shows an upload error. Confirming registers this activity as the upload
 * listener, starts the upload, and finishes. An upload error is shown by starting a new instance
 * of this activity through showErrorMessage. Every button ends by finishing the activity.
 */
package com.velbetra.agent.forms.Widgets.OnlineOrdersWidget;

import SyncClient.MnGlobals;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.velbetra.agent.Helpers.VelbetraApplication;
import com.velbetra.agent.forms.dataServices.OnlineOrdersDataService;

public class SendOrdersQueueMessageActivity extends Activity implements OnlineOrdersDataService.IOnOrderUploadListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent myIntent = getIntent();
        // Extras may be absent, in which case the confirmation question is shown.
        Bundle b = myIntent.getExtras();
        boolean errorOccur = false;
        if (b != null)
            errorOccur = b.getBoolean("IsError", false);
        if (errorOccur == true) {
            String errorText = b.getString("ErrorText");
            // ErrorText is substituted into the localized error format.
            String fullErrorText = String.format(MnGlobals.str("dbr_OnlineOrders_sendError"), errorText);
            showErrorMessageDialog(fullErrorText);
        } else {
            showMessageDialog(MnGlobals.str("dbr_OnlineOrders_dispatchOrdersQuestion"));
        }
    }

    /**
     * Static so that any Context can raise the error screen; the activity start goes through an
     * alarm set to the current time.
     */
    public static void showErrorMessage(Context context, String str) {
        Intent intent = new Intent(context, SendOrdersQueueMessageActivity.class);
        intent.putExtra("IsError", true);
        intent.putExtra("ErrorText", str);
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Activity.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis(), pIntent);
    }

    /**
     * Non-cancelable, so the dialog only closes through its buttons, and each path except the
     * disabled-setting case finishes the activity.
     */
    private void showMessageDialog(String messageString) {
        new AlertDialog.Builder(SendOrdersQueueMessageActivity.this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(messageString)
                .setPositiveButton(MnGlobals.str("send"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Проверяем настройку онлайн-обмена заказами и при необходимости оповещаем об ошибке
                        if (!MnGlobals.parameters().IsOrderOnlineSync) {
                            // Replaces the question with the error dialog; its OK button finishes
                            // the activity.
                            showErrorMessageDialog(MnGlobals.str("dbr_OnlineOrders_errorOnlineOrderSettingOff"));
                        } else {
                            // The listener must be set before uploadOrders so that callbacks from
                            // this upload reach this instance.
                            VelbetraApplication.getOnlineOrderManager().setOnOrderUploadListener(SendOrdersQueueMessageActivity.this);
                            VelbetraApplication.getOnlineOrderManager().uploadOrders();
                            SendOrdersQueueMessageActivity.this.finish();
                        }
                    }
                })
                .setNegativeButton(MnGlobals.str("cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SendOrdersQueueMessageActivity.this.finish();
                    }
                }).setCancelable(false)
                .show();
    }

    /**
     * The single OK button closes the activity, so an error screen always ends the flow.
     */
    private void showErrorMessageDialog(String messageString) {
        new AlertDialog.Builder(SendOrdersQueueMessageActivity.this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(messageString)
                .setPositiveButton(MnGlobals.str("ok"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SendOrdersQueueMessageActivity.this.finish();
                    }
                }).setCancelable(false)
                .show();
    }

    /**
     * Success needs no action because the activity has already finished after starting the upload.
     */
    @Override
    public void onOrderUploadSuccess() {

    }

    @Override
    public void onOrderUploadError(String errorMessage) {
        // The error goes to a new activity instance because this one finished right after starting
        // the upload.
        showErrorMessage(SendOrdersQueueMessageActivity.this, errorMessage);
    }

    @Override
    public void onCancelUploadOrder() {
        finish();
    }
}
