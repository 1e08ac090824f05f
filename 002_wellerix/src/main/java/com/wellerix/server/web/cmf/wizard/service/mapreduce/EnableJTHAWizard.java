/*
 * Enables JobTracker high availability on a MapReduce service, with a ZooKeeper service for
 * automatic failover. getAutoConfigs builds an unsaved second JobTracker role on the host picked
 * in the wizard state. It proposes that role's local directory list for both JobTrackers, plus the
 * service's job tracker name, as editable auto-configs. runFinalCommand rebuilds those
 * auto-configs and applies the values the user submitted. It then sends them, with the new host,
 * the ZooKeeper service and the removeZK choice, to the EnableJTHA command.
 */
package com.wellerix.server.web.cmf.wizard.service.mapreduce;

import com.wellerix.cmf.command.EnableJtHaCmdArgs;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.HandlerUtil;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.mapreduce.MapReduceParams;
import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler;
import com.wellerix.server.cmf.DbRoleNameGenerator;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.cmf.cluster.AutoConfig;
import com.wellerix.server.cmf.cluster.AutoConfigCollection;
import com.wellerix.server.cmf.cluster.AutoConfigComparator;
import com.wellerix.server.web.cmf.include.ReviewOption;
import com.wellerix.server.web.cmf.wizard.common.WizardRoleAssignmentData;
import com.wellerix.server.web.cmf.wizard.service.EnableZKBasedHAWizard;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class EnableJTHAWizard extends EnableZKBasedHAWizard {
  private static Logger LOG = LoggerFactory.getLogger(EnableJTHAWizard.class);
  private static final String MASTER_ROLE_TYPE =
      MapReduceServiceHandler.RoleNames.JOBTRACKER.name();
  /**
   * Request parameter name of the extra review option. runFinalCommand reads it back to set
   * forceInitZNode.
   */
  private static final String REMOVE_ZK = "removeZK";

  public EnableJTHAWizard(ServiceHandlerRegistry shr,
                          OperationsManager opsManager,
                          AutoConfigComparator cmp) {
    // The JobTracker role type is the only entry in the limits map, with limits (2, 2).
    super(shr,
          opsManager,
          cmp,
          ImmutableMap.of(MASTER_ROLE_TYPE,
                          new WizardRoleAssignmentData.RoleTypeLimits(2, 2)), MapReduceParams.ZOOKEEPER);
  }

  @Override
  @Nonnull
  public AutoConfigCollection getAutoConfigs(HttpSession session,
                                             CmfEntityManager cmfEM,
                                             DbService mapred) {
    EnableHAWizardState state = getWizardState(session, mapred);
    MapReduceServiceHandler mapredSH =
        (MapReduceServiceHandler) shr.get(mapred);

    Set<String> hostIds =
        state.getAssignedHostIdsByServiceRoleType(cmfEM,
            mapred.getServiceType(), MASTER_ROLE_TYPE);
    // getOnlyElement throws unless exactly one host ID is assigned to the JobTracker type in the
    // wizard state. So this step depends on a single new JobTracker host having been chosen.
    DbHost host = cmfEM.findHostByHostId(Iterables.getOnlyElement(hostIds));
    // The role is only built in memory here. Giving it a service, host and base config group lets
    // HandlerUtil.getConfigs resolve the settings it would take.
    DbRole newJT =
        new DbRole(DbRoleNameGenerator.generate(mapred, host,
            MASTER_ROLE_TYPE), MASTER_ROLE_TYPE);
    newJT.setService(mapred);
    newJT.setHost(host);
    newJT.setRoleConfigGroup(mapred.getBaseRoleConfigGroup(MASTER_ROLE_TYPE));

    // Get the configuration - we need it to identify auto-configure values
    Map<String, Object> configsMap =
        HandlerUtil.getConfigs(mapredSH, mapred, newJT,
            mapredSH.getRoleHandler(MASTER_ROLE_TYPE));

    ParamSpec<?> localDirsPS =
        MapReduceParams.JOBTRACKER_MAPRED_LOCAL_DIR_LIST;
    String localDirs = localDirsPS.extractToConfigFileString(configsMap);
    // A missing value becomes "" so the auto-config always carries a non-null new value. Its old
    // value is passed as "" as well.
    if (localDirs == null) {
      localDirs = "";
    }

    List<AutoConfig> acs = Lists.newLinkedList();
    acs.add(AutoConfig.createRoleConfig(newJT, localDirsPS,
        "", localDirs));

    // Update the old JT if necessary. This covers the case that the old JT does
    // not have a value for mapred.local.dir.
    DbRole existingJT =
        Iterables.getOnlyElement(mapredSH.getJobTrackers(mapred));
    acs.add(AutoConfig.createRoleConfig(existingJT, localDirsPS,
        "", localDirs));

    StringParamSpec jtNamePs = MapReduceParams.JOB_TRACKER_NAME;
    String jtName = null;
    try {
      jtName =
          jtNamePs.extractFromStringMap(mapred.getServiceConfigsMap(),
                  mapred.getServiceVersion());
    } catch (ParamParseException e) {
      // A parse failure is only logged; the name then counts as absent and falls back to "" below,
      // so the wizard still renders.
      LOG.error("Error parsing JOB_TRACKER_NAME", e);
    }
    if (jtName == null) {
      jtName = "";
    }
    acs.add(AutoConfig.createServiceConfig(mapred,
        jtNamePs, "", jtName));

    return new AutoConfigCollection(acs, cmp);
  }

  @Override
  @Nonnull
  public List<ReviewOption> getExtraReviewOptions() {
    // The single extra option is keyed by REMOVE_ZK, so its submitted value lands in the parameter
    // map under that name.
    return ImmutableList.of(new ReviewOption(REMOVE_ZK,
        I18n.t("message.enableJTHA.advanced.zookeeper"), true, null));
  }

  @Override
  public DbCommand runFinalCommand(HttpSession session,
      CmfEntityManager cmfEM, DbService service) {
    EnableHAWizardState state = getWizardState(session, service);
    Set<String> hostIds =
        state.getAssignedHostIdsByServiceRoleType(cmfEM,
            service.getServiceType(), MASTER_ROLE_TYPE);
    // The ZooKeeper service ID chosen earlier must resolve to a service, because its ID is read
    // when the arguments are built.
    DbService zkService = cmfEM.findService(state.getZkForAutoFailoverId());
    boolean removeZK = false;
    String[] removeZKValues =
        state.getParameterMap().get(REMOVE_ZK);
    // Only one submitted value is honoured; an absent or repeated parameter leaves removeZK false.
    // BooleanUtils.toBoolean gives true for "true", "on" or "yes" in any case, and false for
    // anything else.
    if (removeZKValues != null && removeZKValues.length == 1) {
      removeZK = BooleanUtils.toBoolean(removeZKValues[0]);
    }
    // Auto-configs are recomputed rather than stored. Submitted values then replace their new
    // values, skipping the excluded request parameter names.
    AutoConfigCollection acc = getAutoConfigs(session, cmfEM, service);
    acc.updateWithCustomizedValues(state.getParameterMap(),
        getExcludedRequestParamNames());

    EnableJtHaCmdArgs cmdArgs = new EnableJtHaCmdArgs();
    cmdArgs.setNewJtHostId(Iterables.getOnlyElement(hostIds));
    cmdArgs.setForceInitZNode(removeZK);
    cmdArgs.setZkIdForAutoFailover(zkService.getId());
    cmdArgs.setRoleProperties(acc);
    // The logical name is the final, possibly user-edited, job tracker name. The loop stops at the
    // first auto-config whose spec matches.
    for (AutoConfig ac : acc.getAutoConfigs()) {
      if (ac.getParamSpec().equals(MapReduceParams.JOB_TRACKER_NAME)) {
        cmdArgs.setLogicalName(ac.getNewValue());
        break;
      }
    }
    return opsManager.executeServiceCmd(cmfEM, service, "EnableJTHA", cmdArgs);
  }
}
