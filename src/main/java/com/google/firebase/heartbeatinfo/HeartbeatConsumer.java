package com.google.firebase.heartbeatinfo;

/**
 * Marker for components that consume heartbeats; HeartbeatInfoImpl takes the set of them.
 */
public interface HeartbeatConsumer {}
