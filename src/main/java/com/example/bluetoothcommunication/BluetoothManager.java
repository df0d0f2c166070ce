/*
 * Wraps the default Bluetooth adapter in a singleton that enables the adapter, runs discovery and
 * connects to devices over an RFCOMM socket. All state is static: ConnectThread fills in the
 * socket, and the listener set by startDiscovery is read by the broadcast receiver and by
 * ConnectionHandler, which turns numeric message codes into callbacks. connect either posts code 4
 * for an unbonded device or hands the device to a ConnectThread. If the adapter is off,
 * startDiscovery enables it and sets discoveryPending, and the receiver starts discovery once the
 * state-changed broadcast reports the adapter on.
 */
package com.example.bluetoothcommunication;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Set;
import java.util.UUID;

public class BluetoothManager {
	private static BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	private static BluetoothManager instance = null;
	
	
	final static UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
	/**
	 * ConnectThread assigns this field, so it stays null until the first connection attempt
	 * creates a socket.
	 */
	static BluetoothSocket socket;
	static Handler handler = new ConnectionHandler();
	static BluetoothListener listener;
	/** Set while an enabled adapter is awaited; the receiver starts discovery once it is on. */
	static boolean discoveryPending;
	
	private BluetoothManager(){}
	
	public static boolean isAvailable(){
		return adapter != null; 
	}
	
	//在后台连接设备
	private static void connectInBackground(BluetoothDevice device){
		new ConnectThread(device).start();
	}
	
	/**
	 * Returns null when the device has no adapter, so callers must check before use; otherwise one
	 * instance is created on first call and reused.
	 */
	public static BluetoothManager getInstance(){
		if(!isAvailable())
			return null;
		if(instance == null)
			instance = new BluetoothManager();
		return instance;
	}
	
	/**
	 * Code 4 becomes onNotBonded in ConnectionHandler; any other bond state, including bonding
	 * still in progress, starts a background connection.
	 */
	public void connect(BluetoothDevice device){
		//该设备未绑定则通知监听者
		if(device.getBondState() == BluetoothDevice.BOND_NONE){
			Message msg = new Message();
			msg.obj = device;
			msg.what = 4;
			handler.sendMessage(msg);
		}
		//设备已绑定或正在绑定则在后台连接
		else
			connectInBackground(device);
	}
	
	public void startDiscovery(BluetoothListener _listener){
		listener = _listener;
		
		// Enabling is asynchronous, so discovery waits for the adapter to be on.
		if(adapter != null && !adapter.isEnabled()) {
			discoveryPending = true;
			adapter.enable();
			return;
		}
		adapter.cancelDiscovery();
		adapter.startDiscovery();
	}
	
	public BluetoothSocket getSocket(){
		return socket;
	}
	
	public void enableAdapter(){
		if(isAvailable() && !adapter.isEnabled())
			adapter.enable();
	}
	
	public String getAdapterName(){
		return adapter.getName();
	}
	
	public void stopDiscovery(){
		if(adapter != null)
			adapter.cancelDiscovery();
	}
	

	public Set getBondedDevices(){
		return adapter.getBondedDevices();
	}

	public static class BluetoothBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Every branch checks the listener, since broadcasts can arrive before startDiscovery
			// has registered one.
			if(action == BluetoothAdapter.ACTION_DISCOVERY_STARTED)
			{
				if(BluetoothManager.listener != null)
					BluetoothManager.listener.onDiscoveryStarted();
			}
			//发现新设备
			else if(action == BluetoothDevice.ACTION_FOUND)
			{
				BluetoothDevice device = intent.getExtras().getParcelable(BluetoothDevice.EXTRA_DEVICE);
				Log.e("device " + device.getName(), "" + device.getBluetoothClass().getDeviceClass());
				if(BluetoothManager.listener != null)
					BluetoothManager.listener.onDeviceFound(device);
			}
			else if(action == BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
			{
				if(BluetoothManager.listener != null)
					BluetoothManager.listener.onDiscoveryFinished();
			}
			else if(action == BluetoothAdapter.ACTION_STATE_CHANGED)
			{
				// A missing state extra reads as 0, which never equals STATE_ON, so only a real
				// switch to on while discovery is pending starts a scan; clearing the flag first
				// keeps later state changes from starting another.
				if(discoveryPending && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0) == BluetoothAdapter.STATE_ON)
				{
					discoveryPending = false;
					adapter.startDiscovery();
				}
			}
			else if(action == BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
			{
				Bundle b = intent.getExtras();
				BluetoothDevice d = b.getParcelable(BluetoothDevice.EXTRA_DEVICE);

				//连接断开时通知监听者
				if(b.getInt(BluetoothAdapter.EXTRA_CONNECTION_STATE) == BluetoothAdapter.STATE_DISCONNECTED)
				{
					if(BluetoothManager.listener != null)
						BluetoothManager.listener.onDisconnected(d);
				}
			}
			else if(action == BluetoothDevice.ACTION_BOND_STATE_CHANGED)
			{
				Bundle b = intent.getExtras();
				BluetoothDevice d = b.getParcelable(BluetoothDevice.EXTRA_DEVICE);

				//绑定状态变化暂不作处理
				if(b.getInt(BluetoothDevice.EXTRA_BOND_STATE) == BluetoothDevice.BOND_BONDING) {
				}
				else if(b.getInt(BluetoothDevice.EXTRA_BOND_STATE) == BluetoothDevice.BOND_BONDED) {
				}
				else if(b.getInt(BluetoothDevice.EXTRA_BOND_STATE) == BluetoothDevice.BOND_NONE) {
				}
			}
			
		}
	}

}
