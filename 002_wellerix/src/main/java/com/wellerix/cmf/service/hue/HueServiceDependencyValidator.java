/*
 * Adds warnings, never failures, when a Hue service lacks the services it queries. On a compute
 * cluster, it first looks for a Hive service in the data context the cluster reads from. It then
 * warns once if Hue's own Hive dependency is unset and the compute cluster has no Impala or HBase.
 * On any other cluster, it only checks for a Hive service in the same cluster.
 */
package com.wellerix.cmf.service.hue;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractValidator;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Optional;

public class HueServiceDependencyValidator extends AbstractValidator {

  /**
   * The failure message takes the missing service type as its argument, for example HIVEMETASTORE
   * or HIVE.
   */
  public static final String MESSAGE_HUE_SERVICE_DEPENDENCY_FAILURE_KEY =
      "message.hue.serviceDependency.validationFailure";

  public static final String MESSAGE_HUE_COMPUTE_DEPENDENCIES_KEY =
      "message.hue.serviceDependency.compute.warning";

  public HueServiceDependencyValidator() {
    super(false, "hue_plugin_validator");
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr,
                                         ValidationContext context) {
    Collection<Validation> validations = Lists.newArrayList();

    DbCluster dbCluster = context.getCluster();
    CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
    if (dbCluster.isCompute()) {
      // findAny only tests presence; the lookup is by type HIVE in the data context, while the
      // warning names HIVEMETASTORE.
      Optional<DbService> hms = cmfEM
          .findServicesInDataContextByType(dbCluster.getFromDataContext(), "HIVE")
          .stream().findAny();
      if (!hms.isPresent()) {
        validations.add(Validation.warning(
          context, MessageWithArgs.of(MESSAGE_HUE_SERVICE_DEPENDENCY_FAILURE_KEY, "HIVEMETASTORE")));
      }

      DbService hiveExec = null;
      // A config that can't be parsed is swallowed, leaving hiveExec null, so it counts as having
      // no Hive dependency.
      try {
        hiveExec = HueParams.HIVE.extract(context.getService());
      } catch (ParamParseException e) {
        // ignored
      }

      Optional<DbService> impala = cmfEM.findServicesInClusterByType(dbCluster, "IMPALA").stream().findAny();
      Optional<DbService> hbase = cmfEM.findServicesInClusterByType(dbCluster, "HBASE").stream().findAny();
      // Warn if none of Hive, Impala or HBase is available.
      if (!impala.isPresent() && hiveExec == null && !hbase.isPresent()) {
        // The message argument is the three display names joined by commas with no spaces, in
        // Hive, Impala, HBase order.
        validations.add(Validation.warning(
          context, MessageWithArgs.of(MESSAGE_HUE_COMPUTE_DEPENDENCIES_KEY,
            String.join(",", ImmutableList.of(HueParams.HIVE.getDisplayName(),
                HueParams.IMPALA.getDisplayName(),
                HueParams.HBASE.getDisplayName())))));
      }
    } else {
      // Non-compute clusters only need a Hive service in the same cluster; Impala and HBase are
      // not checked here.
      Optional<DbService> hive = cmfEM.findServicesInClusterByType(dbCluster, "HIVE").stream().findAny();
      if (!hive.isPresent()) {
        validations.add(
            Validation.warning(context, MessageWithArgs.of(MESSAGE_HUE_SERVICE_DEPENDENCY_FAILURE_KEY, "HIVE")));
      }
    }

    return validations;
  }
}
