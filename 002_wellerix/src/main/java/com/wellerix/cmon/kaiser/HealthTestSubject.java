package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.MonitoringTypes;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * A subject of health tests: a service, a role or a host, named by its context key (the service
 * or role name, or the host id) and the version of its service. Its config key names it where its
 * configuration is looked up; it is the context key.
 */
public class HealthTestSubject {

  /**
   * A subject type as the health tests see it; {@link com.wellerix.cmon.kaiser.SubjectType} is
   * the one implementation. The constants are the subject types that the health charts name.
   */
  public interface SubjectType {
    com.wellerix.cmon.kaiser.SubjectType HOST = MonitoringTypes.HOST_SUBJECT_TYPE;
    com.wellerix.cmon.kaiser.SubjectType NAMENODE = MonitoringTypes.NAMENODE_SUBJECT_TYPE;
    com.wellerix.cmon.kaiser.SubjectType DATANODE = MonitoringTypes.DATANODE_SUBJECT_TYPE;
    com.wellerix.cmon.kaiser.SubjectType TASKTRACKER = MonitoringTypes.TASKTRACKER_SUBJECT_TYPE;
    com.wellerix.cmon.kaiser.SubjectType MASTER = MonitoringTypes.MASTER_SUBJECT_TYPE;
    com.wellerix.cmon.kaiser.SubjectType REGIONSERVER = MonitoringTypes.REGIONSERVER_SUBJECT_TYPE;
    com.wellerix.cmon.kaiser.SubjectType IMPALAD = MonitoringTypes.IMPALAD_SUBJECT_TYPE;
    com.wellerix.cmon.kaiser.SubjectType SERVER = MonitoringTypes.SERVER_SUBJECT_TYPE;
    com.wellerix.cmon.kaiser.SubjectType AGENT = MonitoringTypes.AGENT_SUBJECT_TYPE;

    /** The names of the built-in subject types, whose health the monitoring computes. */
    Set<String> validSubjects = BuiltInSubjects.names();

    boolean isServiceSubjectType();

    boolean isRoleSubjectType();

    boolean isHostSubjectType();

    /** The subject type of this name; IllegalArgumentException if there is none. */
    static com.wellerix.cmon.kaiser.SubjectType valueOf(String name) {
      com.wellerix.cmon.kaiser.SubjectType t =
          com.wellerix.cmon.kaiser.SubjectType.fromString(name);
      Preconditions.checkArgument(t != null, "No subject type %s", name);
      return t;
    }

    static boolean isMonitoredServiceType(String serviceType) {
      return com.wellerix.cmon.kaiser.SubjectType.isMonitoredServiceType(serviceType);
    }
  }

  private static class BuiltInSubjects {
    static Set<String> names() {
      MonitoringTypes.touch();
      ImmutableSet.Builder<String> b = ImmutableSet.builder();
      for (com.wellerix.cmon.kaiser.SubjectType t :
          com.wellerix.cmon.kaiser.SubjectType.getAllTypes()) {
        if (t.isBuiltIn()) {
          b.add(t.toString());
        }
      }
      return b.build();
    }
  }

  private final com.wellerix.cmon.kaiser.SubjectType subjectType;
  private final String contextKey;
  private final Release version;

  public HealthTestSubject(com.wellerix.cmon.kaiser.SubjectType subjectType, String contextKey,
      Release version) {
    this.subjectType = Preconditions.checkNotNull(subjectType);
    this.contextKey = Preconditions.checkNotNull(contextKey);
    this.version = version;
  }

  public com.wellerix.cmon.kaiser.SubjectType getSubjectType() {
    return subjectType;
  }

  public String getContextKey() {
    return contextKey;
  }

  public String getConfigKey() {
    return contextKey;
  }

  public Release getVersion() {
    return version;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof HealthTestSubject)) {
      return false;
    }
    HealthTestSubject other = (HealthTestSubject) o;
    return subjectType.equals(other.subjectType) && contextKey.equals(other.contextKey)
        && Objects.equal(version, other.version);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(subjectType, contextKey, version);
  }

  @Override
  public String toString() {
    return subjectType + ":" + contextKey;
  }
}
