package com.google.firebase.heartbeatinfo;

import android.content.Context;

/**
 * Keeps the dates of the last SDK and global heartbeats; the bookkeeping is firebase-common's
 * HeartBeatInfoStorage, which sends each kind at most once a day.
 */
class HeartbeatStorage {

  private final HeartBeatInfoStorage storage;

  private HeartbeatStorage(HeartBeatInfoStorage storage) {
    this.storage = storage;
  }

  static HeartbeatStorage getInstance(Context context) {
    return new HeartbeatStorage(HeartBeatInfoStorage.getInstance(context));
  }

  boolean shouldSendSdkHeartbeat(String sdkName, long millis) {
    return storage.shouldSendSdkHeartBeat(sdkName, millis);
  }

  boolean shouldSendGlobalHeartbeat(long millis) {
    return storage.shouldSendGlobalHeartBeat(millis);
  }
}
