/*
 * Fits y = alpha + beta * x by least squares over running sums, where every addPoint call
 * multiplies older sums by decay, so recent points weigh more.
 */
package com.htc.android.htcime.misc.clicker;

class LineFit {
    private float sx2 = 0;
    private float sxy = 0;
    private float sy = 0;
    private float sx = 0;
    private float n = 0;
    
    private float decay;
    
    LineFit(float decay){
        this.decay = decay;
    }
    
    void getAlphaBeta(float[] values) {
        // Needs at least two distinct x values; otherwise denom is zero.
        float denom = n * sx2 - sx * sx;
        float beta = (n * sxy - sx * sy) / denom;
        float alpha = (sy - sx * beta) / n;
        values[0] = alpha;
        values[1] = beta;
    }
    
    void addPoint(float x, float y) {
        n = n * decay + 1;
        sx = sx * decay + x;
        sy = sy * decay + y;
        sxy = sxy * decay + x * y;
        sx2 = sx2 * decay + x * x;
    }
}
