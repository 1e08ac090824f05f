package com.wellerix.cmf.common;

import com.wellerix.cmf.cdhclient.common.hdfs.FsPermission;
import com.google.common.base.Preconditions;

/**
 * Wraps a Hadoop permission; the string form is parsed as a unix symbolic permission such as
 * "-rwxr-xr-x", the short form as the permission bits.
 */
public class FsPermissionImpl implements FsPermission {
  final org.apache.hadoop.fs.permission.FsPermission permission;

  public FsPermissionImpl(String unixSymbolicPermission) {
    permission = org.apache.hadoop.fs.permission.FsPermission.valueOf(unixSymbolicPermission);
  }

  public FsPermissionImpl(short mode) {
    permission = new org.apache.hadoop.fs.permission.FsPermission(mode);
  }

  public FsPermissionImpl(org.apache.hadoop.fs.permission.FsPermission permission) {
    this.permission = permission;
  }

  /**
   * The wrapped Hadoop permission, for the file system calls that take one.
   */
  public org.apache.hadoop.fs.permission.FsPermission getPermission() {
    return permission;
  }

  @Override
  public short toShort() {
    Preconditions.checkNotNull(permission);
    return permission.toShort();
  }
}
