/*
 * Filters the input box after each edit: in hex send mode only hex digits remain, otherwise
 * characters outside an allowed set are stripped, and the cursor moves to the end.
 */
package com.example.bluetoothcommunication;

import android.text.Editable;
import android.text.TextWatcher;

class HexFilterWatcher implements TextWatcher {
	final Main main;
	String lastText;
	
	HexFilterWatcher(Main _main){
		main = _main;
		lastText = "";
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	public void afterTextChanged(Editable s) {
		String lastUnfiltered = s.toString();
		// setText below fires this watcher again; the filtered text then equals lastText, so the
		// second call returns instead of recursing. For example, typing "1g" in hex mode leaves
		// "1", and the re-entrant call sees "1" and stops.
		if(lastText.equals(lastUnfiltered))
			return;
		
		//正处于发送16进制模式即替换非16进制字符
		if(((Integer)main.settingsView.findViewById(R.id.sf).getTag()).intValue() == 1)
		{
			lastText = lastUnfiltered.replaceAll("[^0-9a-fA-F]", "");
			main.inputEditText.setText(lastText);
			main.inputEditText.setSelection(lastText.length());
		}
		//否则移除不允许输入的字符
		else
		{
			lastText = lastUnfiltered.replaceAll("[^\\w-\\.&\\|%\\$#@\\{\\}\\(\\)\\^\\+\\[\\]:'\",;\\\\/=!~\\s\\?]", "");
			main.inputEditText.setText(lastText);
			main.inputEditText.setSelection(lastText.length());
		}
	}
}
