/*
 * Records on each host the largest AES key length that the installed JCE policy allows, then sorts
 * hosts into two groups on the merge side. Hosts where AES is unavailable are stored as 0. Hosts
 * whose limit is below Integer.MAX_VALUE, which Cipher reports when the policy is unlimited, count
 * as limited; a restricted policy returning 128, for example, lands there.
 */
package com.wellerix.cmf.inspector;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.Sets;

import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Set;

import javax.crypto.Cipher;

/**
 * Inspection that checks for presence of unlimited strength jurisdiction policy.
 */
public class JCEStrengthInspection implements Inspection {

  /**
   * Zero serves as the "no algorithm" marker. An output whose jceStrength was never set also holds
   * the int default 0, so gather counts it with the exception hosts.
   */
  private static int NO_ALGORITHM = 0;
  private static String TEST_CIPHER = "AES";

  /**
   * Both keys take no arguments; the affected hosts are attached through MessageWithArgsForHosts
   * in gather instead.
   */
  static enum I18nKeys implements I18nKey {
    JCE_STRENGTH_EXCEPTION("message.inspector.jceStrength.exception", 0),
    JCE_STRENGTH_LIMITED("message.inspector.jceStrength.limited", 0);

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
    try {
      output.jceStrength = Cipher.getMaxAllowedKeyLength(TEST_CIPHER);
    } catch (NoSuchAlgorithmException e) {
      output.jceStrength = NO_ALGORITHM;
    }
  }

  @Override
  public void gather(Collection<DbHost> hosts,
                     Collection<InspectorOutput> outputs,
                     InspectorMerge merge) {
    // Sets drop duplicate hostnames. Each non-empty set adds one entry, so a call adds zero, one
    // or two entries to jceStrengthErrors, and hosts reporting Integer.MAX_VALUE appear in
    // neither.
    Set<String> exceptionHosts = Sets.newHashSet();
    Set<String> limitedHosts = Sets.newHashSet();
    for (InspectorOutput output: outputs) {
      if (output.jceStrength == NO_ALGORITHM) {
        exceptionHosts.add(output.hostname);
      } else if (output.jceStrength < Integer.MAX_VALUE) {
        limitedHosts.add(output.hostname);
      }
    }
    if (!exceptionHosts.isEmpty()) {
      InspectorMerge.MessageWithArgsForHosts m = new InspectorMerge.MessageWithArgsForHosts();
      m.messageWithArgs = MessageWithArgs.of(I18nKeys.JCE_STRENGTH_EXCEPTION);
      m.hosts = exceptionHosts;
      merge.jceStrengthErrors.add(m);
    }
    if (!limitedHosts.isEmpty()) {
      InspectorMerge.MessageWithArgsForHosts m = new InspectorMerge.MessageWithArgsForHosts();
      m.messageWithArgs = MessageWithArgs.of(I18nKeys.JCE_STRENGTH_LIMITED);
      m.hosts = limitedHosts;
      merge.jceStrengthErrors.add(m);
    }
  }
}
