/*
 * An activity that shows a calibration text in a text view and hosts a ClickerView, which it hands
 * the text view and an output file name. It marks progress by highlighting a prefix of the text.
 * The launch categories pick the mode. A launcher or test category gives recorder mode, which
 * names an output file from the current time and reads the text from a file in the external
 * calibration directory. Any other launch runs calibration mode. On completion the activity calls
 * the view's saveBiasValue or saveToFile by mode, shows a dialog and finishes after 2 seconds.
 */
package com.htc.android.htcime.misc.clicker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.htc.android.htcime.misc.R;
import com.htc.widget.HtcAlertDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class Clicker extends Activity implements View.OnClickListener {

    private final static String LOG_TAG = "Clicker";
    /**
     * Mode values for mProcType; onCreate picks calibration or recorder, and completed() and the
     * menu branch on that choice.
     */
    private final static int FOR_CALIBRATION = 0;
	private final static int FOR_RECORDER   = 1;
	private final static int FOR_TOUCH_TOOL = 2;

	/**
	 * Menu item ids, added to the menu only in recorder or hidden mode.
	 */
	private final static int MENU_BIAS        = 1001;
	private final static int MENU_SIMULATE    = 1002;
	private final static int MENU_SIPRECORD   = 1003;
	private final static int MENU_IMETEST  	  = 1004;
	private final static int MENU_LOGVIEW     = 1005;

    /**
     * Public so ClickerProvider lists the same directory and skips the same text file.
     */
    public final static String CALIBRATION_DIR ="calibration";
    public final static String CALIBRATION_TEXT_FILE ="calibration.txt";

	private BackgroundColorSpan mMarkUpStyle;
    protected String mCalibrationText = null;
    private ClickerView mClicker;
    private TextView mText;
    private String mFilename;
    private int mProcType = FOR_CALIBRATION; //for calibration

    protected SpannableString mSpannableCalibrationText = null;

    HtcAlertDialog      mDialog = null;
    ProgressDialog waitDialog;
    /**
     * Message codes handled by runSimulateHandler.
     */
    protected static final int SIMULATE_START = 12345; 
    protected static final int SIMULATE_STOP = 54321; 
	private static final String INTENT_EXTRA_SIP_TYPE = "SipType";
	private static final String INTENT_EXTRA_SHOW_HINT = "ShowHint";

    /**
     * Drives waitDialog on the UI thread: START shows a non-cancelable horizontal progress dialog,
     * STOP fills it and makes it cancelable; waitDialog is created at the end of onCreate.
     */
    Handler runSimulateHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            switch (msg.what) {
            case SIMULATE_START:
                waitDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                waitDialog.setMessage(getResources().getText(R.string.generating_message));
                waitDialog.setCancelable(false);
                waitDialog.show();
                break;

            // Shows completion, then dismisses the dialog after 2 seconds; it is kept for the next
            // simulation.
            case SIMULATE_STOP:
                waitDialog.setProgress(waitDialog.getMax());
                waitDialog.setCancelable(true);
                waitDialog.setMessage(getResources().getText(R.string.simulation_complete_message));
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                        public void run() {
                            if ((waitDialog != null) && (waitDialog.isShowing())) {
                                waitDialog.dismiss();
                            }
                        }
                    }, 2000);
                break;
            }
        }
    };

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Locks the orientation the activity started in, so a rotation during a run does not
        // switch the layout.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        
        final Set<String> categories = getIntent().getCategories();
        if (categories != null && (categories.contains(Intent.CATEGORY_LAUNCHER) ||
        		categories.contains("htc.intent.category.HTC_IME_Test"))) {
        	Log.i(LOG_TAG,"RECORDER type");

            mProcType = FOR_RECORDER; //for recorder
            // Recorder output is named from the current time as month-day-hour-minute-second with
            // a .txt suffix; the result of mkdir is ignored because the directory may already
            // exist.
            SimpleDateFormat formatter = new SimpleDateFormat("MM-dd-HH-mm-ss'.txt'");
            File dataDir = new File(Environment.getExternalStorageDirectory(),CALIBRATION_DIR);
            dataDir.mkdir(); //if not exist
            mFilename = dataDir.getPath() + File.separator + formatter.format(new Date());
            setTitle(mFilename);

            // Null when the text file is missing, which falls through to the built-in pangram
            // below.
            mCalibrationText = getCalibrationTextFromFile();
        }
        else
        {
        	Log.i(LOG_TAG,"CALIBRATION type");
            mProcType = FOR_CALIBRATION; //for calibration
            setTitle(getResources().getString(R.string.app_name_for_sip));
        }

        if (mCalibrationText == null) {
            mCalibrationText = getResources().getString(R.string.pangram);
        }
        // Normalizes to lowercase letters and spaces: "Hi, Bob!" lowercases to "hi, bob!" and then
        // loses the comma and the bang to become "hi bob".
        mCalibrationText = mCalibrationText.toLowerCase();
        mCalibrationText = mCalibrationText.replaceAll("[^a-zA-Z ]", "");

        // IMM related: look up the current input method
        String lastInputMethodId = Settings.Secure.getString(getBaseContext().getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        InputMethodManager imm = (InputMethodManager)getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        List<InputMethodInfo> ims = imm.getEnabledInputMethodList();
        final int N = imm.getEnabledInputMethodList().size();
        for (int i=0; i<N; ++i) {
            InputMethodInfo imi = ims.get(i);
            if (imi.getId().equals(lastInputMethodId)) {
                String packageName = ims.get(i).getServiceName();
                break;
            }
        }

        setContentView(R.layout.clicker);

        mClicker = (ClickerView)findViewById(R.id.clicker);
        // mFilename is set only in recorder mode, so in calibration mode the view receives null.
        mClicker.mFilename = mFilename;

        mText = ((TextView)findViewById(R.id.calibration_text));
        mSpannableCalibrationText = new SpannableString(mCalibrationText);
        mText.setText(mSpannableCalibrationText);
        mMarkUpStyle = new BackgroundColorSpan(getResources().getColor(R.color.markup));

        mClicker.mText = mText;

        // Hints default to on; only an explicit false extra turns them off and swaps the guide
        // message.
        if ( ! getIntent().getBooleanExtra(INTENT_EXTRA_SHOW_HINT, true ) )
        {
        	mClicker.mShowHint = false;
            ((TextView)findViewById(R.id.guide_message)).setText(R.string.guide_message_without_hint);
        }

        // The restart button appears only in calibration mode while in portrait.
        if (mProcType == FOR_CALIBRATION && 
        		getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            findViewById(R.id.restart).setVisibility(View.VISIBLE);
            ((Button)findViewById(R.id.restart_button)).setOnClickListener(this);
        }

        waitDialog = new ProgressDialog(this);
    }

    /**
     * Joins all non-empty lines with no separator, so line breaks vanish. A missing file shows a
     * toast and returns null. A read error is only logged, and what was read so far is returned,
     * possibly an empty string.
     */
    private String getCalibrationTextFromFile()
    {
        StringBuffer sb = new StringBuffer();
        try {
            File f = new File(Environment.getExternalStorageDirectory(), CALIBRATION_DIR + File.separator + CALIBRATION_TEXT_FILE);
            if (! f.exists()) {
                Toast.makeText(getBaseContext(), "Can not find /sdcard/"+CALIBRATION_DIR+File.separator+CALIBRATION_TEXT_FILE, Toast.LENGTH_LONG).show();
                return null;
            }
			try (BufferedReader br = new BufferedReader(new FileReader(f))) {
                String s = br.readLine();
                while (s != null) {
                    if (s.length() > 0) {
                        sb.append(s);
                    }
                    s = br.readLine();
                }
            }
        }
        catch (Exception e) {
        	Log.i(LOG_TAG,e.toString());
        }

        return sb.toString();
    }

    /**
     * Highlights characters 0 to idx-1. Setting the same span object again moves it rather than
     * adding another, so the highlight grows with idx. An idx of 0 or less changes nothing.
     */
    protected void moveCursor(int idx)
    {
        if (idx > 0) {
            mSpannableCalibrationText.setSpan(mMarkUpStyle, 0, idx, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            mText.setText(mSpannableCalibrationText);
            mText.invalidate();
        }
    }
    
    /**
     * Saves by mode and shows a completion dialog that Back also closes. It finishes after 2
     * seconds either way, and finish() dismisses the dialog.
     */
    protected void completed()
    {

        Handler h = new Handler();

        switch (mProcType) {
        case FOR_CALIBRATION :
            mClicker.saveBiasValue();
            break;
        case FOR_RECORDER :
            mClicker.saveToFile();
            break;
        }

        mDialog = new HtcAlertDialog.Builder(this)
        .setMessage(getResources().getText(R.string.complete_message))
        .setOnKeyListener(new DialogInterface.OnKeyListener(){

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					boolean ret = false;
					if (KeyEvent.KEYCODE_BACK == keyCode) {
						Clicker.this.finish();
						ret = true;
					}

					return ret;
				}
			}).show();		

        h.postDelayed(new Runnable() {
            public void run() {
                Clicker.this.finish();
            }
        }, 2000);

    }

    private boolean mHiddenMode = false;

    public void setHiddenMode(boolean val) {
    	mHiddenMode = val;
    }

    
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// mHiddenMode lets the items appear in calibration mode; it is cleared as soon as they are
		// added, so one setHiddenMode(true) grants a single build of the menu.
		if (mProcType == FOR_RECORDER || mHiddenMode) {
			menu.add(0, MENU_SIPRECORD, Menu.NONE, R.string.sip_record);
			menu.add(0, MENU_LOGVIEW, Menu.NONE, R.string.log_viewer);
            menu.add(0, MENU_IMETEST, Menu.NONE, R.string.ime_test);
			menu.add(0, MENU_BIAS, Menu.NONE, R.string.bias);
			menu.add(0, MENU_SIMULATE, Menu.NONE, R.string.simulate);
            mHiddenMode = false;
		}

		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
			case MENU_IMETEST: 
			{
				Intent intent = new Intent();
				intent.setClassName("com.htc.android.htcime.misc", "com.htc.android.htcime.misc.HTC_IME_Test.HTC_IME_Test");
				startActivity(intent);
			}
			break;

		case MENU_LOGVIEW:
				break;
		case MENU_SIPRECORD:
			{
			    ContentResolver cr = getContentResolver();
		        // Flips a system setting between 0 and 1, default 0 when absent, and reports the
		        // new state: a previous 0 shows ON.
		        int curMode = Settings.System.getInt(cr, "sip_record_mode", 0);
			      Settings.System.putInt(cr, "sip_record_mode", curMode == 0 ? 1 : 0);

				mDialog = new HtcAlertDialog.Builder(this)
					.setMessage("Switch SIP record mode to " + (curMode == 0 ? "ON" : "OFF"))
					.show();		
			}
			break;

		case MENU_BIAS:
			{
				// Reads the four settings named by the view's mSettings, falling back to
				// mSettingsDef; indices 0 and 1 are shown as the x pair, 2 and 3 as the y pair.
				String message = "x: alpha is " + 
							Settings.System.getFloat(getContentResolver(), mClicker.mSettings[0], mClicker.mSettingsDef[0]) +
							", beta is " +
							Settings.System.getFloat(getContentResolver(), mClicker.mSettings[1], mClicker.mSettingsDef[1]) +
							"\ny: alpha is " +
							Settings.System.getFloat(getContentResolver(), mClicker.mSettings[2], mClicker.mSettingsDef[2]) +
							", beta is " +
							Settings.System.getFloat(getContentResolver(), mClicker.mSettings[3], mClicker.mSettingsDef[3]);

				mDialog = new HtcAlertDialog.Builder(this)
					.setMessage(message)
					.show();

			}
			break;
		case MENU_SIMULATE :
			{
               	// The file is built on a worker thread so the UI thread stays free; the START
               	// message meanwhile shows the progress dialog.
               	Message m = new Message();
                m.what = Clicker.SIMULATE_START;
                
                new Thread() {
                	public void run() {
                		Clicker.this.mClicker.makeSimulationFile();
                	}}
                .start();

                runSimulateHandler.sendMessage(m);
			}
			break;
		}

		return true;
	}
	
	public void onClick(View v) {
        switch (v.getId()) {
        case R.id.restart_button:
            // The fresh intent carries only the SIP type extra, if any, and no categories or
            // show-hint extra, so the restarted activity runs in calibration mode with hints on.
            Intent intent = new Intent();
            intent.setClassName("com.htc.android.htcime.misc", "com.htc.android.htcime.misc.clicker.Clicker");

        	String s = getIntent().getStringExtra(INTENT_EXTRA_SIP_TYPE);
        	if( s != null) {
        		intent.putExtra(INTENT_EXTRA_SIP_TYPE, s);
        	}

            startActivity(intent);
            finish();
            break;
        }
    }

	/**
	 * Dismisses any dialog made by completed() or the menu before finishing, so it does not
	 * outlive the activity's window.
	 */
	public void finish()
	{
		if (mDialog != null)
		{
			mDialog.dismiss();
		}
		super.finish();
	}
}
