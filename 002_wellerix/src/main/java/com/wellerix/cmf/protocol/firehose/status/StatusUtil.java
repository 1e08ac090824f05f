package com.wellerix.cmf.protocol.firehose.status;

import com.wellerix.cmon.firehose.nozzle.AvroClusterStatus;
import com.wellerix.cmon.firehose.nozzle.AvroHostStatus;
import com.wellerix.cmon.firehose.nozzle.AvroJobTrackerStatus;
import com.wellerix.cmon.firehose.nozzle.AvroKafkaBrokerStatus;
import com.wellerix.cmon.firehose.nozzle.AvroLlamaApplicationMasterStatus;
import com.wellerix.cmon.firehose.nozzle.AvroMasterStatus;
import com.wellerix.cmon.firehose.nozzle.AvroNameNodeStatus;
import com.wellerix.cmon.firehose.nozzle.AvroNameServiceStatusV2;
import com.wellerix.cmon.firehose.nozzle.AvroResourceManagerStatus;
import com.wellerix.cmon.firehose.nozzle.AvroRoleStatus;
import com.wellerix.cmon.firehose.nozzle.AvroServerStatus;
import com.wellerix.cmon.firehose.nozzle.AvroServiceStatus;
import com.wellerix.cmon.firehose.nozzle.SubjectStatusResult;
import com.wellerix.cmon.kaiser.SubjectRecordId;
import com.wellerix.cmon.kaiser.SubjectType;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.avro.specific.SpecificRecord;

/**
 * Reads subject statuses from the results of a nozzle's status request, and makes unknown
 * statuses, choosing the status class (and so the record schema) by the kind of subject.
 */
public class StatusUtil {

  /** The version of the subject record schemas that this server reads and writes. */
  private static final long SUBJECT_RECORD_SCHEMA_VERSION = 9L;

  /** A decoded status result. */
  public static class DecodedResult {
    public final AbstractSubjectStatus status;

    DecodedResult(AbstractSubjectStatus status) {
      this.status = status;
    }
  }

  /** How the status of one kind of role is read and made. */
  private static class RoleKind<R extends SpecificRecord> {
    final Class<R> recordClass;
    final Function<R, RoleStatus> wrap;
    final Supplier<RoleStatus> unknown;

    RoleKind(Class<R> recordClass, Function<R, RoleStatus> wrap, Supplier<RoleStatus> unknown) {
      this.recordClass = recordClass;
      this.wrap = wrap;
      this.unknown = unknown;
    }

    RoleStatus decode(SubjectStatusResult result) throws IOException {
      return wrap.apply(AbstractSubjectStatus.decodeRecord(recordClass, result.getStatus()));
    }
  }

  /** The roles with a status of their own, by service type and role type. */
  private static final Map<String, RoleKind<?>> ROLE_KINDS =
      ImmutableMap.<String, RoleKind<?>>builder()
          .put(key("HDFS", "NAMENODE"), new RoleKind<>(AvroNameNodeStatus.class,
              NameNodeStatus::new, NameNodeStatus::createUnknownNameNodeStatus))
          .put(key("MAPREDUCE", "JOBTRACKER"), new RoleKind<>(AvroJobTrackerStatus.class,
              JobTrackerStatus::new, JobTrackerStatus::createUnknownJobTrackerStatus))
          .put(key("ZOOKEEPER", "SERVER"), new RoleKind<>(AvroServerStatus.class,
              ServerStatus::new, ServerStatus::createUnknownServerStatus))
          .put(key("HBASE", "MASTER"), new RoleKind<>(AvroMasterStatus.class,
              MasterStatus::new, MasterStatus::createUnknownMasterStatus))
          .put(key("YARN", "RESOURCEMANAGER"), new RoleKind<>(AvroResourceManagerStatus.class,
              ResourceManagerStatus::new,
              ResourceManagerStatus::createUnknownResourceManagerStatus))
          .put(key("IMPALA", "LLAMA"), new RoleKind<>(AvroLlamaApplicationMasterStatus.class,
              LlamaApplicationMasterStatus::new,
              LlamaApplicationMasterStatus::createUnknownLlamaApplicationMasterStatus))
          .put(key("KAFKA", "KAFKA_BROKER"), new RoleKind<>(AvroKafkaBrokerStatus.class,
              KafkaBrokerStatus::new, KafkaBrokerStatus::createUnknownKafkaBrokerStatus))
          .build();

  private static final RoleKind<AvroRoleStatus> ANY_ROLE = new RoleKind<>(
      AvroRoleStatus.class, RoleStatus::new, RoleStatus::createUnknownRoleStatus);

  private StatusUtil() {
  }

  private static String key(String serviceType, String roleType) {
    return serviceType + "/" + roleType;
  }

  private static RoleKind<?> roleKind(SubjectType subjectType) {
    RoleKind<?> kind = ROLE_KINDS.get(key(subjectType.getAssociatedServiceType(),
        subjectType.getAssociatedRoleType()));
    return kind == null ? ANY_ROLE : kind;
  }

  /**
   * Reads the status of a subject from a nozzle's result for it.
   *
   * @param id the subject the result is for. Cannot be null.
   * @param result the result. Cannot be null.
   * @throws IOException if the result is of another schema version or cannot be read
   */
  public static DecodedResult decodeResult(SubjectRecordId id, SubjectStatusResult result)
      throws IOException {
    Preconditions.checkNotNull(id);
    Preconditions.checkNotNull(result);
    if (result.getVersion() != SUBJECT_RECORD_SCHEMA_VERSION) {
      throw new IOException("Unsupported subject record version " + result.getVersion()
          + " for " + id);
    }
    if (id.isCluster()) {
      return new DecodedResult(new ClusterStatus(
          AbstractSubjectStatus.decodeRecord(AvroClusterStatus.class, result.getStatus())));
    }
    if (id.isNameService()) {
      return new DecodedResult(new NameServiceStatus(
          AbstractSubjectStatus.decodeRecord(AvroNameServiceStatusV2.class, result.getStatus())));
    }
    SubjectType subjectType = id.getSubjectType();
    if (subjectType == null) {
      throw new IOException("Unknown subject type of " + id);
    }
    if (subjectType.isHostSubjectType()) {
      return new DecodedResult(new HostStatus(
          AbstractSubjectStatus.decodeRecord(AvroHostStatus.class, result.getStatus())));
    }
    if (subjectType.isServiceSubjectType()) {
      return new DecodedResult(new ServiceStatus(
          AbstractSubjectStatus.decodeRecord(AvroServiceStatus.class, result.getStatus())));
    }
    if (subjectType.isRoleSubjectType()) {
      return new DecodedResult(roleKind(subjectType).decode(result));
    }
    throw new IOException("No status for subjects of type " + subjectType);
  }

  /**
   * An unknown status for a host, service or role of the given subject type: a
   * {@link HostStatus}, a {@link ServiceStatus} or a {@link RoleStatus} of the role's kind.
   */
  public static AbstractSubjectStatus createUnknownStatus(SubjectType subjectType) {
    Preconditions.checkNotNull(subjectType);
    if (subjectType.isHostSubjectType()) {
      return HostStatus.createUnknownHostStatus();
    }
    if (subjectType.isServiceSubjectType()) {
      return ServiceStatus.createUnknownServiceStatus();
    }
    Preconditions.checkArgument(subjectType.isRoleSubjectType(),
        "No status for subjects of type %s", subjectType);
    return roleKind(subjectType).unknown.get();
  }
}
