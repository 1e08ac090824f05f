package com.wellerix.cmf.cdhclient.common.security;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;

/**
 * A Hadoop user, as seen from outside the CDH class loader.
 */
public interface UserGroupInformation {

  /**
   * Runs the action as this user.
   */
  <T> T doAs(PrivilegedExceptionAction<T> action) throws IOException, InterruptedException;

  String getUserName();

  /**
   * Logs in again from the keytab this user logged in with, if the ticket is due for renewal.
   */
  void reloginFromKeytab() throws IOException;
}
