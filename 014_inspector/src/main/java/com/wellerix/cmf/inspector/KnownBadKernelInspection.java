package com.wellerix.cmf.inspector;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.Charsets;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Detect known bad kernel versions.
 */
public class KnownBadKernelInspection implements Inspection {
  /**
   * Keys for the messages this inspection emits; the number is how many arguments each message
   * takes.
   */
  enum I18nKeys implements I18nKey {
    KERNEL_VERSION_EXCEPTION("message.inspector.knownBadKernel.exception", 1),
    KERNEL_KNOWN_BAD_VERSION("message.inspector.knownBadKernel.upgrade", 1),
    KERNEL_KNOWN_FUTEX_WAIT_BUG_VERSION("message.inspector.knownFutexWaitBugKernel.warning", 1),;
    private String key;
    private int argc;
    
    I18nKeys(String key, int argc) {
      this.key = key;
      this.argc = argc;
    }
    public String getKey() { return key; }
    public int getNumArgs() { return argc; }
  }
  
  private static final Set<String> KNOWN_BAD_VERSIONS = ImmutableSet.of(
      "2.6.32-71.el6"
  );
  
  /**
   * A release is flagged for the futex wait bug only when its part before the first dash is in
   * this set and its first dotted token after the last dash is in the minor set.
   */
  private static final Set<String> KNOWN_FUTEX_WAIT_BUG_VERSION_MAJOR = ImmutableSet.of(
      "2.6.32"
  );
  
  private static final Set<String> KNOWN_FUTEX_WAIT_BUG_VERSIONS_MINOR = ImmutableSet.of(
     "491", "492", "493", "494", "495", "496", "497", "498", "499", "500", "501", "502", "503", "504"
  );
  
  /**
   * On minor "504", a numeric patch token below this value still counts as buggy; 16 or higher
   * does not.
   */
  private static final int FUTEX_WAIT_BUG_PATCH_MINOR = 16;

  // For kernel version x.y.z, y is the minor version.
  // It is a string to deal with cases like y = 5.3.0
  private static final String FUTEX_WAIT_BUG_PATCH_MAJOR = "504";

  @Override
  public void run(InspectorInput input, InspectorOutput output) {
    // Fills either kernelVersion or kernelVersionException; an empty first line leaves both set,
    // and gather reports only the exception.
    try {
      // A standard file for getting the kernel version.
      output.kernelVersion = Files.readFirstLine(new File("/proc/sys/kernel/osrelease"), Charsets.US_ASCII);
      if (Strings.isNullOrEmpty(output.kernelVersion)) {
        output.kernelVersionException = "Kernel version is missing";
      }
    } catch (IOException e) {
      output.kernelVersionException = e.getMessage();
    }
  }
  
  /**
   * Check if the provided kernel version is one that is affected by the futex wait bug.
   * 
   * @param kernelVersion the kernel release string
   * @return true if version matches the known buggy versions or false otherwise.
   */
  public boolean buggyKernelVersion(String kernelVersion) {
    // Kernel versions have format A-B.C
    // The first part is the major kernel version.
    // The second part contains the minor version 'C' which in RHEL encodes more information.
    String[] versionTokens = kernelVersion.split("\\-");

    // The second part has form y.z, where y and z are minor and patch versions. 
    // In CHEL z takes form like .el6 
    String[] subVersionTokens = versionTokens[versionTokens.length - 1].split("\\.");
    // Example: "2.6.32-504.12.2.el6" splits into "2.6.32" and "504"/"12", and 12 < 16 is buggy.
    // "2.6.32-504.16.2.el6" is not, and "2.6.32-500.1.el6" is buggy regardless of patch.
    if (KNOWN_FUTEX_WAIT_BUG_VERSION_MAJOR.contains(versionTokens[0]) &&
        KNOWN_FUTEX_WAIT_BUG_VERSIONS_MINOR.contains(subVersionTokens[0])) {
      // Non RHEL6 distributions will have different suffix for .z minor kernel 
      if (subVersionTokens[0].equals(FUTEX_WAIT_BUG_PATCH_MAJOR)) {
        // With no second token, subVersionTokens[1] throws ArrayIndexOutOfBoundsException, which
        // this catch does not handle.
        try{
          int subVersion = Integer.parseInt(subVersionTokens[1]); // get z 
          if (subVersion < FUTEX_WAIT_BUG_PATCH_MINOR) return true;
          else return false;
        }catch(NumberFormatException ne){
          // An unparsable patch token on minor 504 is counted as buggy.
          return true;
        }
      }
      return true;
    }
    return false;
  }
  
  @Override
  public void gather(Collection<DbHost> ignored,
      Collection<InspectorOutput> outputs,
      InspectorMerge merge) {
    // Groups hosts by identical message so each distinct message is reported once with all its
    // hosts, in first-seen order.
    LinkedHashMultimap<MessageWithArgs, String> multimap = LinkedHashMultimap.create();
    for (InspectorOutput o : outputs) {
      // Hosts whose version could not be read skip both version checks, so buggyKernelVersion
      // never sees a null here.
      if (o.kernelVersionException != null) {
        multimap.put(MessageWithArgs.of(I18nKeys.KERNEL_VERSION_EXCEPTION,
            o.kernelVersionException), o.hostname);
      } else {
        if (KNOWN_BAD_VERSIONS.contains(o.kernelVersion)) {
        multimap.put(MessageWithArgs.of(I18nKeys.KERNEL_KNOWN_BAD_VERSION, 
            o.kernelVersion), o.hostname);
        }
        // Not an else: a host can get both the known-bad and the futex warning.
        if (buggyKernelVersion(o.kernelVersion)) {
          multimap.put(MessageWithArgs.of(I18nKeys.KERNEL_KNOWN_FUTEX_WAIT_BUG_VERSION,
              o.kernelVersion), o.hostname);
        }
      }
    }
    
    for (Map.Entry<MessageWithArgs, Collection<String>> e : multimap.asMap().entrySet()) {
      InspectorMerge.MessageWithArgsForHosts m = new InspectorMerge.MessageWithArgsForHosts();
      m.messageWithArgs = e.getKey();
      m.hosts = e.getValue();
      merge.kernelVersionErrors.add(m);
    }
  }
}
