/*
 * When the settings popup closes, deselects the settings button and overwrites the config file
 * with four bytes in this order: receive type, receive colour index, send type, send colour index.
 */
package com.example.bluetoothcommunication;

import android.widget.PopupWindow.OnDismissListener;

import java.io.FileOutputStream;

class SettingsSaver implements OnDismissListener {
	final Main main;
	
	SettingsSaver(Main _main){
		main = _main;
	}
	
	@Override
	public void onDismiss() {
		main.settingsButtonView.setSelected(false);
		//保存设置
		try{
			// write(int) keeps only the low eight bits of each value; any failure is printed and
			// the settings stay unsaved.
			FileOutputStream fos = new FileOutputStream(main.configFile);
			//保存接收类型
			fos.write(((Integer)main.settingsView.findViewById(R.id.rf).getTag()).intValue());
			//保存接收颜色
			fos.write(main.receiveColorIndex);
			//保存发送类型
			fos.write(((Integer)main.settingsView.findViewById(R.id.sf).getTag()).intValue());
			//保存发送颜色
			fos.write(main.sendColorIndex);
			fos.flush();
			fos.close();
		}
		catch(Exception e){
			e.printStackTrace();
		};
	}
}
