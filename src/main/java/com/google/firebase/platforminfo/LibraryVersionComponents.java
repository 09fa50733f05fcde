/*
 * Builds components that add a LibraryVersion to the container's LibraryVersion set, using either
 * a fixed version string or a version that a VersionProvider computes from the Context when the
 * component is created.
 */
package com.google.firebase.platforminfo;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

public class LibraryVersionComponents {

  public static Component<?> create(String library, String version) {
    return Component.intoSet(LibraryVersion.create(library, version), LibraryVersion.class);
  }

  public static Component<?> create(String library, VersionProvider<Context> provider) {
    return Component.intoSetBuilder(LibraryVersion.class)
        .add(Dependency.required(Context.class))
        .factory(VersionComponentFactory.create(library, provider))
        .build();
  }

  public interface VersionProvider<T> {
    String getVersion(T t);
  }
}
