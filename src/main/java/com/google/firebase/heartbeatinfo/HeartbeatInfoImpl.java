/*
 * Decides which heartbeat code to report by asking storage whether an SDK heartbeat and a global
 * heartbeat are due at the current time. The public constructor defers creating the storage until
 * the first query. component() declares the Context and consumer-set dependencies that
 * HeartbeatFactory reads to build an instance.
 */
package com.google.firebase.heartbeatinfo;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;
import com.google.firebase.components.Lazy;
import com.google.firebase.inject.Provider;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class HeartbeatInfoImpl implements HeartbeatInfo {

  /**
   * Gives the worker thread a fixed name so it can be recognised among the process's threads.
   */
  private static final ThreadFactory THREAD_FACTORY =
      runnable -> new Thread(runnable, "heartbeat-information-executor");

  private Provider<HeartBeatInfoStorage> storageProvider;

  /**
   * Storage is wrapped in a Lazy, so HeartBeatInfoStorage.getInstance runs only on the first
   * getHeartbeatCode call and not at construction.
   */
  HeartbeatInfoImpl(Context context, Set<HeartbeatConsumer> heartbeatClientSet) {
    // The executor has zero core threads and at most one thread, which stops after 30 idle
    // seconds; the unbounded queue makes extra tasks wait instead of starting more threads.
    this(
        new Lazy<>(() -> HeartBeatInfoStorage.getInstance(context)),
        heartbeatClientSet,
        new ThreadPoolExecutor(
            0,
            1,
            30L,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(),
            THREAD_FACTORY));
  }

  HeartbeatInfoImpl(
      Provider<HeartBeatInfoStorage> storageProvider, Set<HeartbeatConsumer> heartbeatClientSet, Executor workerExecutor) {
    this.storageProvider = storageProvider;
  }

  @Override
  public HeartbeatCode getHeartbeatCode(String sdkName) {
    // Both checks use one timestamp, so the SDK and global decisions refer to the same instant.
    long now = System.currentTimeMillis();

    // Both queries run on every call, even when the first one returns true.
    boolean isNewSdkHeartbeat = storageProvider.get().shouldSendSdkHeartBeat(sdkName, now);

    boolean isNewGlobalHeartbeat = storageProvider.get().shouldSendGlobalHeartBeat(now);

    // Example: if both are due the result is COMBINED; if only the global heartbeat is due it is
    // GLOBAL.
    if (isNewSdkHeartbeat && isNewGlobalHeartbeat) {
      return HeartbeatCode.COMBINED;
    } else if (isNewGlobalHeartbeat) {
      return HeartbeatCode.GLOBAL;
    } else if (isNewSdkHeartbeat) {
      return HeartbeatCode.SDK;
    } else {
      return HeartbeatCode.NONE;
    }
  }

  /**
   * Registers under HeartbeatInfo with a required Context and a HeartbeatConsumer set, which are
   * exactly what HeartbeatFactory.create reads from the container.
   */
  public static Component<HeartbeatInfo> component() {
    return Component.builder(HeartbeatInfo.class)
        .add(Dependency.required(Context.class))
        .add(Dependency.setOf(HeartbeatConsumer.class))
        .factory(HeartbeatFactory.getInstance())
        .build();
  }
}
