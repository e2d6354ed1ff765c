/*
 * Shows the text typed during a touch playback, compares it word by word with the expected text by
 * edit distance, and displays the highlighted differences, accuracy percentages and playback
 * speed. onCreate loads the playback settings from Settings.System, shows the input view and reads
 * the log named by those settings into a string that getLogContent returns. Another component then
 * passes the expected words to setCorrectWords and the elapsed time to setPlaybackTime, and calls
 * showClickResult. showClickResult runs LevenshteinDistance on each word pair, and that method
 * returns its counts and highlighted copies through the shared fields mWrongChars, mLostChars,
 * mUserSpanResult and mCorrectSpanResult. showClickResult also writes the mismatched pairs to a
 * file. The close button and the back, home and menu keys clear mShowResult, so showClickResult
 * does nothing until setCorrectWords is called again.
 */
package com.htc.android.htcime.misc.ClickerTests;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.htc.android.htcime.misc.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The NoteEditor activity shows playback and test results.
 */

public class NoteEditor extends Activity {
    // Edit operation types found when backtracking the distance matrix.
    private static final int TYPE_EQUAL = 0;
    private static final int TYPE_INSERTION = 1;
    private static final int TYPE_DELETION = 2;
    private static final int TYPE_SUBSTITUTION = 3;

    // Debugging support
    static final String LOG_TAG = "ClickerTests.NoteEditor";

    /**
     * Keys read from Settings.System in initSettings; the playback settings are expected to be
     * stored there before the activity is created.
     */
    private static final String SET_LOG = "TouchPlayer.Log";
    private static final String SET_LOG_URI = "TouchPlayer.LogUri";
    private static final String SET_SPEED = "TouchPlayer.Speed";
    private static final String SET_PREDICTION = "TouchPlayer.Prediction";
    private static final String SET_SHAKE = "TouchPlayer.Shake";
    private static final String SET_MOVE_EVENT = "TouchPlayer.MoveEvent";

    /**
     * Only an exact match with SET_VALUE_ON turns a boolean setting on; any other stored value,
     * null included, reads as off.
     */
    private static final String SET_VALUE_ON = "On";
    private static final String SET_VALUE_OFF = "Off";

    /**
     * Size of one read in readClickerLog, in chars; blocks are appended one after another, so this
     * limits a single read, not the length of the log.
     */
    private static final int READ_BLOCK_SIZE = 32 * 1024;

    private static final int DEF_CLOSE_RESULT_MSECS = 3 * 60 * 1000;
    /**
     * Relative to the external storage root; showClickResult writes its mismatch_words file under
     * this directory.
     */
    private static final String TOUCHPLAYER_DIR = "calibration" + File.separator +"player_out";

    private boolean mNoteOnly = false;
    private boolean mShowClickerLogList = false;
    /**
     * Gate for showClickResult; the close button and the back, home and menu keys clear it, and
     * setCorrectWords with non-null text sets it again.
     */
    private boolean mShowResult = true;
    private int mState;
    private Cursor mCursor;
    private EditText mUserClickText;
    private TextView mUserResult;
    private TextView mBaseHint;
    private TextView mBaseResult;
    private TextView mTimeHint;
    private TextView mTimeResult;
    private TextView mAccuracyHint;
    private TextView mAccuracyResult;
    private Button mCloseButton = null;
    private TextView mCorrectResult;
    private long mPlaybackTime = 0;
    private long mUserClickTime = 0;
    /**
     * Per-word counts written by LevenshteinDistance; showClickResult reads them after each word
     * and then replaces them with the totals for the whole text, which the accuracy text uses.
     */
    private int mWrongChars = 0;
    private int mLostChars = 0;
    private String mClickerLogContent = null; 
    private int mLogIndex = 0;
    private CharSequence[] mLogList;
    private String mLogFile = null;
    private Uri mLogUri = null;
    private int mSpeed = 0;
    private boolean mPrediction = false;
    private float mShake = 0;
    private boolean mMoveEvent = false;

    /**
     * Copies of the last compared word pair without the leading space, with spans on the differing
     * chars; each LevenshteinDistance call rebuilds them, and showClickResult appends them to the
     * results it shows.
     */
    private SpannableString mUserSpanResult = null;
    private SpannableString mCorrectSpanResult = null;

    View.OnClickListener mCloseListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Stops later showClickResult calls from building a result until setCorrectWords is
            // called again.
            mShowResult = false;
        }
        
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note_editor);
        mUserClickText = (EditText) findViewById(R.id.user_click);
        mUserResult = (TextView) findViewById(R.id.user_result);
        mBaseHint = (TextView) findViewById(R.id.base_hint);
        mBaseResult = (TextView) findViewById(R.id.base_result);
        mAccuracyHint = (TextView) findViewById(R.id.accuracy_hint);
        mAccuracyResult = (TextView) findViewById(R.id.accuracy_result);
        mTimeHint = (TextView) findViewById(R.id.time_hint);
        mTimeResult = (TextView) findViewById(R.id.time_result);

        // Holds the expected text out of sight; showClickResult reads it back as the text to
        // compare against.
        mCorrectResult = (TextView) findViewById(R.id.correct_result);
        mCorrectResult.setVisibility(View.GONE);
        mCorrectResult.setText("");
        
        mCloseButton = (Button) findViewById(R.id.button_close);
        mCloseButton.setOnClickListener(mCloseListener);
        // initSettings must run before showPlaybackView, which reads mPrediction, and before
        // readClickerLog, which uses the log name and URI that initSettings loads.
        initSettings();

        showPlaybackView();

        readClickerLog(mLogFile, mLogUri);
    }

    /**
     * Copies the playback settings into fields; speed and shake are parsed as numbers, so those
     * keys must hold numeric text.
     */
    private void initSettings() {
        ContentResolver cr = this.getContentResolver();
        String sVal = null;
        
        mLogFile = Settings.System.getString(cr, SET_LOG);
        mLogUri = Uri.parse(Settings.System.getString(cr, SET_LOG_URI));
        sVal = Settings.System.getString(cr, SET_SPEED);
        mSpeed = Integer.parseInt(sVal);
        sVal = Settings.System.getString(cr, SET_PREDICTION);
        if (SET_VALUE_ON.equals(sVal)) {
            mPrediction = true;
        } else {
            mPrediction = false;
        }
        mShake = Float.parseFloat(Settings.System.getString(cr, SET_SHAKE));
        sVal = Settings.System.getString(cr, SET_MOVE_EVENT);
        if (SET_VALUE_ON.equals(sVal)) {
            mMoveEvent = true;
        } else {
            mMoveEvent = false;
        }
    }

    /**
     * Both view switches call this, so each new view starts with the input and both result texts
     * empty.
     */
    private void initViewStatus() {
        mUserClickText.setText("");
        mUserResult.setText("");
        mBaseResult.setText("");
    }

    private void showPlaybackView() {
        initViewStatus();
        mUserClickText.setVisibility(View.VISIBLE);
        // With prediction on, the field gets no auto-complete flag; with it off, the flag is
        // added. Both choices keep multi-line input.
        if (mPrediction) {
            mUserClickText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        } else {
            mUserClickText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        }
        mCloseButton.setVisibility(View.GONE);
        mUserResult.setVisibility(View.GONE);
        mBaseHint.setVisibility(View.GONE);
        mBaseResult.setVisibility(View.GONE);
        mAccuracyHint.setVisibility(View.GONE);
        mAccuracyResult.setVisibility(View.GONE);
        mTimeHint.setVisibility(View.GONE);
        mTimeResult.setVisibility(View.GONE);

        // Focus makes the field receive the key input.
        mUserClickText.requestFocus();
        mUserClickText.invalidate();
    }

    /**
     * Swaps the input field for the result views and the close button; showClickResult fills in
     * their text after this call.
     */
    private void showResultView() {
        initViewStatus();
        mUserClickText.setVisibility(View.GONE);
        mCloseButton.setVisibility(View.VISIBLE);
        mUserResult.setVisibility(View.VISIBLE);
        mBaseHint.setVisibility(View.VISIBLE);
        mBaseResult.setVisibility(View.VISIBLE);
        mAccuracyHint.setVisibility(View.VISIBLE);
        mAccuracyResult.setVisibility(View.VISIBLE);
        mTimeHint.setVisibility(View.VISIBLE);
        mTimeResult.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back, home and menu clear mShowResult and then sleep for one second before the default
        // key handling runs.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_MENU:
                mShowResult = false;
                SystemClock.sleep(1000);
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Trackball and touch events are reported as consumed, so they go no further than these
     * handlers.
     */
    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    /**
     * Does nothing while mShowResult is false. Words are paired by position after splitting on
     * runs of spaces: typed "teh cat" against expected "the cat" gives two pairs, and only
     * "teh"/"the" counts as a wrong word.
     */
    public void showClickResult() {
        if (mShowResult) {
            String userWordStr = mUserClickText.getText().toString();
            String correctWordStr = mCorrectResult.getText().toString();

            Pattern p = Pattern.compile(" +");
            String[] userWord = p.split(userWordStr);
            String[] correctWord = p.split(correctWordStr);

            String s1, t1;
            int length = userWord.length;
            // When the word counts differ, pairing by position would misalign every later word, so
            // the two whole strings are compared as one pair.
            if (userWord.length != correctWord.length) {
                Log.e(LOG_TAG, "token number is not equal. use whole input string!");
                length = 1;
                userWord = new String[1];
                userWord[0] = userWordStr;
                correctWord = new String[1];
                correctWord[0] = correctWordStr;
            }
            Editable.Factory factory = Editable.Factory.getInstance();
            Editable TempUserSpanResult = factory.newEditable("");
            Editable TempCorrectSpanResult = factory.newEditable("");
            int wrongChars = 0;
            int lostChars = 0;

            int allWords = length;
            int wrongWords = 0;

            try {
                File sdDir = null;
                FileWriter fileWriter = null;
                BufferedWriter bufferWriter = null;
                File dataDir = null;
                File wrongFile = null;
                String wrongWord = null;

                sdDir = Environment.getExternalStorageDirectory();

                // This uses external storage if it is writable, otherwise a private file of the
                // same name. Either way the file is overwritten on each call. A file that cannot
                // be opened leaves bufferWriter null, and the words are still compared.
                try {
                    if (sdDir.canWrite()) {
                        dataDir = new File(sdDir, TOUCHPLAYER_DIR);
                        dataDir.mkdirs();
                        Log.i(LOG_TAG, "[NoteEditor::LevenshteinDistance] >> dataDir.exists()= "
                                + dataDir.exists() + " " + dataDir.getPath());
                        wrongFile = new File(dataDir.getPath() + File.separator + "mismatch_words");
                        if (!wrongFile.exists()) {
                            wrongFile.createNewFile();
                        }
                        fileWriter = new FileWriter(wrongFile, false);
                        bufferWriter = new BufferedWriter(fileWriter, 4096);
                    } else {
                        Log.e(LOG_TAG, "mismatch_words CANNOT WRITE TO SD CARD! change to data path.");
                        bufferWriter = new BufferedWriter(new OutputStreamWriter(
                                getBaseContext().openFileOutput("mismatch_words", Activity.MODE_PRIVATE)), 4096);
                    }
                } catch (IOException e) {
                    Log.e(LOG_TAG, "fail to open mismatch_words", e);
                }

                // Each pair gets a leading space and is lowercased, so case differences don't
                // count; LevenshteinDistance drops that space again from its span copies.
                for (int i = 0; i < length; i++) {
                    s1 = " " + correctWord[i].toLowerCase();
                    t1 = " " + userWord[i].toLowerCase();
                    LevenshteinDistance(s1, t1);
                    // LevenshteinDistance returns its counts through the fields, so they are added
                    // up here before the next word overwrites them.
                    wrongChars += mWrongChars;
                    lostChars += mLostChars;
                    if ((mWrongChars > 0) || (mLostChars > 0)) {
                        wrongWords++;
                    }
                    // Every word in both outputs is followed by a space, which adds one char per
                    // word to the length of the correct text.
                    TempUserSpanResult.append(mUserSpanResult);
                    TempUserSpanResult.append(' ');
                    TempCorrectSpanResult.append(mCorrectSpanResult);
                    TempCorrectSpanResult.append(' ');
                    // Only words with a wrong or lost char are written, one line each, numbered
                    // from 1.
                    wrongWord = i + 1 + ":\t predict=" + t1 + ",\t artricle=" + s1;
                    if (bufferWriter != null && ((mWrongChars != 0)||(mLostChars != 0))) {
                        bufferWriter.write(wrongWord);
                        bufferWriter.newLine();
                    }
                }

                if (bufferWriter != null) {
                    bufferWriter.flush();
                    bufferWriter.close();
                }

            } catch (Exception e) {
                Log.e(LOG_TAG, "fail to write mismatch_words", e);
            }

            mWrongChars = wrongChars;
            mLostChars = lostChars;

            // Subtracting the separators leaves the number of expected chars compared: "the cat"
            // becomes "the cat " of length 8, and 8 - 2 = 6.
            int allChars = TempCorrectSpanResult.length() - length;
            // With no correct characters the float division gives NaN instead of throwing.
            float charCorrectRatio = 100 * ((float) ((allChars - mWrongChars - mLostChars)) / allChars);
            // A word counts as wrong if it has any wrong or lost char, so one wrong word out of
            // two gives 50.00%.
            float wordCorrectRatio = 100 * ((float) (allWords - wrongWords) / allWords);

            showResultView();
            // Hides the soft keyboard that is still tied to the input field, which is now hidden.
            InputMethodManager imm = (InputMethodManager) getBaseContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(mUserClickText.getWindowToken(), 0);
            }
            mUserResult.setText(TempUserSpanResult);
            mBaseResult.setText(TempCorrectSpanResult);
            StringBuffer accuracyBuffer = new StringBuffer(String.format("Word:%.2f%%, Char:%.2f%%", wordCorrectRatio, charCorrectRatio));
            // The wrong and lost counts are added to the accuracy text only when they are above
            // zero, and " and" joins them when both are.
            if (mWrongChars > 0) {
                accuracyBuffer.append(String.format("\n%d wrong Words, %d wrong Chars", wrongWords, mWrongChars));
            }
            if (mLostChars > 0) {
                if (mWrongChars > 0) {
                    accuracyBuffer.append("\n and");
                }
                accuracyBuffer.append(String.format(" %d lost", mLostChars));
            }
            
            mAccuracyResult.setText(accuracyBuffer.toString());
            
            // Speed is the length of the expected text divided by the playback seconds: 43 chars
            // in 10000 ms gives 4.30 clicks per sec. setPlaybackTime must be called first.
            double playSecs = (double)mPlaybackTime / 1000.0;

            double clicksPerSec = (double)correctWordStr.length() / playSecs;
            String timeStr = String.format("Playback: %.2f secs\nclicks per sec: %.2f",
                    playSecs, clicksPerSec);
            mTimeResult.setText(timeStr);
            Log.i("ClickerTest", accuracyBuffer.toString() + "\n" + timeStr);
        }
    }

    /**
     * Sets the title to the log name and reads everything behind uri into mClickerLogContent. If
     * the stream can't be opened, the title gets a " (File Not Found)" suffix. After any failure
     * the field keeps the text read so far, which may be empty.
     */
    private void readClickerLog(String name, Uri uri) {
        setTitle(name);

        char[] logChars = new char[READ_BLOCK_SIZE];

        Arrays.fill(logChars, '\0');
        StringBuffer buf = new StringBuffer();
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(
                    this.getContentResolver().openInputStream(uri)));
            int length = 0;
            while ((length = br.read(logChars)) != -1) {
                buf.append(logChars, 0, length);
            }
            br.close();
        } catch (FileNotFoundException e) {
            Log.e(LOG_TAG, e.toString());
            setTitle(name + " (File Not Found)");
        } catch (IOException e) {
            Log.e(LOG_TAG, e.toString());
        }
        mClickerLogContent = buf.toString();
    }

    /**
     * A null argument changes nothing; any other value stores the expected text and turns
     * showClickResult back on.
     */
    public void setCorrectWords(String words) {
        if (words != null) {
            mCorrectResult.setText(words);
            mShowResult = true;
        }
    }

    /**
     * In milliseconds; showClickResult divides it by 1000 to get seconds.
     */
    public void setPlaybackTime(long msecs) {
        mPlaybackTime = msecs;
    }

    public void setUserClickTime(long msecs) {
        mUserClickTime = msecs;
    }

    /**
     * Getters for the values that initSettings loaded.
     */
    public int getSetSpeed() {
        return mSpeed;
    }

    public float getSetShake() {
        return mShake;
    }

    public boolean getSetMoveEvent() {
        return mMoveEvent;
    }

    public boolean getResultStatus() {
        return mShowResult;
    }

    public boolean getClickerLogListStatus() {
        return mShowClickerLogList;
    }

    public String getLogContent() {
        return mClickerLogContent;
    }

    /**
     * Returns the URI parsed in initSettings, as a string.
     */
    public String getLogUri() {
        return mLogUri.toString();
    }

    public boolean getPrediction() {
        return mPrediction;
    }
    // W2W Distance

    private int min3(int a, int b, int c) {
        // Returns the smallest of a, b and c: for (2, 1, 3), a > b and c > b, so the result is 1.
        return (a > b) ? ((c > b) ? b : c) : ((c > a) ? a : c);
    }

    // Wagner/Fischer algorithm to calculate edit distance
    private float LevenshteinDistance(String s, String t) {
        // -1 signals null input; the result fields are then left as they were.
        float percentMatch = -1;
        if ((s == null) || (t == null)) {
            return percentMatch;
        }

        // d[i][j] is the edit distance between the first i chars of s and the first j chars of t.
        int[][] d = new int[s.length() + 1][t.length() + 1];
        int m = s.length();
        int n = t.length();

        // Turning a prefix of length i into an empty string takes i deletions, and building a
        // prefix of length j from nothing takes j insertions.
        for (int i = 0; i <= m; i++)
            d[i][0] = i;

        for (int j = 0; j <= n; j++)
            d[0][j] = j;

        // Each cell takes the cheapest of three moves, and a matching char makes the diagonal move
        // free.
        for (int i = 1; i <= m; i++) {
            for (int j = 1; j <= n; j++) {
                int cost = (s.charAt(i - 1) == t.charAt(j - 1)) ? 0 : 1;
                d[i][j] = min3(d[i-1][j] + 1,             // deletion
                               d[i][j-1] + 1,             // insertion
                               d[i-1][j-1] + cost);       // substitution
            }
        }

        // Backtrack to find the char pair types.
        int i = m;
        int j = n;
        int type = TYPE_EQUAL;
        char sc = 0;
        char tc = 0;
        // The walk takes at most m + n steps and adds one node per step, going from the ends of
        // the strings back to their starts.
        List<DistanceNode> nodes = new ArrayList<DistanceNode>(m + n + 1);
        while(i > 0 && j > 0)
        {
            sc = s.charAt(i - 1);
            tc = t.charAt(j - 1);
            // A diagonal step is EQUAL or SUBSTITUTION, depending on whether the two chars match.
            type = (sc == tc) ? TYPE_EQUAL : TYPE_SUBSTITUTION;
            int deletion = d[i-1][j];
            int substitution = d[i-1][j-1];
            int insertion = d[i][j-1];

            // Ties favour the diagonal step, then insertion over deletion. Insertion is an extra
            // char in t, the typed text; deletion is a char of s, the expected text, that t lacks;
            // the node gets a space on the side that has no char. For " the" against " teh" every
            // step is diagonal: (e,h) and (h,e) are substitutions, then (t,t) and the two leading
            // spaces are equal.
            if(deletion >= substitution)
            {
                if(substitution > insertion)
                {
                    type = TYPE_INSERTION;
                    sc = ' ';
                    j-=1;
                }
                else
                {
                    i-=1;
                    j-=1;
                }
            }
            else if(deletion > insertion)
            {
                type = TYPE_INSERTION;
                sc = ' ';
                j-=1;
            }
            else
            {
                type = TYPE_DELETION;
                tc = ' ';
                i-=1;
            }

            DistanceNode node = new DistanceNode(sc, tc, type);
            nodes.add(node);

        }

        int nCount = nodes.size();
        // The span copies drop the leading space that showClickResult adds, so index 0 in each is
        // the first char of the word.
        mUserSpanResult = new SpannableString(t.subSequence(1, t.length()));
        mCorrectSpanResult = new SpannableString(s.subSequence(1, s.length()));
        mWrongChars = 0;
        mLostChars = 0;

        DistanceNode tNode = null;
        int ui = 0;
        int ci = 0;
        // The last node added is the step that pairs the two leading spaces, so the loop skips it
        // and walks the rest from the start of the strings. ui and ci are the current positions in
        // the typed and expected copies.
        for(int n1=nCount-2; n1 >= 0; n1--)
        {
            tNode = nodes.get(n1);
            switch(tNode.type)
            {
            // EQUAL moves both positions on without marking anything.
            default:
                ui++;
                ci++;
                break;
            // An extra typed char is marked in the user copy only and counts as wrong.
            case TYPE_INSERTION:
                mUserSpanResult.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), ui, ui+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                mUserSpanResult.setSpan(new ForegroundColorSpan(0xffeacc27), ui, ui+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ui++;
                mWrongChars++;
                break;
            // An expected char missing from the typed text is marked in the correct copy only and
            // counts as lost.
            case TYPE_DELETION:
                mCorrectSpanResult.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), ci, ci+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                mCorrectSpanResult.setSpan(new ForegroundColorSpan(0xff0b78f3), ci, ci+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ci++;
                mLostChars++;
                break;
            // A mismatched pair is marked in both copies; in the " the"/" teh" trace this happens
            // at positions 1 and 2, which gives two wrong chars.
            case TYPE_SUBSTITUTION:
                mUserSpanResult.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), ui, ui+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                mUserSpanResult.setSpan(new ForegroundColorSpan(0xffff000c), ui, ui+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                mCorrectSpanResult.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), ci, ci+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                mCorrectSpanResult.setSpan(new ForegroundColorSpan(0xff00ff00), ci, ci+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ui++;
                ci++;
                mWrongChars++;
                break;
            }
        }

        // The share of expected chars that are neither wrong nor lost: for "the" against "teh" it
        // is 100 * (3 - 2) / 3, about 33.3. Extra typed chars also lower it, because they count as
        // wrong.
        int allChars = mCorrectSpanResult.length();
        percentMatch = 100 * ((float) ((allChars - mWrongChars - mLostChars)) / allChars);

        return percentMatch;
    }

    /**
     * One step of the alignment: the char taken from each string, or a space on the side that has
     * none, and its TYPE_ value.
     */
    class DistanceNode {

        char s;
        char t;
        int type;

        DistanceNode(char sc, char tc, int tp) {
            s = sc;
            t = tc;
            type = tp;
        }
    }


}
