/*
 * Removes Hive on Spark and Spark on YARN settings from a service during config conversion. The
 * service handler found through the data provider supplies the role handlers, and their role-type
 * enums decide which role types have their HiveServer2 Spark parameters deleted. The service-level
 * Spark on YARN setting is deleted inside the same loop.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.wellerix.server.cmf.OperationsManager;

import java.util.Set;
import java.util.stream.Collectors;

/**
 * This upgrade handler is called when the CDH version is upgraded to 7.1.0. It
 * removes the Spark on YARN and Hive on Spark specific parameters from the service
 * and from each of its role types.
 */
@RegisteredVersion("7.1.0")
public class RemoveHiveOnSparkParams71 extends AbstractUpgradeHandler {
  /**
   * Supplies both the service handler registry and the operations manager that does the deletions.
   */
  private final ServiceDataProvider sdp;

  protected RemoveHiveOnSparkParams71(ServiceDataProvider sdp,
                                      String serviceType) {
    super(serviceType);
    this.sdp = sdp;
  }

  @Override
  public void convertConfigs(CmfEntityManager em, DbService service) {
    ServiceHandler sh = sdp.getServiceHandlerRegistry().get(service);
    // Role types go into a set, so a role type reported by several role handlers is processed
    // once. A service with no role handlers gets no deletions at all, not even the service-level
    // one below.
    Set<Enum<?>> roleTypes = sh.getRoleHandlers().stream()
      .map(RoleHandler::getRoleTypeEnum)
      .collect(Collectors.toSet());
    OperationsManager om = sdp.getOperationsManager();
    for (Enum<?> roleType : roleTypes) {
      // This is a service-scoped deletion with all four trailing arguments null. It sits inside
      // the loop, so it is issued once per role type rather than once per service.
      om.deleteConfigIfFound(em, HiveParams.SPARK_ON_YARN, service, null, null, null, null);

      // Each call from here down deletes one role-scoped parameter for the current role type. Only
      // the parameters listed here are removed, so any other Spark-related parameter survives the
      // upgrade.
      om.deleteConfigIfFound(em, service, HiveParams.HS2_MERGE_SPARKFILES, roleType);
      om.deleteConfigIfFound(em, service, HiveParams.HS2_EXECUTION_ENGINE, roleType);
      om.deleteConfigIfFound(em, service, HiveParams.HS2_SPARK_EXECUTOR_MEMORY, roleType);
      om.deleteConfigIfFound(em, service, HiveParams.HS2_SPARK_EXECUTOR_CORES, roleType);
      om.deleteConfigIfFound(em, service, HiveParams.HS2_SPARK_DRIVER_MEMORY, roleType);
      om.deleteConfigIfFound(em, service, HiveParams.HS2_SPARK_YARN_DRIVER_MEMORY_OVERHEAD, roleType);
      om.deleteConfigIfFound(em, service, HiveParams.HS2_SPARK_YARN_EXECUTOR_MEMORY_OVERHEAD, roleType);
      om.deleteConfigIfFound(em, service, HiveParams.HS2_SPARK_DYNAMIC_ALLOCATION_ENABLED, roleType);
      om.deleteConfigIfFound(em, service, HiveParams.HS2_SPARK_DYNAMIC_ALLOCATION_INITIAL_EXECUTORS, roleType);
      om.deleteConfigIfFound(em, service, HiveParams.HS2_SPARK_DYNAMIC_ALLOCATION_MIN_EXECUTORS, roleType);
      om.deleteConfigIfFound(em, service, HiveParams.HS2_SPARK_DYNAMIC_ALLOCATION_MAX_EXECUTORS, roleType);
      om.deleteConfigIfFound(em, service, HiveParams.HS2_SPARK_EXECUTOR_INSTANCES, roleType);
      om.deleteConfigIfFound(em, service, HiveParams.HS2_SPARK_RPC_SERVER_ADDRESS, roleType);
      om.deleteConfigIfFound(em, service, HiveParams.HS2_DYNAMIC_PARTITION_PRUNING_MAP_JOIN_ONLY, roleType);
    }
  }


}
