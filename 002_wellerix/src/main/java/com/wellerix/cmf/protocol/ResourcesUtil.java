package com.wellerix.cmf.protocol;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;

/**
 * Makes the resources of a process: each is a {@link ResourceUnion} with exactly one member set.
 */
public final class ResourcesUtil {

  /** The resource limits of a process that the agent sets. */
  public enum RLimitType {
    /** Open file descriptors. */
    FDS,
    /** Locked memory, in bytes. */
    MEMLOCK
  }

  private static final Splitter WHITESPACE = Splitter.onPattern("\\s+").omitEmptyStrings();

  private ResourcesUtil() {
  }

  public static ResourceUnion newDirectoryResource(String path, String user, String group,
      int mode) {
    return directory(new DirectoryResource(path, user, group, mode));
  }

  /** A log directory, which the server also shows in the role's log list. */
  public static ResourceUnion newLogDirectoryResource(String path, String user, String group,
      int mode) {
    return directory(new LogDirectoryResource(path, user, group, mode));
  }

  public static ResourceUnion newHeapDumpDirectoryResource(String path, String user,
      String group, int mode) {
    return directory(new HeapDumpDirectoryResource(path, user, group, mode));
  }

  public static ResourceUnion newStacksDirectoryResource(String path, String user,
      String group, int mode) {
    return directory(new StacksDirectoryResource(path, user, group, mode));
  }

  private static ResourceUnion directory(DirectoryResource dir) {
    ResourceUnion ru = new ResourceUnion();
    ru.setDirectory(dir);
    return ru;
  }

  public static ResourceUnion newTcpListenResource(String bindAddress, int port) {
    ResourceUnion ru = new ResourceUnion();
    ru.setTcpListen(new TcpListenResource(bindAddress, port));
    return ru;
  }

  /** CPU shares; dynamic: the agent changes them while the process runs. */
  public static ResourceUnion newCPUResource(long shares) {
    ResourceUnion ru = new ResourceUnion();
    ru.setCpu(new CPUResource(shares));
    ru.setDynamic(true);
    return ru;
  }

  /** I/O weight; dynamic like the CPU shares. */
  public static ResourceUnion newIOResource(long weight) {
    ResourceUnion ru = new ResourceUnion();
    ru.setIo(new IOResource(weight));
    ru.setDynamic(true);
    return ru;
  }

  public static ResourceUnion newMemoryResource(long softLimit, long hardLimit) {
    ResourceUnion ru = new ResourceUnion();
    ru.setMemory(new MemoryResource(softLimit, hardLimit));
    return ru;
  }

  /** The limits by their type; a type left out is not set by the agent. */
  public static ResourceUnion newRLimitsResource(Map<RLimitType, Long> limits) {
    ResourceUnion ru = new ResourceUnion();
    ru.setRlimits(new RLimitsResource(limits.get(RLimitType.FDS),
        limits.get(RLimitType.MEMLOCK)));
    return ru;
  }

  /** A file that the agent installs at path from source. */
  public static ResourceUnion newInstalledFileResource(String path, String source, String user,
      String group, int mode) {
    ResourceUnion ru = new ResourceUnion();
    ru.setInstall(new InstalledFileResource(path, user, group, mode, source));
    return ru;
  }

  /** A cgroup of its own under dir for the CPU of the process's children. */
  public static ResourceUnion newNamedCPUResource(String dir, String user, String group,
      int mode, long shares) {
    ResourceUnion ru = new ResourceUnion();
    ru.setNamedCpu(new NamedCPUResource(dir, user, group, mode, shares));
    return ru;
  }

  public static ResourceUnion newNamedCGroupResourceCpu(String dir, String user, String group,
      int mode, long shares) {
    return namedCGroup(new NamedCGroupResource("cpu", dir, user, group, mode, shares));
  }

  public static ResourceUnion newNamedCGroupResourceDevices(String dir, String user,
      String group, int mode) {
    return namedCGroup(new NamedCGroupResource("devices", dir, user, group, mode, null));
  }

  private static ResourceUnion namedCGroup(NamedCGroupResource resource) {
    ResourceUnion ru = new ResourceUnion();
    ru.setNamedResource(resource);
    return ru;
  }

  /**
   * The custom cgroups of a process from their setting: whitespace separated name:value tokens,
   * for instance "cpu:/custom/cpu blkio:/custom/io". The value runs to the end of the token.
   */
  public static List<ResourceUnion> newCustomCGResourceList(String value) {
    ImmutableList.Builder<ResourceUnion> resources = ImmutableList.builder();
    for (String token : WHITESPACE.split(value)) {
      int colon = token.indexOf(':');
      Preconditions.checkArgument(colon > 0, "Expected name:value, found '%s'", token);
      ResourceUnion ru = new ResourceUnion();
      ru.setCustomResource(
          new CustomCGroupResource(token.substring(0, colon), token.substring(colon + 1)));
      resources.add(ru);
    }
    return resources.build();
  }
}
