/*
 * Singleton component factory that builds the heartbeat implementation from the container's
 * application Context and its set of HeartbeatConsumer instances.
 */
package com.google.firebase.heartbeatinfo;

import android.content.Context;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

final class HeartbeatFactory implements ComponentFactory {
  /**
   * Holds no state, so getInstance reuses one shared instance.
   */
  private static final HeartbeatFactory INSTANCE = new HeartbeatFactory();

  private HeartbeatFactory() {}

  public static ComponentFactory getInstance() {
    return INSTANCE;
  }

  @Override
  public Object create(ComponentContainer container) {
    return new HeartbeatInfoImpl(container.get(Context.class), container.setOf(HeartbeatConsumer.class));
  }
}
