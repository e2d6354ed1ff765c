package com.htc.android.htcime.misc.clicker;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Message;
import android.provider.Settings;
import android.text.Layout;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.htc.android.htcime.misc.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

/**
 * The is the view of Clicker which paint keys on it and track the input of user.
 * 
 */
public class ClickerView extends View {
    /* Constants for log */
    private static final String LOG_TAG = "ClickerView";
    /* Constants for debug or not */
    final boolean DEBUG = false;
    /* Constants for Keyboard P_BIAS */
    private final String[] KEYBOARD_P_BIAS = {
        "port_bias_x_alpha", "port_bias_x_beta", "port_bias_y_alpha", "port_bias_y_beta"
    };
    /**
     * Defaults in the same order as the names, alpha then beta, read as alpha + beta * t; portrait
     * X is the identity, and portrait Y maps t = 100 to -3 + 96 = 93.
     */
    private final float[] KEYBOARD_P_BIAS_DEF = {
        0.0f, 1.0f, -3.0f, 0.96f
    };
    /* Constants for Keyboard L_BIAS */
    private final String[] KEYBOARD_L_BIAS = {
        "land_bias_x_alpha", "land_bias_x_beta", "land_bias_y_alpha", "land_bias_y_beta"
    };
    /**
     * Landscape defaults leave both axes unchanged (0 + 1 * t).
     */
    private final float[] KEYBOARD_L_BIAS_DEF = {
        0.0f, 1.0f, 0.0f, 1.0f
    };
    
    /**
     * Each new point scales all older weights by 0.9, so a point ten touches old keeps about 0.35
     * of its weight and the total weight n approaches 10.
     */
    private static final float DECAY = 0.9f;
    /* Text the user is asked to type for calibration */
    protected String mPangram;
    /* Set the editor on the top window to scroll the text */
    protected TextView mText;
    protected Bitmap mBitmap;
    /* Output file; nothing is written when this is null. */
    protected String mFilename;
    private Clicker mContext;
    /* KeyWidth and KeyHeight is used to test if touch is work. */
    protected int mKeyWidth, mKeyHeight;
    protected int mSpaceWidth, mSpaceHeight;
    private int mWidth, mHeight;
    /* Maps each key character to its [x, y] position. */
    protected HashMap<Character, float[]> mKeyMap;
    /**
     * Calibration is complete once mTouches holds this many entries, one per pangram character.
     */
    private int mTargetHits;
    private Paint mPaint = new Paint();
    private Paint mEmptyPaint = new Paint();
    protected boolean mShowHint = true;
    /* Recorded touches, one per character of the pangram */
    private Vector<Touch> mTouches;
    /**
     * One entry per accepted ACTION_DOWN, holding the position the fit predicted at that moment.
     */
    private Vector<Touch> mCorrectedTouches;
    private Touch mActive;
    /* LineFit for calculating coordinates */
    private LineFit mOffsetX = new LineFit(DECAY);
    private LineFit mOffsetY = new LineFit(DECAY);
    private float[] mHelperAlphaBeta = new float[2];
    protected String[] mSettings = new String[4];
    protected float[] mSettingsDef = new float[4];
    /* For hide key board */
    private float mPrevDownX = 0;
    
    public ClickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // The hosting context must be a Clicker, or this cast throws ClassCastException.
        mContext = (Clicker)context;
        Resources res = mContext.getResources();
        mPangram = mContext.mCalibrationText;
        mTargetHits = mPangram.length();
        mTouches = new Vector<Touch>(mTargetHits);
        mCorrectedTouches = new Vector<Touch>(mTargetHits);
        mPaint.setAntiAlias(true);
        
        String keys = res.getString(R.string.keys);
        /* mBitmap is a sip file in res/drawable-xxx */
        mBitmap = BitmapFactory.decodeResource(res, R.drawable.sip);
        /* Each value will be [width, height, space_width, space_height] */
        int[] size = res.getIntArray(R.array.size);
        /* Each position of key will be [x1, y1, x2, y2, ...] */
        int[] pos = res.getIntArray(R.array.pos);

        // Orientation is read once here, so a later rotation keeps the setting names and defaults
        // picked now.
        initSettings();
        /* Assign the key width/height and space width/height. */
        mKeyWidth = size[0];
        mKeyHeight = size[1];
        mSpaceWidth = size[2];
        mSpaceHeight = size[3];
        
        /* Each values of position of key is that [q_x, q_y, w_x, w_y, e_x, e_y, ...] */
        int keyLen = keys.length();
        mKeyMap = new HashMap<Character, float[]>(keyLen);
        // pos needs at least two ints per key character; a repeated character keeps its last
        // position, and every pangram character must appear in keys, or the lookups below throw
        // NullPointerException.
        for (int i = 0; i < keyLen; i++) {
            // key, x, and y
            mKeyMap.put(keys.charAt(i), new float[] {pos[i*2], pos[i*2+1]});
        }

        mADJUST_KEY_WIDTH = res.getInteger(R.integer.ADJUST_KEY_WIDTH);
        mADJUST_KEY_HEIGHT = res.getInteger(R.integer.ADJUST_KEY_HEIGHT);
        mADJUST_ROW_HEIGHT = res.getInteger(R.integer.ADJUST_ROW_HEIGHT);
        mSTROKE_WIDTH = res.getInteger(R.integer.STROKE_WIDTH);
        /* Draw the active keyboard with a red(0xFFFF0000) frame */
        mPaint.setColor(0xFFFF0000);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mSTROKE_WIDTH);
    }
    
    private void initSettings() {
        boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (isLandscape) {
            for (int i = 0; i < KEYBOARD_L_BIAS.length; i++) {
                mSettings[i] = KEYBOARD_L_BIAS[i];
                mSettingsDef[i] = KEYBOARD_L_BIAS_DEF[i];
            }
        } else {
            for (int i = 0; i < KEYBOARD_P_BIAS.length; i++) {
                mSettings[i] = KEYBOARD_P_BIAS[i];
                mSettingsDef[i] = KEYBOARD_P_BIAS_DEF[i];
            }
        }
    }
    
    int mADJUST_KEY_WIDTH;
    int mADJUST_KEY_HEIGHT;
    int mADJUST_ROW_HEIGHT;
    int mSTROKE_WIDTH;
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mWidth = w;
        mHeight = h;

        // mActive is null only before the first target is set, so the fits are seeded once and
        // later size changes leave them alone.
        if (mActive == null) {
            // use the centres of q and m to pre-seed both line fits with the identity
            float qPos[] = mKeyMap.get('q');
            mOffsetX.addPoint(qPos[0]+mKeyWidth/2, qPos[0]+mKeyWidth/2);
            mOffsetY.addPoint(qPos[1]+mKeyHeight/2, qPos[1]+mKeyHeight/2);

            float mPos[] = mKeyMap.get('m');
            mOffsetX.addPoint(mPos[0]+mKeyWidth/2, mPos[0]+mKeyWidth/2);
            mOffsetY.addPoint(mPos[1]+mKeyHeight/2, mPos[1]+mKeyHeight/2);

            // Sets the first target; draw dereferences mActive and relies on it being set here.
            changeActive();
        }
    }
    
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        canvas.drawBitmap(mBitmap, 0, 0, mEmptyPaint);
        
        // The highlight is drawn only while touches remain to be collected, and the space bar uses
        // its own width.
        if (mShowHint && mTouches.size() < mTargetHits) {
            int keyWidth = mKeyWidth + mADJUST_KEY_WIDTH;
            int keyHeight = mKeyHeight + mADJUST_KEY_HEIGHT;
            float buttonPos[] = mKeyMap.get(mActive.ch);
            float buttonTop = buttonPos[1] + mADJUST_ROW_HEIGHT;
            if (mActive.ch != ' ') {
                canvas.drawRect(buttonPos[0], buttonTop + 1, keyWidth + buttonPos[0] , buttonTop + keyHeight, mPaint);
            } else {
                canvas.drawRect(buttonPos[0], buttonTop + 1, mSpaceWidth + buttonPos[0], buttonTop + keyHeight, mPaint);
            }
        }
    }
    
    /**
     * Switch to the next key(char)
     */
    private void changeActive() {
        // Change active key to next item
        int touchCount = mTouches.size();
        mContext.moveCursor(touchCount);
        // touchCount is both the number of finished keys and the pangram index of the next one.
        if (touchCount < mTargetHits) {
            char ch = mPangram.charAt(touchCount);
            float[] p = mKeyMap.get(ch);
            if (ch != ' ') {
                // Target is the key centre with integer halves, e.g. key at x 10 with width 45
                // gives 10 + 22 = 32.
                mActive = new Touch(ch, p[0] + mKeyWidth/2, p[1] + mKeyHeight/2);
            } else {
                mActive = new Touch(ch, p[0] + mSpaceWidth/2, p[1] + mSpaceHeight/2);
            }

            // auto scrolling
            if (mText != null) {
                Layout l = mText.getLayout();
                int currentLine = l.getLineForOffset(touchCount);
                if (currentLine != l.getLineCount()-1) {
                    int bottomTop = mText.getHeight() - l.getLineBottom(currentLine);
                    if (bottomTop < mText.getLineHeight()) {
                        mText.scrollTo(0, (currentLine-1) * mText.getLineHeight());
                    }
                }
            }
        } else {
            // Reached only once all target hits are recorded; onTouchEvent stops accepting events
            // afterwards.
            mContext.completed();
        }
    }
    
    protected void saveBiasValue() {
        ContentResolver cr = mContext.getContentResolver();
        // mHelperAlphaBeta is overwritten by each fit in turn, so each pair is written before the
        // next fit is read; the order matches mSettings: X alpha, X beta, Y alpha, Y beta.
        mOffsetX.getAlphaBeta(mHelperAlphaBeta);
        Settings.System.putFloat(cr, mSettings[0], mHelperAlphaBeta[0]);
        Settings.System.putFloat(cr, mSettings[1], mHelperAlphaBeta[1]);
        mOffsetY.getAlphaBeta(mHelperAlphaBeta);
        Settings.System.putFloat(cr, mSettings[2], mHelperAlphaBeta[0]);
        Settings.System.putFloat(cr, mSettings[3], mHelperAlphaBeta[1]);
    }

    /**
     * Writes the defaults of the orientation chosen at construction.
     */
    protected void resetBiasValue() {
        ContentResolver cr = mContext.getContentResolver();
        Settings.System.putFloat(cr, mSettings[0], mSettingsDef[0]);
        Settings.System.putFloat(cr, mSettings[1], mSettingsDef[1]);
        Settings.System.putFloat(cr, mSettings[2], mSettingsDef[2]);
        Settings.System.putFloat(cr, mSettings[3], mSettingsDef[3]);
    }
    
    protected void saveToFile() {
        if (mFilename != null) {
            int[] pos = new int[2];
            this.getLocationOnScreen(pos);
            // The second line holds the literal label and the view's screen Y.
            String header = "safeTopY,safeBottomY,safeLeftX,safeRightX,backspaceX,backspaceY\n"
                + "height-sipHeight," + pos[1] + "\n"
                + "Type,\tKeyVal,\tTouchX,\tTouchY,\tTimestamp\n";
            StringBuilder sb = new StringBuilder();
            sb.append(header);
            for (Touch t : mTouches) {
                // Touch Y values are shifted to screen coordinates; X is written unchanged.
                sb.append(t.toString(0, pos[1]) + "\n");
            }
            try {
                File f = new File(mFilename);
                if (!f.exists()) {
                    f.createNewFile();
                }
                // FileWriter without the append flag replaces any earlier contents.
                try (BufferedWriter fo = new BufferedWriter(new FileWriter(f))) {
                    fo.write(sb.toString());
                }
            } catch (IOException e) {
                Log.e(LOG_TAG, "Failed to save calibration data file into SD card.", e);
            }
        }
    }
    
    protected void makeSimulationFile() {
        if (mFilename != null) {
            int[] pos = new int[2];
            this.getLocationOnScreen(pos);

            StringBuilder sb = new StringBuilder();
            /* One output csv file includes 3 parts: Header, Safe Area, History Clicker Logs */
            /* Header is always same */
            String header = "safeTopY,safeBottomY,safeLeftX,safeRightX,backspaceX,backspaceY\n";
            sb.append(header);
            /* Start of Safe Area */
            /* Safe Area safeTopY is fixed, which is q_y.*/
            float safeTopY = pos[1] + mKeyMap.get('q')[1];
            /* Safe Area safeBottomY is fixed, which is SpaceBar's y */
            float safeBottomY = pos[1] + mKeyMap.get(' ')[1];
            /* Safe Area safeLeftX is fixed, which is q */
            float safeLeftX = mKeyMap.get('q')[0];
            /* Safe Area safeRightX is fixed, which is p + SPACE(p - o) */
            float safeRightX = mKeyMap.get('p')[0] + (mKeyMap.get('p')[0] - mKeyMap.get('o')[0]);
            /* Safe Area backspaceX is fixed, which is m + SPACE(m - n) */
            float backspaceX = mKeyMap.get('m')[0] + (mKeyMap.get('m')[0] - mKeyMap.get('n')[0]);
            /* Safe Area backspaceY is fixed, which is m */
            float backspaceY = pos[1] + mKeyMap.get('m')[1];
            // Y values include the view's screen offset but X values do not; safeRightX and
            // backspaceX extrapolate one key pitch, e.g. p at 400 and o at 360 give 440.
            String safeAreaInfo = safeTopY + ",\t" + safeBottomY + ",\t" + safeLeftX + ",\t" + safeRightX + ",\t" + backspaceX + ",\t" + backspaceY + "\n";
            sb.append(safeAreaInfo);
            /* End of Safe Area */
            
            /* Start of history Clicker Logs */
            String touchInfoHeader = "Type,\tKeyVal,\tTouchX,\tTouchY,\tTimestamp\n";
            sb.append(touchInfoHeader);
            int totalCharCount = mPangram.length();
            /* Track all chars in pangram text, foreach one, a simulation log will be wrote. */
            mContext.waitDialog.setMax(totalCharCount); 
            // Each character becomes a synthetic touch at its key centre with timestamp 0, using
            // key width and height even for the space.
            for (int i = 0; i < totalCharCount; i++) {
                char chValue = mPangram.charAt(i);
                float[] keyPos = mKeyMap.get(chValue);
                
                float tx = keyPos[0] + mKeyWidth/2;
                float ty = keyPos[1] + mKeyHeight/2;

                Touch t = new Touch(chValue, tx, ty);
                // Logged in the order D, M, U to match a real tap.
                t.touched(MotionEvent.ACTION_DOWN, tx, ty, 0);
                t.touched(MotionEvent.ACTION_MOVE, tx, ty, 0);
                t.touched(MotionEvent.ACTION_UP, tx, ty, 0);
                
                sb.append(t.toString(0, pos[1]) + "\n");
                // Progress runs from 0 to totalCharCount - 1.
                mContext.waitDialog.setProgress(i); 
            }
            
            try {
                File f = new File(mFilename);
                if (!f.exists()) {
                    f.createNewFile();
                }
                // Append mode, so every call adds another full block after whatever the file
                // already holds.
                try (FileWriter fo = new FileWriter(f, true)) {
                    fo.write(sb.toString());
                }
            } catch (IOException e) {
                Log.e(LOG_TAG, "Failed to save calibration data file into SD card.", e);
            }

            // Send out a message to signal that the simulation file is complete.
            Message m = new Message();
            m.what = Clicker.SIMULATE_STOP;
            // Pending messages with the other code are dropped first, and the completion message
            // is sent even when writing failed.
            mContext.runSimulateHandler.removeMessages(Clicker.SIMULATE_START);
            mContext.runSimulateHandler.sendMessage(m);
        }
    }
    
    /**
     * Applies the fit as alpha + beta * t, e.g. alpha -3 and beta 0.96 map 200 to 189.
     */
    private float correction(LineFit offset, float t) {
        offset.getAlphaBeta(mHelperAlphaBeta);
        return correction(mHelperAlphaBeta, t);
    }
    
    private float correction(float[] params, float t) {
        return params[0] + params[1] * t;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Once the pangram is finished, all touches are declined.
        if(mTouches.size() >= mTargetHits) {
            return false;
        } else {
            /* Copy event action/x/y to local vars */
            int action = event.getAction();
            float touchX = event.getX();
            float touchY = event.getY();
            if(action == MotionEvent.ACTION_DOWN){
                mPrevDownX = touchX;
            }
            // The swipe check runs before the distance check, so a rightward swipe ending anywhere
            // hides the keyboard.
            if(action == MotionEvent.ACTION_UP){
                // a rightward swipe hides the keyboard
                if(touchX - mPrevDownX > 100.0f){
                    mContext.setHiddenMode(true);
                }
            }
            // only accept touches close to the active key
            int ERROR_BOUND = mKeyWidth;

            // Key width bounds both axes; declining an ACTION_DOWN stops the rest of that gesture
            // reaching this view, and a declined ACTION_UP leaves the key unrecorded.
            if (Math.abs(touchX-mActive.x) >= ERROR_BOUND ||
                Math.abs(touchY-mActive.y) >= ERROR_BOUND) {
                return false;
            }
            Log.i(LOG_TAG, "action: " + action + ", touchX: " + touchX + ", x: " + mActive.x + ", touchY: "+ touchY + ", y: " +mActive.y);
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // store the status
                    mActive.touched(action, touchX, touchY);
                    // Calculate the touch offset
                    Touch corr = new Touch(mActive.ch, mActive.x, mActive.y);
                    // The prediction uses the fit before this touch is added, so a point never
                    // corrects itself.
                    float x = correction(mOffsetX, touchX);
                    float y = correction(mOffsetY, touchY);
                    corr.touched(action, x, y);
                    mCorrectedTouches.add(corr);
                    
                    // Space touches never feed either fit.
                    if (mActive.ch != ' ') {
                        mOffsetX.addPoint(touchX, mActive.x);
                        mOffsetY.addPoint(touchY, mActive.y);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    mActive.touched(action, touchX, touchY);
                    break;
                case MotionEvent.ACTION_UP:
                    // append it
                    mActive.touched(action, touchX, touchY);
                    // Must be added before changeActive, which reads mTouches.size() to pick the
                    // next key.
                    mTouches.add(mActive);
                    
                    changeActive();
                    invalidate();
                    break;
            }
            return true;
        }
    }
}
