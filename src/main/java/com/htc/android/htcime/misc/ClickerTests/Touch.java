/*
 * Holds one recorded touch point; the first constructor serves the new log format and takes ch
 * from keyVal, the second serves the old format with positions and offsets.
 */
package com.htc.android.htcime.misc.ClickerTests;

class Touch {
  long timestamp;
  float tx, ty;
  String keyVal = "";
  int direction;
  float x, y;
  float dx, dy;
  char ch;
  
  Touch(int direction, String keyVal, float tx, float ty, long timestamp) {
    this.direction = direction;
    this.keyVal = keyVal;
    // Throws on an empty keyVal, which fails the log being parsed.
    ch = keyVal.charAt(0);
    this.tx = tx;
    this.ty = ty;
    this.timestamp =timestamp;
  }
  
  Touch(long timestamp, 
      int direction,
      float tx,
      float ty,
      float x, 
      float y,
      char ch, 
      float dx, 
      float dy) {
    this.timestamp = timestamp;
    this.direction = direction;
    this.x = x;
    this.y = y;
    this.tx = tx;
    this.ty = ty;
    this.ch = ch;
    this.dx = dx;
    this.dy = dy;
  }
  
}
