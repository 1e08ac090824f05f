/*
 * Wraps a Hadoop UserGroupInformation behind the common interface. It offers factories for the
 * current, remote and proxy users and runs privileged actions as the wrapped user. Keytab relogins
 * are rate-limited across every instance through one static timestamp guarded by the class lock.
 */
package com.wellerix.cmf.cdh3client.security;

import com.wellerix.cmf.cdhclient.common.security.UserGroupInformation;
import com.wellerix.cmf.cdhclient.util.SecurityUtil;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;

import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserGroupInformationImpl implements UserGroupInformation {
  private static final Logger LOG =
      LoggerFactory.getLogger(UserGroupInformationImpl.class);

  private final org.apache.hadoop.security.UserGroupInformation userGroupInfo;
  /**
   * Shared by all instances, and read and written only under the class lock in reloginFromKeytab;
   * it stays unset until the first relogin.
   */
  private static Instant lastLogin;

  public UserGroupInformationImpl(org.apache.hadoop.security.UserGroupInformation fromUser) {
    this.userGroupInfo = fromUser;
  }

  public static UserGroupInformation createProxyUser(String user, UserGroupInformation realUser) {
    // realUser must be an instance of this class, because any other implementation fails the cast.
    UserGroupInformationImpl source = (UserGroupInformationImpl)realUser;

    return new UserGroupInformationImpl(
        org.apache.hadoop.security.UserGroupInformation.createProxyUser(user, source.getUserGroupInfo()));
  }

  public static UserGroupInformation createRemoteUser(String user) {
    return new UserGroupInformationImpl(org.apache.hadoop.security.UserGroupInformation.createRemoteUser(user));
  }

  /**
   * Helper method to perform actions on behalf of this user.
   * If user is null, throw an exception.
   * @return the result of the doAs
   */
  public <T> T doAs(PrivilegedExceptionAction<T> action) throws IOException, InterruptedException {
    // The public constructor accepts a null user, so this check turns that case into an
    // IOException.
    if (null == userGroupInfo) {
      throw new IOException("Cannot do privileged action, no user");
    }

    return userGroupInfo.doAs(action);
  }

  private org.apache.hadoop.security.UserGroupInformation getUserGroupInfo() {
    return userGroupInfo;
  }

  public static UserGroupInformation getCurrentUser() throws IOException {
    org.apache.hadoop.security.UserGroupInformation currentUser =
            org.apache.hadoop.security.UserGroupInformation.getCurrentUser();

    return new UserGroupInformationImpl(currentUser);
  }

  public String getUserName() {
    return userGroupInfo.getUserName();
  }

  public void reloginFromKeytab() throws IOException {
    // Locks on the class rather than the instance because lastLogin is static; without this, two
    // instances relogging at the same moment could both pass the time check.
    synchronized (UserGroupInformationImpl.class) {
      if (!SecurityUtil.hasSufficientTimeElapsed(UserGroupInformationImpl.lastLogin)) {
        return;
      }
      // The timestamp is set only after the relogin returns; if the relogin throws, lastLogin
      // keeps its old value and the next call may try again.
      this.userGroupInfo.reloginFromKeytab();
      UserGroupInformationImpl.lastLogin = Instant.now();
      if (LOG.isDebugEnabled())
        LOG.debug("Called hadoop ugi relogin from keytab for user: " + userGroupInfo.getUserName() + ", in cdh3-client context");
    }
  }
}
