/*
 * Reads from the connected socket until Main.connected is cleared or a read fails, and posts each
 * chunk to Main's handler for display with the remote device name and receive colour.
 */
package com.example.bluetoothcommunication;

import android.bluetooth.BluetoothSocket;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

class ReadThread extends Thread{
	final Main main;
	ReadThread(Main _main){
		main = _main;
	}
	
	public void run(){
		BluetoothSocket socket = main.bluetoothManager.getSocket();
		//开始接收消息
		try {
			InputStream is = socket.getInputStream();
			byte[] buf = new byte[1024];
			while(main.connected){
				String s = "";
				// read blocks until data arrives; it returns -1 at end of stream, which, like 0,
				// posts nothing.
				int received = is.read(buf);
				if(received > 0)
				{
					Log.e("received bytes", String.valueOf(received));
					
					//正处于接收ASCII模式即直接显示接收到的内容
					if(((Integer)main.settingsView.findViewById(R.id.rf).getTag()).intValue() == 0)
						s = new String(buf, 0, received, "US-ASCII");
					//正处于接收16进制模式即将接收到的消息每个字节分割并转化为十六进制
					else
						for(int i = 0; i < received; i++)
							s += (Integer.toHexString((buf[i] >> 4) & 0xf) + Integer.toHexString((buf[i] & 0xf))).toUpperCase();
					//显示接收到的消息
					Message msg = new Message();
					msg.what = 1;
					// The array order must match UiMessageHandler: sender name, text, colour tag.
					msg.obj = new String [] {main.remoteDeviceName,
							s,
							main.settingsView.findViewById(R.id.rc).getTag().toString()};
					main.handler.sendMessage(msg);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
