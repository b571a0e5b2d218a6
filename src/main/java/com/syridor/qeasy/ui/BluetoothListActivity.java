/*
 * Lists Bluetooth devices and lets the user connect or disconnect them by tapping. onStart first
 * lists the devices the service reports as connected, then starts a scan. A broadcast receiver,
 * registered in onCreate and removed in onDestroy, updates the list from integer-typed broadcasts.
 * A pull-down clears disconnected entries and rescans. The devices list is the one array the
 * adapter draws from, so every change to it is followed by notifyDataSetChanged, while
 * AbstractDeviceService.instance holds the connection and scan state.
 */
package com.syridor.qeasy.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.syridor.qeasy.adapter.DeviceAdapter;
import com.syridor.qeasy.constants.ActionConstants;
import com.syridor.qeasy.model.MassageDevice;
import com.syridor.qeasy.services.AbstractDeviceService;
import com.syridor.qeasy.utils.BleUtils;
import com.syridor.qeasy.utils.DialogToastHelper;
import com.syridor.qeasy.utils.UiHandler;
import com.syridor.qeasy.views.ScrollingTextView;
import com.syridor.qeasy.views.pull_view.PullRefresh;
import com.syridor.qeasy.views.pull_view.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;

public class BluetoothListActivity extends BaseActivity {

	private class DeviceReceiver extends BroadcastReceiver {
		@Override
		public synchronized void onReceive(Context context, Intent intent) {
			// A broadcast without the extra reads as 0 and so takes the default branch.
			int type = intent.getIntExtra("enumBroadcastValue", 0);
			
			// Every broadcast closes the progress dialog, including the one opened by a connect or
			// disconnect tap.
			DialogToastHelper.dismissProgress(BluetoothListActivity.this);
			
			switch (type) {
			default: {
				// every other broadcast carries the device it is about
				BluetoothDevice d = intent.getParcelableExtra("device");
				if (d == null) {
					break;
				}

				String n = d.getName() != null ? d.getName() : "";
				// New entries start with status 2, which the renderer shows as disconnected
				// because only status 1 counts as connected.
				MassageDevice md = new MassageDevice(n, d.getAddress(), "", 2);

				switch (type) {
				// Type 1 marks the device connected and ends the scan.
				case 1:
					md.status = 1;
					BleUtils.stopScan();
					break;
				default:
					break;
				}

				// Removing first means an entry equal to md is replaced rather than listed twice,
				// and the updated entry moves to the end of the list.
				devices.remove(md);
				devices.add(md);

				adapter.notifyDataSetChanged();
				break;
			}
			case 4: {

				break;
			}
			case 3: {
				startDiscoveryIfEnabled();
				break;
			}
			// Bluetooth being switched off empties the list.
			case BluetoothAdapter.STATE_OFF: {
				clearDevices();
				break;
			}
			}
		};
	};

	/**
	 * The adapter is built on this same instance, so the list must be created before initData and
	 * never reassigned afterwards.
	 */
	public ArrayList<MassageDevice> devices = null;
	private DeviceAdapter<MassageDevice> adapter = null;
	private PullToRefreshListView refreshListView;
	private TextView pullDownNotice;
	private DeviceReceiver receiver = null;

	/**
	 * Storing the flag keeps initData from showing the hint again on later launches.
	 */
	private void hidePullDownNotice() {
		pullDownNotice.setVisibility(View.GONE);

		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("SP_CLICK_GO_SCAN_DEVICE_NOTICE_COMPLETE", true);
		editor.commit();
	}

	private class ItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long id) {
			MassageDevice md = devices.get(position);
			// Taps do nothing while the service is stopped or the entry has no address.
			if (BleUtils.isServiceStopped()) {
				return;
			}

			if (md == null || TextUtils.isEmpty(md.deviceAddress)) {
				return;
			}

			BleUtils.stopScan();
			// Before connecting, every other listed device that is connected gets disconnected,
			// with saveMac called with null, so a tap switches the connection to this device.
			if (!AbstractDeviceService.instance.isConnected(md.deviceAddress)) {
				if (devices.size() > 0) {
					for (MassageDevice d : devices) {
						if (!d.equals(md) && AbstractDeviceService.instance.isConnected(d.deviceAddress)) {
							BleUtils.saveMac(null, preferences);
							AbstractDeviceService.instance.disconnect(d.deviceAddress);
						}
					}
				}
				DialogToastHelper.logInfo("当前断开状态，需连接");
				AbstractDeviceService.instance.connect(md.deviceAddress);
				DialogToastHelper.showProgress(BluetoothListActivity.this, getString(R.string.connecting));
			} else {
				DialogToastHelper.logInfo("当前连接状态，需断开");
				AbstractDeviceService.instance.disconnect(md.deviceAddress);
				DialogToastHelper.showProgress(BluetoothListActivity.this, getString(R.string.disconnecting));
			}
		}

	}

	/**
	 * Message id used to cancel the delayed hide when the user pulls down before it fires.
	 */
	private final int HIDE_NOTICE_MESSAGE = 0x15022701;

	/**
	 * The first-run hint hides itself after 3000 ms, that is 3 seconds.
	 */
	private final int SCAN_NOTICE_DELAY_MS = 3000;

	private void startScan() {
		if (BleUtils.isServiceStopped()) {
			return;
		}

		// While a scan is running, a pull-down only shows a toast.
		if (AbstractDeviceService.instance.scanning) {
			DialogToastHelper.showToast(this, getString(R.string.scanning));
		} else {
			// Disconnected entries are gathered first and removed afterwards, because removing
			// from the list while iterating over it would throw. Connected entries stay, and the
			// scan fills the rest back in.
			if (devices.size() > 0) {
				HashMap<String, MassageDevice> disconnectedDevices = new HashMap<String, MassageDevice>();
				for (MassageDevice d : devices) {
					if (!AbstractDeviceService.instance.isConnected(d.deviceAddress)) {
						disconnectedDevices.put(d.deviceAddress, d);
					}
				}

				devices.removeAll(disconnectedDevices.values());
			}

			adapter.notifyDataSetChanged();
			// The service's cache of scanned devices is cleared so that earlier results are not
			// kept when the new scan starts.
			AbstractDeviceService.instance.scannedDevices.clear();
			DialogToastHelper.showProgress(this, getString(R.string.searching));
			Runnable r = new Runnable() {
				public void run() {
					AbstractDeviceService.instance.setScanning(true);
				}
			};
			// Here the scan start goes through the shared handler and runs later, whereas
			// startDiscoveryIfEnabled calls setScanning directly.
			UiHandler.sharedInstance.post(r);
		}
	}

	private void startDiscoveryIfEnabled() {
		if (BleUtils.isServiceStopped()) {
			return;
		}

		AbstractDeviceService.instance.setScanning(true);
	}

	private void addConnectedDevices() {
		if (BleUtils.isServiceStopped()) {
			return;
		}

		// The scan is stopped before connected devices are listed. Entries get status 1, and any
		// device already present by equals is skipped.
		BleUtils.stopScan();
		for (BluetoothDevice d : AbstractDeviceService.instance.getConnectedDevices()) {
			DialogToastHelper.logInfo("已连接的->:%s", d.getAddress());
			String name = "";
			if (d.getName() != null) {
				name = d.getName();
			}
			MassageDevice md = new MassageDevice(name, d.getAddress(), "", 1);
			if (devices.contains(md)) {
				continue;
			}

			devices.add(md);
		}
		AbstractDeviceService.instance.scannedDevices.clear();
		adapter.notifyDataSetChanged();
	}

	private void registerScanReceiver() {
		receiver = new DeviceReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ActionConstants.BROADCAST_ACTION);
		registerReceiver(receiver, filter);
	}

	private void unregisterScanReceiver() {
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}
	}

	/**
	 * Reuses convertView when given. The name shown is the device name, else the address, else
	 * empty text. Status 1 is drawn blue as connected, and any other value white as disconnected.
	 * A null item yields a null view.
	 */
	private DeviceAdapter.ItemRenderer<MassageDevice> itemRenderer = new DeviceAdapter.ItemRenderer<MassageDevice>() {

		@Override
		public View getItemView(int position, MassageDevice item, View convertView) {
			View view = convertView;
			if (view == null) {
				view = LayoutInflater.from(BluetoothListActivity.this)
						.inflate(R.layout.bluetooth_list_item, null);
			}
			if (item != null) {
				ScrollingTextView tvName = (ScrollingTextView) view.findViewById(R.id.tv_ble_name);
				TextView tvStatus = (TextView) view.findViewById(R.id.tv_ble_status);
				String content = "";
				if (!TextUtils.isEmpty(item.deviceName)) {
					content = item.deviceName;
				} else if (!TextUtils.isEmpty(item.deviceAddress)) {
					content = item.deviceAddress;
				}
				tvName.setText(content);

				if (item.status == 1) {
					tvStatus.setTextColor(Color.BLUE);
					tvStatus.setText(R.string.connected);
				} else {
					tvStatus.setTextColor(Color.WHITE);
					tvStatus.setText(R.string.disconnected);
				}

				return view;
			}

			return null;
		}
	};

	private void clearDevices() {
		devices.clear();
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void initData() {
		refreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		refreshListView.setOnRefreshListener(new PullRefresh.OnRefreshListener() {

			@Override
			public void onPullDownToRefresh() {
				// Pulling while the hint is still visible cancels the pending hide and hides the
				// hint at once, recording the flag.
				if (pullDownNotice.getVisibility() == View.VISIBLE) {
					UiHandler.sharedInstance.removeMessages(HIDE_NOTICE_MESSAGE);
					hidePullDownNotice();
				}

				startScan();
			}

			@Override
			public void onPullUpToRefresh() {
			}
		});

		adapter = new DeviceAdapter<MassageDevice>(devices);
		adapter.setItemRenderer(itemRenderer);
		ListView lv = refreshListView.getRefreshableView();
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new ItemClickListener());

		pullDownNotice = (TextView) findViewById(R.id.tv_pull_down_notice);
		// Until the flag is stored, the hint is shown and a delayed message carrying a Runnable
		// that hides it is queued on the shared handler.
		if (!preferences.getBoolean("SP_CLICK_GO_SCAN_DEVICE_NOTICE_COMPLETE", false)) {
			pullDownNotice.setVisibility(View.VISIBLE);
			Message msg = UiHandler.sharedInstance.obtainMessage();
			msg.what = HIDE_NOTICE_MESSAGE;
			msg.obj = new Runnable() {
				public void run() {
					hidePullDownNotice();
				}
			};

			UiHandler.sharedInstance.sendMessageDelayed(msg, SCAN_NOTICE_DELAY_MS);
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.bluetooth_list;
	}

	@Override
	protected int getTitleResId() {
		return R.string.bluetooth_list;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The list must exist before initData, which passes devices to the adapter; the base class
		// has opened the preferences it reads the hint flag from.
		devices = new ArrayList<MassageDevice>();
		initData();
		registerScanReceiver();
	}

	@Override
	protected void onDestroy() {
		// The scan is stopped and the receiver released before the base class tears down.
		BleUtils.stopScan();
		unregisterScanReceiver();
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		// Each time the screen becomes visible, connected devices are listed before discovery
		// restarts the scan.
		addConnectedDevices();
		startDiscoveryIfEnabled();
		super.onStart();
	}
}
