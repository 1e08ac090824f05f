package com.wellerix.cmf.descriptors;

import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;

import java.util.List;

/**
 * Adds defaulting, nameservice membership and suppression checks on top of the base lookups.
 */
public interface ReadOnlyConfigDescriptorPlus
                extends ReadOnlyConfigDescriptor {
  public String getConfigForService(String svcTSIDName, String svcTSIDTypeId,
                                    Release version, String cfgName, String defaultValue);

  /**
   * Returns the subset of allNameNodes whose nameservice config matches the nameservice named by
   * svcTSIDName.
   */
  public List<String> getNameNodesForNameService(List<String> allNameNodes,
                                                 String svcTSIDName, Release version);

  /** Returns true if the specified test is suppressed for the specified subject.
   * @param subject health test subject for which to check for suppression
   * @param healthTestDescriptor health test for which to check for suppression
   * @return {@code true} if the test is suppressed, otherwise {@code false}
   */
  boolean isSuppressed(HealthTestSubject subject, HealthTestDescriptor healthTestDescriptor);
}
