/*
 * Reports which heartbeats are due for an SDK as a code from NONE to COMBINED, with integer values
 * 0 to 3.
 */
package com.google.firebase.heartbeatinfo;

public interface HeartbeatInfo {

  enum HeartbeatCode {
    NONE(0),

    SDK(1),

    GLOBAL(2),

    COMBINED(3);

    private final int code;

    HeartbeatCode(int code) {
      this.code = code;
    }

    public int getValue() {
      return code;
    }
  }

  HeartbeatCode getHeartbeatCode(String sdkName);
}
