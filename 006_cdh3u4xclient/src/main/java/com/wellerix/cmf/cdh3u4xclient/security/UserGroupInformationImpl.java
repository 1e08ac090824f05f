/*
 * Adapts a Hadoop UserGroupInformation to the common UserGroupInformation interface by holding one
 * wrapped instance and passing each call through to it. The static factories build wrappers for
 * the current Hadoop user, for a remote user name, or for a proxy user layered on another wrapper.
 */
package com.wellerix.cmf.cdh3u4xclient.security;

import com.wellerix.cmf.cdhclient.common.security.UserGroupInformation;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;

public class UserGroupInformationImpl implements UserGroupInformation {

  final org.apache.hadoop.security.UserGroupInformation userGroupInfo;

  public UserGroupInformationImpl(org.apache.hadoop.security.UserGroupInformation fromUser) {
    this.userGroupInfo = fromUser;
  }

  public <T> T doAs(final PrivilegedExceptionAction<T> action)
    throws IOException, InterruptedException {
    // A missing wrapped user is reported as an IOException here, while getUserName and
    // reloginFromKeytab call the wrapped object with no null check.
    if (null == userGroupInfo) throw new IOException("Cannot do privileged action, no user");
    return userGroupInfo.doAs(action);
  }


  private org.apache.hadoop.security.UserGroupInformation getUserGroupInfo() {
    return userGroupInfo;
  }

  public static UserGroupInformation createProxyUser(String user, UserGroupInformation realUser) {
    // The cast requires realUser to be a UserGroupInformationImpl; any other implementation throws
    // ClassCastException before the proxy user is created.
    UserGroupInformationImpl source = (UserGroupInformationImpl) realUser;
    return new UserGroupInformationImpl(org.apache.hadoop.security.UserGroupInformation.createProxyUser(user, source.getUserGroupInfo()));
  }

  public static UserGroupInformation getCurrentUser() throws IOException {
    org.apache.hadoop.security.UserGroupInformation currentUser = org.apache.hadoop.security.UserGroupInformation.getCurrentUser();
    return new UserGroupInformationImpl(currentUser);
  }

  public static UserGroupInformation createRemoteUser(String user) {
    return new UserGroupInformationImpl(
      org.apache.hadoop.security.UserGroupInformation.createRemoteUser(user)
      );
  }

  public String getUserName() {
    return this.userGroupInfo.getUserName();
  }

  public void reloginFromKeytab() throws IOException {
    this.userGroupInfo.reloginFromKeytab();
  }
}
