/*
 * Records the ports, paths and memory reservations that roles claim on one host, as three
 * append-only lists. Each entry is built by an add method from a role, a description and a value.
 * sum appends another instance's entries without removing duplicates. Equality for each resource
 * kind is by role, description and its own value.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbRole;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * The resources that can be allocated on a host.
 */
public class HostResources {

  /**
   * Information that is common to all possible resources.
   */
  public static abstract class BasicResource {
    /**
     * Package-private and without setters, so only the add methods in this class fill in role and
     * description.
     */
    DbRole role;
    String description;

    public DbRole getRole() {
      return role;
    }

    public String getDescription() {
      return description;
    }

    protected MoreObjects.ToStringHelper toStringHelper() {
     return MoreObjects.toStringHelper(this)
        .add("role", role)
        .add("description", description);
    }

    @Override
    public String toString() {
      return toStringHelper().toString();
    }

    @Override
    public int hashCode() {
      // Subclasses fold this hash into their own, so two resources with the same role and
      // description but different values hash differently.
      return Objects.hashCode(role, description);
    }

    @Override
    public boolean equals(final Object other) {
      if (!(other instanceof BasicResource)) {
        return false;
      }

      BasicResource that = (BasicResource) other;
      // Null-safe on both fields.
      return Objects.equal(this.role, that.role) &&
        Objects.equal(this.description, that.description);
    }
  }

  /**
   * A port number.
   */
  public static class PortResource extends BasicResource {
    int port;

    public int getPort() {
      return port;
    }

    @Override
    public String toString() {
      return super.toStringHelper().add("port", port).toString();
    }

    @Override
    public int hashCode() {
      return Objects.hashCode(super.hashCode(), port);
    }

    @Override
    public boolean equals(final Object other) {
      // The superclass check rejects anything that is not a BasicResource, and the following check
      // rejects other subclasses. So a PortResource never equals a PathResource with the same role
      // and description.
      if (!super.equals(other)) {
        return false;
      }

      if (!(other instanceof PortResource)) {
        return false;
      }

      PortResource that = (PortResource) other;
      return Objects.equal(this.port, that.port);
    }
  }

  /**
   * A path.
   */
  public static class PathResource extends BasicResource {
    String path;

    public String getPath() {
      return path;
    }

    @Override
    public String toString() {
      return super.toStringHelper().add("path", path).toString();
    }

    @Override
    public int hashCode() {
      return Objects.hashCode(super.hashCode(), path);
    }

    @Override
    public boolean equals(final Object other) {
      if (!super.equals(other)) {
        return false;
      }

      if (!(other instanceof PathResource)) {
        return false;
      }

      PathResource that = (PathResource) other;
      return Objects.equal(this.path, that.path);
    }
  }

  /**
   * A reservation of memory.
   */
  public static class MemoryResource extends BasicResource {
    long bytes;

    public long getBytes() {
      return bytes;
    }

    @Override
    public String toString() {
      return super.toStringHelper().add("bytes", bytes).toString();
    }

    @Override
    public int hashCode() {
      return Objects.hashCode(super.hashCode(), bytes);
    }

    @Override
    public boolean equals(final Object other) {
      if (!super.equals(other)) {
        return false;
      }

      if (!(other instanceof MemoryResource)) {
        return false;
      }

      MemoryResource that = (MemoryResource) other;
      return Objects.equal(this.bytes, that.bytes);
    }
  }


  /**
   * The getters return these lists themselves, so callers that modify them change this object.
   */
  private List<PortResource> ports = Lists.newArrayList();
  private List<PathResource> paths = Lists.newArrayList();
  private List<MemoryResource> memory = Lists.newArrayList();



  // This scaling of the configured heap settings based on estimating ~30% JVM overhead.
  // The number is not exact since it varies between jvm versions and configs.
  public final static double JAVA_HEAPSIZE_MULTIPLE = 1.3;

  /**
   * Fraction of host memory considered usable, leaving the rest for the
   * Linux cache.
   */
  public final static double USABLE_MEMORY_MULTIPLE = .8;

  public static long convertJavaHeapToRam(long heap) {
    // The product is cast to long, which truncates. A heap of 1000 bytes gives 1300, and a heap of
    // 1 byte gives 1.
    return (long) (heap * JAVA_HEAPSIZE_MULTIPLE);
  }

  public void addPort(DbRole role, String description, int port) {
    PortResource p = new PortResource();
    p.role = role;
    p.description = description;
    p.port = port;
    ports.add(p);
  }

  public void addPath(DbRole role, String description, String path) {
    PathResource p = new PathResource();
    p.role = role;
    p.description = description;
    p.path = path;
    paths.add(p);
  }

  public void addMemory(DbRole role, String description, long bytes) {
    MemoryResource p = new MemoryResource();
    p.role = role;
    p.description = description;
    p.bytes = bytes;
    memory.add(p);
  }

  public List<PortResource> getPorts() {
    return ports;
  }

  public List<PathResource> getPaths() {
    return paths;
  }

  public List<MemoryResource> getMemory() {
    return memory;
  }

  /**
   * Add the resources in 'incr' to our current set.
   */
  public void sum(HostResources incr) {
    // Entries are shared, not copied, and duplicates are kept, so summing the same increment twice
    // lists each of its entries twice.
    ports.addAll(incr.getPorts());
    paths.addAll(incr.getPaths());
    memory.addAll(incr.getMemory());
  }

  public boolean isEmpty() {
    // True only when all three lists are empty.
    return ports.isEmpty() && paths.isEmpty() && memory.isEmpty();
  }

  /**
   * Add a list of paths. Each description is suffixed with the path's
   * position in the list, e.g. "desc (1/2)".
   */
  public void addPaths(DbRole role, String desc, List<String> paths) {
    // A null list adds nothing; an empty list also adds nothing.
    if (paths == null) {
      return;
    }
    for (int i = 0; i < paths.size(); i++) {
      // For a description "data" and two paths, the entries are described "data (1/2)" and "data
      // (2/2)".
      addPath(role, String.format("%s (%d/%d)", desc, i + 1, paths.size()), paths.get(i));
    }
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
      .add("memory", memory)
      .add("paths", paths)
      .add("ports", ports)
      .toString();
  }
}
