/*
 * Gates app start and configuration access behind password dialogs, using settings read from the
 * "Pars.Get" data method and a user password hash kept in private shared preferences. For the run
 * check, a stored user password is asked for first. If none is stored, a non-empty system password
 * from the parameters is asked for, and once it is accepted the user creates a personal password.
 * The configuration check shows one dialog whenever a configuration password parameter is present.
 * A public check that returns false has shown a dialog, and its outcome arrives later through the
 * stored listener. The dialog, input fields and listener fields refer to whichever dialog was
 * built most recently.
 */
package com.velbetra.agent.Controls;

import Common.CmnUtil;

import SyncClient.LogHelper;
import SyncClient.MnGlobals;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.Helpers.MADataContext;
import com.velbetra.agent.Helpers.VelbetraApplication;
import com.velbetra.agent.forms.R;

public class PasswordChecker {
	/**
	 * Method name used both to test that the database is present and to read every parameter
	 * below.
	 */
	private final String STR_GETPARS_METHOD = "Pars.Get";
	private final String STR_USEPROTECTION_PARAM = "UsePasswordProtection";
	private final String STR_DEFAULTPASSWORD_PARAM = "SystemPassword";
	private final String STR_CONFIGPASSWORD_PARAM = "ConfigurationPassword";
	private final String STR_PASSWORD_SHARED_PREFS_NAME = "MonAgentPassPrefs";
	/**
	 * Preference key that holds the MD5 hash of the user's own run password, never the plain text.
	 */
	private final String STR_USERPASSWORD_PARAM = "UserRunPassword";
	
	private Context _activityContext;
	MADataContext _formContext;
	private SharedPreferences _sharedPreferences;
	/**
	 * Set only on the paths that show a dialog, and read by the click handlers when the check
	 * completes.
	 */
	private OnPasswordCheckedListener _onPasswordCheckedListener;
	
	/**
	 * These three fields are overwritten each time a dialog is built, and click handlers read them
	 * at click time, not at build time.
	 */
	private EditText _tbPassword = null;
	private EditText _tbPasswordRepeat = null;
	private AlertDialog _passwordDialog = null;
	
	public PasswordChecker(Context baseActivityContext)
	{
		_activityContext = baseActivityContext;
		_formContext = new MADataContext();
		_sharedPreferences = _activityContext.getSharedPreferences(STR_PASSWORD_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
	}
	
	/**
	 * Returns true when no prompt is needed and the listener will not be called. Returns false
	 * when a dialog was shown and the result will come through the listener. When the database is
	 * absent it returns true without touching the application's checked flag.
	 */
	public boolean checkRunPassword(OnPasswordCheckedListener onPasswordCheckedListener)
	{
		boolean bResult = true;
		// Cleared first so a listener from an earlier call is never fired by this one.
		_onPasswordCheckedListener = null;

		if( isDataBaseExist() )
		{
			if (!isNeedPasswordProtection())
			{
				//no special settings for password protection
				updatePasswordCheckedFlag(true);
			}
			else
			{
				String userPassword = getUserPassword();
				if( !CmnUtil.IsNullOrEmpty(userPassword) )
				{
					bResult = false;
					_onPasswordCheckedListener = onPasswordCheckedListener;
					// The application flag is marked unchecked while the dialog waits, and
					// onSuccessCheck sets it back to true.
					updatePasswordCheckedFlag(false);
					checkUserPassword(false);
					//onPasswordChecked called in form
				}
				else
				{
					String defaultPassword = getDefaultPassword();
					if (!CmnUtil.IsNullOrEmpty(defaultPassword))
					{
						bResult = false;
						_onPasswordCheckedListener = onPasswordCheckedListener;
						updatePasswordCheckedFlag(false);
						checkDefaultPassword();
						//onPasswordChecked called in form
					}
					else
					{
						//default password in pars was empty
						updatePasswordCheckedFlag(true);
					}
				}
			}
		}
		//when true is returned, onPasswordChecked is not called;
		//otherwise the result of the check comes through onPasswordChecked
		
		return bResult;
	}

	/**
	 * Returns true at once when there is no database or the configuration password parameter is
	 * empty. Otherwise it shows the dialog and reports through the listener: true after a correct
	 * password, true with extras after "no password", and false on cancel.
	 */
	public boolean checkConfigurationPassword(OnPasswordCheckedListener onPasswordCheckedListener)
	{
		boolean bResult = true;
		_onPasswordCheckedListener = null;
		
		if( isDataBaseExist() && isNeedConfigPasswordProtection() )
		{
			bResult = false;
			_onPasswordCheckedListener = onPasswordCheckedListener;

			//settings say that the configuration must be protected,
			//show config password dialog
			
			//creating custom view
			LayoutInflater factory = (LayoutInflater)_activityContext.
										getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View dialogView = factory.inflate(R.layout.config_password_dialog, null);

			TextView tvPasswordLabel = (TextView)dialogView.findViewById(R.id.password_label);
			_tbPassword = (EditText)dialogView.findViewById(R.id.password);
			Button btnConfirm = (Button)dialogView.findViewById(R.id.btn_confirm);
            Button btnNoPassword = (Button)dialogView.findViewById(R.id.btn_noPassword);
			
			//set values
			tvPasswordLabel.setText(MnGlobals.str("password_inputconfigpassword"));
			//set listeners
			View.OnClickListener oclBtn = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean bResult = true;
					switch (v.getId()) {
					case R.id.btn_confirm:
                        String inputString = _tbPassword.getText().toString();
                        // compareConfigPassword returns false when the parameter cannot be read,
                        // so a failed read counts as a wrong password.
                        bResult = compareConfigPassword(inputString);
                        if(bResult)
                            onConfigCheck(true);
                        else
                        {
                            // A wrong entry clears the field and leaves the dialog open for
                            // another try.
                            _tbPassword.setText("");
                            CmnUtil.showAlertMessage(_activityContext, MnGlobals.str("password_incorrectpassword"));
                        }
						break;
                    case R.id.btn_noPassword:
                        // Extras carry NoPasswordMode = 1 so the listener can tell this success
                        // apart from a correct password.
                        Bundle bundle = new Bundle();
                        bundle.putInt("NoPasswordMode", 1);
                        onConfigCheck(true, bundle);
                        break;
					}
				}
			};
			btnConfirm.setOnClickListener(oclBtn);
			btnNoPassword.setOnClickListener(oclBtn);

			AlertDialog.Builder builder = new AlertDialog.Builder(_activityContext);
			//building dialog
			builder.setView(dialogView);
			builder.setTitle(MnGlobals.str("app_name"));
			builder.setIcon(R.drawable.ic_unlock);
			//showing dialog
			_passwordDialog = builder.show();
			_passwordDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					onConfigCheck(false);
				}
			});
			_passwordDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
		else
			return true;
		
		return bResult;
	}
	
	
	/**
	 * Builds one of two dialogs. With bForCreatePassword false, it checks input against the stored
	 * hash and offers a reset. With it true, it shows the repeat field and saves a new password.
	 */
	@SuppressWarnings("deprecation")
	private void checkUserPassword(boolean bForCreatePassword)
	{
		//creating custom view
		LayoutInflater factory = (LayoutInflater)
									_activityContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = factory.inflate(R.layout.user_password_dialog, null);
		
		TextView tvPasswordLabel = (TextView)dialogView.findViewById(R.id.password_label);
		_tbPassword = (EditText)dialogView.findViewById(R.id.password);
		TextView tvPasswordLabelRepeat = (TextView)dialogView.findViewById(R.id.label_repeat);
		_tbPasswordRepeat = (EditText)dialogView.findViewById(R.id.password_repeat);
		Button btnConfirm = (Button)dialogView.findViewById(R.id.btn_confirm);
		Button btnResetPassword = (Button)dialogView.findViewById(R.id.btn_reset_password);
		
		//set values
		tvPasswordLabel.setText(bForCreatePassword?
							MnGlobals.str("password_inputnewuserpassword"):
							MnGlobals.str("password_inputuserpassword"));
		tvPasswordLabelRepeat.setVisibility(bForCreatePassword?View.VISIBLE:View.GONE);
		_tbPasswordRepeat.setVisibility(bForCreatePassword?View.VISIBLE:View.GONE);
		btnResetPassword.setVisibility(!bForCreatePassword?View.VISIBLE:View.GONE);
		
		// Setting the field to null is how the confirm handler chooses between compare mode and
		// create mode.
		if( !bForCreatePassword )
		{
			//if user does not need to create password
			//we compare only first secret point (main)
			//because second secret point does not exist
			_tbPasswordRepeat = null;
		}
		//set listeners
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean bResult = true;
				String inputString = _tbPassword.getText().toString();
				if( _tbPasswordRepeat != null )
				{
					//creating new password (save it and give success)
					String inputConfirmedString = _tbPasswordRepeat.getText().toString();
					// Returns false when a field is empty or the two entries differ; the dialog
					// then stays open with the text unchanged.
					bResult = saveUserPassword(inputString, inputConfirmedString);
					if(bResult)
						onSuccessCheck();
					}
				else
				{
					//just compare is password correct
					bResult = compareUserPassword(inputString);
					if( bResult )
						onSuccessCheck();
					else
					{
						_tbPassword.setText("");
						CmnUtil.showAlertMessage(_activityContext, MnGlobals.str("password_incorrectpassword"));
					}
				}
			}
		});
		btnResetPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CmnUtil.showAlertDialog(_activityContext,
						MnGlobals.str("password_deleteuserpasswordquestion"),
						new CmnUtil.DialogCallback() {
										
										@Override
										public void onDialogSelect(boolean isSuccess) {
											if(isSuccess)
											{
												//delete user password
												clearUserPassword();
												//show enter default password
												_passwordDialog.dismiss();
												// Captured locally because checkRunPassword clears
												// the field before anything else.
												OnPasswordCheckedListener listener = _onPasswordCheckedListener;
												// The stored password is now gone, so this re-check
												// goes to the system password dialog when one is
												// configured. If it returns true, no dialog was
												// shown and success is reported here directly.
												if( checkRunPassword(listener) )
													listener.onPasswordChecked(true, null);
											}
										}
									});	
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(_activityContext);
		//building dialog
		builder.setView(dialogView);
		builder.setTitle(MnGlobals.str("app_name"));
		builder.setIcon(R.drawable.ic_unlock);
		// Not cancelable, so the user can only confirm or reset.
		builder.setCancelable(false);
		//showing dialog
		_passwordDialog = builder.show();
		_passwordDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}
	
	private void clearUserPassword()
	{
		// In Android preferences, putting null removes the key, so getUserPassword then returns
		// null.
		_sharedPreferences.edit().putString(STR_USERPASSWORD_PARAM, null).commit();
	}
	
	/**
	 * Asks for the system password from the parameters. On success it goes straight to create
	 * mode, so the listener fires only after a new user password is saved.
	 */
	private void checkDefaultPassword()
	{		
		//creating custom view
		LayoutInflater factory = (LayoutInflater)
										_activityContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = factory.inflate(R.layout.default_password_dialog, null);
		
		TextView tvPasswordLabel = (TextView)dialogView.findViewById(R.id.password_label);
		_tbPassword = (EditText)dialogView.findViewById(R.id.password);
		Button btnConfirm = (Button)dialogView.findViewById(R.id.btn_confirm);
		
		//set values
		tvPasswordLabel.setText(MnGlobals.str("password_inputdefaultpassword"));
		//set listeners
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean bResult = true;
				String inputString = _tbPassword.getText().toString();
				bResult = compareDefaultPassword(inputString);
				
				if(bResult)
				{
					_passwordDialog.dismiss();
					checkUserPassword(true);
				}
				else
				{
					_tbPassword.setText("");
					CmnUtil.showAlertMessage(_activityContext, MnGlobals.str("password_incorrectpassword"));
				}
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(_activityContext);
		//building dialog
		builder.setView(dialogView);
		builder.setCancelable(false);
		builder.setTitle(MnGlobals.str("app_name"));
		builder.setIcon(R.drawable.ic_unlock);
		//showing dialog
		_passwordDialog = builder.show();
		_passwordDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		
	}
	
	
/////////////////////// other secondary methods
	private boolean isDataBaseExist()
	{
		// The presence of the parameter method counts as the database being there.
		return CmnUtil.isMethodExists(STR_GETPARS_METHOD);
	}
	
	/**
	 * True only when the column exists, at least one row was returned and its value's text is
	 * exactly "1". For example "1" gives true, while "0", "true" or an empty value give false.
	 */
	private boolean isNeedPasswordProtection()
	{
		boolean bResult = false;
		DataItem di = _formContext.getDataItem(STR_GETPARS_METHOD);
		try{
			// Every helper refreshes the data item, so each call reads the parameters again.
			di.refresh();
		} catch (Exception e) {
			LogHelper.ExceptionWrite(e);
			return bResult;
		}
		if(!di.isColumnExist(STR_USEPROTECTION_PARAM))
			return bResult;
		if(di.getRowsCount()==0) 
			return bResult;
		
		Object protectionValue = di.getField(STR_USEPROTECTION_PARAM);
		if( !CmnUtil.IsNullOrEmpty(protectionValue) )
		{
			bResult = protectionValue.toString().equals("1");
		}

		return bResult;
	}

	private boolean isNeedConfigPasswordProtection()
	{
		boolean bResult = false;
		DataItem di = _formContext.getDataItem(STR_GETPARS_METHOD);
		try{
			di.refresh();
		} catch (Exception e) {
			LogHelper.ExceptionWrite(e);
			return bResult;
		}
		// Unlike the run-protection check, any non-empty value enables protection and the row
		// count is not checked.
		if(!di.isColumnExist(STR_CONFIGPASSWORD_PARAM))
			return bResult;
		
		Object protectionValue = di.getField(STR_CONFIGPASSWORD_PARAM);
		if( !CmnUtil.IsNullOrEmpty(protectionValue) )
		{
			bResult = true;
		}

		return bResult;
	}
	
	private String getUserPassword()
	{
		return _sharedPreferences.getString(STR_USERPASSWORD_PARAM, null);
	}
	
	private String getDefaultPassword()
	{
		return getPasswordFromPars(STR_DEFAULTPASSWORD_PARAM);
	}

	private String getConfigPassword()
	{
		return getPasswordFromPars(STR_CONFIGPASSWORD_PARAM);
	}
	
	/**
	 * Returns null when the refresh throws, the column is missing or the field is null; otherwise
	 * it returns the field's text.
	 */
	private String getPasswordFromPars(String fieldName)
	{
		String passwordString = null;

		DataItem di = _formContext.getDataItem(STR_GETPARS_METHOD);
		try{
			di.refresh();
		} catch (Exception e) {
			LogHelper.ExceptionWrite(e);
			return passwordString;
		}
		if (!di.isColumnExist(fieldName))
			return passwordString;
		Object password = di.getField(fieldName);
		if (password != null)
			passwordString = password.toString();
		return passwordString;
	}
	
	private boolean compareUserPassword(String inputPassword)
	{
		return comparePassword(inputPassword, getUserPassword());
	}

	private boolean compareDefaultPassword(String inputPassword)
	{
		return comparePassword(inputPassword, getDefaultPassword());
	}
	
	private boolean compareConfigPassword(String inputPassword)
	{
		String configPassword = getConfigPassword();
		// A missing parameter is treated as a mismatch without hashing the input.
		if(configPassword == null)
			return false;
		return comparePassword(inputPassword, configPassword);
	}
	
	/**
	 * Empty input always fails. Otherwise it hashes the input with MD5 and compares that,
	 * case-sensitively, with the stored value. Any exception is shown to the user, logged, and
	 * results in false.
	 */
	private boolean comparePassword(String inputPassword, String passwordForCheck)
	{
		boolean bResult = false;
		
		if( !CmnUtil.IsNullOrEmpty(inputPassword) )
		{
			try {
				String inputStringMD5 = CmnUtil.getMD5String(inputPassword);

				//stored hash may carry a "0x" prefix
				if(inputStringMD5.length() == passwordForCheck.length()-2 && passwordForCheck.startsWith("0x"))
					passwordForCheck = passwordForCheck.substring(2);

				bResult = passwordForCheck.equals(inputStringMD5);
			} catch (Exception e) {
				CmnUtil.showAlertMessage(_activityContext, e.toString());
				LogHelper.ExceptionWrite(e);
			}
		}
		
		return bResult;
	}
	
	/**
	 * Validates the two entries, then stores only the MD5 hash of the password. Once the entries
	 * match it returns true, and a save error is reported to the user and logged.
	 */
	private boolean saveUserPassword(String password, String confirmedPassword)
	{
		boolean bResult = false;
		
		if( CmnUtil.IsNullOrEmpty(password) || CmnUtil.IsNullOrEmpty(confirmedPassword) )
		{
			CmnUtil.showAlertMessage(_activityContext,
					MnGlobals.str("password_bothfieldsrequired"));
			// Empty input gets its own message and skips the equality check.
			return false;
		}
		else if( !password.equals(confirmedPassword) )
		{
			CmnUtil.showAlertMessage(_activityContext,
					MnGlobals.str("password_passwordsnotequal"));
		}
		else
		{
			try {
				//passwords are stored only as MD5
				_sharedPreferences.edit().
									putString(STR_USERPASSWORD_PARAM, CmnUtil.getMD5String(password)).
									commit();
			} catch (Exception e) {
				CmnUtil.showAlertMessage(_activityContext,
											MnGlobals.str("password_savingpassworderror")+e.getMessage());
				LogHelper.ExceptionWrite(e);
			}
			bResult = true;
		}
		
		return bResult;
	}
	
	/**
	 * Marks the run as checked, closes the dialog if it is still open, then notifies. It relies on
	 * the listener set in checkRunPassword before the dialog was shown.
	 */
	private void onSuccessCheck()
	{
		updatePasswordCheckedFlag(true);
		if( _passwordDialog!= null && _passwordDialog.isShowing() )
			_passwordDialog.dismiss();
		_onPasswordCheckedListener.onPasswordChecked(true, null);
	}
	
	private void onConfigCheck(boolean bSuccess)
	{
        onConfigCheck(bSuccess, null);
	}

    /**
     * The dialog is dismissed before notifying, so the listener can open its own UI without this
     * dialog on top.
     */
    private void onConfigCheck(boolean bSuccess, Bundle extras)
    {
        if( _passwordDialog!= null && _passwordDialog.isShowing() )
            _passwordDialog.dismiss();
        _onPasswordCheckedListener.onPasswordChecked(bSuccess, extras);
    }

	
	/**
	 * A failure to update the application flag is only logged, and the check still proceeds.
	 */
	private void updatePasswordCheckedFlag(boolean isPasswordChecked)
	{
		try {
			VelbetraApplication.Current().updateRunPasswordCheckedFlag(isPasswordChecked);
		} catch (Exception e) {
			LogHelper.ExceptionWrite(e);
		}
	}
}
