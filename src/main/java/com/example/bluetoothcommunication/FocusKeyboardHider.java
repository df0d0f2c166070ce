/*
 * Hides the soft keyboard when the watched view loses focus; the HIDE_IMPLICIT_ONLY flag leaves a
 * keyboard the user opened explicitly on screen.
 */
package com.example.bluetoothcommunication;

import android.content.Context;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;

class FocusKeyboardHider implements OnFocusChangeListener {
	final Main main;
	
	FocusKeyboardHider(Main _main){
		main = _main;
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		//失去焦点则收起键盘
		if(hasFocus == false)
			((InputMethodManager)main.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(),InputMethodManager.HIDE_IMPLICIT_ONLY); 
	}
}
