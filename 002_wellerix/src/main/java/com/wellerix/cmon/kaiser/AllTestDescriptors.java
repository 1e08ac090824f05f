package com.wellerix.cmon.kaiser;

import com.wellerix.cmon.AlarmHelper;
import com.wellerix.cmon.MonitoringTypes;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

/**
 * All health tests: those of the built-in subject types ({@link #all}) and, once the subject
 * types are initialized, those of every registered subject type ({@link #getAll()}).
 */
public class AllTestDescriptors {

  /** The tests of the built-in subject types. */
  public static final List<HealthTestDescriptor> all;

  static {
    MonitoringTypes.touch();
    all = AllTestDescriptorsUnsafe.getDescriptors(SubjectType.getAllTypes());
  }

  private AllTestDescriptors() {
  }

  /** The tests of all registered subject types; the subject types must be initialized. */
  public static List<HealthTestDescriptor> getAll() {
    Preconditions.checkState(SubjectType.isInitialized(), "Subject types are not initialized");
    return AllTestDescriptorsUnsafe.getDescriptors(SubjectType.getAllTypes());
  }

  /** The tests that run on the subject. */
  public static List<HealthTestDescriptor> getApplicableDescriptors(HealthTestSubject subject) {
    ImmutableList.Builder<HealthTestDescriptor> b = ImmutableList.builder();
    for (HealthTestDescriptor d : getAll()) {
      if (d.isApplicableForSubject(subject)) {
        b.add(d);
      }
    }
    return b.build();
  }

  /** The tests by unique name; of tests that share a name, the first. */
  public static Map<String, HealthTestDescriptor> getName2Test() {
    Map<String, HealthTestDescriptor> ret = Maps.newLinkedHashMap();
    for (HealthTestDescriptor d : getAll()) {
      if (!ret.containsKey(d.getUniqueName())) {
        ret.put(d.getUniqueName(), d);
      }
    }
    return ImmutableMap.copyOf(ret);
  }

  /**
   * The test of this name on subjects of the type; for an alarm name, the alarm's descriptor; for
   * a name that no test has (any more), a descriptor of a deprecated test. Never null.
   */
  public static HealthTestDescriptor safeGetDescriptorForHealthTestOrAlarm(
      SubjectType subjectType, String healthTestName) {
    Preconditions.checkNotNull(subjectType);
    Preconditions.checkNotNull(healthTestName);
    if (AlarmHelper.extractAlarmNameFromHealthTestName(healthTestName) != null) {
      return AlarmHelper.generateDescriptorFromAlarmUniqueName(subjectType, healthTestName);
    }
    for (HealthTestDescriptor d : AllTestDescriptorsUnsafe.getDescriptors(
        ImmutableList.of(subjectType))) {
      if (d.getUniqueName().equals(healthTestName) && d.getSubjectScope().equals(subjectType)) {
        return d;
      }
    }
    return HealthTestDescriptor.forDeprecated(healthTestName, subjectType);
  }
}
