/*
 * Callbacks through which BluetoothManager, its broadcast receiver and the connection handler
 * report discovery progress, connection outcomes, disconnects and unbonded devices to the one
 * registered listener.
 */
package com.example.bluetoothcommunication;

import android.bluetooth.BluetoothDevice;

public interface BluetoothListener {
	public void onDeviceFound(BluetoothDevice device);
	public void onConnectFailed(BluetoothDevice device);
	public void onConnected(BluetoothDevice device);
	public void onConnecting(BluetoothDevice device);
	public void onDiscoveryStarted();
	public void onDiscoveryFinished();
	public void onDisconnected(BluetoothDevice device);
	public void onNotBonded(BluetoothDevice device);
}
