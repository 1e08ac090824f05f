/*
 * Describes the status of one HDFS file or directory as a JAXB-mapped value object, with one plain
 * field per attribute and a getter and setter for each. Nothing is checked or derived, and every
 * value is stored as given. Equality, hash code and toString all cover the same ten fields, so two
 * statuses of one path are unequal if any attribute differs, including either time.
 */
package com.wellerix.api.internal;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The status of a file or directory in HDFS.
 */
@XmlRootElement(name = "hdfsFile")
public class ApiHdfsFile {
  private String absolutePath;
  private long length;
  private boolean dir;
  private int replication;
  private long blockSize;
  /**
   * Both times are Date objects that are stored and handed out by reference, not copied, so
   * changing a returned Date changes this object and its hash code.
   */
  private Date modificationTime;
  private Date accessTime;
  /**
   * Permission bits are kept as one short exactly as given; no mode decoding happens here.
   */
  private short permission;
  private String owner;
  private String group;

  /**
   * Needed by XML binding, which builds an empty object and fills it through the setters.
   */
  public ApiHdfsFile() {
  }

  /**
   * Sets only the path. The numbers stay zero, dir stays false, and the times, owner and group
   * stay null until they are set.
   */
  public ApiHdfsFile(String absolutePath) {
    this.absolutePath = absolutePath;
  }

  public String getAbsolutePath() {
    return absolutePath;
  }

  public void setAbsolutePath(String absolutePath) {
    this.absolutePath = absolutePath;
  }

  public long getLength() {
    return length;
  }

  public void setLength(long length) {
    this.length = length;
  }

  public boolean isDir() {
    return dir;
  }

  public void setDir(boolean dir) {
    this.dir = dir;
  }

  public int getReplication() {
    return replication;
  }

  public void setReplication(int replication) {
    this.replication = replication;
  }

  public long getBlockSize() {
    return blockSize;
  }

  public void setBlockSize(long blockSize) {
    this.blockSize = blockSize;
  }

  public Date getModificationTime() {
    return modificationTime;
  }

  public void setModificationTime(Date modificationTime) {
    this.modificationTime = modificationTime;
  }

  public Date getAccessTime() {
    return accessTime;
  }

  public void setAccessTime(Date accessTime) {
    this.accessTime = accessTime;
  }

  public short getPermission() {
    return permission;
  }

  public void setPermission(short permission) {
    this.permission = permission;
  }

  public String getOwner() {
    return owner;
  }

  public void setOwner(String owner) {
    this.owner = owner;
  }

  public String getGroup() {
    return group;
  }

  public void setGroup(String group) {
    this.group = group;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Comparing classes with getClass means an instance of a subclass is never equal to an
    // instance of this class.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiHdfsFile that = (ApiHdfsFile) o;
    return Objects.equal(absolutePath, that.absolutePath) &&
        length == that.length &&
        dir == that.dir &&
        replication == that.replication &&
        blockSize == that.blockSize &&
        Objects.equal(modificationTime, that.modificationTime) &&
        Objects.equal(accessTime, that.accessTime) &&
        permission == that.permission &&
        Objects.equal(owner, that.owner) &&
        Objects.equal(group, that.group);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(absolutePath, length, dir, replication, blockSize,
        modificationTime, accessTime, permission, owner, group);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("absolutePath", absolutePath)
        .add("length", length)
        .add("dir", dir)
        .add("replication", replication)
        .add("blockSize", blockSize)
        .add("modificationTime", modificationTime)
        .add("accessTime", accessTime)
        .add("permission", permission)
        .add("owner", owner)
        .add("group", group)
        .toString();
  }
}
