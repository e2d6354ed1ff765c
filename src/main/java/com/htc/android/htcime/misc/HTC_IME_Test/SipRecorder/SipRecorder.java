/*
 * Shows a dimmed, untitled editor pinned to the top of the screen, with extra variation bits in
 * its input type, and sends the SIP_RECORDER_DONE broadcast when the session ends. onCreate sets
 * up the window and registers a receiver, and onResume inflates the layout and binds the DONE
 * button and text field. The DONE button, a release of Back, Call, Menu or Search, or a
 * close-system-dialogs broadcast each send the broadcast and then call finish(). The receiver is
 * registered on the base context in onCreate and removed in onDestroy, so those two calls must
 * stay paired.
 */
package com.htc.android.htcime.misc.HTC_IME_Test.SipRecorder;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.htc.android.htcime.misc.HTC_IME_Test.ui.DefaultKeyButton;
import com.htc.android.htcime.misc.HTC_IME_Test.ui.OnDefaultKeyButtonListener;
import com.htc.android.htcime.misc.R;

/**
*  Text editor that reports to the IME when SIP recording is done.
*/
public class SipRecorder extends Activity implements OnDefaultKeyButtonListener {
	/**
	 * Variation bits ORed into the editor's input type in editTextSetup, alongside TYPE_CLASS_TEXT
	 * and the multi-line flag rather than in place of them.
	 */
	public static final int CONTENT_TEXT_VARIATION_HTC_TOOL_SIP_RECORDER = 0x00000960;
	
	private final String TAG = "SIPRecorder";
	private final boolean DEBUG = false;
	
	private DefaultKeyButton mTSRDoneBtn = null;
	
	protected EditText mTSRText = null;
	
	private Window mTSRWindow = null;
	
	private BroadcastReceiver mHomePressedIntentReceiver;
	private IntentFilter mHomePressedFilter;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		mTSRWindow = getWindow();
		// requestFeature must come before any content view is set, which holds here because the
		// layout is only inflated later, in onResume.
		mTSRWindow.requestFeature(Window.FEATURE_NO_TITLE);
		mTSRWindow.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, 
					WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		mTSRWindow.setGravity(Gravity.TOP);
		receiverRegister();
	}

	@Override
	public void onResume() {
		super.onResume();
		editTextSetup();
	}

    @Override
	public void onDestroy() {
		receiverUnRegister();
    	super.onDestroy();
	}

    protected void editTextSetup(){
    	// Runs on every resume, so the layout is inflated again and mTSRDoneBtn and mTSRText are
    	// rebound to the new views each time.
    	setContentView(R.layout.sip_recorder);
    	mTSRWindow.setBackgroundDrawableResource(android.R.color.transparent);
        TextView noteView = (TextView)findViewById(R.id.note);
        noteView.setText("SIP recorder");

    	mTSRDoneBtn = (DefaultKeyButton) findViewById(R.id.tsr_done);
    	mTSRDoneBtn.setKeyUpBackground(getResources().getDrawable(R.drawable.floatwcl_frame_dark));
    	mTSRDoneBtn.setKeyDownBackground(getResources().getDrawable(R.drawable.floatwcl_frame_pressed_nw));
    	mTSRDoneBtn.setKeyUpTextColor(Color.WHITE);
    	mTSRDoneBtn.setKeyDownTextColor(Color.WHITE);
    	mTSRDoneBtn.setOnKeyButtonListener(this);
    	mTSRDoneBtn.setText("DONE");
    	mTSRText = (EditText) findViewById(R.id.tsr_text);
    	mTSRText.setInputType(InputType.TYPE_CLASS_TEXT
    			| CONTENT_TEXT_VARIATION_HTC_TOOL_SIP_RECORDER
    			| InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    }

    @Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Stays false for the four finishing keys, so their release is reported as not handled
		// even though the activity has already asked to finish.
		boolean result = false;
		switch(keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_CALL:
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_SEARCH:
			sipRecorderDone();
			finish();
			break;

		default:
			result = super.onKeyUp(keyCode, event);
			break;
		}
		return result;
	}

	
	private void receiverRegister() {
		// The null check keeps a second call from registering another receiver.
		if(mHomePressedIntentReceiver==null) {
			mHomePressedFilter = new IntentFilter();
			// home key
			mHomePressedFilter.addAction("android.intent.action.CLOSE_SYSTEM_DIALOGS");
			// language change
			mHomePressedFilter.addAction("android.intent.action.CONFIGURATION_CHANGED");
			mHomePressedIntentReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// Only the close-system-dialogs action ends the session; configuration-change
					// broadcasts also arrive here but do nothing.
					if (intent.getAction().equals("android.intent.action.CLOSE_SYSTEM_DIALOGS")) {
						sipRecorderDone();
						finish();
					}
				}
			};
			getBaseContext().registerReceiver(mHomePressedIntentReceiver , mHomePressedFilter);
		}
	}

	private void receiverUnRegister() {
		getBaseContext().unregisterReceiver(mHomePressedIntentReceiver);
	}
	
	void sipRecorderDone() {
		Intent done = new Intent("com.htc.android.htcime.SIP_RECORDER_DONE");
		sendBroadcast(done);
	}

	public void onKeyButtonDown(DefaultKeyButton v) {
	}

	public void onKeyButtonUp(DefaultKeyButton v) {
	}

	/**
	 * The down and up callbacks above are empty, so a completed press of the DONE button is the
	 * only button action that ends the session.
	 */
	public void onKeyPress(DefaultKeyButton v) {
		if(v == mTSRDoneBtn) {
			sipRecorderDone();
			finish();
		}
	}

}
