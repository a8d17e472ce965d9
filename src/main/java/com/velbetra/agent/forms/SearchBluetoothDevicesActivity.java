/*
 * Lets the user discover nearby Bluetooth devices and pick one as the default printer. Opening the
 * screen starts discovery at once, and the same button then toggles between stopping and
 * restarting the scan. While a scan runs, two broadcast receivers are registered through
 * ReceiverManager: one adds each found device to the list adapter, the other stops the scan when
 * discovery ends. Tapping a row asks for confirmation, then saves the device's address and name as
 * printer settings and closes the screen. Starting a scan first closes the shared PrintReports
 * connection thread.
 */
package com.velbetra.agent.forms;

import Common.CmnUtil;

import SyncClient.LogHelper;
import SyncClient.MnGlobals;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velbetra.mobile.printing.Helpers.ReceiverManager;

import java.util.ArrayList;

public class SearchBluetoothDevicesActivity extends Activity {

	private Button btnStartSearch;
	private ListView devicesList;
	private RelativeLayout searchInfoLayout;
	private FoundDevicesListAdapter devicesListAdapter;
	private ReceiverManager receiverManager;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    		setContentView(R.layout.search_bluetooth_devices_layout);
    		
    		// Must be set before the listener below is invoked, because both starting and
    		// cancelling a search register or unregister receivers through it.
    		receiverManager = ReceiverManager.init(this);
    		
    		searchInfoLayout = (RelativeLayout) findViewById(R.id.searchInfoLayout);
    		if (searchInfoLayout != null) searchInfoLayout.setVisibility(View.INVISIBLE);
    		
    		btnStartSearch = (Button) findViewById(R.id.fldBtnSearch);
    		if (btnStartSearch != null ) btnStartSearch.setOnClickListener(btnSearchDevicesListener);
    		
    		devicesList = (ListView) findViewById(R.id.devicesList);
    		
    		initDevicesList();
    		
    		// Starts discovery as soon as the screen opens; the view argument is unused by the
    		// listener, so null is fine. The listener field is already initialized here because
    		// field initializers run before onCreate.
    		btnSearchDevicesListener.onClick(null);
	}
	
	//Инициализация списка BT устройств:
	private void initDevicesList(){
		// The adapter exists only if the list view was found; the start and cancel methods use it
		// and the button without null checks.
		if (devicesList != null){
			devicesListAdapter = new FoundDevicesListAdapter(this);
			devicesList.setAdapter(devicesListAdapter);
			devicesList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				public void 
				onItemClick(AdapterView<?> parent, View view, final int position, long id) {
					// A tap outside the current item range, or on a row whose item is null, closes
					// the screen instead of asking anything.
					if (position >= 0 && devicesListAdapter !=null && position < devicesListAdapter.getCount()) {
						BluetoothDevice device = (BluetoothDevice)devicesListAdapter.getItem(position);
						if (device == null) {
							finish();
							return;
						}
						Log.d("MnPrint", "Selected device: "+((BluetoothDevice)devicesListAdapter.getItem(position)).getName());
						showQuestionDialog(device);
					}
				else {
					finish();
					return;
				}
				}
				
			});
		}
	}
	
	@Override
	public void onBackPressed() {
		// Stops discovery and unregisters both receivers so they do not outlive the screen.
		cancelSearchBTDevices();
		super.onBackPressed();
	}
	
	//Обработчик запуска и отмены процедуры поиска BT устройств:
	private View.OnClickListener btnSearchDevicesListener = new View.OnClickListener() {
		public void onClick(View ctrl) {
			// Returns at once when there is no adapter or it is off; after enabling Bluetooth the
			// user must press the button again to scan.
			if(!isBTAdapterEnable()) return;
			// Acts as a toggle: a running scan is cancelled, otherwise a new one is started.
			if (BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
				cancelSearchBTDevices();
			}
			else if (!BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
				startSearchBTDevices();
			}
		}
	};
	
	//Проверка, активен ли Bluetooth адаптер:
	private boolean isBTAdapterEnable(){
		boolean isEnabledAdapter = false;
		// Bluetooth ли не поддерживается на устройтсве?
		if (BluetoothAdapter.getDefaultAdapter() == null) {
		    CmnUtil.showAlertMessage(this, MnGlobals.str("dbr_print_btAdapterNotExists"));
		}else{
		    // Если bluetooth-адаптер выключен, то запросить его включение:
		    if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
		        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		        // Asks the system to turn Bluetooth on; the method still returns false for this
		        // call.
		        startActivityForResult(enableBtIntent, 1);
		    }else isEnabledAdapter = true;
		}
		return isEnabledAdapter;
	}
	
	//Выполнение отмены поиска BT устройств:
	private void cancelSearchBTDevices(){
		// Also reached from the discovery-finished receiver, so it runs both on a manual stop and
		// when the scan ends by itself.
		receiverManager.unregisterReceiver(discoveryResult);
		receiverManager.unregisterReceiver(discoveryFinished);
	    BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
	    btnStartSearch.setText(MnGlobals.str("dbr_Print_SearchDevices"));
	    Log.d("MnPrint", "Cancel search");
	    if (searchInfoLayout != null) searchInfoLayout.setVisibility(View.GONE);
	}
	
	//Выполнение запуска поиска(пересканирования устройств):
	private void startSearchBTDevices(){
		// Drops any open printer connection and clears the connected marker before scanning again.
		closeBTConnection();
		// Receivers are registered before startDiscovery so that no early ACTION_FOUND or
		// ACTION_DISCOVERY_FINISHED broadcast is lost.
		receiverManager.registerReceiver(discoveryResult,
	      new IntentFilter(BluetoothDevice.ACTION_FOUND));
	      receiverManager.registerReceiver(discoveryFinished,
	      new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
      	// Each new scan starts from an empty list, so devices that are no longer in range
      	// disappear.
      	devicesListAdapter.clearDeviceList();
	    BluetoothAdapter.getDefaultAdapter().startDiscovery();
	    btnStartSearch.setText(MnGlobals.str("dbr_Print_EndSearch"));
	    Log.d("MnPrint", "Start search");
	    if (searchInfoLayout != null) searchInfoLayout.setVisibility(View.VISIBLE);
	}
	
	//Закрываем соединение:
	private void closeBTConnection(){
		try {
			if (devicesListAdapter != null)devicesListAdapter.setSelectedDevice(-1);
			// The connection thread is a static field shared with PrintReports; setting it to null
			// makes the next print open a fresh connection.
			if (PrintReports.bluetoothConnectThread != null) {
				PrintReports.bluetoothConnectThread.close();
				PrintReports.bluetoothConnectThread = null;
			}
		} catch (Exception ex) {
			// A failure while closing is shown to the user and logged, but the scan still starts.
			CmnUtil.showAlertMessage(this, ex.toString());
			Log.e("MnPrint", ex.getMessage());
		}
	}
	
	//Обработчик найденного BT устройства:
	private BroadcastReceiver discoveryResult = new BroadcastReceiver() {
	    public void onReceive(Context context, Intent intent) {
	    	BluetoothDevice remoteDevice = (BluetoothDevice)intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// Duplicate broadcasts for the same device are filtered out by addDevice.
			devicesListAdapter.addDevice(remoteDevice); 
			Log.d("MnPrint", "New device");
	    }
	 };
	 
	//Обработчик завершения поиска BT устройств:
	private BroadcastReceiver discoveryFinished = new BroadcastReceiver() {
	    public void onReceive(Context context, Intent intent) {
	      cancelSearchBTDevices();
	      Log.d("MnPrint", "Discovery finished");
	    }
	};
	
	//Класс-список найденных BT устройств:
	public class FoundDevicesListAdapter extends BaseAdapter {

 		private Context _context;
 		/**
 		 * Row index of the device marked as connected; -1 means none.
 		 */
 		private int selectedDeviceNumber = -1;
 		private ArrayList<BluetoothDevice> _devicesList = new ArrayList<BluetoothDevice>();
 		private BluetoothAdapter _currentAdapter;
 		
 		public FoundDevicesListAdapter(Context context) {
 			super();
 			_context = context;
 			_currentAdapter = BluetoothAdapter.getDefaultAdapter();
 		}

 		public void addDevice(BluetoothDevice device) {
 			if (device != null) {
 				if (_devicesList == null) _devicesList = new ArrayList<BluetoothDevice>();
 				// BluetoothDevice equality is based on the hardware address, so a device reported
 				// twice during one scan is listed once.
 				if (!_devicesList.contains(device)) {
 					_devicesList.add(device);
 					notifyDataSetChanged();
 				}
 			}
 		}
 		
 		public void clearDeviceList() {
 			if (_devicesList == null) _devicesList = new ArrayList<BluetoothDevice>();
 			selectedDeviceNumber = -1;
 			_devicesList.clear();
 			notifyDataSetChanged();
 		}
 		
 		public void setSelectedDevice(int selectedDeviceNumber) {
 			this.selectedDeviceNumber = selectedDeviceNumber;
 			notifyDataSetChanged();
 		}
 		
 		public int getSelectedDeviceNumber() {
 			return selectedDeviceNumber;
 		}

 		public int getCount() {
 			return _devicesList == null ? 0 : _devicesList.size();
 		}
 		
 		public Object getItem(int position) {
 			// Yields null for positions at or past the end; the click handler finishes the screen
 			// in that case.
 			return _devicesList != null && _devicesList.size() > position ? _devicesList.get(position) : null;
 		}

 		public long getItemId(int position) {
 			return position; 
 		}
 		
 		//Заполнение элемента списка реальными данными:
 		private View getView(int position, View convertView){
 			//Имя BT устройства:
 			TextView txtObject = (TextView)convertView.findViewById(R.id.device_name);
 			if (txtObject != null) txtObject.setText(_devicesList.get(position).getName());
 			
 			//Mac-адрес BT устройства:
 			txtObject = (TextView)convertView.findViewById(R.id.device_mac);
 			if (txtObject != null) txtObject.setText(_devicesList.get(position).getAddress());
 			
 			//Выделение спаренных устройств в списке:
 			txtObject = (TextView)convertView.findViewById(R.id.device_bonded);
 			if (txtObject != null && _currentAdapter != null) {
 				// Marks the row when the device is already paired with this phone.
 				if (_currentAdapter.getBondedDevices().contains(_devicesList.get(position))) 
 					txtObject.setVisibility(View.VISIBLE);
 				else txtObject.setVisibility(View.INVISIBLE);
 			}
 			
 			//Выделение текущего подключенного к телефону устройства:
 			txtObject = (TextView)convertView.findViewById(R.id.device_is_connect);
 			if (txtObject != null) {
 				// Only the row whose index equals selectedDeviceNumber shows the connected marker,
 				// for example row 2 when it is 2; -1 shows none.
 				if (selectedDeviceNumber == position) txtObject.setVisibility(View.VISIBLE);
 				else txtObject.setVisibility(View.GONE);
 			}
 			
 			//Тип BT устройства:
 			txtObject = (TextView)convertView.findViewById(R.id.device_type);
 			if (txtObject != null){
 				// The major device class picks the text label, for example IMAGING gives
 				// "IMAGING".
 				int _deviceClass = _devicesList.get(position).getBluetoothClass().getMajorDeviceClass();
 				txtObject.setText(getBTDeviceType(_deviceClass));
 				txtObject.setVisibility(View.VISIBLE);
 			}
 			
 			//Отображение типа устройства в виде иконки:
 			ImageView imgObject = (ImageView)convertView.findViewById(R.id.device_type_image);
 			if (imgObject != null) {
 				// Imaging devices, which include printers, get an icon instead of the text type
 				// label.
 				if (_devicesList.get(position).getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING){
 					imgObject.setVisibility(View.VISIBLE);
 					if (txtObject != null) txtObject.setVisibility(View.GONE);
 				}else imgObject.setVisibility(View.GONE);
 			}
 			
 			return convertView;
 		}
 		
 		//Формируем представление элемента списка:
 		public View getView(int position, View convertView, ViewGroup parent) {
 			
 			// Inflates a new row only when no recycled view is given; in both cases the row is
 			// filled with this position's device.
 			if (convertView == null) {
 				LayoutInflater inflater = (LayoutInflater) _context.
 	            		getSystemService(Context.LAYOUT_INFLATER_SERVICE);
 				convertView = inflater.inflate(R.layout.found_devices_list_element, parent, false);
 				convertView = getView(position, convertView);
 			}
 			else convertView = getView(position, convertView);
 			
 			return convertView;
 		}
 		
 		//Получение типа найденного BT устройства:
 		public String getBTDeviceType(int deviceClass){
 			// Any major class not matched below keeps this label.
 			String bType = "unknown!";
 		    switch(deviceClass){
 		    case BluetoothClass.Device.Major.AUDIO_VIDEO:
 		        bType="AUDIO_VIDEO";
 		        break;           
 		    case BluetoothClass.Device.Major.COMPUTER:
 		        bType="COMPUTER";
 		        break;                      
 		    case BluetoothClass.Device.Major.HEALTH:
 		        bType="HEALTH";
 		        break;                        
 		    case BluetoothClass.Device.Major.IMAGING:
 		        bType="IMAGING";
 		        break;           
 		    case BluetoothClass.Device.Major.MISC:
 		        bType="MISC";
 		        break;                   
 		    case BluetoothClass.Device.Major.NETWORKING:
 		        bType="NETWORKING";
 		        break;                     
 		    case BluetoothClass.Device.Major.PERIPHERAL:
 		        bType="PERIPHERAL";
 		        break;            
 		    case BluetoothClass.Device.Major.PHONE:
 		        bType="PHONE";
 		        break;                       
 		    case BluetoothClass.Device.Major.TOY:
 		        bType="TOY";
 		        break;                        
 		    case BluetoothClass.Device.Major.UNCATEGORIZED:
 		        bType="UNCATEGORIZED";
 		        break;                   
 		    case BluetoothClass.Device.Major.WEARABLE:
 		        bType="WEARABLE";
 		        break;                
 		    }
 		    return bType;
 		}
	}
	
	
	private void showQuestionDialog(final BluetoothDevice device) {
		CmnUtil.showQuestionDialog(this, 
				"Сделать выбранное устройство устройством печати по-умолчанию?", 
				new CmnUtil.DialogCallback() {						
					@Override
					public void onDialogSelect(boolean isSuccess) {
						// Declining leaves the scan running and the screen open.
						if (isSuccess) {
							// Discovery is stopped before saving because it slows other Bluetooth
							// connections.
							cancelSearchBTDevices();
							try {
								MnGlobals.parameters().setPrinterSettings(device.getAddress(), device.getName());
							} catch (Exception e) {
								CmnUtil.showAlertMessage(SearchBluetoothDevicesActivity.this, e.getMessage());
								LogHelper.ExceptionWrite(e);
							}
							// Runs even when saving fails, after the error has been shown and
							// logged.
							finish();
						}						
					}
				});
	}

}
