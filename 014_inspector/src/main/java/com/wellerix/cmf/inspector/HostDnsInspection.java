/*
 * Compares the IP address and names that Java's local-host lookup resolves on this machine with
 * the hostname and IP address the input records for this host. Each difference adds one message to
 * the host's output. The three checks are separate, so one host can report up to three mismatches.
 * The gather step then turns each host's output into either a success count or a set of messages
 * added to the merge.
 */
package com.wellerix.cmf.inspector;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.Objects;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;

/**
 * Inspects a host's DNS entry. We compare the host's configured networking
 * hostname and IP address with the system defined hostname and IP address.
 */
public class HostDnsInspection implements Inspection {
  /**
   * Each constant pairs a message key with the number of arguments its message takes, and every
   * message built below passes the configured hostname first.
   */
  public enum I18nKeys implements I18nKey {
    GET_LOCAL_HOST_FAILURE("message.inspector.hostGetLocalHostFailure", 2),
    MISMATCHED_IP("message.inspector.hostDnsMismatchedIp", 3),
    MISMATCHED_HOST("message.inspector.hostDnsMismatchedName", 3),
    MISMATCHED_CANONICAL("message.inspector.hostDnsMismatchedCanonical", 3);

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
    InetAddress localhost = null;

    try {
      // If the local host cannot be resolved, nothing can be compared, so the inspection reports
      // this one failure and returns.
      localhost = InetAddress.getLocalHost();
    } catch (UnknownHostException e) {
      output.hostDnsErrors.add(MessageWithArgs.of(
          I18nKeys.GET_LOCAL_HOST_FAILURE,
          input.thisHost.hostname,
          e.getMessage()));
      return;
    }

    String localAddress = localhost.getHostAddress();
    String localName = localhost.getHostName();
    String localCanonical = localhost.getCanonicalHostName();

    // Comparisons are exact string matches, so a configured short name such as "node1" against a
    // resolved "node1.lan" counts as a mismatch.
    if (!Objects.equal(input.thisHost.ipAddress, localAddress)) {
      output.hostDnsErrors.add(MessageWithArgs.of(I18nKeys.MISMATCHED_IP,
          input.thisHost.hostname, input.thisHost.ipAddress, localAddress));
    }
    if (!Objects.equal(input.thisHost.hostname, localName)) {
      output.hostDnsErrors.add(MessageWithArgs.of(I18nKeys.MISMATCHED_HOST,
          input.thisHost.hostname, input.thisHost.hostname, localName));
    }

    // The canonical name comes from a reverse lookup of the address, so it can differ from the
    // plain host name even when the forward name matches.
    if (!Objects.equal(input.thisHost.hostname, localCanonical)) {
      output.hostDnsErrors.add(MessageWithArgs.of(I18nKeys.MISMATCHED_CANONICAL,
          input.thisHost.hostname, input.thisHost.hostname, localCanonical));
    }
  }

  @Override
  public void gather(Collection<DbHost> hosts,
      Collection<InspectorOutput> outputs, InspectorMerge merge) {
    for (InspectorOutput output : outputs) {
      // A host counts as a success only when neither the lookup nor any of the three checks added
      // a message.
      if (output.hostDnsErrors.isEmpty()) {
        merge.hostDnsChecksSuccesses++;
      } else {
        merge.hostDnsMessages.addAll(output.hostDnsErrors);
      }
    }
  }
}
