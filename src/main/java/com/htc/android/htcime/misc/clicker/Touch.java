/*
 * Holds one target key character with its centre x and y, plus four parallel vectors that each
 * touched call extends at the same index; toString joins those samples into one text record.
 */
package com.htc.android.htcime.misc.clicker;

import java.util.Vector;

// keychar, x, y
class Touch {
    Vector<Long> timestamp = new Vector<Long>(10);
    Vector<Integer> action = new Vector<Integer>(10);
    Vector<Float> tx = new Vector<Float>(10);
    Vector<Float> ty = new Vector<Float>(10);
    /**
     * Indexed by the MotionEvent action code, where DOWN is 0, UP is 1 and MOVE is 2.
     */
    char[] motionEventType = {'D', 'U', 'M'}; // ACTION_DOWN, ACTION_UP, ACTION_MOVE
    char ch;
    float x;
    float y;
    
    Touch(char ch, float x, float y) {
        super();
        this.ch = ch;
        this.x = x;
        this.y = y;
    }
    
    void touched(int action, float x, float y) {
        timestamp.add(System.currentTimeMillis());
        this.action.add(action);
        tx.add(x);
        ty.add(y);
    }

    void touched(int action, float x, float y, long t) {
        timestamp.add(t);
        this.action.add(action);
        tx.add(x);
        ty.add(y);
    }
    
    public String toString(float startX, float startY) {
        StringBuffer sb = new StringBuffer();
        for (int i =0; i<timestamp.size(); i++) {
            float rawTx = tx.get(i)+startX;
            float rawTy = ty.get(i)+startY;
            // Each sample is shifted by startX and startY, e.g. ty 40 with startY 600 prints
            // 640.0; samples are joined by ", /, ".
            String tmp = motionEventType[action.get(i)] + ",\t" + ch + ",\t"+ rawTx + ",\t" + rawTy + ",\t" + timestamp.get(i);
            if (i+1<timestamp.size()) {
                tmp += ", /, ";
            }
            sb.append(tmp);
        }
        return sb.toString();
    }
}
