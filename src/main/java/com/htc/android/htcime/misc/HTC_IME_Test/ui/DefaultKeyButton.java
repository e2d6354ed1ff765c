/*
 * A text view that behaves as a key button. Touch and trackball actions drive a pressed state,
 * which swaps in the configured key-down, key-up or disabled colors and backgrounds. The button
 * reports down, up and press callbacks to one listener. Releasing while still pressed reports a
 * press. With long press or auto press enabled, a down also schedules delayed messages on an inner
 * handler. Handling those messages reports further presses and reschedules auto repeat, until a
 * release or a move off the key removes whatever is still pending.
 */
package com.htc.android.htcime.misc.HTC_IME_Test.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

public class DefaultKeyButton extends TextView
{
    /**
     * Message codes for the inner handler; the removal calls use them to drop pending long-press
     * and auto-repeat messages.
     */
    private static int MSG_LONG_PRESS_DETECT = 1;
    private static int MSG_AUTO_PRESS = 2;
    
    /**
     * Delays in milliseconds: a long press fires 1000 ms after the down, auto repeat starts 2000
     * ms after the down (or after a long press fires), then repeats every 200 ms.
     */
    private static int LONG_PRESS_DELAY_TIME = 1000;
    private static int AUTO_PRESS_FIRST_DELAY_TIME = 2000;
    private static int AUTO_PRESS_DELAY_TIME = 200;

    /**
     * Single receiver of down, up and press callbacks; while null, events still change the pressed
     * state but nothing is reported.
     */
    private OnDefaultKeyButtonListener mOnKeyButtonListener = null;

    /**
     * Looks for each state; a null drawable or a color of 0 means that state keeps whatever is
     * currently shown, so 0 itself can never be applied as a state color.
     */
    private Drawable mKeyUpBackground = null;
    private Drawable mKeyDownBackground = null;
    private Drawable mKeyDisableBackground = null;
    
    private int mKeyUpTextColor = 0;
    private int mKeyDownTextColor = 0;
    private int mKeyDisableTextColor = 0;
    
    private boolean mEnableLongPress = false;
    private boolean mEnableAutoPress = false;

    private KeyButtonHandler mKeyButtonHandler = new KeyButtonHandler();
    /**
     * Last scheduled message and its uptime target, rewritten each time a message is scheduled.
     */
    private Message mMsg = null;
    private long mNextTime = 0;
    
    public DefaultKeyButton(Context context)
    {
        this(context, null);
    }

    public DefaultKeyButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setOnKeyButtonListener(OnDefaultKeyButtonListener l)
    {
        mOnKeyButtonListener = l;
    }

    /**
     * Also applies the color at once, since key-up is the resting look; the down and disabled
     * setters only store values until setPressed or setEnabled uses them.
     */
    public void setKeyUpTextColor(int color)
    {
        mKeyUpTextColor = color;
        setTextColor(color);
    }
    
    public void setKeyDownTextColor(int color)
    {
        mKeyDownTextColor = color;
    }

    public void setKeyDisableTextColor(int color)
    {
        mKeyDisableTextColor = color;
    }
    
    public void setKeyUpBackground(Drawable img)
    {
        mKeyUpBackground = img;
        setBackgroundDrawable(img);
    }
    
    public void setKeyDownBackground(Drawable img)
    {
        mKeyDownBackground = img;
    }

    public void setKeyDisableBackground(Drawable img)
    {
        mKeyDisableBackground = img;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // A disabled button still consumes every event, since true is returned either way, but it
        // changes no state and notifies nobody.
        if (isEnabled())
        {
            // Pressed state
            int action = event.getAction();
            switch (action)
            {
                case MotionEvent.ACTION_DOWN:
                    if (mOnKeyButtonListener != null)
                    {
                        mOnKeyButtonListener.onKeyButtonDown(this);
                    }
                    // Long press takes precedence: with both flags set only the long-press message
                    // is scheduled here, and auto repeat is chained from it in the handler.
                    if (mEnableLongPress)
                    {
                        mMsg = mKeyButtonHandler.obtainMessage(MSG_LONG_PRESS_DETECT);
                        // Uses uptime, the handler's clock: a down at uptime 5000 schedules the
                        // long press for 6000.
                        mNextTime = SystemClock.uptimeMillis() + LONG_PRESS_DELAY_TIME;
                        mKeyButtonHandler.sendMessageAtTime(mMsg, mNextTime);
                    }
                    else if (mEnableAutoPress)
                    {
                        mMsg = mKeyButtonHandler.obtainMessage(MSG_AUTO_PRESS);
                        mNextTime = SystemClock.uptimeMillis() + AUTO_PRESS_FIRST_DELAY_TIME;
                        mKeyButtonHandler.sendMessageAtTime(mMsg, mNextTime);
                    }
                    setPressed(true);
                    break;
                
                case MotionEvent.ACTION_UP:
                    // A press is reported only if the key is still pressed; a move outside the
                    // slop area has already cleared that state.
                    if (isPressed())
                    {
                        clickButton();
                    }
                    if (mOnKeyButtonListener != null)
                    {
                        mOnKeyButtonListener.onKeyButtonUp(this);
                    }
                    // remove msg
                    mKeyButtonHandler.removeMessages(MSG_LONG_PRESS_DETECT);
                    mKeyButtonHandler.removeMessages(MSG_AUTO_PRESS);
                    setPressed(false);
                    break;
                
                case MotionEvent.ACTION_MOVE:
                	final int x = (int) event.getX(); 
                	final int y = (int) event.getY();
                	// Bounds are widened by the touch slop on every side: for a 100 px wide key
                	// and a slop of 8, x from -8 to 107 counts as inside.
                	int slop = ViewConfiguration.getTouchSlop(); 
                	if (x >= 0 - slop && x < getWidth() + slop 
                			&& y >= 0 - slop && y < getHeight() + slop) 
                	{
                		// Coming back inside re-presses the key but does not reschedule the
                		// removed messages, so long press and auto repeat stay off for the rest of
                		// this gesture.
                		if (!isPressed()) 
                		{
                			setPressed(true); 
                		} 
                	} 
                	else if (isPressed()) 
                	{
                		setPressed(false); 
                		// remove msg
                		mKeyButtonHandler.removeMessages(MSG_LONG_PRESS_DETECT);
                		mKeyButtonHandler.removeMessages(MSG_AUTO_PRESS);
                	}
                	break;
                
                case MotionEvent.ACTION_CANCEL:
                    setPressed(false);
                    break;
            }
        }
        return true;
    }
    
    /**
     * Trackball counterpart of onTouchEvent, fed an action code by the caller; it has no bounds
     * check, so any move, like a cancel, releases the key and drops its pending messages.
     */
    public void onTrackballEvent(int action)
    {
        if (isEnabled())
        {
            switch (action)
            {
                case MotionEvent.ACTION_DOWN:
                    if (mOnKeyButtonListener != null)
                    {
                        mOnKeyButtonListener.onKeyButtonDown(this);
                    }
                    if (mEnableLongPress)
                    {
                        mMsg = mKeyButtonHandler.obtainMessage(MSG_LONG_PRESS_DETECT);
                        mNextTime = SystemClock.uptimeMillis() + LONG_PRESS_DELAY_TIME;
                        mKeyButtonHandler.sendMessageAtTime(mMsg, mNextTime);
                    }
                    else if (mEnableAutoPress)
                    {
                        mMsg = mKeyButtonHandler.obtainMessage(MSG_AUTO_PRESS);
                        mNextTime = SystemClock.uptimeMillis() + AUTO_PRESS_FIRST_DELAY_TIME;
                        mKeyButtonHandler.sendMessageAtTime(mMsg, mNextTime);
                    }
                    setPressed(true);
                    break;
                
                case MotionEvent.ACTION_UP:
                    if (isPressed())
                    {
                        clickButton();
                    }
                    if (mOnKeyButtonListener != null)
                    {
                        mOnKeyButtonListener.onKeyButtonUp(this);
                    }
                    // remove msg
                    mKeyButtonHandler.removeMessages(MSG_LONG_PRESS_DETECT);
                    mKeyButtonHandler.removeMessages(MSG_AUTO_PRESS);
                    setPressed(false);
                    break;
                
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_MOVE:
                    if (isPressed())
                    {
                        setPressed(false);
                        // remove msg
                        mKeyButtonHandler.removeMessages(MSG_LONG_PRESS_DETECT);
                        mKeyButtonHandler.removeMessages(MSG_AUTO_PRESS);
                    }
                    break;
            }
        }
    }
    
    /**
     * Swaps in the down or up look before passing the state on, so the touch and trackball paths
     * and every other caller get matching visuals.
     */
    @Override
    public void setPressed(boolean pressed)
    {
        if (pressed)
        {
            if (mKeyDownTextColor != 0)
            {
                setTextColor(mKeyDownTextColor);
            }
            if (mKeyDownBackground != null) 
            {
                setBackgroundDrawable(mKeyDownBackground);
            }
        }
        else
        {
            if (mKeyUpTextColor != 0)
            {
                setTextColor(mKeyUpTextColor);
            }
            if (mKeyUpBackground != null)
            {
                setBackgroundDrawable(mKeyUpBackground);
            }
        }
        super.setPressed(pressed);
    }
    
    /**
     * Enabling restores the key-up look, not a pressed look, whatever the pressed state is.
     */
    @Override
    public void setEnabled(boolean enable)
    {
        if (enable)
        {
            if (mKeyUpTextColor != 0)
            {
                setTextColor(mKeyUpTextColor);
            }
            if (mKeyUpBackground != null)
            {
                setBackgroundDrawable(mKeyUpBackground);
            }
        }
        else
        {
            if (mKeyDisableTextColor != 0)
            {
                setTextColor(mKeyDisableTextColor);
            }
            if (mKeyDisableBackground != null)
            {
                setBackgroundDrawable(mKeyDisableBackground);
            }
        }
        super.setEnabled(enable);
    }

    /**
     * Every press, whether from a release, a long press or an auto repeat, reaches the listener
     * through here.
     */
    private void clickButton()
    {
        if (mOnKeyButtonListener != null)
        {
            mOnKeyButtonListener.onKeyPress(this);
        }
    }
    
    /**
     * Created with the default constructor, so it runs on the thread that built the button, and
     * callbacks arrive there.
     */
    private class KeyButtonHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == MSG_LONG_PRESS_DETECT)
            {
                // A long press reports one press at once; if auto repeat is also on, repeats begin
                // 2000 ms later, and a later release while pressed reports one more press.
                clickButton();
                if (mEnableAutoPress)
                {
                    mMsg = mKeyButtonHandler.obtainMessage(MSG_AUTO_PRESS);
                    mNextTime = SystemClock.uptimeMillis() + AUTO_PRESS_FIRST_DELAY_TIME;
                    mKeyButtonHandler.sendMessageAtTime(mMsg, mNextTime);
                }
            }
            else if (msg.what == MSG_AUTO_PRESS)
            {
                // Each repeat reports a press and schedules the next 200 ms later, about five
                // presses a second, until a release or move-out removes the message.
                clickButton();
                mMsg = mKeyButtonHandler.obtainMessage(MSG_AUTO_PRESS);
                mNextTime = SystemClock.uptimeMillis() + AUTO_PRESS_DELAY_TIME;
                mKeyButtonHandler.sendMessageAtTime(mMsg, mNextTime);
            }
        }
    }
    
}
