package com.wellerix.navigator.audit.hive;

import com.wellerix.navigator.audit.UserInfo;
import com.google.common.base.Throwables;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.metastore.HiveMetaStore;
import org.apache.hadoop.hive.metastore.events.ListenerEvent;
import org.apache.hadoop.security.UserGroupInformation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * What the metastore listener reads about the call that an event comes from: its user, its
 * address and its time.
 */
public class HiveAuditListenerHelper {
  private static final Logger LOG = LoggerFactory.getLogger(HiveAuditListenerHelper.class);

  private HiveAuditListenerHelper() {
  }

  /** The time of an event: now, in milliseconds since the epoch. */
  public static long getTime() {
    return System.currentTimeMillis();
  }

  /**
   * The user of the current metastore call. The metastore runs each call as its caller (the
   * client's user set with set_ugi, or the authenticated Kerberos user); when that user is a
   * proxy user, the real user is the impersonator. With security off and no user set by the
   * client, the call runs as the user of the metastore. The listener's configuration is not needed
   * for that: the user is the call's own.
   */
  public static UserInfo getUserInfo(Configuration conf) {
    try {
      UserGroupInformation ugi = UserGroupInformation.getCurrentUser();
      UserGroupInformation realUser = ugi.getRealUser();
      return new UserInfo(ugi.getShortUserName(),
          realUser != null ? realUser.getShortUserName() : null);
    } catch (IOException e) {
      throw Throwables.propagate(e);
    }
  }

  /**
   * The address of the client whose call raised the event. The metastore's Thrift server records
   * it for each call; an event raised without a metastore handler, or by a metastore embedded in
   * its client, has none, and this host's address stands for it.
   */
  public static String getIpAddress(ListenerEvent event) {
    String address = event.getHandler() != null ? HiveMetaStore.HMSHandler.getIpAddress() : null;
    if (address != null) {
      return address;
    }
    try {
      return InetAddress.getLocalHost().getHostAddress();
    } catch (UnknownHostException e) {
      LOG.debug("No address for the local host", e);
      return null;
    }
  }
}
