/*
 * Produces a user-agent string of space-separated name/version pairs. Pairs from the container's
 * LibraryVersion set are formatted once, at construction. Pairs from the global registrar are
 * formatted again on every request and appended after a space.
 */
package com.google.firebase.platforminfo;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

public class UserAgentPublisherImpl implements UserAgentPublisher {

  private final GlobalLibraryVersionRegistrar globalRegistrar;
  private final String userAgent;

  UserAgentPublisherImpl(Set<LibraryVersion> libraries, GlobalLibraryVersionRegistrar globalRegistrar) {
    this.userAgent = buildUserAgent(libraries);
    this.globalRegistrar = globalRegistrar;
  }

  public static Component<UserAgentPublisher> component() {
    return Component.builder(UserAgentPublisher.class).add(Dependency.setOf(LibraryVersion.class)).factory(UserAgentPublisherFactory.getInstance()).build();
  }

  @Override
  public String getUserAgent() {
    // With nothing registered globally, the cached string is returned as is, with no trailing
    // space.
    if (globalRegistrar.getRegisteredVersions().isEmpty()) {
      return userAgent;
    }
    return userAgent + ' ' + buildUserAgent(globalRegistrar.getRegisteredVersions());
  }

  private static String buildUserAgent(Set<LibraryVersion> libraries) {
    StringBuilder sb = new StringBuilder();
    Iterator<LibraryVersion> iterator = libraries.iterator();
    while (iterator.hasNext()) {
      LibraryVersion library = iterator.next();
      sb.append(library.getLibraryName()).append('/').append(library.getVersion());
      // A space goes only between pairs: {a/1, b/2} gives "a/1 b/2", and an empty set gives an
      // empty string.
      if (iterator.hasNext()) {
        sb.append(' ');
      }
    }
    return sb.toString();
  }
}
