/*
 * HiveServer2 role for Hive on Tez, built on the generic HiveServer2 handler. It swaps in the
 * combined Hive-on-Tez hive-site evaluators and parameters and registers the table migration
 * command. It also adds Tez client configs, plus HDFS client configs from CDH7_0_2 onward, to the
 * dependency configs.
 */
package com.wellerix.cmf.service.hive.ontez;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.AbstractServiceHandler;
import com.wellerix.cmf.service.ConfigFilesTransform;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.CoreConfigFileDefinitions;
import com.wellerix.cmf.service.config.GenericConfigEvaluator;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ServiceParamSpec;
import com.wellerix.cmf.service.config.transform.ConfigFilesTransformBuilder;
import com.wellerix.cmf.service.hive.HiveMigrateTablesCommand;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.service.hive.HiveServer2RoleHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class HiveOnTezServer2RoleHandler extends HiveServer2RoleHandler {

  public HiveOnTezServer2RoleHandler(
      AbstractServiceHandler serviceHandler,
      ServiceDataProvider serviceDataProvider) {
    super(serviceHandler, serviceDataProvider);
    // Overrides the inherited minimum instance count for this role type.
    minInstanceCount = 1;
    addRoleCommand(new HiveMigrateTablesCommand(this, serviceDataProvider));
  }

  @Override
  protected List<GenericConfigEvaluator> getHiveSiteEvaluators() {
    return HiveOnTezConfigFileDefinitions.HIVE_SITE;
  }

  @Override
  public Enum<?> getRoleTypeEnum() {
    return HiveOnTezServiceHandler.RoleNames.HIVESERVER2;
  }

  @Override
  protected Set<ParamSpec<?>> getDaemonParamSpecs(ImmutableSet<ParamSpec<?>> proposed) {
    return Sets.union(HiveOnTezParams.HS2_PARAMS,
        proposed);
  }

  @Override
  protected ParamSpec<?>[] getTriggers() {
    // Each call returns a new array with the three audit log parameters.
    return new ParamSpec<?>[]{
      HiveParams.HIVE_AUDIT_LOG_DIR, HiveParams.HIVE_MAX_AUDIT_LOG_FILE_SIZE,
      HiveParams.HIVE_MAX_AUDIT_LOG_FILE_MAX_BACKUP
    };
  }
  
  @Override
  public Map<? extends ServiceParamSpec, ConfigFilesTransform> getTypesForDependencyClientConfigs(DbService service, DbRole role) {
    ImmutableMap.Builder<ServiceParamSpec, ConfigFilesTransform> b = ImmutableMap.builder(); 
    // The parent's entries go in first. ImmutableMap.Builder.build throws IllegalArgumentException
    // when a key is added twice, so the parent map must not already contain DFS_CONNECTOR or TEZ.
    b.putAll(super.getTypesForDependencyClientConfigs(service, role));
    // For CDH7_0_2 and later, both the HDFS and Tez client configs are included with the topology
    // files excluded. Older releases get only Tez, with ConfigFilesTransform.NULL.
    if (service.getServiceVersion().atLeast(CdhReleases.CDH7_0_2)) {
      b
      .put(HiveParams.DFS_CONNECTOR, ConfigFilesTransformBuilder.builder()
          .excludeFilename(CoreConfigFileDefinitions.TOPOLOGY_FILES))
      .put(HiveOnTezParams.TEZ, ConfigFilesTransformBuilder.builder()
          .excludeFilename(CoreConfigFileDefinitions.TOPOLOGY_FILES));
    } else {
      b.put(HiveOnTezParams.TEZ, ConfigFilesTransform.NULL);
    }
    return b.build();
  }

}
