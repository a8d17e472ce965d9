/*
 * Main menu activity. It shows navigation buttons for one of two workplaces, a location-tracking
 * toggle, version and device labels, and an options menu for configuration, equipment and exit.
 * onCreate first reports any application init error. It then either runs the close logic when
 * launched with MN_CLOSE_APP, or loads global parameters and the workplace id, inflates the layout
 * (which makes Android call onContentChanged to resolve and label the views) and wires the click
 * handlers. Every button except sync opens its screen only once the local database has data. Exit
 * cancels location tracking and then either backgrounds the task or kills the process.
 */
package com.velbetra.agent.forms;

import Common.CmnUtil;

import SyncClient.Common.SqlHelper;
import SyncClient.LogHelper;
import SyncClient.MnGlobals;
import SyncClient.Parameters;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velbetra.agent.Helpers.VelbetraApplication;
import com.velbetra.agent.forms.GeoService.GeoManager;

public class StartForm extends Activity {
	
    /**
     * All button and label fields are assigned in onContentChanged, so they are null until
     * setContentView runs, and they are resolved again on every onResume.
     */
    Button btn_route_list;
    Button btn_tradepointlist;
    Button btn_orderlist;
    Button btn_syncform;
    private Button btn_reports;
    private Button btn_messages;
    private Button btn_ware;
    private ImageView btn_savelocationtrack;
    // кнопки рабочего места исполнителя
    private Button btn_equiporders;
    private Button btn_tradepointlistrep;
    private Button btn_spareparts;
    private Button btn_messagesrep;
    private Button btn_onsyncqueue;
    
    private Parameters globalPars;
    
    private TextView labelVersion;
    private TextView labelDeviceId;
    private TextView labelHead;
    private TextView labelMobileClient;

    /**
     * Read once in onCreate; in onContentChanged the value 2 selects the executor button set and
     * any other value selects the worker set.
     */
    private int workPlaceId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(VelbetraApplication.getInitException()!=null) {//если в инициализации приложения ошибка, покажем ее
			CmnUtil.showAlertMessage(this, MnGlobals.str("common_applicationInitError") + VelbetraApplication.getInitException().getMessage());
			// Reset after the alert so the stored init error is reported once.
			VelbetraApplication.resetInnerException();
		}

		if(getIntent()!=null) {
			// A launch with MN_CLOSE_APP=true only runs the close logic; returning here skips
			// loading parameters and the layout, which leaves globalPars null.
			boolean isClose = getIntent().getBooleanExtra("MN_CLOSE_APP", false);
			if(isClose) {
				CloseApplicationNow();
				return;
			}
		}

		globalPars = MnGlobals.getInstance().Pars;
		globalPars.InitGlobalData();
		// Must be set before setContentView, because setContentView triggers onContentChanged,
		// which reads workPlaceId to choose which buttons to show.
		workPlaceId = CmnUtil.getWorkPlaceId();
		
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// setContentView triggers onContentChanged, which assigns the view fields;
		// setupSaveLocationButton and setupButtons use those fields, so they must stay after this
		// call.
		setContentView(R.layout.startform_new);
		
		setupSaveLocationButton();
		
		setupButtons();

		setVersion();
		
		// The display metrics are gathered only for the debug log line below.
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		byte[] data = Base64.decode("3qAAAA==", Base64.DEFAULT);
		
		Base64.encode(data, Base64.DEFAULT);
		
		Log.d("FormManager", "Metrics: density:" + metrics.density + " densityDpi:" + metrics.densityDpi + " heightPixels:" + metrics.heightPixels + " widthPixels:" + metrics.widthPixels + " scaledDensity:" + metrics.scaledDensity + " xdpi:" + metrics.xdpi + " ydpi:" + metrics.ydpi);

		CmnUtil.checkOldApp(this);
	}

	@Override
	public void onBackPressed() {
		// Back sends the whole task to the background instead of finishing this activity, so the
		// start screen is still there when the app is reopened.
		moveTaskToBack(true);
	}
	
	private void setupSaveLocationButton() {
		// Sets the initial visibility and selected state without showing a toast.
		updateSaveLocationButtonState(false);

		btn_savelocationtrack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					// Flips the flag, applies it to tracking, persists it and then refreshes the
					// button; if any of these throws, the catch below runs.
					globalPars.SaveLocationTrack = !globalPars.SaveLocationTrack;
					VelbetraApplication.checkLocationTracking();
					globalPars.saveConfig();
					updateSaveLocationButtonState(true);
				} catch (Exception e) {
					// Flips the flag back to its value before the click and re-applies tracking so
					// the running state matches the restored setting; a second failure is only
					// logged.
					globalPars.SaveLocationTrack = globalPars.SaveLocationTrack ? false : true;
					try {
						VelbetraApplication.checkLocationTracking();
					} catch (Exception e2) {
						LogHelper.ExceptionWrite(e2);
					}
					CmnUtil.showAlertMessage(StartForm.this, e.toString());
					LogHelper.ExceptionWrite(e);
				}
			}
		});
	}
	
	private void updateSaveLocationButtonState(boolean showMessage) {
		// The toggle is shown only when the local database has data and
		// CmnUtil.isNeedSaveTrack(null) returns true; otherwise GONE removes it from the layout.
		boolean isVisible = !SqlHelper.IsEmptyDB() && CmnUtil.isNeedSaveTrack(null);
		if (isVisible) {
			btn_savelocationtrack.setVisibility(View.VISIBLE);
			btn_savelocationtrack.setSelected(globalPars.SaveLocationTrack);
			if (showMessage) {
				// The toast appears only for a user click (showMessage true), not for the initial
				// setup in onCreate.
				Toast.makeText(StartForm.this, MnGlobals.str((globalPars.SaveLocationTrack) ? "preference_save_location_track_on_comment" : "preference_save_location_track_off_comment"), Toast.LENGTH_SHORT).show();
			}
		} else {
			btn_savelocationtrack.setVisibility(View.GONE);
		}
	}
	
	private void setupButtons() {
		// Every button except sync goes through startCheckedActivity, which blocks navigation
		// while the local database is empty; sync uses the unchecked path so it stays reachable.
		// The executor messages button opens the same MessageList as the worker one.
		btn_route_list.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startCheckedActivity(v, CmnUtil.getRoutesForm());
			}
		});
		btn_tradepointlist.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startCheckedActivity(v, TradePointList.class);
			}
		});
		btn_orderlist.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startCheckedActivity(v, FullOrderListNew.class);
			}
		});
		btn_messages.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startCheckedActivity(v, MessageList.class);
			}
		});
		btn_reports.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startCheckedActivity(v, ReportList.class);
			}
		});
		btn_syncform.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(v, Synchronization.class);
			}
		});
		btn_ware.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startCheckedActivity(v, WareList.class);
			}
		});
		btn_equiporders.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startCheckedActivity(v, EquipOrderListREP.class);
			}
		});
		btn_messagesrep.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startCheckedActivity(v, MessageList.class);
			}
		});
		btn_onsyncqueue.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startCheckedActivity(v, PersistentQueueForm.class);
			}
		});
		btn_tradepointlistrep.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startCheckedActivity(v, TradePointListREP.class);
			}
		});
		btn_spareparts.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startCheckedActivity(v, SparePartList.class);
			}
		});
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_configuration:
			// btn_syncform is passed only for its Context; both of these menu targets open without
			// the empty-database check.
			startActivity(btn_syncform, OnConfigPasswordCheckActivity.class);
			break;
		case R.id.menu_managerEquipment:
			startActivity(btn_syncform, ManagerEquipment.class);
			break;
		case R.id.menu_exit:
			String msg = MnGlobals.str("start_application_exit");
			// The close runs only if the user confirms; the menu item still counts as handled
			// right away.
			CmnUtil.showQuestionDialog(this, msg, new CmnUtil.DialogCallback() {
				public void onDialogSelect(boolean isSuccess) {
					if (isSuccess) {
						CloseApplicationNow();
					}
				}
			});
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	private void setVersion() {
		// labelVersion is null until onContentChanged resolves it; labelDeviceId is assumed to be
		// present whenever labelVersion is.
		if (labelVersion != null) {
			// start_labelVersion is used as a format string that receives the version first and
			// the client id second.
			labelVersion.setText(String.format(MnGlobals.str("start_labelVersion"), MnGlobals.getInstance().Pars.VelbetraVersion, MnGlobals.getInstance().Pars.ClientId));
			labelDeviceId.setText("ID: " + MnGlobals.getInstance().Pars.UniqueDeviceId);
		}
	}
	
	private void startCheckedActivity(View v, Class<?> activityClass) {
		// While the local database is empty, an alert asking for synchronization is shown instead
		// of opening the screen.
		if (SqlHelper.IsEmptyDB()) {
			CmnUtil.showAlertMessage(StartForm.this, MnGlobals.str("start_sync_is_required"));
		} else {
			
			Intent myIntent = new Intent(v.getContext(), activityClass);
			startActivityForResult(myIntent,0);
			
		}
	}
	
	/**
	 * Same launch as startCheckedActivity, but without the empty-database check.
	 */
	private void startActivity(View v, Class<?> activityClass) {
		Intent myIntent = new Intent(v.getContext(), activityClass);
		startActivityForResult(myIntent,0);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// onCreate returned early for MN_CLOSE_APP, so no layout was set.
		if (globalPars == null) {
			return;
		}
		setVersion();
		// Resolves the views again and reapplies workplace visibility and localized texts each
		// time the screen returns.
		onContentChanged();
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();
		
		// Resolves the views by their xml ID.
		
		btn_route_list = (Button) findViewById(R.id.btn_route_list);
		btn_tradepointlist = (Button) findViewById(R.id.btn_tradepointlist);
		btn_orderlist = (Button) findViewById(R.id.btn_orderlist);
		btn_syncform = (Button) findViewById(R.id.btn_syncform);
		btn_reports = (Button) findViewById(R.id.btn_reports);
		btn_messages = (Button) findViewById(R.id.btn_messages);
		btn_ware = (Button) findViewById(R.id.btn_ware);
		btn_equiporders = (Button) findViewById(R.id.btn_equip_orders_list);
		btn_tradepointlistrep = (Button) findViewById(R.id.btn_trade_point_list_rep);
		btn_spareparts = (Button) findViewById(R.id.btn_spare_parts);
		btn_messagesrep = (Button) findViewById(R.id.btn_messages_rep);
		btn_onsyncqueue = (Button) findViewById(R.id.btn_onsyncqueue);
		btn_savelocationtrack = (ImageView) findViewById(R.id.btn_saveTrack);
		
		// With workPlaceId 2, the four executor buttons are shown and the seven worker buttons are
		// hidden; any other value, e.g. 1, does the reverse. Sync and the labels are not touched,
		// so they appear in both cases.
		int workerOpinions = workPlaceId == 2 ? View.GONE : View.VISIBLE;
		int execOpinions = workPlaceId == 2 ? View.VISIBLE : View.GONE;
		
		btn_route_list.setVisibility(workerOpinions);
		btn_tradepointlist.setVisibility(workerOpinions);
		btn_orderlist.setVisibility(workerOpinions);
		btn_reports.setVisibility(workerOpinions);
		btn_messages.setVisibility(workerOpinions);
		btn_ware.setVisibility(workerOpinions);
		btn_onsyncqueue.setVisibility(workerOpinions);
		
		btn_equiporders.setVisibility(execOpinions);
		btn_tradepointlistrep.setVisibility(execOpinions);
		btn_spareparts.setVisibility(execOpinions);
		btn_messagesrep.setVisibility(execOpinions);
		
		labelVersion = (TextView) findViewById(R.id.labelVersion);
		labelDeviceId = (TextView) findViewById(R.id.labelDeviceId);
		labelHead = (TextView) findViewById(R.id.labelHead);
		labelMobileClient = (TextView) findViewById(R.id.labelMobileClient);

		// set string values
		btn_route_list.setText(MnGlobals.str("start_btn_route_list"));
		btn_tradepointlist.setText(MnGlobals.str("start_btn_tradepointlist"));
		btn_orderlist.setText(MnGlobals.str("start_btn_orderlist"));
		btn_syncform.setText(MnGlobals.str("start_btn_syncform"));
		btn_reports.setText(MnGlobals.str("start_btn_reports"));
		btn_messages.setText(MnGlobals.str("start_btn_messages"));
		btn_ware.setText(MnGlobals.str("start_btn_ware"));
		btn_equiporders.setText(MnGlobals.str("start_btn_equip_orders"));
		// The executor trade point and message buttons reuse the worker buttons' string keys.
		btn_tradepointlistrep.setText(MnGlobals.str("start_btn_tradepointlist"));
		btn_spareparts.setText(MnGlobals.str("start_btn_spare_parts"));
		btn_messagesrep.setText(MnGlobals.str("start_btn_messages"));
		btn_onsyncqueue.setText(MnGlobals.str("start_btn_onsyncqueue"));
		
		labelHead.setText(MnGlobals.str("start_labelHead"));
		labelMobileClient.setText(MnGlobals.str("start_labelMobileClient"));
	}

	/**
	 * Create menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.velbetra_menu, menu);
		return true;
	}

	/**
	 * prepare menu
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Titles are set by position, so the item order in velbetra_menu must stay configuration,
		// equipment, exit.
		MenuItem item0 = menu.getItem(0);
		item0.setTitle(MnGlobals.str("menu_config"));
		MenuItem item1 = menu.getItem(1);
		item1.setTitle(MnGlobals.str("menu_equipment"));
		MenuItem item2 = menu.getItem(2);
		item2.setTitle(MnGlobals.str("menu_exit"));
		return true;
	}
	
	/**
	 * Закрываем приложение. Предварительно проверим, есть ли задачи сохранения данных о местоположении.
	 * Если есть, приложение уходит в фон, чтобы их завершить.
	 */
	private void CloseApplicationNow(){
		// Stays false if getting the GeoManager, cancelling or checking throws; in that case the
		// process is killed instead of being backgrounded.
		boolean isExistsSaveLocationTasks = false;
		
		try {
			GeoManager geoManager = VelbetraApplication.Current().getGeoManager();
			
			//отменяем задачу, которая отслеживает геолокацию
			geoManager.cancelTaskById("CommonTrackLocationTask");				
			
			//теперь проверим есть ли в очереди задачи сохранения местоположения
			isExistsSaveLocationTasks = geoManager.isExistTasksForGroup("ScheduleCompleteLocation", true);
		}
		catch(Exception exp) {
			LogHelper.ExceptionWrite(exp);
		}
		
	if(isExistsSaveLocationTasks) //если есть что сохранить, скажем приложению переключиться в фоновый режим, и продолжить сохранение
		moveTaskToBack(true);
	else //завершение процесса
		CmnUtil.killApplication();
	}
	
}
