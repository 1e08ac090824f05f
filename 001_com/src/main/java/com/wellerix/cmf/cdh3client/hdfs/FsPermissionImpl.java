/*
 * Holds a Hadoop permission, parsed from a symbolic string such as "-rwxr-xr-x" or taken as given,
 * and exposes only its short form.
 */
package com.wellerix.cmf.cdh3client.hdfs;

import com.wellerix.cmf.cdhclient.common.hdfs.FsPermission;
import com.google.common.base.Preconditions;

public class FsPermissionImpl implements FsPermission {
  final org.apache.hadoop.fs.permission.FsPermission permission;

  public FsPermissionImpl(String unixSymbolicPermission) {
    permission = org.apache.hadoop.fs.permission.FsPermission.valueOf(unixSymbolicPermission);
  }

  public FsPermissionImpl(org.apache.hadoop.fs.permission.FsPermission permission) {
    this.permission = permission;
  }

  @Override
  public short toShort() {
    // Null can arrive through the second constructor.
    Preconditions.checkNotNull(permission);
    // For "-rwxr-xr-x" this is octal 755, i.e. 493.
    return permission.toShort();
  }
}
