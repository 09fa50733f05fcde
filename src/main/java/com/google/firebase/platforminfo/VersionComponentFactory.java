/*
 * Factory behind the VersionProvider form of LibraryVersionComponents.create. It keeps the library
 * name and the provider. When the container builds the component, it passes the container's
 * Context to the provider and wraps the name and the returned version in a LibraryVersion.
 */
package com.google.firebase.platforminfo;

import android.content.Context;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

final class VersionComponentFactory implements ComponentFactory {

  private final String libraryName;
  private final LibraryVersionComponents.VersionProvider versionProvider;

  private VersionComponentFactory(String name, LibraryVersionComponents.VersionProvider provider) {
    libraryName = name;
    this.versionProvider = provider;
  }

  public static ComponentFactory create(String name, LibraryVersionComponents.VersionProvider provider) {
    return new VersionComponentFactory(name, provider);
  }

  @Override
  public Object create(ComponentContainer container) {
    return LibraryVersion.create(libraryName, versionProvider.getVersion(container.get(Context.class)));
  }
}
