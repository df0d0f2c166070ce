/*
 * Runs one blocking RFCOMM connection attempt for a single device off the calling thread,
 * reporting progress through BluetoothManager's handler with code 1 before connecting, 2 on
 * success and 3 on failure.
 */
package com.example.bluetoothcommunication;

import android.bluetooth.BluetoothDevice;
import android.os.Message;

class ConnectThread extends Thread {
	private final BluetoothDevice device;
	
	ConnectThread(BluetoothDevice _device){
		device = _device;
	}
	
	public void run() {
        	try {
            		Message msg = new Message();
            			msg.obj = device;
            			msg.what = 1;
            			BluetoothManager.handler.sendMessage(msg);
            			
            			BluetoothManager.socket = device.createRfcommSocketToServiceRecord(BluetoothManager.SPP_UUID);
            			// connect blocks until the link is up or fails; on success the socket
            			// stays in BluetoothManager, where the read and write threads fetch it.
            			BluetoothManager.socket.connect();
            			msg = new Message();
            			msg.obj = device;
            			msg.what = 2;
            			BluetoothManager.handler.sendMessage(msg);
        	} catch (Exception e) {
        		// A failed attempt's socket is closed so it holds no resources.
        		try {
        			// Any exception, including one thrown while creating the socket, lands here;
        			// errors from closing are swallowed so the failure message is still posted.
        			BluetoothManager.socket.close();
        		} catch (Exception closeFailed) {
        		}
        		Message msg = new Message();
        		msg.obj = device;
        		msg.what = 3;
        		BluetoothManager.handler.sendMessage(msg);
        	}
    }
}
