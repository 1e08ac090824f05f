/*
 * On each host that receives a Kerberos realm, reads that realm's kdc entry from krb5.conf through
 * KerberosUtil and tries plain TCP connections to it and to an optional trusted KDC. Problems
 * become messages on the host output. run checks that the file exists and wraps runWithConfig.
 * That method parses host[:port] and calls connectWithRetry, which calls canConnect up to
 * NUM_OF_RETRIES times. gather then concatenates every host's messages into the merge without
 * grouping them.
 */
package com.wellerix.cmf.inspector;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Collection;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.security.krb5.KrbException;

/**
 * Inspection to find if kerberos kdc is reachable from the host.
 */
public class KdcConnectionInspection implements Inspection {

  /**
   * The connect timeout applies per attempt, so an unreachable KDC can take about 45 s over three
   * attempts.
   */
  private static final int SOCKET_TIMEOUT_MS = 15000;
  private static final int NUM_OF_RETRIES = 3;
  /**
   * Used when the kdc value has no ":port" suffix.
   */
  private static final int KDC_PORT = 88;
  private static final Logger LOG =
    LoggerFactory.getLogger(KdcConnectionInspection.class);

  /**
   * argc is the message's argument count; FILE_CONFIG_ERROR carries the hostname, the key name
   * "kdc" and the offending value.
   */
  public static enum I18nKeys implements I18nKey {
    KDC_NOT_REACHABLE("message.inspector.kdcConnection.kdcNotReachable", 2),
    TRUSTED_KDC_NOT_REACHABLE(
      "message.inspector.kdcConnection.trustedKdcNotReachable", 2),
    FILE_NOT_FOUND("message.inspector.etcKrbConf.fileNotFound", 1),
    FILE_READ_ERROR("message.inspector.etcKrbConf.fileReadError", 2),
    FILE_CONFIG_ERROR("message.inspector.etcKrbConf.fileConfigError", 3);

    private String key;
    private int argc;

    I18nKeys(String key, int argc) {
      this.key = key;
      this.argc = argc;
    }

    @Override
    public String getKey() {
      return key;
    }

    public int getNumArgs() {
      return argc;
    }

  }

  @Override
  public void run(InspectorInput input, InspectorOutput output) {
    // With no realm there is nothing to look up, so the host reports no KDC messages at all.
    if (StringUtils.isEmpty(input.kerberosRealm)) {
      return;
    }

    File confFile = new File(KerberosUtil.KRB5_CONF);
    // Checked up front so a missing file yields FILE_NOT_FOUND rather than a generic read error
    // from the reflective lookup.
    if (!confFile.exists()) {
      output.kdcConnectionMessages.add(MessageWithArgs.of(I18nKeys.FILE_NOT_FOUND,
          input.thisHost.hostname));
      return;
    }

    try {
      runWithConfig(input, output, KerberosUtil.getInstance());
    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
      output.kdcConnectionMessages.add(MessageWithArgs.of(I18nKeys.FILE_READ_ERROR,
        input.thisHost.hostname, e.getMessage()));
    }
  }

  /**
   * Runs KDC connection check using the provided kerberos util implementation.
   */
  @VisibleForTesting
  void runWithConfig(InspectorInput input, InspectorOutput output,
      KerberosUtil kerberosUtil) throws KrbException, ClassNotFoundException,
      NoSuchMethodException, IllegalArgumentException, IllegalAccessException,
      InvocationTargetException {

    // Reads key "kdc" inside the realm's section under [realms]; with several kdc lines only the
    // first is returned, and null comes back if the entry is absent.
    String kdcValue = kerberosUtil.getDefault(
      "kdc", input.kerberosRealm, KerberosUtil.REALMS);
    LOG.info("Kdc for realm {} is {}", input.kerberosRealm, kdcValue);

    if (StringUtils.isEmpty(kdcValue)) {
      output.kdcConnectionMessages.add(MessageWithArgs.of(I18nKeys.FILE_CONFIG_ERROR,
        input.thisHost.hostname, "kdc", kdcValue));
    } else {
      testKdcConnectivity(input, output, kdcValue, I18nKeys.KDC_NOT_REACHABLE);
    }

    // The trusted KDC is tested even when the realm lookup failed, and is reported under its own
    // key.
    if (input.trustedKdcHost != null) {
      testKdcConnectivity(input, output, input.trustedKdcHost,
        I18nKeys.TRUSTED_KDC_NOT_REACHABLE);
    }
  }

  private void testKdcConnectivity(InspectorInput input, InspectorOutput output,
      String kdcValue, I18nKey key) {
    // split never returns null; "host:750" gives two parts, "host:" gives one (the trailing empty
    // part is dropped, so port 88), and three or more parts are rejected.
    String[] kdcHost =  kdcValue.split(":");
    if (kdcHost == null || kdcHost.length > 2) {
      output.kdcConnectionMessages.add(MessageWithArgs.of(I18nKeys.FILE_CONFIG_ERROR,
        input.thisHost.hostname, "kdc", kdcValue));
      return;
    }

    int kdcPort = KDC_PORT;
    try {
      if (kdcHost.length > 1) {
        kdcPort = Integer.parseInt(kdcHost[1]);
      }
    } catch (NumberFormatException e) {
      LOG.error(e.getMessage(), e);
      output.kdcConnectionMessages.add(MessageWithArgs.of(I18nKeys.FILE_CONFIG_ERROR,
        input.thisHost.hostname, "kdc", kdcValue));
    }

    if (!connectWithRetry(kdcHost[0], kdcPort, output, NUM_OF_RETRIES)) {
      output.kdcConnectionMessages.add(
            MessageWithArgs.of(key, kdcHost[0], "" + kdcPort));
    }
  }

  /**
   * Tries to connect to the destination, at most the specified number of times.
   * Returns true if the connection was successful, false if retries were exhausted.
   */
  @VisibleForTesting
  boolean connectWithRetry(String host, int port, InspectorOutput output,
      int numOfRetries) {
    boolean connected = false;

    // A false result and an IOException each use up one attempt, with no pause between attempts;
    // the loop stops at the first success, and a count of zero or less returns false without
    // trying.
    while (numOfRetries > 0) {
      try {
        if (canConnect(host, port)) {
          connected = true;
          break;
        }
        numOfRetries--;
      } catch (IOException e) {
        numOfRetries--;
        LOG.error(e.getMessage(), e);
        System.err.println("Unable to connect to host " + host + " because of error: " + e.getMessage());
        e.printStackTrace();
      }
    }

    return connected;
  }

  @VisibleForTesting
  boolean canConnect(String host, int port)
      throws UnknownHostException, IOException {
    boolean connected = false;

    // The socket is closed in finally whether connect succeeds, times out or throws; only TCP
    // reachability is tested, with no Kerberos exchange.
    Socket connection = new Socket();
    try {
      connection.connect(new InetSocketAddress(host, port), SOCKET_TIMEOUT_MS);

      if (connection.isConnected()) {
        connected = true;
      }
    } finally {
      connection.close();
    }

    return connected;
  }

  @Override
  public void gather(Collection<DbHost> hosts,
                     Collection<InspectorOutput> outputs, InspectorMerge merge) {
    // Messages are copied as-is, so an identical message from several hosts appears once per host.
    for (InspectorOutput o : outputs) {
      merge.kdcConnectionErrors.addAll(o.kdcConnectionMessages);
    }
  }
}
