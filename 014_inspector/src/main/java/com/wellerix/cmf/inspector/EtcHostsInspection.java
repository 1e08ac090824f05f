package com.wellerix.cmf.inspector;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Charsets;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Reports on inconsistencies with the contents of the /etc/hosts file.
 * <p/>
 * Inconsistencies include this host's IP address being listed more than once,
 * this host's name mapping to a different IP address, etc.
 */
public class EtcHostsInspection implements Inspection {
  public enum I18nKeys implements I18nKey {
    HOSTNAME_NOT_FIRST_MATCH("message.inspector.etcHosts.hostnameNotFirstMatchForIp", 3),
    HOSTNAME_MATCHES_WRONG_IP("message.inspector.etcHosts.hostnameMatchesWrongIp", 3),
    DEBIAN_IP_ADDRESS("message.inspector.etcHosts.hostnameMapsTo127_0_1_1", 1),
    IP_MULTIPLY_SEEN("message.inspector.etcHosts.ipMultiplySeen", 2),
    UNEXPECTED_ERROR("message.inspector.etcHosts.unexpectedError", 2),
    FOLLOWING_ERRORS("message.inspector.etcHosts.followingErrors", 0),
    NO_ERRORS("message.inspector.etcHosts.noErrors", 0);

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

  /**
   * Splitting on runs of whitespace and dropping empties turns tabs and repeated spaces into
   * single separators.
   */
  private Splitter WHITESPACE_SPLITTER = Splitter.on(Pattern.compile("\\s+"))
      .omitEmptyStrings().trimResults();
  /**
   * Everything from the first # to the end of line is a comment, including one that follows an
   * entry.
   */
  private Pattern COMMENT = Pattern.compile("#.*$");

  @Override
  public void run(InspectorInput input, InspectorOutput output) {
    // Check /etc/hosts
    try {
      List<String> lines = Files.readLines(new File("/etc/hosts"),
          Charsets.US_ASCII);
      runWithData(input, output, lines);
    } catch (IOException e) {
      output.etcHostsMessages.add(MessageWithArgs.of(I18nKeys.UNEXPECTED_ERROR,
          input.thisHost.hostname,
          e.getMessage()));
    }
  }

  /**
   * Looks for hosts file entries referring to this host that do not map to this
   * host's IP address.
   *
   * @return the number of valid lines examined.
   */
  @VisibleForTesting
  int runWithData(InspectorInput input, InspectorOutput output,
      List<String> lines) {
    String hostname = input.thisHost.hostname;
    String ipAddress = input.thisHost.ipAddress;

    int linesProcessed = 0;

    int ipSeen = 0;

    for (String line : lines) {
      // Remove comments
      line = COMMENT.matcher(line).replaceAll("");
      List<String> items = Lists.newArrayList(WHITESPACE_SPLITTER.split(line));
      if (items.isEmpty()) {
        // Drop the line. It was only whitespace or a comment.
        continue;
      }

      linesProcessed++;
      // The first token is the address; the following tokens are names for it.
      if (ipAddress.equals(items.get(0))) {
        // Should either only list (in which case we cool) or be the second
        // item.
        ipSeen++;
        // An IP line listing only the address is accepted; otherwise this host's name must be the
        // first name after it.
        if (items.size() != 1 &&
            !hostname.equals(items.get(1))) {
          output.etcHostsMessages.add(MessageWithArgs.of(
              I18nKeys.HOSTNAME_NOT_FIRST_MATCH,
              hostname,
              ipAddress,
              items.get(1)));
        }
      } else {

        /*
         * Look for hostnames after the ip that mentions this host.
         */
        if (items.size() > 1) {
          // Every occurrence is flagged, so a name listed twice on one line yields two messages.
          for (String item : items.subList(1, items.size())) {
            if (hostname.equals(item)) {
              output.etcHostsMessages.add(MessageWithArgs.of(
                  I18nKeys.HOSTNAME_MATCHES_WRONG_IP,
                  hostname,
                  items.get(0),
                  ipAddress));
            }
          }
        }
      }

      /*
       * Certain linux distributions (Debian, in particular) map the
       * hostname to 127.0.1.1 by DEFAULT; warn about it.
       */
      if (items.size() > 1 && items.get(0).equals("127.0.1.1")) {
        /*
         * Look for hostnames after the ip that mentions this host. Flag
         * all hostnames seen, not just the first.
         */
        for (String item : items.subList(1, items.size())) {
          if (hostname.equals(item)) {
            output.etcHostsMessages.add(MessageWithArgs.of(
                I18nKeys.DEBIAN_IP_ADDRESS,
                hostname));
          }
        }

      }
    }

    // Counted across all lines, so the same IP on two lines, even with matching names, is reported
    // once at the end.
    if (ipSeen > 1) {
      output.etcHostsMessages.add(MessageWithArgs.of(I18nKeys.IP_MULTIPLY_SEEN,
          hostname,
          ipAddress));
    }
    return linesProcessed;
  }

  @Override
  public void gather(Collection<DbHost> hosts,
      Collection<InspectorOutput> outputs,
      InspectorMerge merge) {
    for (InspectorOutput o : outputs) {
      merge.etcHostsMessages.addAll(o.etcHostsMessages);
    }
  }

}
