/*
 * Keeps one selected view across every instance through a static field: clicking a new view
 * highlights it and resets the previous selection to white, while clicking the already selected
 * view does nothing.
 */
package com.example.bluetoothcommunication;

import android.view.View;
import android.view.View.OnClickListener;

class ClickHighlightListener implements OnClickListener{
	private static View selectedView = null;
	
	public static View getSelectedView(){
		return selectedView;
	}
	
	@Override
	public void onClick(View v) {
		//未选择该设备则选择该设备
		if(v != selectedView)
		{
			v.setBackgroundColor(0xffeeeeee);
			if(selectedView != null)
				selectedView.setBackgroundColor(0xffffffff);
			selectedView = v;
		}
	}
}
