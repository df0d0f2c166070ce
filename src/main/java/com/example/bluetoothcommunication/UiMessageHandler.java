/*
 * Takes code 1 messages from the read and write threads, each carrying a sender name, text and
 * colour, and appends them through Main; other codes are ignored.
 */
package com.example.bluetoothcommunication;

import android.os.Handler;
import android.os.Message;

class UiMessageHandler extends Handler {
	final Main main;
	
	UiMessageHandler(Main _main){
		main = _main;
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch(msg.what) {
		case 1:
			main.appendMessage(
				((String []) msg.obj) [0], 		//设备名
				((String []) msg.obj) [1], 		//消息内容
				((String []) msg.obj) [2]);		//消息字体颜色
			break;
		}
	}
}
