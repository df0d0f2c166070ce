/*
 * Turns the numeric codes posted by BluetoothManager and ConnectThread into listener callbacks: 1
 * connecting, 2 connected, 3 connect failed, 4 not bonded. Each callback is skipped while no
 * listener is registered, and unknown codes are ignored.
 */
package com.example.bluetoothcommunication;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Message;

class ConnectionHandler extends Handler {
	@Override
	public void handleMessage(Message msg) {
		switch(msg.what){
		//正在连接
		case 1:
			if(BluetoothManager.listener != null)
				BluetoothManager.listener.onConnecting((BluetoothDevice)msg.obj);
			break;
		//连接失败
		case 3:
			if(BluetoothManager.listener != null)
				BluetoothManager.listener.onConnectFailed((BluetoothDevice)msg.obj);
			break;
		//连接成功
		case 2:
			if(BluetoothManager.listener != null)
				BluetoothManager.listener.onConnected((BluetoothDevice)msg.obj);
			break;
		//设备未绑定
		case 4:
			if(BluetoothManager.listener != null)
				BluetoothManager.listener.onNotBonded((BluetoothDevice)msg.obj);
			break;
		}
	}
}
