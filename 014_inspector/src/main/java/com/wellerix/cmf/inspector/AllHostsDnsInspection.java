/*
 * Times a forward and a reverse DNS lookup for each host in the input, made from the host this
 * runs on, and records mismatches and slow lookups as messages. run walks the host list in order
 * and calls forward and reverse for each entry. It compares the results with the recorded IP and
 * name, and feeds both timings into one histogram whose mean, max and count become the output
 * statistics. The loop stops early once the overall time budget is spent. gather concatenates
 * every host's error messages into the merge, and main runs the same lookups from the command
 * line.
 */
package com.wellerix.cmf.inspector;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.net.InetAddresses;
import com.yammer.metrics.core.Histogram;
import com.yammer.metrics.core.MetricsRegistry;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Verifies forward and reverse DNS for the entire cluster.
 *
 * Issues:
 * - Lookup failures or mismatches in either direction.
 * - Lookups that take longer than DNS_THRESHOLD_MILLIS.
 */
public class AllHostsDnsInspection implements Inspection {
  /**
   * Each key carries the argument count of its message, matching the arguments passed in run, e.g.
   * four for the mismatch messages: this host, the peer, the expected value and the value found.
   */
  enum I18nKeys implements I18nKey {
    MISMATCHED_IP("message.inspector.allHostsDnsMismatchedIp", 4),
    MISMATCHED_HOST("message.inspector.allHostsDnsMismatchedName", 4),
    SLOW_REVERSE_LOOKUP("message.inspector.allHostsDnsSlowReverseLookup", 3),
    SLOW_FORWARD_LOOKUP("message.inspector.allHostsDnsSlowForwardLookup", 3),
    SLOW_LOOKUPS_AVERAGE("message.inspector.allHostsDnsSlowLookupsAverage", 2),
    LOOKUPS_ABORTED_AFTER_TIMEOUT("message.inspector.allHostsDnsAbortedAfterTimeout", 2);

    private String key;
    private int argc;

    private I18nKeys(String key, int argc) {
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
  private static final Logger LOG = LoggerFactory.getLogger(AllHostsDnsInspection.class);

  /**
   * A single forward or reverse lookup above this many milliseconds is reported as slow, e.g. a
   * 1200 ms forward lookup yields SLOW_FORWARD_LOOKUP.
   */
  private static final long DNS_THRESHOLD_MILLIS = 1000;
  /**
   * Limit on the mean over all recorded lookups, forward and reverse together; samples of 50 and
   * 250 ms average 150 and trigger SLOW_LOOKUPS_AVERAGE.
   */
  private static final double DNS_MEAN_THRESHOLD_MILLIS = 100;
  /**
   * Budget for the whole host loop. It is checked before each host, so a host already in progress
   * at the limit still completes and the total can slightly exceed 30 seconds.
   */
  private static final int MAXIMUM_TIME_MILLIS = 30 * 1000;

  /**
   * This clock is used only for the time budget and can be overridden so tests can simulate an
   * elapsed budget; the per-lookup timings below read the system clock directly.
   */
  @VisibleForTesting
  long currentTimeMillis() {
    return System.currentTimeMillis();
  }

  @Override
  public void run(InspectorInput input, InspectorOutput output) {
    long start = currentTimeMillis();
    // Gather DNS lookup timings, and update metrics
    Histogram histogram = new MetricsRegistry().newHistogram(getClass(),
        "dnsLookup", false);
    // The histogram comes from a new registry on every run, so its statistics cover this run
    // alone; each host adds two samples, so the final count is twice the number of hosts reached
    // before any timeout.
    for (InspectorInput.HostIpIdTriple h : input.allHosts) {

      // On timeout one aborted message is added and the loop ends, so the remaining hosts are
      // neither looked up nor recorded as successes.
      if (currentTimeMillis() - start > MAXIMUM_TIME_MILLIS) {
        output.allHostDnsErrors.add(MessageWithArgs.of(
            I18nKeys.LOOKUPS_ABORTED_AFTER_TIMEOUT.key,
            input.thisHost.hostname,
            Integer.toString(MAXIMUM_TIME_MILLIS)));
        break;
      }

      long nowForward = System.currentTimeMillis();
      // A failed forward lookup returns null, which counts as a mismatch unless the recorded IP is
      // also null.
      String ipAsString = forward(h);
      long elapsedForward = System.currentTimeMillis() - nowForward;
      histogram.update(elapsedForward);

      long nowReverse = System.currentTimeMillis();
      // For an address with no reverse entry the JDK returns the address text itself, which then
      // shows up as a name mismatch.
      String hostname = reverse(h);
      long elapsedReverse = System.currentTimeMillis() - nowReverse;
      histogram.update(elapsedReverse);

      // Slow-lookup messages and the success record depend on both directions matching, so a
      // mismatched host gets no timing messages even if its lookups were slow.
      boolean success = true;
      if (!Objects.equal(h.ipAddress, ipAsString)) {
        output.allHostDnsErrors.add(MessageWithArgs.of(I18nKeys.MISMATCHED_IP.key,
            input.thisHost.hostname,
            h.hostname,
            h.ipAddress,
            ipAsString));
        success = false;
      }

      if (!Objects.equal(h.hostname, hostname)) {
        output.allHostDnsErrors.add(MessageWithArgs.of(I18nKeys.MISMATCHED_HOST.key,
            input.thisHost.hostname,
            h.ipAddress,
            h.hostname,
            hostname));
        success = false;
      }

      if (success) {
        // A host whose lookups both matched is recorded as a success even when one or both lookups
        // were slow.
        if (elapsedForward > DNS_THRESHOLD_MILLIS) {
          output.allHostDnsErrors.add(MessageWithArgs.of(I18nKeys.SLOW_FORWARD_LOOKUP.key,
              input.thisHost.hostname,
              h.hostname,
              Long.toString(elapsedForward)));
        }
        // Store the fact we were able to lookup this one.
        output.allHostDnsSuccesses.add(h.id);

        if (elapsedReverse > DNS_THRESHOLD_MILLIS) {
          output.allHostDnsErrors.add(MessageWithArgs.of(I18nKeys.SLOW_REVERSE_LOOKUP.key,
              input.thisHost.hostname,
              h.ipAddress,
              Long.toString(elapsedReverse)));
        }
      }
    }
    if (histogram.mean() > DNS_MEAN_THRESHOLD_MILLIS) {
      output.allHostDnsErrors.add(MessageWithArgs.of(I18nKeys.SLOW_LOOKUPS_AVERAGE.key,
          input.thisHost.hostname,
          Double.toString(histogram.mean())));

    }
    // Store some statistics
    output.allHostsDnsAvgDurationMillis = (long) histogram.mean();
    // The long casts truncate the statistics to whole milliseconds.
    output.allHostsDnsMaxDurationMillis = (long) histogram.max();
    output.allHostsDnsCount = histogram.count();
  }

  /**
   * Finds the IP address corresponding with a hostname.
   */
  String forward(InspectorInput.HostIpIdTriple h) {
    try {
      InetAddress ip = InetAddress.getByName(h.hostname);
      return ip.getHostAddress();
    } catch (UnknownHostException e) {
      return null;
    }
  }

  /**
   * Finds the Hostname corresponding with a reverse IP address.
   */
  String reverse(InspectorInput.HostIpIdTriple h) {
    try {
      // forString accepts only an IP literal and throws IllegalArgumentException for anything
      // else; that and any other runtime failure are logged and yield null.
      InetAddress ip = InetAddresses.forString(h.ipAddress);
      return ip.getCanonicalHostName();
    } catch (RuntimeException e) {
      LOG.error("Exception resolving IP {}.", h.ipAddress, e);
      return null;
    }
  }

  @Override
  public void gather(Collection<DbHost> ignored,
      Collection<InspectorOutput> output,
      InspectorMerge merge) {
    // Only the error messages are merged; successes and timing statistics stay in each host's
    // output.
    for (InspectorOutput o : output) {
      merge.allHostsDnsMessages.addAll(o.allHostDnsErrors);
    }
  }

  /**
   * Main for manual DNS lookups. Prints the canonical hostname for the given
   * IP, or the IP address for the given hostname.
   */
  public static void main(String[] args) {
    // Every mode takes exactly one value after the mode name.
    if (args.length != 2) {
      System.out.println("Usage: reverse <ip>");
      System.out.println("       forward <hostname>");
      return;
    }

    InspectorInput.HostIpIdTriple h = null;
    if ("reverse".equals(args[0])) {
      h = new InspectorInput.HostIpIdTriple();
      h.ipAddress = args[1];
      System.out.println(new AllHostsDnsInspection().reverse(h));
    } else if ("forward".equals(args[0])) {
      h = new InspectorInput.HostIpIdTriple();
      h.hostname = args[1];
      System.out.println(new AllHostsDnsInspection().forward(h));
    } else if ("reverse_and_forward".equals(args[0])) {
      h = new InspectorInput.HostIpIdTriple();
      h.ipAddress = args[1];
      System.out.println(System.currentTimeMillis());
      h.hostname = new AllHostsDnsInspection().reverse(h);
      System.out.println(h.hostname);
      System.out.println(System.currentTimeMillis());
      System.out.println(new AllHostsDnsInspection().forward(h));
      System.out.println(System.currentTimeMillis());
    } else if ("forward_and_reverse".equals(args[0])) {
      h = new InspectorInput.HostIpIdTriple();
      h.hostname = args[1];
      System.out.println(System.currentTimeMillis());
      h.ipAddress = new AllHostsDnsInspection().forward(h);
      System.out.println(System.currentTimeMillis());
      System.out.println(h.ipAddress);
      System.out.println(new AllHostsDnsInspection().reverse(h));
      System.out.println(System.currentTimeMillis());
    } else {
      // An unrecognised mode prints the same usage text as a wrong argument count.
      System.out.println("Usage: reverse <ip>");
      System.out.println("       forward <hostname>");
      return;
    }
  }
}
