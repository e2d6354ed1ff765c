/*
 * Lists six replay settings (log, prediction, device, shake, speed, move events), lets the user
 * change each one through a single-choice dialog, and on Play writes them to system settings and
 * starts an instrumentation runner. onCreate first fills the choice arrays, reading log names and
 * ids from the clicker content provider. It then builds one HashMap per row, whose KEY_VALUE
 * string is both what the row shows and what startToPlay saves. Each dialog keeps its choice in an
 * mSet...Index field and pushes the matching text into the row through updateList; the shake row
 * is computed from both the shake and the device choice. The options menu also opens the system
 * input method picker.
 */
package com.htc.android.htcime.misc.HTC_IME_Test.TouchPlayer;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.htc.android.htcime.misc.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
*  Settings list for replaying recorded touch logs through the clicker test runner.
*/
public class TouchPlayer extends ListActivity {
	
    private static final String LOG_TAG = "TouchPlayer";
    
	/**
	 * FIELD_* are provider column names; KEY_* are HashMap keys, of which KEY_TITLE and KEY_VALUE
	 * feed text1 and text2 of each list row.
	 */
	private static final String FIELD_ID = "_id";
	private static final String FIELD_NAME = "name";
	private static final String KEY_ID = "id";
	private static final String KEY_TITLE = "title";
	private static final String KEY_NAME = "name";
	private static final String KEY_VALUE = "value";
	
	/**
	 * Row ids stored under KEY_ID; rows are matched by KEY_NAME instead, and their list order
	 * comes from getData, not from these numbers (speed, id 1, sits at position 4).
	 */
	private static final String SETTING_ID_LOG = "0";
	private static final String SETTING_ID_SPEED = "1";
	private static final String SETTING_ID_PREDICTION = "2";
	private static final String SETTING_ID_DEVICE = "3";
	private static final String SETTING_ID_SHAKE = "4";
	private static final String SETTING_ID_MOVE_EVENT = "5";
	
	/**
	 * Serve both as row keys in onListItemClick and as Settings.System names in startToPlay;
	 * LogUri is written on its own with the chosen log's content URI.
	 */
	private static final String SETTING_NAME_LOG = "TouchPlayer.Log";
	private static final String SETTING_NAME_SPEED = "TouchPlayer.Speed";
	private static final String SETTING_NAME_PREDICTION = "TouchPlayer.Prediction";
	private static final String SETTING_NAME_DEVICE = "TouchPlayer.Device";
	private static final String SETTING_NAME_SHAKE = "TouchPlayer.Shake";
	private static final String SETTING_NAME_MOVE_EVENT = "TouchPlayer.MoveEvent";
	private static final String SETTING_NAME_LOG_URI = "TouchPlayer.LogUri";
	
	private static final String SETTING_VALUE_ON = "On";
	private static final String SETTING_VALUE_OFF = "Off";
	private static final String SETTING_VALUE_LOG_NOT_FOUND = "Not found";
	
    private static final String CLICKER_RUNNER_PACKAGE_NAME = "com.htc.android.htcime.misc";
    private static final String CLICKER_RUNNER_CLASS_NAME = "com.htc.android.htcime.misc.ClickerTests.ClickerTestRunner";
    
	private static final Uri CLICKER_LOG_CONTENT_URI = Uri.parse("content://clicker/data");

    private static final int MENU_PLAY = 1001;
    private static final int MENU_CHANGE_SIP = 1002;
    
    private static final int READ_LOG_CONTENT_SIZE = (128*1024);
    
    private ListAdapter mAdapter = null;
    /**
     * Row that the open dialog will update; set when the dialog is shown and read by its OK
     * handler.
     */
    private int mCurListPosition = 0;

    
    /**
     * The speed choices are the strings "0" to "20" and the shake choices "0" to "7", built in
     * initSettingList.
     */
    private static final int SPEED_VALUE_COUNT = 21;
    private static final int SHAKE_VALUE_COUNT = 8;
    /**
     * Cleared when the provider returns no rows, after which startToPlay returns without doing
     * anything.
     */
    private boolean mHasLogFile = true;
    private CharSequence[] mSetLogList;   
    private CharSequence[] mSetSpeedList;   
    private CharSequence[] mSetPredictionList;
    private CharSequence[] mSetDeviceList;
    /**
     * Parallel to mSetDeviceList: the entry at the same index is parsed as a float pixels-per-mm
     * factor for the shake value.
     */
    private CharSequence[] mSetDeviceValue;
    private CharSequence[] mSetShakeList;
    private CharSequence[] mSetMoveEventList;
    
    /**
     * Provider _id of each entry in mSetLogList at the same index; startToPlay appends the
     * selected one to the content URI.
     */
    private int[] mLogIdList;
    
    /**
     * Indices into the matching choice lists; getData writes the same starting entries by literal
     * index ([0], or [1] for prediction and move events) rather than reading these fields.
     */
    private static final int DEF_SET_LOG = 0;
    private static final int DEF_SET_SPEED = 0;
    private static final int DEF_SET_PREDICTION = 1; // 0:On, 1:Off
    private static final int DEF_SET_DEVICE = 0;
    private static final int DEF_SET_SHAKE = 0;
    private static final int DEF_SET_MOVE_EVENT = 1; // 0:On, 1:Off
    
    private int mSetLogIndex = DEF_SET_LOG;
    private int mSetSpeedIndex = DEF_SET_SPEED;
    private int mSetPredictionIndex = DEF_SET_PREDICTION;
    private int mSetDeviceIndex = DEF_SET_DEVICE;
    private int mSetShakeIndex = DEF_SET_SHAKE;
    private int mSetMoveEventIndex = DEF_SET_MOVE_EVENT;
    
	/**
	 * Called when the activity is first created. 
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Must run before getData, which reads fixed elements of every array built here.
		initSettingList();
		mAdapter = new SimpleAdapter(this, (List) getData(),
				android.R.layout.simple_list_item_2,
				new String[] {KEY_TITLE, KEY_VALUE},	
				new int[] {android.R.id.text1, android.R.id.text2});
		setListAdapter(mAdapter);
	}
	
	private void initSettingList() {
    	setLogList();
    	mSetSpeedList = new CharSequence[SPEED_VALUE_COUNT];
    	// Each choice is the plain decimal index, so a choice's text can be parsed back to its own
    	// number.
    	for( int i=0; i<SPEED_VALUE_COUNT; ++i ) mSetSpeedList[i] = String.format("%d", i);
    	
    	mSetPredictionList = new CharSequence[2];
    	mSetPredictionList[0] = SETTING_VALUE_ON;
    	mSetPredictionList[1] = SETTING_VALUE_OFF;
    	
    	Resources r = this.getResources();
    	// Both resource arrays are read by the same index, so they must have the same length.
    	mSetDeviceList = r.getStringArray(R.array.device_type);
    	mSetDeviceValue = r.getStringArray(R.array.pixelspermm);
    	
    	mSetShakeList = new CharSequence[SHAKE_VALUE_COUNT];
    	for( int i=0; i<SHAKE_VALUE_COUNT; ++i  ) mSetShakeList[i] = String.format("%d", i);
    	
    	mSetMoveEventList = new CharSequence[2];
    	mSetMoveEventList[0] = SETTING_VALUE_ON; 
    	mSetMoveEventList[1] = SETTING_VALUE_OFF;
    }
    
	private boolean setLogList() {
        // A null projection returns all columns, so both the name and _id columns can be looked up
        // by name below.
        Cursor cursor = getContentResolver().query(CLICKER_LOG_CONTENT_URI, null, null, null, null);
        // A null cursor and a cursor with no rows both go to the placeholder branch.
        if( cursor != null && cursor.getCount() > 0 ) {
	        if( !cursor.moveToFirst() ) {
	        	Log.e(LOG_TAG, "fail to move cursor to first");
	        	return false;
	        }
        	// Both arrays are first sized to the row count and indexed together. A null name skips the
        	// row: idx stays put, and the while condition still advances the cursor.
        	this.mSetLogList = new CharSequence[cursor.getCount()];
        	mLogIdList = new int[cursor.getCount()];
        	int idx = 0;
        	do {
        		int col = cursor.getColumnIndex(FIELD_NAME);
        		String name = cursor.getString(col);
        		if( name == null ) continue;

        		col = cursor.getColumnIndex(FIELD_ID);
        		mLogIdList[idx] = cursor.getInt(col);
        		
        		
        		mSetLogList[idx++] = name;
	        } while( cursor.moveToNext() );
	        cursor.close();
	        // Skipped rows leave no empty entries at the end; one entry stays for getData's [0].
	        mSetLogList = Arrays.copyOf(mSetLogList, Math.max(idx, 1));
	        mLogIdList = Arrays.copyOf(mLogIdList, Math.max(idx, 1));
        }
        else {
        	Log.e(LOG_TAG, "query result is null or empty");
        	// A single placeholder entry keeps getData's [0] and the log dialog working, while
        	// mHasLogFile = false stops Play.
        	mSetLogList = new CharSequence[1];
        	mLogIdList = new int[1];
        	mSetLogList[0] = SETTING_VALUE_LOG_NOT_FOUND;
        	mLogIdList[0] = 1;
        	mHasLogFile = false;
        	return false;
        }
        return true;
	}
	
	/**
	 * The order of adds fixes list positions: log 0, prediction 1, device 2, shake 3, speed 4,
	 * move events 5; showDeviceDialog relies on shake being row 3.
	 */
	private List<HashMap> getData() {
		List<HashMap> myData = new ArrayList<HashMap>();
		
		HashMap map = new HashMap();
		map.put(KEY_ID, SETTING_ID_LOG);
		map.put(KEY_TITLE, getResources().getString(R.string.title_log));
		map.put(KEY_NAME, SETTING_NAME_LOG);
		map.put(KEY_VALUE, this.mSetLogList[0]); // default
		myData.add(map);
		
		map = new HashMap();
		map.put(KEY_ID, SETTING_ID_PREDICTION);
		map.put(KEY_TITLE, getResources().getString(R.string.title_prediction));
		map.put(KEY_NAME, SETTING_NAME_PREDICTION);
		map.put(KEY_VALUE, this.mSetPredictionList[1]); // default
		myData.add(map);
		
		map = new HashMap();
		map.put(KEY_ID, SETTING_ID_DEVICE);
		map.put(KEY_TITLE, getResources().getString(R.string.title_device));
		map.put(KEY_NAME, SETTING_NAME_DEVICE);
		map.put(KEY_VALUE, this.mSetDeviceList[0]); // default
		myData.add(map);
		
		// The shake row shows millimetres times the device factor; with the starting shake "0" and
		// a factor of 5 this is 0 * 5.0, shown as "0.0".
		float shake_mm = Float.parseFloat(this.mSetShakeList[0].toString());
		float pixpermm = Float.parseFloat(this.mSetDeviceValue[0].toString());
		map = new HashMap();
		map.put(KEY_ID, SETTING_ID_SHAKE);
		map.put(KEY_TITLE, getResources().getString(R.string.title_shake));
		map.put(KEY_NAME, SETTING_NAME_SHAKE);
		// Concatenating a float gives its Java text form, e.g. 2 * 5.0f becomes "10.0", and
		// startToPlay saves that string unchanged.
		map.put(KEY_VALUE, ""+shake_mm * pixpermm); // default
		myData.add(map);
		
		map = new HashMap();
		map.put(KEY_ID, SETTING_ID_SPEED);
		map.put(KEY_TITLE, getResources().getString(R.string.title_speed));
		map.put(KEY_NAME, SETTING_NAME_SPEED);
		map.put(KEY_VALUE, this.mSetSpeedList[0]); // default
		myData.add(map);
		
		map = new HashMap();
		map.put(KEY_ID, SETTING_ID_MOVE_EVENT);
		map.put(KEY_TITLE, getResources().getString(R.string.title_move_event));
		map.put(KEY_NAME, SETTING_NAME_MOVE_EVENT);
		map.put(KEY_VALUE, this.mSetMoveEventList[1]); // default
		myData.add(map);
		
		return myData;
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Item ids are matched in onOptionsItemSelected; Play and the input method picker are the
        // only actions.
        menu.add(0, MENU_CHANGE_SIP, 0, R.string.change_sip);
        menu.add(0, MENU_PLAY, 0, R.string.play);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

        case MENU_PLAY:
            startToPlay();
            break;

    	case MENU_CHANGE_SIP:
            Context context = this.getBaseContext();
            
            // Opens the system dialog for choosing the active input method.
            InputMethodManager imm = (InputMethodManager) context.getSystemService(
            									Context.INPUT_METHOD_SERVICE);
            imm.showInputMethodPicker();
            
            break;
        }

        // Returns true for every item id, including ones not listed in the switch.
        return true;
    }
    
    private void startToPlay() {
    	// With only the "Not found" placeholder there is no real log id to play, so nothing is
    	// written or started.
    	if( !mHasLogFile ) return;
    	ContentResolver resolver = this.getContentResolver();
    	int count = mAdapter.getCount();
    	// Copies each row's name and shown text to Settings.System, so the device row saves the
    	// device name and the shake row the computed pixel string, not the chosen indices.
    	for( int i=0; i<count; ++i ) {
	    	HashMap map = (HashMap) mAdapter.getItem(i);
	    	String name = (String)map.get(KEY_NAME);
	    	String value = (String)map.get(KEY_VALUE);
	    	Settings.System.putString(resolver, name, value);
    	}
    	Settings.System.putString(resolver, SETTING_NAME_LOG_URI, 
    			ContentUris.withAppendedId(CLICKER_LOG_CONTENT_URI, 
    					mLogIdList[this.mSetLogIndex]).toString() );
    	ComponentName cn = new ComponentName(CLICKER_RUNNER_PACKAGE_NAME, CLICKER_RUNNER_CLASS_NAME);
    	// Starts the named component as instrumentation with no profiling file and no arguments.
    	startInstrumentation(cn, null, null);
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	// Dispatches on KEY_NAME rather than position, so the handler does not depend on the row
    	// order set in getData.
    	if( position < 0 ) return;
		HashMap item = (HashMap)l.getItemAtPosition(position);
		String name = (String)item.get(KEY_NAME);
		
		if( SETTING_NAME_LOG.equals(name) ) { // get log list and show
			showLogDialog(position);
		} else if( SETTING_NAME_PREDICTION.equals(name) ) {
			showPredictionDialog(position);
		} else if( SETTING_NAME_DEVICE.equals(name) ) {
			showDeviceDialog(position);
		} else if( SETTING_NAME_SHAKE.equals(name) ) {
			showShakeDialog(position);
		} else if( SETTING_NAME_SPEED.equals(name) ) {
			showSpeedDialog(position);
		} else if( SETTING_NAME_MOVE_EVENT.equals(name) ) {
			showMoveEventDialog(position);
		}
		return;
    }
    
    private void showLogDialog(int position) {
    	mCurListPosition = position;
		new AlertDialog.Builder(this)
		.setTitle(R.string.title_log)
		.setSingleChoiceItems(this.mSetLogList, this.mSetLogIndex,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// A tap only checks the entry. OK takes it, so Cancel leaves the index, and the
					// log played, as the row shows.
				}
		 })
		 .setPositiveButton(R.string.button_ok, 
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// The index is read from the dialog's checked item only when OK is pressed.
					mSetLogIndex = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
					updateList(mCurListPosition, mSetLogList[mSetLogIndex].toString());
				}
		 })
		 .setNegativeButton(R.string.button_cancel, 
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// nothing TBD
				}
		  })
		  .show();
    	
		return;
    }
    
    private void showPredictionDialog(int position) {
    	mCurListPosition = position;
		new AlertDialog.Builder(this)
		.setTitle(R.string.title_prediction)
		.setSingleChoiceItems(this.mSetPredictionList, this.mSetPredictionIndex,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Here a tap stores the index at once, and OK only copies the matching text
					// into the row.
					mSetPredictionIndex = whichButton;
				}
		 })
		 .setPositiveButton(R.string.button_ok, 
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					updateList(mCurListPosition, mSetPredictionList[mSetPredictionIndex].toString());
				}
		 })
		 .setNegativeButton(R.string.button_cancel, 
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// nothing TBD
				}
		  })
		  .show();
    }
    
    private void showDeviceDialog(int position) {
    	mCurListPosition = position;
		new AlertDialog.Builder(this)
		.setTitle(R.string.title_device)
		.setSingleChoiceItems(this.mSetDeviceList, this.mSetDeviceIndex,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// A tap only checks the entry; OK takes it, as in showLogDialog.
				}
		 })
		 .setPositiveButton(R.string.button_ok, 
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {				
					// As in showShakeDialog, the shake value is recomputed from the current shake
					// index and the newly chosen device factor.
					mSetDeviceIndex = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
					float shake_mm = Float.parseFloat(mSetShakeList[mSetShakeIndex].toString());
					float pixpermm = Float.parseFloat(mSetDeviceValue[mSetDeviceIndex].toString());
					updateList(mCurListPosition, mSetDeviceList[mSetDeviceIndex].toString());
					// The shake row (position 3 in getData) is refreshed as well, because its
					// pixel value depends on the device factor.
					updateList(3, ""+shake_mm * pixpermm);
				}
		 })
		 .setNegativeButton(R.string.button_cancel, 
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// nothing TBD
				}
		  })
		  .show();
    }
    
    private void showShakeDialog(int position) {
    	mCurListPosition = position;
		new AlertDialog.Builder(this)
		.setTitle(R.string.title_shake)
		.setSingleChoiceItems(this.mSetShakeList, this.mSetShakeIndex,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// A tap only checks the entry; OK takes it, as in showLogDialog.
				}
		 })
		 .setPositiveButton(R.string.button_ok, 
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// The new shake index is combined with the current device factor; for example,
					// shake "3" with factor 4 shows "12.0".
					mSetShakeIndex = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
					float shake_mm = Float.parseFloat(mSetShakeList[mSetShakeIndex].toString());
					float pixpermm = Float.parseFloat(mSetDeviceValue[mSetDeviceIndex].toString());
					updateList(mCurListPosition, ""+shake_mm * pixpermm);
				}
		 })
		 .setNegativeButton(R.string.button_cancel, 
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// nothing TBD
				}
		  })
		  .show();
    }
    
    private void showSpeedDialog(int position) {
    	mCurListPosition = position;
		new AlertDialog.Builder(this)
		.setTitle(R.string.alert_title_speed)
		.setSingleChoiceItems(this.mSetSpeedList, mSetSpeedIndex,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// As in showPredictionDialog, a tap stores the index at once and OK writes the
					// matching text.
					mSetSpeedIndex = whichButton;
				}
		 })
		 
		 .setPositiveButton(R.string.button_ok, 
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					updateList(mCurListPosition, mSetSpeedList[mSetSpeedIndex].toString());
				}
		 })
		 .setNegativeButton(R.string.button_cancel, 
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// nothing TBD
				}
		  })
		  .show();
    }
    
    private void showMoveEventDialog(int position) {
    	mCurListPosition = position;
		new AlertDialog.Builder(this)
		.setTitle(R.string.title_move_event)
		.setSingleChoiceItems(this.mSetMoveEventList, this.mSetMoveEventIndex,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// As in showPredictionDialog, the tapped index is stored immediately and OK
					// writes the matching text into the row.
					mSetMoveEventIndex = whichButton;
				}
		 })
		 .setPositiveButton(R.string.button_ok, 
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					updateList(mCurListPosition, mSetMoveEventList[mSetMoveEventIndex].toString());
				}
		 })
		 .setNegativeButton(R.string.button_cancel, 
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// nothing TBD
				}
		  })
		  .show();
    }
    
    private void updateList(int position, String value) {
    	// The adapter's items are the HashMaps from getData, so changing one in place changes both
    	// the row and what startToPlay will save; setListAdapter is called again to redraw the
    	// list.
    	HashMap map = (HashMap) mAdapter.getItem(position);
    	map.put(KEY_VALUE, value);
    	setListAdapter(mAdapter);
    }
    
	@Override
    protected void onResume() {
        // Only defers to the superclass; the choice arrays and rows are not rebuilt on resume.
        super.onResume();
    }
}
