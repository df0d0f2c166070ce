/*
 * Runs a two-screen Bluetooth chat activity: a device picker that lists devices found by a scan,
 * and a message screen that shows a transcript in a WebView. BluetoothManager drives the picker
 * through the BluetoothListener callbacks, which report scan progress, found devices and
 * connection state. onConnected swaps to the message screen and starts a ReadThread and a
 * WriteThread. Each screen swap is animated, and the shared animationTarget field tells
 * onAnimationEnd which view to detach once the motion is over. Send and receive format and colour
 * live as tags on views of a settings popup, and onCreate loads them from a four-byte file in
 * external storage, writing defaults when that file is absent or the wrong size.
 */
package com.example.bluetoothcommunication;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;
import java.util.Vector;

/**
 * One instance handles Bluetooth events, view clicks and the swap animations; onClick switches on
 * view id, so every view registered with this listener in onCreate is served by that one switch.
 */
public class Main extends Activity implements BluetoothListener, OnClickListener,
		AnimationListener {


	/**
	 * Holds whichever screen is showing: onCreate attaches the picker first, a swap adds the
	 * incoming screen before its enter animation, and onAnimationEnd later removes the outgoing
	 * one.
	 */
	private RelativeLayout contentLayout;
	private View mainContentView;
	private View devicePickView;

	private TextView connectButton;
	private View searchIndicatorView;
	private View searchButtonView;
	private LinearLayout deviceListLayout;
	private TextView deviceNameView;
	EditText inputEditText;
	View selectedDeviceView;
	private TextView changeDeviceButton;
	private View sendButtonView;
	private Animation mainExitAnimation;

	private Animation pickExitAnimation;
	private Animation pickEnterAnimation;
	private Animation mainEnterAnimation;
	/**
	 * Transition codes set by startViewAnimation and read in onAnimationEnd: 0 picker entering, 1
	 * picker leaving, 2 message screen entering, 3 message screen leaving; only 0 and 2 have end
	 * actions.
	 */
	private int animationTarget;
	private WebView messagesWebView;

	/**
	 * Devices that already have a row; onDeviceFound checks it so a device reported more than once
	 * per scan gets one row, and it is cleared together with deviceListLayout whenever a new scan
	 * starts.
	 */
	private ArrayList foundDevices = new ArrayList();
	BluetoothManager bluetoothManager = BluetoothManager.getInstance();
	Handler handler;
	/**
	 * Paired-device snapshot taken in onCreate and refreshed in onResume; onDeviceFound uses it
	 * only to choose the paired or unpaired label.
	 */
	private Set bondedDevices;
	/**
	 * Set true in onConnected and false by the first disconnect notice or by the change-device
	 * click; volatile, so a write is visible to any other thread that reads it without locking.
	 */
	volatile boolean connected = false;
	/**
	 * Trimmed, non-empty texts from the send button; Vector's methods are synchronized, so the
	 * list can be shared across threads, and this class only adds to it.
	 */
	Vector<String> pendingMessages=new Vector<String>();
	String localDeviceName = "";
	String remoteDeviceName="";
	/**
	 * Settings store, read byte by byte in this order: receive format, receive colour index, send
	 * format, send colour index.
	 */
	File configFile = new File(Environment.getExternalStorageDirectory()
			.toString() + "/Bluetooth/cfg");
	/**
	 * Index of the chosen receive swatch, 0 to 6 for rc1 to rc7; 3 matches the default byte
	 * onCreate writes and the fallback it applies to an out-of-range byte.
	 */
	int receiveColorIndex=3;
	/**
	 * Index of the chosen send swatch, 0 to 6 for sc1 to sc7; 0 is both the written default and
	 * the fallback.
	 */
	int sendColorIndex=0;
	private String hexPattern="[0-9a-fA-F]";
	
	View settingsButtonView;
	PopupWindow settingsPopup;
	private Animation popupAnimation;
	private Animation dismissAnimation;
	View settingsView;
	/**
	 * Colour for connect and disconnect notices in the transcript.
	 */
	static String systemMessageColor="#eb4f38";

	/**
	 * Colours used when the settings file is new, or when it stores a colour index outside 0 to 6.
	 */
	private static String defaultReceiveColor="#00bb9c";
	private static String defaultSendColor="#000000";

	/**
	 * Builds one list row in code: a 45 dp vertical layout that holds a 44 dp RelativeLayout and a
	 * 1 dp divider. The RelativeLayout has the name and address stacked on the left and the
	 * pairing label pinned right and centred vertically. Each size is multiplied by the display
	 * density, so 45 dp at density 2.0 gives a 90 px row. The device is stored as the row's tag,
	 * and the connect button gets it back from the highlighted row.
	 */
	private static LinearLayout createDeviceRow(Context context,
			BluetoothDevice device, boolean paired) {
		float scale = context.getResources().getDisplayMetrics().density;
		LinearLayout deviceRow = new LinearLayout(context);
		deviceRow.setTag(device);
		LayoutParams rowParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, (int) (45 * scale));
		deviceRow.setOrientation(LinearLayout.VERTICAL);
		deviceRow.setLayoutParams(rowParams);
		deviceRow.setClickable(true);
		// Taps go to ClickHighlightListener, and its getSelectedView is what the connect button
		// reads to find the chosen row.
		deviceRow.setOnClickListener(new ClickHighlightListener());
		LinearLayout infoLayout = new LinearLayout(context);
		RelativeLayout.LayoutParams infoParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, (int) (44 * scale));
		infoLayout.setOrientation(LinearLayout.VERTICAL);
		infoLayout.setLayoutParams(infoParams);
		RelativeLayout topLayout = new RelativeLayout(context);
		topLayout.setLayoutParams(new LayoutParams(
				LayoutParams.MATCH_PARENT, (int) (44 * scale)));

		TextView deviceNameView = new TextView(context);
		LayoutParams paddingParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, (int) (20 * scale));
		paddingParams.leftMargin = (int) (10 * scale);
		paddingParams.topMargin = (int) (4 * scale);
		deviceNameView.setGravity(Gravity.CENTER_VERTICAL);
		deviceNameView.setTextSize(16);
		deviceNameView.setTextColor(0xFF00BB9C);
		deviceNameView.setText(device.getName());
		deviceNameView.setLayoutParams(paddingParams);
		TextView deviceAddrView = new TextView(context);
		paddingParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, (int) (16 * scale));
		paddingParams.leftMargin = (int) (10 * scale);
		paddingParams.bottomMargin = (int) (4 * scale);

		deviceAddrView.setGravity(Gravity.CENTER_VERTICAL);
		deviceAddrView.setTextSize(12);
		deviceAddrView.setTextColor(0xFF00BB9C);
		deviceAddrView.setText("设备地址:" + device.getAddress());
		deviceAddrView.setLayoutParams(paddingParams);
		TextView pairingView = new TextView(context);
		pairingView.setId(View.NO_ID);
		RelativeLayout.LayoutParams pairingParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.MATCH_PARENT);
		pairingParams.leftMargin = (int) (10 * scale);
		pairingParams.bottomMargin = (int) (4 * scale);
		pairingParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		pairingParams.addRule(RelativeLayout.CENTER_VERTICAL);
		pairingParams.rightMargin = (int) (10 * scale);
		pairingView.setGravity(Gravity.CENTER_VERTICAL);
		pairingView.setTextSize(12);
		pairingView.setTextColor(0xFF00BB9C);
		// The paired flag comes from onDeviceFound, which checks the device against bondedDevices.
		pairingView.setText(paired ? "已配对" : "未配对");
		pairingView.setLayoutParams(pairingParams);
		View splitLine = new View(context);
		splitLine.setBackgroundColor(0xFF00BB9C);
		LayoutParams splitLineParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, (int) (1 * scale));
		splitLineParams.gravity = Gravity.BOTTOM;
		splitLineParams.leftMargin = (int) (3 * scale);
		splitLineParams.rightMargin = (int) (3 * scale);
		splitLine.setLayoutParams(splitLineParams);
		infoLayout.addView(deviceNameView);
		infoLayout.addView(deviceAddrView);
		topLayout.addView(infoLayout);
		topLayout.addView(pairingView);
		deviceRow.addView(topLayout);
		deviceRow.addView(splitLine);
		return deviceRow;
	}

	@Override
	public void onDiscoveryStarted() {
		// Hiding the search button matters: the search click handler only acts while the button is
		// visible, so a tap cannot restart a running scan.
		searchIndicatorView.setVisibility(View.VISIBLE);
		searchButtonView.setVisibility(View.GONE);
	}

	@Override
	public void onDeviceFound(BluetoothDevice device) {
		// Only an unseen device is added, and it goes into foundDevices as well so a repeat report
		// is skipped.
		if (!foundDevices.contains(device)) {
			LinearLayout deviceRow = createDeviceRow(Main.this,
					device, bondedDevices.contains(device));
			deviceListLayout.addView(deviceRow);
			foundDevices.add(device);
		}
	}

	@Override
	public void onDiscoveryFinished() {
		searchButtonView.setVisibility(View.VISIBLE);
		searchIndicatorView.setVisibility(View.GONE);
	}
	
	/**
	 * Records the transition code before the animation starts, because all four swap animations
	 * share this activity as listener and onAnimationEnd sees only the field, not the view.
	 */
	private void startViewAnimation(int target, Animation animation,
			View view) {
		animationTarget = target;
		view.startAnimation(animation);
	}

	// Escapes text so it stays inside a single-quoted JavaScript string literal
	private static String escapeJs(String text) {
		// Backslashes are doubled first so the backslashes added for quotes and line breaks are
		// not doubled again; it's becomes it\'s, and a real newline becomes backslash followed by
		// n. String.valueOf turns null into the text null.
		return String.valueOf(text).replace("\\", "\\\\").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "\\r");
	}
	
	/**
	 * Adds one transcript line by running the addMessage function defined in the page that
	 * onCreate loads, with each argument escaped into a single-quoted script string.
	 */
	void appendMessage(String source, String msg, String color) {
		messagesWebView.loadUrl("javascript:addMessage('" + escapeJs(source) + "','"
				+ escapeJs(msg) + "','" + escapeJs(color) + "');");
		// getContentHeight is in CSS pixels, so it is scaled by density to get view pixels;
		// content 600 high at density 2.0 scrolls to y = 1200, the bottom.
		messagesWebView.scrollTo(0, (int) (messagesWebView.getContentHeight() * getResources()
				.getDisplayMetrics().density));

	}


	@Override
	public void onConnected(BluetoothDevice device) {
		Log.e("connected ", device.getName());
		connectButton.setText("连接设备");
		connectButton.setClickable(true);
		// The next startViewAnimation call overwrites animationTarget, so when either animation
		// ends the field reads 2 and the picker is removed.
		startViewAnimation(1, mainExitAnimation, devicePickView);
		// The message screen is attached before its enter animation so it is on screen while it
		// slides in; the picker stays attached until onAnimationEnd removes it.
		contentLayout.addView(mainContentView);
		startViewAnimation(2, mainEnterAnimation, mainContentView);
		remoteDeviceName=device.getName();
		deviceNameView.setText(remoteDeviceName);
		connected = true;
		appendMessage(
				localDeviceName,
				"已连接至"
						+ ((BluetoothDevice) selectedDeviceView
								.getTag()).getName(), systemMessageColor);
		new ReadThread(Main.this).start();
		new WriteThread(Main.this).start();
	}

	@Override
	public void onConnecting(BluetoothDevice device) {
		Log.e("connecting ", device.getName());
		// The button is disabled while connecting so a second tap cannot start another connect;
		// onConnected and onConnectFailed enable it again.
		connectButton.setText("正在连接");
		connectButton.setClickable(false);
	}

	@Override
	public void onConnectFailed(BluetoothDevice device) {
		Log.e("connect failed ", device.getName());
		connectButton.setText("连接设备");
		connectButton.setClickable(true);
	}

	@Override
	public void onDisconnected(BluetoothDevice device) {
		// Only the first disconnect notice posts a message; the change-device click clears the
		// same flag, so a later callback for that link adds nothing.
		if (connected) {
			connected = false;
			appendMessage(
					localDeviceName,
					"已断开与"
							+ ((BluetoothDevice) selectedDeviceView
									.getTag()).getName() + "的连接", systemMessageColor);
		}
	}

	@Override
	public void onNotBonded(BluetoothDevice device) {
		// A centred Toast with a custom layout tells the user to pair the device in system
		// Bluetooth settings first.
		Toast toast = new Toast(Main.this);
		toast.setGravity(Gravity.CENTER, 0, 0);
		View v = getLayoutInflater().inflate(R.layout.info, null);
		((TextView) v.findViewById(R.id.title)).setText("设备未配对");
		((TextView) v.findViewById(R.id.msg)).setText("此设备还未与您的手机进行配对，请先到蓝牙设置中与该设备配对，再尝试连接。");
		toast.setView(v);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.show();
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Code 0 means the picker has finished coming back, so the message screen is detached and
		// a new scan starts; code 2 means the message screen is in place, so the picker is
		// detached.
		switch (animationTarget) {
		case 0:
			contentLayout.removeView(mainContentView);
			bluetoothManager.startDiscovery(Main.this);
			break;
		case 2:
			contentLayout.removeView(devicePickView);
			break;
		default:
			break;
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onAnimationStart(Animation animation) {
		switch (animationTarget) {
		case 0:

			break;
		case 1:

			break;

		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		// Handles picker buttons, message-screen buttons, the settings toggle and the popup's
		// format and colour choices.
		switch (v.getId()) {
		case R.id.search_btn:
			// The search button is hidden during a scan (see onDiscoveryStarted), so taps are
			// ignored then; a new scan first clears the old rows and the dedupe list.
			if (v.getVisibility()==View.VISIBLE) {
				foundDevices.clear();
				deviceListLayout.removeAllViews();
				bluetoothManager.startDiscovery(Main.this);
			}
			break;
		case R.id.connect_device_btn:
			selectedDeviceView = ClickHighlightListener.getSelectedView();
			// With no highlighted row the tap does nothing.
			if (selectedDeviceView != null) {
				// The scan is stopped before connecting, since an ongoing Bluetooth scan slows
				// connection setup.
				bluetoothManager.stopDiscovery();
				bluetoothManager
						.connect((BluetoothDevice) selectedDeviceView.getTag());
			}
			break;
		case R.id.change_device:
			try {
				// Closing the socket ends the link; if the close fails it is only logged and the
				// swap goes ahead.
				bluetoothManager.getSocket().close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			foundDevices.clear();
			deviceListLayout.removeAllViews();
			// As in onConnected, the second call leaves animationTarget at 0, so the end handler
			// detaches the message screen and starts a fresh scan.
			startViewAnimation(3, pickExitAnimation, mainContentView);
			contentLayout.addView(devicePickView);
			startViewAnimation(0, pickEnterAnimation, devicePickView);
			// The flag guard keeps this notice from repeating one that onDisconnected may already
			// have posted.
			if(connected){
				connected = false;
				appendMessage(
						localDeviceName,
						"已断开与"
								+ ((BluetoothDevice) selectedDeviceView
										.getTag()).getName() + "的连接", systemMessageColor);
			}
			break;
		case R.id.send:
			String input = inputEditText.getText().toString().trim();
			// Whitespace-only input trims to empty and is dropped; the input field keeps its text
			// after a send.
			if (input!=null&&!input.isEmpty()) {
				pendingMessages.add(input);
			}
			break;
		case R.id.settings:
			// The button's selected state records whether the popup is open. A tap while it is
			// open plays dismissAnimation on the popup's first child rather than dismissing at
			// once, and DismissAnimationListener receives the end of that animation.
			if (!settingsButtonView.isSelected()) {
				// The popup is as tall as the content area, so it covers the screen below the
				// settings button.
				settingsPopup = new PopupWindow(LayoutParams.MATCH_PARENT,contentLayout.getHeight());
				settingsPopup.setContentView(settingsView);
				settingsPopup.setOnDismissListener(new SettingsSaver(Main.this));
				settingsPopup.showAsDropDown(settingsButtonView);
				((ViewGroup) settingsView).getChildAt(0)
						.startAnimation(popupAnimation);
				settingsButtonView.setSelected(true);
			}else{
				if (settingsPopup.isShowing()) {
					((ViewGroup) settingsView).getChildAt(0).startAnimation(
							dismissAnimation);
				}
			}
			break;
		// Format choice: sf (send) and rf (receive) hold tag 0 for the ASCII button or 1 for the
		// hex button, the same codes onCreate reads from the settings file. Tapping the already
		// selected button changes nothing, and changing the send format clears the input.
		case R.id.s_ascii:
			if (!v.isSelected()) {
				v.setSelected(true);
				settingsView.findViewById(R.id.s_hex).setSelected(false);
				settingsView.findViewById(R.id.sf).setTag(0);
				inputEditText.setText("");
			}
			break;
		case R.id.s_hex:
			if (!v.isSelected()) {
				v.setSelected(true);
				settingsView.findViewById(R.id.s_ascii).setSelected(false);
				settingsView.findViewById(R.id.sf).setTag(1);
				inputEditText.setText("");
			}
			break;
		case R.id.r_ascii:
			if (!v.isSelected()) {
				v.setSelected(true);
				settingsView.findViewById(R.id.r_hex).setSelected(false);
				settingsView.findViewById(R.id.rf).setTag(0);
			}
			break;
		case R.id.r_hex:
			if (!v.isSelected()) {
				v.setSelected(true);
				settingsView.findViewById(R.id.r_ascii).setSelected(false);
				settingsView.findViewById(R.id.rf).setTag(1);
			}
			break;
		// Receive swatches rc1 to rc7 share one pattern: the swatch's tag holds a colour string,
		// which is parsed onto the two previews rd and rm and copied onto rc, and the swatch
		// number minus one is kept as receiveColorIndex.
		case R.id.rc1:
			((TextView) settingsView.findViewById(R.id.rd)).setTextColor(Color
					.parseColor((String) v.getTag()));
			((TextView) settingsView.findViewById(R.id.rm)).setTextColor(Color
					.parseColor((String) v.getTag()));
			settingsView.findViewById(R.id.rc).setTag(v.getTag());
			receiveColorIndex=0;
			break;
		case R.id.rc2:
			((TextView) settingsView.findViewById(R.id.rd)).setTextColor(Color
					.parseColor((String) v.getTag()));
			((TextView) settingsView.findViewById(R.id.rm)).setTextColor(Color
					.parseColor((String) v.getTag()));
			settingsView.findViewById(R.id.rc).setTag(v.getTag());
			receiveColorIndex=1;
			break;
		case R.id.rc3:
			((TextView) settingsView.findViewById(R.id.rd)).setTextColor(Color
					.parseColor((String) v.getTag()));
			((TextView) settingsView.findViewById(R.id.rm)).setTextColor(Color
					.parseColor((String) v.getTag()));
			settingsView.findViewById(R.id.rc).setTag(v.getTag());
			receiveColorIndex=2;
			break;
		case R.id.rc4:
			((TextView) settingsView.findViewById(R.id.rd)).setTextColor(Color
					.parseColor((String) v.getTag()));
			((TextView) settingsView.findViewById(R.id.rm)).setTextColor(Color
					.parseColor((String) v.getTag()));
			settingsView.findViewById(R.id.rc).setTag(v.getTag());
			receiveColorIndex=3;
			break;
		case R.id.rc5:
			((TextView) settingsView.findViewById(R.id.rd)).setTextColor(Color
					.parseColor((String) v.getTag()));
			((TextView) settingsView.findViewById(R.id.rm)).setTextColor(Color
					.parseColor((String) v.getTag()));
			settingsView.findViewById(R.id.rc).setTag(v.getTag());
			receiveColorIndex=4;
			break;
		case R.id.rc6:
			((TextView) settingsView.findViewById(R.id.rd)).setTextColor(Color
					.parseColor((String) v.getTag()));
			((TextView) settingsView.findViewById(R.id.rm)).setTextColor(Color
					.parseColor((String) v.getTag()));
			settingsView.findViewById(R.id.rc).setTag(v.getTag());
			receiveColorIndex=5;
			break;
		case R.id.rc7:
			((TextView) settingsView.findViewById(R.id.rd)).setTextColor(Color
					.parseColor((String) v.getTag()));
			((TextView) settingsView.findViewById(R.id.rm)).setTextColor(Color
					.parseColor((String) v.getTag()));
			settingsView.findViewById(R.id.rc).setTag(v.getTag());
			receiveColorIndex=6;
			break;
		// Send swatches sc1 to sc7 use the same pattern with previews ld and lm, holder lc and
		// sendColorIndex.
		case R.id.sc1:
			((TextView) settingsView.findViewById(R.id.ld)).setTextColor(Color
					.parseColor((String) v.getTag()));
			((TextView) settingsView.findViewById(R.id.lm)).setTextColor(Color
					.parseColor((String) v.getTag()));
			settingsView.findViewById(R.id.lc).setTag(v.getTag());
			sendColorIndex=0;
			break;
		case R.id.sc2:
			((TextView) settingsView.findViewById(R.id.ld)).setTextColor(Color
					.parseColor((String) v.getTag()));
			((TextView) settingsView.findViewById(R.id.lm)).setTextColor(Color
					.parseColor((String) v.getTag()));
			settingsView.findViewById(R.id.lc).setTag(v.getTag());
			sendColorIndex=1;
			break;
		case R.id.sc3:
			((TextView) settingsView.findViewById(R.id.ld)).setTextColor(Color
					.parseColor((String) v.getTag()));
			((TextView) settingsView.findViewById(R.id.lm)).setTextColor(Color
					.parseColor((String) v.getTag()));
			settingsView.findViewById(R.id.lc).setTag(v.getTag());
			sendColorIndex=2;
			break;
		case R.id.sc4:
			((TextView) settingsView.findViewById(R.id.ld)).setTextColor(Color
					.parseColor((String) v.getTag()));
			((TextView) settingsView.findViewById(R.id.lm)).setTextColor(Color
					.parseColor((String) v.getTag()));
			settingsView.findViewById(R.id.lc).setTag(v.getTag());
			sendColorIndex=3;
			break;
		case R.id.sc5:
			((TextView) settingsView.findViewById(R.id.ld)).setTextColor(Color
					.parseColor((String) v.getTag()));
			((TextView) settingsView.findViewById(R.id.lm)).setTextColor(Color
					.parseColor((String) v.getTag()));
			settingsView.findViewById(R.id.lc).setTag(v.getTag());
			sendColorIndex=4;
			break;
		case R.id.sc6:
			((TextView) settingsView.findViewById(R.id.ld)).setTextColor(Color
					.parseColor((String) v.getTag()));
			((TextView) settingsView.findViewById(R.id.lm)).setTextColor(Color
					.parseColor((String) v.getTag()));
			settingsView.findViewById(R.id.lc).setTag(v.getTag());
			sendColorIndex=5;
			break;
		case R.id.sc7:
			((TextView) settingsView.findViewById(R.id.ld)).setTextColor(Color
					.parseColor((String) v.getTag()));
			((TextView) settingsView.findViewById(R.id.lm)).setTextColor(Color
					.parseColor((String) v.getTag()));
			settingsView.findViewById(R.id.lc).setTag(v.getTag());
			sendColorIndex=6;
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		mainExitAnimation = AnimationUtils.loadAnimation(Main.this,
				R.anim.view_exit_anim);
		mainEnterAnimation = AnimationUtils.loadAnimation(Main.this,
				R.anim.view_enter_anim);
		// Only the four swap animations report to this activity; the popup's dismiss animation has
		// its own listener.
		mainExitAnimation.setAnimationListener(Main.this);
		mainEnterAnimation.setAnimationListener(Main.this);

		pickExitAnimation = AnimationUtils.loadAnimation(Main.this,
				R.anim.view_exit2_anim);
		pickEnterAnimation = AnimationUtils.loadAnimation(Main.this,
				R.anim.view_enter2_anim);
		pickEnterAnimation.setAnimationListener(Main.this);
		pickExitAnimation.setAnimationListener(Main.this);

		devicePickView = getLayoutInflater().inflate(
				R.layout.device_pick_content, null);
		mainContentView = getLayoutInflater().inflate(
				R.layout.main_content, null);

		deviceNameView = (TextView) mainContentView
				.findViewById(R.id.device_name);

		connectButton = (TextView) devicePickView
				.findViewById(R.id.connect_device_btn);
		connectButton.setOnClickListener(Main.this);

		searchIndicatorView = devicePickView
				.findViewById(R.id.search_indicator);
		searchButtonView = devicePickView.findViewById(R.id.search_btn);
		searchButtonView.setOnClickListener(Main.this);
		deviceListLayout = (LinearLayout) devicePickView
				.findViewById(R.id.device_list);

		changeDeviceButton = (TextView) mainContentView
				.findViewById(R.id.change_device);
		changeDeviceButton.setOnClickListener(Main.this);

		contentLayout = (RelativeLayout) findViewById(R.id.content);

		contentLayout.addView(devicePickView);

		inputEditText = (EditText) mainContentView
				.findViewById(R.id.input_content);
		inputEditText.setOnFocusChangeListener(new FocusKeyboardHider(Main.this));

		messagesWebView = (WebView) mainContentView
				.findViewById(R.id.messages);
		messagesWebView.setFocusable(true);
		messagesWebView.setFocusableInTouchMode(true);
		settingsButtonView = findViewById(R.id.settings);
		settingsButtonView.setOnClickListener(Main.this);
		// JavaScript must be on for the javascript: URLs that appendMessage loads.
		messagesWebView.getSettings().setJavaScriptEnabled(true);
		messagesWebView.setWebChromeClient(new WebChromeClient());
		// Makes this activity reachable from page script under the name JavaScriptInterface.
		messagesWebView.addJavascriptInterface(Main.this, "JavaScriptInterface");
		// The page is an empty body plus addMessage, which appends a div in the given colour
		// holding the name in bold with a colon, then the message. Both go in through textContent,
		// so markup inside a message shows as plain text.
		messagesWebView
				.loadData(
						"<html><script>function addMessage(name, msg,color) {\t"
								+"var body = document.getElementById(\"messages\");  var "
								+"content = document.createElement(\"div\");"
								+"content.style.color=color;"
								+"var nameTag = document.createElement(\"strong\");"
								+"nameTag.textContent=name+':';"
								+"content.appendChild(nameTag);"
								+"var msgTag=document.createElement(\"font\");msgTag.textContent=msg;content.appendChild(msgTag);"
								+"body.appendChild(content);}</script>"
								+"<body id='messages'></body></html>",
						"text/html;charset=utf-8", null);

		sendButtonView = mainContentView.findViewById(R.id.send);
		sendButtonView.setOnClickListener(Main.this);

		handler = new UiMessageHandler(this);
		// The picker was attached above, so this always runs in onCreate: it enables the adapter,
		// reads the local name used as sender of system notices, and loads the paired devices.
		if (devicePickView.getParent() != null) {
			bluetoothManager.enableAdapter();
			localDeviceName=bluetoothManager.getAdapterName();
			bondedDevices = bluetoothManager.getBondedDevices();
		}

		popupAnimation = AnimationUtils.loadAnimation(Main.this,
				R.anim.popup_animation);
		dismissAnimation = AnimationUtils.loadAnimation(Main.this,
				R.anim.dismiss_animation);
		dismissAnimation.setAnimationListener(new DismissAnimationListener(
				Main.this));
		settingsView = getLayoutInflater().inflate(R.layout.settings, null);
		settingsView.findViewById(R.id.s_ascii).setOnClickListener(Main.this);
		settingsView.findViewById(R.id.s_hex).setOnClickListener(Main.this);
		settingsView.findViewById(R.id.r_ascii).setOnClickListener(Main.this);
		settingsView.findViewById(R.id.r_hex).setOnClickListener(Main.this);
		settingsView.findViewById(R.id.rc1).setOnClickListener(Main.this);
		settingsView.findViewById(R.id.rc2).setOnClickListener(Main.this);
		settingsView.findViewById(R.id.rc3).setOnClickListener(Main.this);
		settingsView.findViewById(R.id.rc4).setOnClickListener(Main.this);
		settingsView.findViewById(R.id.rc5).setOnClickListener(Main.this);
		settingsView.findViewById(R.id.rc6).setOnClickListener(Main.this);
		settingsView.findViewById(R.id.rc7).setOnClickListener(Main.this);
		settingsView.findViewById(R.id.sc1).setOnClickListener(Main.this);
		settingsView.findViewById(R.id.sc2).setOnClickListener(Main.this);
		settingsView.findViewById(R.id.sc3).setOnClickListener(Main.this);
		settingsView.findViewById(R.id.sc4).setOnClickListener(Main.this);
		settingsView.findViewById(R.id.sc5).setOnClickListener(Main.this);
		settingsView.findViewById(R.id.sc6).setOnClickListener(Main.this);
		settingsView.findViewById(R.id.sc7).setOnClickListener(Main.this);

		// Anything but a regular file of exactly four bytes counts as missing: it is deleted, its
		// folders are made, and default bytes are written.
		if (!configFile.isFile() || configFile.length() != 4) {
			configFile.delete();
			configFile.getParentFile().mkdirs();
			FileOutputStream output;
			try {
				output = new FileOutputStream(configFile);
				// Default bytes are 0, 3, 0, 0: ASCII receive, receive swatch index 3, ASCII send,
				// send swatch index 0, matching the fields' starting values.
				output.write(0);
				output.write(3);
				output.write(0);
				output.write(0);
				output.close();
			} catch (Exception e) {
				// A write failure is only logged; the view defaults below still apply, so the
				// screen works without the file.
				e.printStackTrace();
			}
			
			settingsView.findViewById(R.id.rf).setTag(0);
			settingsView.findViewById(R.id.rc).setTag(defaultReceiveColor);
			settingsView.findViewById(R.id.sf).setTag(0);
			settingsView.findViewById(R.id.lc).setTag(defaultSendColor);
			settingsView.findViewById(R.id.r_ascii).setSelected(true);
			settingsView.findViewById(R.id.s_ascii).setSelected(true);
		} else {
			try {
				FileInputStream input = new FileInputStream(configFile);
				try {
					// The length check above guarantees four bytes, so none of the four reads
					// returns -1. For example, bytes 1, 5, 0, 9 give hex receive, swatch rc6 with
					// index 5, ASCII send, and the default send colour with index 0, because 9 is
					// out of range.
					int receiveFormat = input.read();
					// Only 0 selects ASCII; every other byte value selects hex.
					if (receiveFormat == 0) {
						settingsView.findViewById(R.id.rf).setTag(0);
						settingsView.findViewById(R.id.r_ascii).setSelected(true);
					} else {
						settingsView.findViewById(R.id.rf).setTag(1);
						settingsView.findViewById(R.id.r_hex).setSelected(true);
					}
					int userReceiveColorIndex = input.read();
					// A byte from 0 to 6 picks swatch rc1 to rc7 and uses its tag colour for the
					// previews and the rc holder; any other value falls back to
					// defaultReceiveColor with index 3.
					if (userReceiveColorIndex == 0) {
						((TextView) settingsView.findViewById(R.id.rd))
								.setTextColor(Color
										.parseColor((String) settingsView.findViewById(
												R.id.rc1).getTag()));
						((TextView) settingsView.findViewById(R.id.rm))
								.setTextColor(Color
										.parseColor((String) settingsView.findViewById(
												R.id.rc1).getTag()));
						settingsView.findViewById(R.id.rc).setTag(
								settingsView.findViewById(R.id.rc1).getTag());
						receiveColorIndex=0;
					} else if (userReceiveColorIndex == 1) {
						((TextView) settingsView.findViewById(R.id.rd))
								.setTextColor(Color
										.parseColor((String) settingsView.findViewById(
												R.id.rc2).getTag()));
						((TextView) settingsView.findViewById(R.id.rm))
								.setTextColor(Color
										.parseColor((String) settingsView.findViewById(
												R.id.rc2).getTag()));
						settingsView.findViewById(R.id.rc).setTag(
								settingsView.findViewById(R.id.rc2).getTag());
						receiveColorIndex=1;
					} else if (userReceiveColorIndex == 2) {
						((TextView) settingsView.findViewById(R.id.rd))
								.setTextColor(Color
										.parseColor((String) settingsView.findViewById(
												R.id.rc3).getTag()));
						((TextView) settingsView.findViewById(R.id.rm))
								.setTextColor(Color
										.parseColor((String) settingsView.findViewById(
												R.id.rc3).getTag()));
						settingsView.findViewById(R.id.rc).setTag(
								settingsView.findViewById(R.id.rc3).getTag());
						receiveColorIndex=2;
					} else if (userReceiveColorIndex == 3) {
						((TextView) settingsView.findViewById(R.id.rd))
								.setTextColor(Color
										.parseColor((String) settingsView.findViewById(
												R.id.rc4).getTag()));
						((TextView) settingsView.findViewById(R.id.rm))
								.setTextColor(Color
										.parseColor((String) settingsView.findViewById(
												R.id.rc4).getTag()));
						settingsView.findViewById(R.id.rc).setTag(
								settingsView.findViewById(R.id.rc4).getTag());
						receiveColorIndex=3;
					} else if (userReceiveColorIndex == 4) {
						((TextView) settingsView.findViewById(R.id.rd))
								.setTextColor(Color
										.parseColor((String) settingsView.findViewById(
												R.id.rc5).getTag()));
						((TextView) settingsView.findViewById(R.id.rm))
								.setTextColor(Color
										.parseColor((String) settingsView.findViewById(
												R.id.rc5).getTag()));
						settingsView.findViewById(R.id.rc).setTag(
								settingsView.findViewById(R.id.rc5).getTag());
						receiveColorIndex=4;
					} else if (userReceiveColorIndex == 5) {
						((TextView) settingsView.findViewById(R.id.rd))
								.setTextColor(Color
										.parseColor((String) settingsView.findViewById(
												R.id.rc6).getTag()));
						((TextView) settingsView.findViewById(R.id.rm))
								.setTextColor(Color
										.parseColor((String) settingsView.findViewById(
												R.id.rc6).getTag()));
						settingsView.findViewById(R.id.rc).setTag(
								settingsView.findViewById(R.id.rc6).getTag());
						receiveColorIndex=5;
					} else if (userReceiveColorIndex == 6) {
						((TextView) settingsView.findViewById(R.id.rd))
								.setTextColor(Color
										.parseColor((String) settingsView.findViewById(
												R.id.rc7).getTag()));
						((TextView) settingsView.findViewById(R.id.rm))
								.setTextColor(Color
										.parseColor((String) settingsView.findViewById(
												R.id.rc7).getTag()));
						settingsView.findViewById(R.id.rc).setTag(
								settingsView.findViewById(R.id.rc7).getTag());
						receiveColorIndex=6;
					} else {
						((TextView) settingsView.findViewById(R.id.rd))
								.setTextColor(Color.parseColor(defaultReceiveColor));
						((TextView) settingsView.findViewById(R.id.rm))
								.setTextColor(Color.parseColor(defaultReceiveColor));
						settingsView.findViewById(R.id.rc).setTag(defaultReceiveColor);
						receiveColorIndex=3;
					}
					
					// Any non-zero send format byte selects hex, as for receive.
					int sendFormat = input.read();
					if (sendFormat == 0) {
						settingsView.findViewById(R.id.sf).setTag(0);
						settingsView.findViewById(R.id.s_ascii).setSelected(true);
					} else {
						settingsView.findViewById(R.id.sf).setTag(1);
						settingsView.findViewById(R.id.s_hex).setSelected(true);
					}
					// Same swatch mapping for send with sc1 to sc7; the fallback is
					// defaultSendColor with index 0.
					int userSendColorIndex = input.read();
					if (userSendColorIndex == 0) {
						((TextView) settingsView.findViewById(R.id.ld)).setTextColor(Color
								.parseColor((String) settingsView.findViewById(R.id.sc1)
										.getTag()));
						((TextView) settingsView.findViewById(R.id.lm)).setTextColor(Color
								.parseColor((String) settingsView.findViewById(R.id.sc1)
										.getTag()));
						settingsView.findViewById(R.id.lc).setTag(
								settingsView.findViewById(R.id.sc1).getTag());
						sendColorIndex=0;
					} else if (userSendColorIndex == 1) {
						((TextView) settingsView.findViewById(R.id.ld)).setTextColor(Color
								.parseColor((String) settingsView.findViewById(R.id.sc2)
										.getTag()));
						((TextView) settingsView.findViewById(R.id.lm)).setTextColor(Color
								.parseColor((String) settingsView.findViewById(R.id.sc2)
										.getTag()));
						settingsView.findViewById(R.id.lc).setTag(
								settingsView.findViewById(R.id.sc2).getTag());
						sendColorIndex=1;
					}  else if (userSendColorIndex == 2) {
						((TextView) settingsView.findViewById(R.id.ld)).setTextColor(Color
								.parseColor((String) settingsView.findViewById(R.id.sc3)
										.getTag()));
						((TextView) settingsView.findViewById(R.id.lm)).setTextColor(Color
								.parseColor((String) settingsView.findViewById(R.id.sc3)
										.getTag()));
						settingsView.findViewById(R.id.lc).setTag(
								settingsView.findViewById(R.id.sc3).getTag());
						sendColorIndex=2;
					}  else if (userSendColorIndex == 3) {
						((TextView) settingsView.findViewById(R.id.ld)).setTextColor(Color
								.parseColor((String) settingsView.findViewById(R.id.sc4)
										.getTag()));
						((TextView) settingsView.findViewById(R.id.lm)).setTextColor(Color
								.parseColor((String) settingsView.findViewById(R.id.sc4)
										.getTag()));
						settingsView.findViewById(R.id.lc).setTag(
								settingsView.findViewById(R.id.sc4).getTag());
						sendColorIndex=3;
					}  else if (userSendColorIndex == 4) {
						((TextView) settingsView.findViewById(R.id.ld)).setTextColor(Color
								.parseColor((String) settingsView.findViewById(R.id.sc5)
										.getTag()));
						((TextView) settingsView.findViewById(R.id.lm)).setTextColor(Color
								.parseColor((String) settingsView.findViewById(R.id.sc5)
										.getTag()));
						settingsView.findViewById(R.id.lc).setTag(
								settingsView.findViewById(R.id.sc5).getTag());
						sendColorIndex=4;
					}  else if (userSendColorIndex == 5) {
						((TextView) settingsView.findViewById(R.id.ld)).setTextColor(Color
								.parseColor((String) settingsView.findViewById(R.id.sc6)
										.getTag()));
						((TextView) settingsView.findViewById(R.id.lm)).setTextColor(Color
								.parseColor((String) settingsView.findViewById(R.id.sc6)
										.getTag()));
						settingsView.findViewById(R.id.lc).setTag(
								settingsView.findViewById(R.id.sc6).getTag());
						sendColorIndex=5;
					}  else if (userSendColorIndex == 6) {
						((TextView) settingsView.findViewById(R.id.ld)).setTextColor(Color
								.parseColor((String) settingsView.findViewById(R.id.sc7)
										.getTag()));
						((TextView) settingsView.findViewById(R.id.lm)).setTextColor(Color
								.parseColor((String) settingsView.findViewById(R.id.sc7)
										.getTag()));
						settingsView.findViewById(R.id.lc).setTag(
								settingsView.findViewById(R.id.sc7).getTag());
						sendColorIndex=6;
					}  else {
						((TextView) settingsView.findViewById(R.id.ld)).setTextColor(Color
								.parseColor(defaultSendColor));
						((TextView) settingsView.findViewById(R.id.lm)).setTextColor(Color
								.parseColor(defaultSendColor));
						settingsView.findViewById(R.id.lc).setTag(defaultSendColor);
						sendColorIndex=0;
					}
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		inputEditText.addTextChangedListener(new HexFilterWatcher(Main.this));
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		if (devicePickView.getParent() != null) {
			foundDevices.clear();
			deviceListLayout.removeAllViews();
			bondedDevices = bluetoothManager.getBondedDevices();
			bluetoothManager.startDiscovery(Main.this);
		}
	}

}
