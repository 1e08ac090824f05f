package com.wellerix.cmf.cdh5client.security;

import com.wellerix.cmf.cdh5client.CDH5ObjectFactoryImpl;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.cmf.cdhclient.common.security.UserGroupInformation;
import com.wellerix.cmf.cdhclient.util.SecurityUtil;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.HadoopKerberosName;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps a Hadoop UserGroupInformation; the wrapped object may be null, which only doAs checks.
 */
public class UserGroupInformationImpl implements UserGroupInformation {
  private static final Logger LOG = LoggerFactory.getLogger
      (UserGroupInformationImpl.class);
  private final org.apache.hadoop.security.UserGroupInformation userGroupInfo;
  /**
   * Static, so one relogin throttle is shared by every instance and user in this class loader.
   */
  private static Instant lastLogin;
  public UserGroupInformationImpl(org.apache.hadoop.security.UserGroupInformation
                                  fromUser) {
    userGroupInfo = fromUser;
  }

  /**
   * Calls the doAs() method on the internal UGI object.
   *
   * @param action The action to perform using this client.
   * @param <T>    The return type for the privileged action.
   * @return The result from the method call.
   * @throws IOException          An IOException is thrown by the method.
   * @throws InterruptedException The execution was interrupted.
   */
  @Override
  public <T> T doAs(PrivilegedExceptionAction<T> action)
      throws IOException, InterruptedException {
    // A null user can come from getRealUser when the current user is not a proxy user.
    if (null == userGroupInfo) {
      throw new IOException("Cannot do privileged action, no user");
    }
    return userGroupInfo.doAs(action);
  }

  private org.apache.hadoop.security.UserGroupInformation getUserGroupInfo() {
    return userGroupInfo;
  }

  /**
   * Get the current user.
   *
   * @return The current user for the Hadoop cluster.
   * @throws IOException An IOException is thrown by the method.
   */
  public static UserGroupInformation getCurrentUser() throws IOException {
    org.apache.hadoop.security.UserGroupInformation currentUser =
        org.apache.hadoop.security.UserGroupInformation.getCurrentUser();
    return new UserGroupInformationImpl(currentUser);
  }

  /**
   * Get the real user.
   *
   * @return The real user for the Hadoop cluster.
   * @throws IOException An IOException is thrown by the method.
   */
  public static UserGroupInformation getRealUser() throws IOException {
    org.apache.hadoop.security.UserGroupInformation currentUser =
        org.apache.hadoop.security.UserGroupInformation.getCurrentUser();
    // getRealUser returns null for a non-proxy user, and the wrapper then holds null.
    return new UserGroupInformationImpl(currentUser.getRealUser());
  }

  /**
   * Create a proxy user for the given real user by delegating to hadoop.
   *
   * @param user     The shortname of the user.
   * @param realUser The real user.
   * @return UserGroupInformation object - The delegate or proxy
   */
  public static UserGroupInformation createProxyUser(String user,
                                                     UserGroupInformation
                                                         realUser) {
    // Only works with realUser instances of this class; any other implementation throws
    // ClassCastException.
    UserGroupInformationImpl source = (UserGroupInformationImpl) realUser;
    return new UserGroupInformationImpl(
        org.apache.hadoop.security.UserGroupInformation.createProxyUser(user,
            source.getUserGroupInfo()));
  }

  /**
   * Create a remote user by delegating to hadoop.
   *
   * @param user The shortname of the user.
   * @return UserGroupInformation object - The remote user
   */
  public static UserGroupInformation createRemoteUser(String user) {
    return new UserGroupInformationImpl(
        org.apache.hadoop.security.UserGroupInformation.createRemoteUser(user));
  }

  /**
   * returns the user name.
   *
   * @return user name
   */
  @Override
  public String getUserName() {
    // Throws NullPointerException when the wrapped user is null.
    return userGroupInfo.getUserName();
  }

  /**
   * Calls the relogin from keytab on the wrapped hadoop
   * UserGroupInformation.
   *
   * @throws IOException
   */
  @Override
  public void reloginFromKeytab() throws IOException {
    // Synchronized so that concurrent requests check and update the last
    // login time one at a time.
    synchronized (UserGroupInformationImpl.class) {
      // Skips the relogin if too little time has passed since the last one, for any user;
      // lastLogin starts null before the first relogin.
      if (!SecurityUtil.hasSufficientTimeElapsed(lastLogin)) {
        return;
      }
      userGroupInfo.reloginFromKeytab();
      // Updated only after a relogin succeeds, so a failed relogin is retried on the next call.
      lastLogin = Instant.now();
      if (LOG.isDebugEnabled()) {
        LOG.debug(
            "Called hadoop ugi relogin from keytab for user: " + userGroupInfo
                .getUserName() + ", in cdh5-client context");
      }
    }
  }

  /**
   * Create UserGroupInformation from the ticket cache file located at the
   * path. The ticketcache path should be passed and not a keytab file.
   * The hadoop configuration is applied to the kerberos name mapping first.
   *
   * @param ticketCache path of the ticket cache
   * @param user the user name
   * @param hadoopConfiguration the hadoop configuration to use
   * @return UserGroupInformation
   */
  public static UserGroupInformation getUGIFromTicketCache(String ticketCache,
                                                           String user,
                                                           HadoopConfiguration
                                                               hadoopConfiguration)
      throws IOException {
    // The kerberos name rules must be set before the ticket cache is read, because the principal
    // is mapped to a short name while the UGI is built.
    Configuration conf = CDH5ObjectFactoryImpl.convertMapToHadoopConf(
        hadoopConfiguration.asStringMap(), true);
    HadoopKerberosName.setConfiguration(conf);
    org.apache.hadoop.security.UserGroupInformation ugi =
        org.apache.hadoop.security.UserGroupInformation.getUGIFromTicketCache
            (ticketCache, user);
    return new UserGroupInformationImpl(ugi);
  }
}
