/*
 * Reads the kernel's vm swappiness value on each agent and, when outputs are merged, warns for
 * every host whose value exceeds 10 or could not be read or parsed. Run stores either the trimmed
 * text in swappiness or the IO error text in swappinessException. Gather parses that text and
 * groups hosts under equal messages, then copies each group into merge.swappinessErrors.
 */
package com.wellerix.cmf.inspector;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Charsets;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;

/**
 * Check and report warning for swappiness value
 */
public class SwappinessInspection implements Inspection {
  private static final int MAX_SWAPPINESS_GOOD = 10;

  @VisibleForTesting
  public enum I18nKeys implements I18nKey {
    SWAPPINESS_GOOD("message.inspector.swappiness.good", 0),
    SWAPPINESS("message.inspector.swappiness.warning", 1),
    SWAPPINESS_EXECUTION_ERROR("message.inspector.swappiness.executionError", 1);

    private final String key;
    private final int argc;

    private I18nKeys(String key, int argc) {
      this.key = key;
      this.argc = argc;
    }

    public String getKey() {
      return key;
    }

    public int getNumArgs() {
      return argc;
    }
  }

  /**
   * Overridable so tests can supply the file's first line without touching /proc.
   */
  @VisibleForTesting
  protected String read() throws IOException {
    return Files.readFirstLine(new File("/proc/sys/vm/swappiness"), Charsets.US_ASCII);
  }

  @Override
  public void run(InspectorInput input, InspectorOutput output) {
    try {
      String swappinessStr = read();
      output.swappiness = swappinessStr.trim();
    } catch (IOException e) {
      output.swappinessException = e.getMessage();
    }
  }

  @Override
  public void gather(Collection<DbHost> ignored,
      Collection<InspectorOutput> outputs,
      InspectorMerge merge) {
    LinkedHashMultimap<MessageWithArgs, String> multimap = LinkedHashMultimap.create();
    for (InspectorOutput o : outputs) {
      if (o.swappiness != null) {
        // We were able to read swappiness.
        try {
          // Parsing happens here rather than on the agent, so a value such as "abc" arrives as
          // text and becomes an execution-error message carrying the parse failure text.
          long swappiness = Long.parseLong(o.swappiness);
          // Values up to 10 pass; for example 60 is reported with the original string "60" as its
          // argument.
          if (swappiness > MAX_SWAPPINESS_GOOD) {
            multimap.put(MessageWithArgs.of(I18nKeys.SWAPPINESS, o.swappiness), o.hostname);
          }
        } catch (Exception e) {
          // Failed to parse swappiness as a long.
          multimap.put(MessageWithArgs.of(I18nKeys.SWAPPINESS_EXECUTION_ERROR, e.getMessage()),
              o.hostname);
        }
      }
      if (o.swappinessException != null) {
        // We couldn't find the swappiness entry.
        multimap.put(MessageWithArgs.of(I18nKeys.SWAPPINESS_EXECUTION_ERROR, o.swappinessException),
            o.hostname);
      }
    }

    // Each distinct message becomes one entry listing all hosts that produced it, in first-seen
    // order from the LinkedHashMultimap.
    for (Map.Entry<MessageWithArgs, Collection<String>> e : multimap.asMap().entrySet()) {
      InspectorMerge.MessageWithArgsForHosts m = new InspectorMerge.MessageWithArgsForHosts();
      m.messageWithArgs = e.getKey();
      m.hosts = e.getValue();
      merge.swappinessErrors.add(m);
    }
  }
}
