/*
 * Keeps a progress value and message that any thread may change, and applies them to an Android
 * ProgressDialog by posting this object to the given Handler, whose thread then runs run().
 * showProgressDialog must be called first to build and show the dialog; until then posted updates
 * only change the stored fields.
 */
package com.velbetra.mobile.printing.Helpers;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

/**
 * Класс для обнавления ProgresBar в разных потоках 
 */
public class ProgressDialogMultiThreadsController  implements Runnable {

	private final Handler _handler;
	private  ProgressDialog _progressDialog;
	private  Context _context;

	/**
	 * Stored as a Double so run() can test it for null; only the integer part reaches the dialog,
	 * so 42.9 shows as 42.
	 */
	private Double _progress = 0.0;
	private String _message;


	public ProgressDialogMultiThreadsController(Context context, final Handler aHandler,ProgressDialog progressDialog,String aMessage) {
		_handler = aHandler;
		_context = context;
		_progressDialog = progressDialog;
		_message = aMessage;
	}
    public ProgressDialog getCurrentProgressDialog() {
        return _progressDialog;
    }
	public void showProgressDialog() {

		// Clearing the field makes initProgressDialog build a new horizontal dialog with max 100
		// from the current message and progress.
		_progressDialog = null;
		initProgressDialog();

		if (_progressDialog != null) {
			dismissProgressDialog();
			_progressDialog.show();
		}
	}

	/**
	 * Unlike addToProgress, this neither clamps the value nor needs a dialog to exist.
	 */
	public void setProgress(double progress){
		_progress = progress;
		_handler.post(this);
	}

	public void addToProgress(double addValue){
		if (_progressDialog != null){
			// Clamps at the dialog maximum: with max 100, progress 95 plus 10 gives 100. With no
			// dialog the call changes nothing.
			if (_progress + addValue > _progressDialog.getMax())_progress = _progressDialog.getMax() * 1.0;
			else{
				_progress += addValue;
			}
			_handler.post(this);
		}
	}
	public double getProgress(){
		return _progress;
	}
	public void setMessage(String message){
		_message = message;
		_handler.post(this);
	}
	private void initProgressDialog(){

		if(_progressDialog == null) {
			_progressDialog = new ProgressDialog(_context);
			_progressDialog.setMessage(_message);
			_progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			_progressDialog.setMax(100);
			_progressDialog.setProgress(_progress.intValue());
		}
	}

	public void dismissProgressDialog(){
		if(_progressDialog != null) {
			_progressDialog.dismiss();
		}
	}
	
	@Override
	public void run() {
		// The null checks let a posted update arrive before any dialog exists.
		if(_message != null && _progressDialog != null) _progressDialog.setMessage(_message);
		if(_progress != null && _progressDialog != null)
			_progressDialog.setProgress(_progress.intValue());
		
	}
	
}
