/*
 * On each agent, checks whether transparent huge pages or their defrag setting are active on a Red
 * Hat family kernel of release 6 or later, and flags such hosts when outputs are merged. Run reads
 * the kernel release, then /etc/redhat-release, then the enabled and defrag files from whichever
 * THP directory exists, stopping at the first missing piece. Any empty file or IO error is
 * recorded in transparentHugePagesException. Gather reports that exception per host; otherwise it
 * checks the kernelVersion field filled by KnownBadKernelInspection together with the two
 * settings, grouping hosts under equal messages into merge.thpErrors.
 */
package com.wellerix.cmf.inspector;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.version.VersionString;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Charsets;
import com.google.common.base.Strings;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Inspector that is instantiated to check for THP.
 */
public class TransparentHugePagesInspection implements Inspection {

  /**
   * A bracketed word marks the active choice in these sysfs files, for example "always madvise
   * [never]".
   */
  private static final String NEVER_SELECTION   = "[never]";
  private static final String MADVISE_SELECTION = "[madvise]";

  /**
   * Matches el followed by 6 to 9, or by a number of two or more digits, anywhere in the release,
   * so 2.6.32-504.el6.x86_64 and an el10 release match while el5 does not.
   */
  private static final String RHEL6_OR_ABOVE_VERSION_REGEX = ".*el([6-9]|[1-9][0-9]+).*";

  @VisibleForTesting
  enum I18nKeys implements I18nKey {
    THP_DEFRAG_SHOULD_NOT_BE_SET("message.inspector.transparentHugePages.warning", 1),
    THP_DETECTION_EXCEPTION("message.inspector.transparentHugePages.exception", 1);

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

  private static final Pattern RHEL_VERSION_PATTERN = Pattern
      .compile("([\\d][\\p{Graph}]*)");
  private static final VersionString BUGGY_VERSION_RANGE_START = VersionString
      .of("6.2");

  @Override
  public void run(InspectorInput input, InspectorOutput output) {
    try {
      String kernelVersion = Files.readFirstLine(new File("/proc/sys/kernel/osrelease"), Charsets.US_ASCII);

      // Other kernels leave every THP field null, so gather later reports nothing for them.
      if (!kernelVersion.matches(RHEL6_OR_ABOVE_VERSION_REGEX)) {
        return;
      }

      output.rhelRelease = Files.readFirstLine(new File("/etc/redhat-release"), Charsets.US_ASCII);
      if (Strings.isNullOrEmpty(output.rhelRelease)) {
        output.transparentHugePagesException = "/etc/redhat-release is empty";
        return;
      }

      // check both directories to see which one exists.
      File thpDir = new File("/sys/kernel/mm/transparent_hugepage");
      // The standard directory is preferred; if neither exists the host is treated as having no
      // THP, and the path, enabled and defrag fields stay null.
      if (!thpDir.exists()) {
        File alternateThpDir = new File(
            "/sys/kernel/mm/redhat_transparent_hugepage");
        if (!alternateThpDir.exists()) {
          return;
        }
        thpDir = alternateThpDir;
      }
      output.transparentHugePagesPath = thpDir.getAbsolutePath();

      File thpEnabledFile = new File(thpDir, "enabled");
      output.transparentHugePagesEnabled = Files.readFirstLine(thpEnabledFile, Charsets.US_ASCII);
      if (Strings.isNullOrEmpty(output.transparentHugePagesEnabled)) {
        output.transparentHugePagesException = thpEnabledFile.getName() + " is empty";
        return;
      }

      File thpDefragFile = new File(thpDir, "defrag");
      output.transparentHugePagesDefrag = Files.readFirstLine(thpDefragFile, Charsets.US_ASCII);
      if (Strings.isNullOrEmpty(output.transparentHugePagesDefrag)) {
        output.transparentHugePagesException = thpDefragFile.getName() + " is empty";
        return;
      }

    } catch (IOException e) {
      // An IO failure at any step keeps whatever fields were already read, but the exception alone
      // decides what gather reports.
      output.transparentHugePagesException = e.getMessage();
    }
  }

  @Override
  public void gather(Collection<DbHost> ignored,
      Collection<InspectorOutput> outputs, InspectorMerge merge) {
    LinkedHashMultimap<MessageWithArgs, String> multimap = LinkedHashMultimap
        .create();
    for (InspectorOutput o : outputs) {
      if (o.transparentHugePagesException != null) {
        multimap.put(MessageWithArgs.of(I18nKeys.THP_DETECTION_EXCEPTION,
            o.transparentHugePagesException), o.hostname);
      } else {
        // The kernel test is repeated here because gather sees only outputs, and a host whose THP
        // directory was missing passes it yet has both settings null.
        if (o.kernelVersion.matches(RHEL6_OR_ABOVE_VERSION_REGEX)
            && isThpOrDefragEnabled(o)) {
          multimap.put(MessageWithArgs.of(I18nKeys.THP_DEFRAG_SHOULD_NOT_BE_SET,
              o.transparentHugePagesPath), o.hostname);
        }
      }
    }
    for (Map.Entry<MessageWithArgs, Collection<String>> e : multimap.asMap()
        .entrySet()) {
      InspectorMerge.MessageWithArgsForHosts m = new InspectorMerge.MessageWithArgsForHosts();
      m.messageWithArgs = e.getKey();
      m.hosts = e.getValue();
      merge.thpErrors.add(m);
    }
  }

  private static boolean isThpOrDefragEnabled(InspectorOutput o) {
    // Either setting counts as active unless it selects never or madvise; for example "[always]
    // madvise never" is flagged, and a null setting never counts.
    return (o.transparentHugePagesEnabled != null
        && !o.transparentHugePagesEnabled.contains(NEVER_SELECTION)
        && !o.transparentHugePagesEnabled.contains(MADVISE_SELECTION))
        || (o.transparentHugePagesDefrag != null
            && !o.transparentHugePagesDefrag.contains(NEVER_SELECTION)
            && !o.transparentHugePagesDefrag.contains(MADVISE_SELECTION));
  }

}
