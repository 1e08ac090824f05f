package com.wellerix.csd.descriptors;

import java.util.Map;

/**
 * The distributed file system a service provides.
 */
public interface LegacyProvidesDfs {

  /** How the server runs storage operations on the file system. */
  interface StorageOperationsInvocationDescriptor {

    /** Environment of the storage operations, interpolated with the role's variables. */
    Map<String, String> getEnvironmentVariables();
  }

  /** The URI of the file system, interpolated with the service's variables. */
  String getFileSystemUri();

  /** Role type of the roles that provide the file system. */
  String getRoleName();

  /** The role's web interface, interpolated like the URI. */
  String getWebInterface();

  StorageOperationsInvocationDescriptor getStorageOperationsInvocation();
}
