package com.wellerix.cmon.kaiser;

import com.google.common.base.Preconditions;

/**
 * Identifies the record of a subject in the health store: a subject of a subject type by its
 * context key (host id, role or service name), an HDFS nameservice of a service, or a cluster by
 * its id. Its string form, "KIND:KEY", is the id that status requests and responses carry, and
 * {@link #createFromSubjectId(String)} reads it back.
 */
public final class SubjectRecordId {
  private static final String NAMESERVICE = "NAMESERVICE";
  private static final String CLUSTER = "CLUSTER";
  private static final char SEPARATOR = ':';

  // The subject type name, NAMESERVICE or CLUSTER.
  private final String kind;
  private final String key;

  private SubjectRecordId(String kind, String key) {
    this.kind = Preconditions.checkNotNull(kind);
    this.key = Preconditions.checkNotNull(key);
  }

  public static SubjectRecordId createForSubjectType(String contextKey, SubjectType subjectType) {
    return new SubjectRecordId(subjectType.toString(), contextKey);
  }

  /** The nameservice of an HDFS service; its key is "SERVICE:NAMESERVICE". */
  public static SubjectRecordId createForNameService(String serviceName, String nameServiceName) {
    return new SubjectRecordId(NAMESERVICE, serviceName + SEPARATOR + nameServiceName);
  }

  public static SubjectRecordId createForCluster(String clusterId) {
    return new SubjectRecordId(CLUSTER, clusterId);
  }

  /** Reads the string form back. */
  public static SubjectRecordId createFromSubjectId(String subjectId) {
    int i = subjectId.indexOf(SEPARATOR);
    Preconditions.checkArgument(i > 0, "Invalid subject id %s", subjectId);
    return new SubjectRecordId(subjectId.substring(0, i), subjectId.substring(i + 1));
  }

  /** The subject type of a subject's record; null for nameservices and clusters. */
  public SubjectType getSubjectType() {
    return SubjectType.fromString(kind);
  }

  public boolean isNameService() {
    return NAMESERVICE.equals(kind);
  }

  public boolean isCluster() {
    return CLUSTER.equals(kind);
  }

  /** The host id, role or service name, "SERVICE:NAMESERVICE" or cluster id. */
  public String getContextKey() {
    return key;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof SubjectRecordId)) {
      return false;
    }
    SubjectRecordId other = (SubjectRecordId) o;
    return kind.equals(other.kind) && key.equals(other.key);
  }

  @Override
  public int hashCode() {
    return 31 * kind.hashCode() + key.hashCode();
  }

  @Override
  public String toString() {
    return kind + SEPARATOR + key;
  }
}
