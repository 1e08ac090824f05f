package com.wellerix.cmon;

import com.google.common.base.Preconditions;

/**
 * Names of contexts below hosts and roles: the name of the host or role, a colon, and the name of
 * the part (disk, directory, filesystem, network interface), e.g. "host1:sda".
 */
public class ContextNameUtils {
  private static final char SEPARATOR = ':';

  private ContextNameUtils() {
  }

  public static String getRoleDirectoryContextName(String roleName, String directory) {
    return Preconditions.checkNotNull(roleName) + SEPARATOR + Preconditions.checkNotNull(directory);
  }

  public static String getDiskNameFromContextName(String contextName) {
    return partName(contextName);
  }

  public static String getDirectoryNameFromContextName(String contextName) {
    return partName(contextName);
  }

  public static String getFilesystemNameFromContextName(String contextName) {
    return partName(contextName);
  }

  public static String getNetworkInterfaceNameFromContextName(String contextName) {
    return partName(contextName);
  }

  private static String partName(String contextName) {
    int i = contextName.indexOf(SEPARATOR);
    Preconditions.checkArgument(i >= 0, "Invalid context name %s", contextName);
    return contextName.substring(i + 1);
  }
}
