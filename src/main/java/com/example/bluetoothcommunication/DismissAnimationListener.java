/*
 * Dismisses Main's settings popup only once an animation ends, so the popup stays on screen while
 * the animation plays; start and repeat events are ignored.
 */
package com.example.bluetoothcommunication;

import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;

class DismissAnimationListener implements AnimationListener {
	final Main main;
	
	DismissAnimationListener(Main _main){
		main = _main;
	}
	
	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		//动画结束后关闭popup window
		main.settingsPopup.dismiss();
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
