/*
 * Replays a recorded touch log into a NoteEditor activity as injected pointer events and records
 * where each key press landed. testOpenNotePadTests starts the activity and calls startPlayback,
 * which posts GENERATE_START to show a waiting dialog, parses the log on a separate thread into
 * mClickPoints and the static safe-area bounds, and polls the generating flag until parsing ends.
 * It then builds the expected text from the UP events and injects every point, with optional
 * random shake kept inside the safe area. It writes original and shaken key positions per word to
 * a points file and passes the timings to the activity on the main thread.
 */
package com.htc.android.htcime.misc.ClickerTests;

import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.test.InstrumentationTestCase;
import android.util.Log;
import android.view.MotionEvent;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Random;
import java.util.Vector;

public class TestClickerPlaybackTest extends InstrumentationTestCase {
  private final static String LOG_TAG = "TestClickerPlaybackTest";
  private final static String INFO_TAG = "ClickerTest";  
  private final static String NOTEEDITOR_PACKAGE_NAME = "com.htc.android.htcime.misc";
  private final static String NOTEEDITOR_CLASS_NAME = "com.htc.android.htcime.misc.ClickerTests.NoteEditor";
  /**
   * Only the initial capacity of mClickPoints; the vector grows past it for longer logs.
   */
  private final static int INIT_TOUCH_POINT = 300;
  /**
   * Message codes for generateCorrectWordHandler; START shows the waiting dialog and END dismisses
   * it.
   */
  private final static int GENERATE_START = 12345;
  private final static int GENERATE_END = 54321;

  /**
   * Safe-area and backspace bounds come from the log header and stay 0 until a six-value header is
   * parsed; being static, they keep values left by an earlier run when a later log has no such
   * header.
   */
  private static float SAFE_Y_TOP_POS = 0f;
  private static float SAFE_Y_BOTTOM_POS = 0f;
  private static float SAFE_X_LEFT_POS = 0f;
  private static float SAFE_X_RIGHT_POS = 0f;
  private static float BACKSPACE_X_POS = 0f;
  private static float BACKSPACE_Y_POS = 0f;
  /**
   * Resolved under the external storage root when the points file is written.
   */
  private final static String TOUCHPLAYER_DIR = "calibration" + File.separator + "player_out";
  
  private NoteEditor mActivity;
  private Instrumentation mInst;
  private Vector<Touch> mClickPoints ;
  
  private long mPlaybackTime = 0; // The time period of playing back clicker(MS).
  private long mUserClickTime = 0; // The time period of clicking correct words by user.(MS)
  
  final boolean DEBUG = false;
  /**
   * startPlayback busy-waits while this is true; a parse failure or the GENERATE_END handler
   * clears it.
   */
  boolean generating = false;
  /**
   * Set only after a log parses completely, so startPlayback can tell success from failure once
   * generating drops.
   */
  boolean generatingResult = false;
  boolean mIsUserInput = false;   // is user input, the input sample will not calculate shake distance.

  /**
   * A Handler built without a Looper argument binds to the looper of the thread that constructs
   * this test object, so these dialog steps run there and not on the parsing thread.
   */
  Handler generateCorrectWordHandler = new Handler() {
    ProgressDialog waitingDialog = null;
    
    public void handleMessage(Message msg) {
      switch (msg.what) {
      case GENERATE_START:
        // Needs mActivity, so START may only be posted after the activity has been started.
        waitingDialog = new ProgressDialog(mActivity);
        waitingDialog.setMessage("Generating correct word...");
        waitingDialog.setCancelable(false);
        waitingDialog.show();
        break;

      case GENERATE_END:
        if (waitingDialog != null) {
          waitingDialog.setCancelable(true);
          waitingDialog.dismiss();
          waitingDialog = null;
        }
        // Clearing the flag here releases the polling loop in startPlayback after a successful
        // parse.
        generating = false;
        break;
        
      default:
        super.handleMessage(msg);
      }
    }
  };
  
  @Override
  protected void setUp() throws Exception {
    super.setUp();
    // A fresh vector per test so points from an earlier run are not replayed.
    mClickPoints = new Vector<Touch>(INIT_TOUCH_POINT);
  }
  
  /**
   * The pointer stays down for event_ms milliseconds between the DOWN and UP events.
   */
  void sendPointerClick(float x, float y, int event_ms) {
    sendPointerEvent(MotionEvent.ACTION_DOWN, x, y);
    SystemClock.sleep(event_ms);
    sendPointerEvent(MotionEvent.ACTION_UP, x, y);
  }
    
  /**
   * downTime equals eventTime, so each injected event carries its own down time. The event goes
   * through the instrumentation's UiAutomation to the window under the point.
   */
  void sendPointerEvent(int action, float x, float y) {
      final long eventTime = SystemClock.uptimeMillis();
      MotionEvent evt = MotionEvent.obtain(eventTime, eventTime, 
          action, x, y, 1.0f, 1.0f, 0, x, y, 0, 0);
      // With sync true the call waits until the event has been processed before returning.
      getInstrumentation().getUiAutomation().injectInputEvent(evt, true);
  }
  
  private boolean getClickerLogContent() {
    // Parse the content of clicker log and get the information of words and points from it.
    String content = mActivity.getLogContent();
    if (content == null) {
      Log.e(LOG_TAG, "getClickerLogContent, fail to get log content");
      generating = false;
      return false;
    }
    
    boolean moveEvent = mActivity.getSetMoveEvent();
    // The regex splits at each newline and also at the literal sequence ", /, ", so "a, /, b" on
    // one line becomes the two records "a" and "b".
    String[] contentLine = content.split("\n|, /, ");
    boolean isOldLog = true; // Is this is old log format or new log formate.
    int logStartLine = 1;
    String elementSeperator = ",";

    try {
      String[] tmpContent = contentLine[0].split(elementSeperator);
      if (tmpContent[0].equals("safeTopY")) {
        logStartLine = 3;
        isOldLog = false;
        elementSeperator = ",\t";
        tmpContent = contentLine[1].split(elementSeperator);
      }

      // Exactly six header values set the bounds; any other count marks the log as user input,
      // which disables shake and leaves the bounds as they were.
      if (tmpContent.length == 6) {
        SAFE_Y_TOP_POS = Float.parseFloat(tmpContent[0]);
        SAFE_Y_BOTTOM_POS = Float.parseFloat(tmpContent[1]);
        SAFE_X_LEFT_POS = Float.parseFloat(tmpContent[2]);
        SAFE_X_RIGHT_POS = Float.parseFloat(tmpContent[3]);
        BACKSPACE_X_POS = Float.parseFloat(tmpContent[4]);
        BACKSPACE_Y_POS = Float.parseFloat(tmpContent[5]);
      }
      else { // It is a user input record, shake will be disabled
        mIsUserInput = true;
        Log.i(INFO_TAG, "User input record, shake will be disabled");
      }

      // A point line that does not parse, an empty one among them, fails the log like the header.
      mClickPoints.clear();
      for (int i = logStartLine; i < contentLine.length; i++) {
        String[] parseList = contentLine[i].split(elementSeperator);

        Touch p;
        if (isOldLog) {
          // Old records have nine fields; keyVal stays "", so setCorrectWords appends ch for each
          // UP.
          p = new Touch(Long.parseLong(parseList[0]),    //timestamp
                             Integer.parseInt(parseList[1]),   //direction
                             Float.parseFloat(parseList[2]),   //touch x
                             Float.parseFloat(parseList[3]),   //touch y
                             Float.parseFloat(parseList[4]),   //x
                             Float.parseFloat(parseList[5]),   //y
                             parseList[6].charAt(0),           //char
                             Float.parseFloat(parseList[7]),   //dx
                             Float.parseFloat(parseList[8]));  //dy
        }
        else {
          // An unknown direction letter leaves -1, which setCorrectWords ignores and playback
          // skips without injecting.
          int dir = -1;
          if (parseList[0].equals("D")) dir = MotionEvent.ACTION_DOWN;
          else if (parseList[0].equals("U")) dir = MotionEvent.ACTION_UP;
          else if (parseList[0].equals("M")) dir = MotionEvent.ACTION_MOVE;
        
          // Touch takes ch from the first character of the key value, so an empty key field throws
          // and fails the whole log.
          p = new Touch(dir,                 				//0: direction
                             parseList[1],  										//1: key value
                             Float.parseFloat(parseList[2]),  //2: touch x
                             Float.parseFloat(parseList[3]),  //3: touch y
                             Long.parseLong(parseList[4]));   //4: timestamp
        }
        // MOVE points are kept only when the move-event setting is on; all other directions are
        // kept.
        if (moveEvent || p.direction != MotionEvent.ACTION_MOVE)
          mClickPoints.add(p);
      }
    }
    catch (Exception e) {
      Log.e(LOG_TAG, "Clicker log format might be wrong.");
      generating = false;
      return false;
    }
    // generatingResult is set before END is sent, so the polling loop sees true once the handler
    // clears generating; removing a pending START keeps the dialog from showing after parsing is
    // already done.
    generatingResult = true;
    generateCorrectWordHandler.removeMessages(GENERATE_START);
    Message m = new Message();
    m.what = GENERATE_END;
    generateCorrectWordHandler.sendMessage(m);
    return true;
  }
  
  /**
   * Rebuilds the expected text from UP events: for UP keys "a", "b", "FN27", "th" the buffer goes
   * "a", "ab", "a", "ath". Other FN keys add nothing, and a backspace on an empty buffer is
   * ignored.
   */
  private void setCorrectWords() {
    StringBuffer bufStr = new StringBuffer();
    for (int i = 0; i < mClickPoints.size(); i++) {
      Touch p = mClickPoints.get(i);
      if (p.direction == MotionEvent.ACTION_UP) {
        if (p.keyVal.contains("FN")) { // function key strings start with "FN"
          if (p.keyVal.equals("FN27")) { // FN27 is "backspace" key.
            if (bufStr.length() > 0)
              bufStr.deleteCharAt(bufStr.length()-1);
          }
        } else {
          if (p.keyVal.length() > 1) {  //multi-chars in one key
            bufStr.append(p.keyVal);
          } else {
            bufStr.append(p.ch);
          }
        }
      }
    }
    mActivity.setCorrectWords(bufStr.toString());
  }
  
  /**
   * If one point is in the rang of safe area which is defined by safe y top, y bottom, x left,
   * and x right, and outside the backspace area.
   * @param x x position of point.
   * @param y y position of point.
   * @return true if point's x and y are both in the rang; false otherwise.
   */
  private boolean isInSafeRange(float x, float y) {
    // The backspace corner (x and y both at or past its position) is checked first, so it excludes
    // points even inside the safe rectangle.
    if (x >= BACKSPACE_X_POS && y >= BACKSPACE_Y_POS)
      return false;
    // Strict comparisons leave the border lines themselves outside the safe area.
    if (y < SAFE_Y_BOTTOM_POS && y > SAFE_Y_TOP_POS && x > SAFE_X_LEFT_POS &&
        x < SAFE_X_RIGHT_POS)
      return true;
    return false;
  }
  
  /**
   * Returns false when the log cannot be parsed, when writing fails, or when the activity's result
   * status turns false mid-playback; true only after the results are handed to the activity.
   */
  private boolean startPlayback() {
    Message m = new Message();
    m.what = GENERATE_START;
    generateCorrectWordHandler.sendMessage(m);
    generating = true;
    new Thread() {
      public void run() {
        getClickerLogContent();
      }
    }.start();
    // Polls every 500 ms; the flag is cleared on the parsing thread on failure or by the END
    // handler on success.
    while (generating)
      SystemClock.sleep(500);
    
    if (!generatingResult) {
      Log.e(LOG_TAG, "fail to get clicker log content");
      // END dismisses the waiting dialog, and a START not yet handled never shows it.
      generateCorrectWordHandler.removeMessages(GENERATE_START);
      generateCorrectWordHandler.sendEmptyMessage(GENERATE_END);
      return false;
    }
    setCorrectWords();
    
    // A single tap at the fixed point (10, 100) held 50 ms, then a 3 s pause, before the recorded
    // points are replayed.
    sendPointerClick(10, 100, 50);
    SystemClock.sleep(3000);
    
    boolean orgSpeed = false;
    long sleepMSec = 0, downMSec = 0, restMSec = 0;
    // A positive speed sets the pause after each UP to 1000/speed ms with integer division, e.g. 3
    // gives 333; zero or less switches to the recorded gaps.
    int speed = mActivity.getSetSpeed();      
    if (speed <= 0)
      orgSpeed = true;
    else
      restMSec = 1000 / speed;
    
    float shakeRange = mActivity.getSetShake();    
    mInst.waitForIdleSync();

    int size = mClickPoints.size();
    long startClickTime = System.currentTimeMillis();
    // Space delays are summed so they can be subtracted from the measured playback time.
    long space_delay = 500; // delay 500 ms before each space key
    long space_delay_total = 0; // total space delay.
    int shakeValueX = 0;
    int shakeValueY = 0;
    // Seeded from nanoTime, so shake offsets differ between runs.
    Random random = new Random(System.nanoTime());
    BufferedWriter bw = null;
    try {
    File sdcard = Environment.getExternalStorageDirectory(); //get the SDcard root abstract path
    // Writes calibration/player_out/points on writable external storage, overwriting old content;
    // otherwise uses a private "points" file and empties the private "predict" file by opening and
    // closing it.
    if (sdcard.canWrite()) { //check if sdcard is writable
        File dataDir = new File (sdcard, TOUCHPLAYER_DIR);
        dataDir.mkdirs();
        Log.i(LOG_TAG, "[NoteEditor::startPlayback] >> dataDir.exists()= " + dataDir.exists() + " " + dataDir.getPath());

        File f = new File(dataDir.getPath() + File.separator + "points");
        if (!f.exists())
          f.createNewFile();

    		FileWriter fw = new FileWriter(f, false);
        bw = new BufferedWriter(fw, 4096);
    } else { //SDcard is not writable
       Log.e(LOG_TAG, "points CANNOT WRITE TO SD CARD! change to data path.");
       mActivity.getBaseContext().openFileOutput("predict", Context.MODE_PRIVATE).close(); //truncate predict file
       bw = new BufferedWriter(
            new OutputStreamWriter(mActivity.getBaseContext().openFileOutput("points", Context.MODE_PRIVATE)), 4096);
    }
    
      StringBuilder logPara = new StringBuilder();
      logPara.append("File:" + mActivity.getLogUri());
      logPara.append(", Speed:" + mActivity.getSetSpeed());
      logPara.append(", Prediction:" + mActivity.getPrediction());
      logPara.append(", Shake range:" + mActivity.getSetShake());
      logPara.append(", Move event:" + mActivity.getSetMoveEvent());
      logPara.append("\n======= Start =======");
      Log.i(INFO_TAG, logPara.toString());

      int id = 1;
      // Collects one word's point lines; each space DOWN writes it out under the current "=== id:"
      // header and starts the next id.
      StringBuffer source = new StringBuffer("=== " + id + ":\n");

      for ( int i = 0; i < size; i++){          
          Touch curPoint = mClickPoints.get(i);
          float x = curPoint.tx;
          float y = curPoint.ty;
        switch (curPoint.direction) {
        case MotionEvent.ACTION_DOWN:
          if ( shakeRange > 0 && !mIsUserInput) { // shake x and y independently
            // One offset per DOWN, reused by its MOVE and UP points: with shakeRange 10 and
            // nextDouble 0.25, 10 - 0.25*20 = 5; the range is (-10, 10], truncated toward zero.
            shakeValueX = (int)(shakeRange - random.nextDouble() * shakeRange * 2);
            shakeValueY = (int)(shakeRange - random.nextDouble() * shakeRange * 2);
          }

          // The space DOWN is the word boundary, so the finished word's lines are flushed before
          // the space itself is replayed.
          if (curPoint.ch == ' ') { // add special delay for space key.
            SystemClock.sleep(space_delay);
            space_delay_total += space_delay;

            bw.write(source.toString());
            bw.newLine();
            id++;
            bw.write("=== " + id + ":");
            bw.newLine();
            source.delete(0, source.length());
          }
          // downMSec stays 0, so a DOWN adds no pause unless recorded gaps are used.
          sleepMSec = downMSec;
          break;
        case MotionEvent.ACTION_UP:
          sleepMSec = restMSec;
          break;
        case MotionEvent.ACTION_MOVE:
          // MOVE keeps the pause chosen for the previous point.
          break;
        default:
          // Points with an unknown direction are skipped without injection or pause.
          continue;
          }
        // Shake applies only to recorded logs with a positive range, and never to the space key.
        if ( shakeRange > 0 && !mIsUserInput && curPoint.ch != ' ' ) { // do not shake for the space key
          if (curPoint.direction == MotionEvent.ACTION_DOWN) // origin point
            source.append(curPoint.ch + ":\t(" + x + ", " + y + ")\t");
          float tmpX = x + shakeValueX;
          float tmpY = y + shakeValueY;
          if (isInSafeRange(tmpX, tmpY)) {
            x = tmpX;
            y = tmpY;
          } else {
            // Only an axis that left the safe area is clamped one unit inside it; an axis still in
            // range keeps its unshaken value. E.g. with top 100 and bottom 500, tmpY 510 gives y
            // 499.
            if (tmpY >= SAFE_Y_BOTTOM_POS) 
              y = SAFE_Y_BOTTOM_POS - 1;
            else if (tmpY <= SAFE_Y_TOP_POS)
              y = SAFE_Y_TOP_POS + 1;
                
            if (tmpX <= SAFE_X_LEFT_POS)
              x = SAFE_X_LEFT_POS + 1;
            else if (tmpX >= SAFE_X_RIGHT_POS)
              x = SAFE_X_RIGHT_POS - 1;
                
            // If the shaken point fell in the backspace corner, it is pushed out along x when y is
            // still at or past the corner's top, otherwise along y.
            if (tmpX >= BACKSPACE_X_POS && tmpY >= BACKSPACE_Y_POS) {
              if (y >= BACKSPACE_Y_POS)
                x = BACKSPACE_X_POS - 1;
              else 
                y = BACKSPACE_Y_POS - 1;
            }
          }
            
          if (curPoint.direction == MotionEvent.ACTION_DOWN) { // shaken point and its distance from the origin
            // The logged value is the straight-line shift, e.g. dx 3 and dy 4 give 5.
            float dx = x - curPoint.tx;
            float dy = y - curPoint.ty;
            source.append("(" + x + ", " + y + ")\t" + (float)Math.sqrt( dx * dx + dy * dy) + "\n");
          }
          }

        // With recorded timing the pause is the gap to the next point's timestamp; the last point
        // keeps the pause from its own case.
        if (orgSpeed && ((i + 1) < size)) { // use the recorded delay between points
          Touch nextPoint = mClickPoints.get(i + 1);
          sleepMSec = nextPoint.timestamp - curPoint.timestamp;
        }
        sendPointerEvent(curPoint.direction, x, y);
        if (sleepMSec > 0)
          SystemClock.sleep(sleepMSec);
          
        // When the activity reports a false result status, playback stops at once and the finally
        // block still closes the writer.
        if (!mActivity.getResultStatus())
          return false;
      }

    // Written after the loop because only spaces flush a word.
    bw.write(source.toString()); // the last word has no space after it
    bw.flush();
    bw.close();
    }
    catch (Exception e) {
       Log.e(LOG_TAG,"",e);
       return false;
    }
    finally { // however playback ends, what was written reaches the file
      try {
        if (bw != null) bw.close();
      } catch (IOException e) {
        Log.e(LOG_TAG,"",e);
      }
    }
    
    Log.i(INFO_TAG, "======= Stop =======");
    // Wall time from the first replayed point minus space delays, e.g. 12000 ms with two spaces
    // gives 11000 ms.
    mPlaybackTime = System.currentTimeMillis() - startClickTime - space_delay_total;
    // The user's time is the span between the first and last recorded timestamps of the kept
    // points.
    if (size > 0)
      mUserClickTime = mClickPoints.get(mClickPoints.size()-1).timestamp -
                       mClickPoints.get(0).timestamp;
    
    // Both runnables touch the activity, so they run on the main thread, with the result shown 1 s
    // after the times are set.
    mInst.runOnMainSync(new SetTimeInfoRunnable());
    SystemClock.sleep(1000);
    mInst.runOnMainSync(new ShowResultRunnable());
    return true;
  }
  
  public void testOpenNotePadTests() throws Exception {    
    Intent intent = new Intent(Intent.ACTION_MAIN);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.setClassName(NOTEEDITOR_PACKAGE_NAME, NOTEEDITOR_CLASS_NAME);
    mInst = getInstrumentation();
    mActivity = (NoteEditor)mInst.startActivitySync(intent);
    mInst.waitForIdleSync();
    // After a successful playback, the test polls each second until the activity's result status
    // turns false and only then finishes it.
    if (!startPlayback())
      mActivity.finish();
    else {
      do {
        SystemClock.sleep(1000);
      } while (mActivity.getResultStatus());
      mInst.waitForIdleSync();
      mActivity.finish();
    }
  }

  class ShowResultRunnable implements Runnable {
    public void run() {
      mActivity.showClickResult();
    }
  }
  
  class SetTimeInfoRunnable implements Runnable {
    public void run() {
      mActivity.setPlaybackTime(mPlaybackTime);
      mActivity.setUserClickTime(mUserClickTime);
    }
  }
}
