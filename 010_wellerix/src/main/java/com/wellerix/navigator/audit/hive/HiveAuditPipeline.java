package com.wellerix.navigator.audit.hive;

import com.wellerix.navigator.audit.AuditEventPipeline;
import com.wellerix.navigator.ipc.AvroHiveAuditEvent;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Properties;

import javax.annotation.Nullable;

/**
 * The audit pipeline of a Hive service: makes Hive audit events of the operations that the hooks
 * and the metastore listener see, and sends them to the audit server. One pipeline serves every
 * hook and listener that reads the same client configuration.
 */
public class HiveAuditPipeline extends AuditEventPipeline {
  private static final Map<String, HiveAuditPipeline> INSTANCES = Maps.newHashMap();

  /**
   * The pipeline of the client configuration file at the given path, made and started on first
   * use; with no path it is disabled.
   */
  public static synchronized HiveAuditPipeline getInstance(@Nullable String clientConfigPath) {
    HiveAuditPipeline pipeline = INSTANCES.get(clientConfigPath);
    if (pipeline == null) {
      pipeline = new HiveAuditPipeline(loadClientConfig(clientConfigPath));
      pipeline.start();
      INSTANCES.put(clientConfigPath, pipeline);
    }
    return pipeline;
  }

  @VisibleForTesting
  HiveAuditPipeline(Properties config) {
    super(config);
  }

  @VisibleForTesting
  @Override
  protected void start() {
    super.start();
  }

  /**
   * Queues the audit event of an operation. Empty names and paths are sent as none.
   */
  public void generateEvent(EventDetails.HiveUserInfo userInfo, EventDetails.ObjectInfo objectInfo,
      EventDetails.OperationInfo operationInfo) {
    if (!isEnabled()) {
      return;
    }
    AvroHiveAuditEvent event;
    try {
      event = AvroHiveAuditEvent.newBuilder()
          .setAllowed(operationInfo.isAllowed())
          .setServiceName(getServiceName())
          .setUsername(userInfo.getUsername())
          .setImpersonator(userInfo.getImpersonator())
          .setIpAddress(userInfo.getIpAddress())
          .setEventTime(operationInfo.getOperationTime())
          .setOperation(operationInfo.getOperationName())
          .setOperationText(Strings.emptyToNull(operationInfo.getOperationText()))
          .setDatabaseName(Strings.emptyToNull(objectInfo.getDatabaseName()))
          .setTableName(Strings.emptyToNull(objectInfo.getTableName()))
          .setObjectType(objectInfo.getObjectType().name())
          .setResourcePath(Strings.emptyToNull(objectInfo.getResourcePath()))
          .build();
    } catch (RuntimeException e) {
      countPipelineException(e);
      return;
    }
    enqueue(event);
  }
}
