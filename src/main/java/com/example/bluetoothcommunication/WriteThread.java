/*
 * Drains Main's pending message queue over the socket while connected, sending each entry as
 * US-ASCII bytes and echoing it to the UI with the local name and colour. A failed write shows a
 * failure notice in the system colour instead; either way the entry is removed, so one bad message
 * does not block the rest.
 */
package com.example.bluetoothcommunication;

import android.bluetooth.BluetoothSocket;
import android.os.Message;

import java.io.IOException;
import java.io.OutputStream;

class WriteThread extends Thread{
	final Main main;
	WriteThread(Main _main){
		main = _main;
	}
	
	public void run(){
		BluetoothSocket socket = main.bluetoothManager.getSocket();
		//处理发送队列消息
		try {
			OutputStream os = socket.getOutputStream();
			while(main.connected)
			{
				//验证待发送队列里有无待发送消息
				for(;main.pendingMessages.size() > 0; )
				{
					try
					{
						//发送消息
						os.write(main.pendingMessages.get(0).getBytes("US-ASCII"));
						//显示发送的消息
						Message msg = new Message();
						msg.what = 1;
						msg.obj = new String [] {main.localDeviceName,
								main.pendingMessages.get(0),
								main.settingsView.findViewById(R.id.lc).getTag().toString()};
						main.handler.sendMessage(msg);
						//从待发送队列里移除该消息
						main.pendingMessages.remove(0);
					}
					//发送消息失败
					catch(IOException e)
					{
						//显示发送的消息失败
						Message msg = new Message();
						msg.what = 1;
						msg.obj = new String [] {main.localDeviceName,
								"\"" + main.pendingMessages.get(0) + "\"发送失败",
								Main.systemMessageColor};
						main.handler.sendMessage(msg);
						
						//从待发送队列里移除该消息
						main.pendingMessages.remove(0);
						
						e.printStackTrace();
					}
					//线程休眠100ms等待消息到达
					while(main.pendingMessages.size() == 0 && main.connected)
					{
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
