/*
 * Configures the activity monitor variant of the firehose management role, giving the
 * FirehoseServerRoleHandler base its own debug, TLS debug, nozzle and listen port specs, heap size
 * spec, parameter specs and command-line pipeline type. The role is optional, and it registers a
 * kill-job role command. Its config files are log4j, event filter rules, a security XML file and a
 * Kerberos keytab, merged with the proposed set. Its principal map holds only the role principal.
 */
package com.wellerix.cmf.service.mgmt;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.KerberosKeytabGenerator;
import com.wellerix.cmf.service.config.MgmtConfigFileDefinitions;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.PropertiesConfigFileGenerator;
import com.wellerix.cmf.service.config.TextConfigFileGenerator;
import com.wellerix.cmf.service.config.XMLConfigFileGenerator;
import com.wellerix.server.common.KerberosAuthentication;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class FirehoseActivityMonitoringRoleHandler extends FirehoseServerRoleHandler {

  public FirehoseActivityMonitoringRoleHandler(MgmtServiceHandler mgmtServiceHandler,
      ServiceDataProvider serviceProvider) {
    super(mgmtServiceHandler, serviceProvider);
    // Runs after super, so it replaces the minimum of one set in BaseMgmtRoleHandler's constructor
    // and lets the management service run without this role.
    this.minInstanceCount = 0;
    addRoleCommand(new FirehoseKillJobCommand<>(this, serviceProvider));
  }

  @Override
  public Enum<?> getRoleTypeEnum() {
    return MgmtServiceHandler.RoleNames.ACTIVITYMONITOR;
  }

  /**
   * The debug spec also becomes the web UI port and, via BaseMgmtRoleHandler, the "status" link
   * unless its value is -1.
   */
  @Override
  protected PortNumberParamSpec getDebugPortParamSpec() {
    return MgmtParams.FIREHOSE_ACTIVITY_MONITOR_DEBUG_PORT;
  }

  @Override
  protected PortNumberParamSpec getDebugTLSPortParamSpec() {
    return MgmtParams.FIREHOSE_ACTIVITY_MONITOR_DEBUG_TLS_PORT;
  }

  @Override
  protected PortNumberParamSpec getNozzlePort() {
    return MgmtParams.FIREHOSE_ACTIVITY_MONITOR_NOZZLE_PORT;
  }

  @Override
  protected PortNumberParamSpec getListenPort() {
    return MgmtParams.FIREHOSE_ACTIVITY_MONITOR_LISTEN_PORT;
  }

  @Override
  protected List<String> getArguments() {
    // Handed to the mgmt wrapper by makeProcess as the entire argument list: the firehose
    // subcommand followed by the ACTIVITY_MONITORING_TREE pipeline type.
    return ImmutableList.of("firehose", "--pipeline-type", "ACTIVITY_MONITORING_TREE");
  }

  @Override
  public NumericParamSpec getHeapSize() {
    // Also drives getDefaultHeapSizeRecommendation: with 600 hosts, 600 / 250 is 2 in long
    // division, so the recommendation is three times this spec's default.
    return MgmtParams.FIREHOSE_ACTIVITY_MONITOR_HEAPSIZE;
  }

  @Override
  protected Set<ConfigFileGenerator> getFirehoseConfigFileGenerators(ImmutableSet<ConfigFileGenerator> proposed) {
    Set<ConfigFileGenerator> cfgs = Sets.newHashSet();
    cfgs.add(new PropertiesConfigFileGenerator(MgmtConfigFileDefinitions.LOG4J_PROPERTIES, "log4j.properties"));
    cfgs.add(new TextConfigFileGenerator(MgmtConfigFileDefinitions.ACTIVITYMONITOR_LOG_WHITELIST_EVALUATOR,
        "event-filter-rules.json"));
    cfgs.add(new XMLConfigFileGenerator(MgmtConfigFileDefinitions.FIREHOSE_SECURITY, "cmon-security.conf"));
    // The keytab is written under the name cmon.keytab, alongside cmon-security.conf.
    cfgs.add(new KerberosKeytabGenerator("cmon.keytab"));
    // Returns a live union view of the role files and the proposed set.
    return Sets.union(cfgs, proposed);
  }

  @Override
  protected Set<ParamSpec<?>> getDaemonParamSpecsForMgmtRole(ImmutableSet<ParamSpec<?>> proposed) {
    return Sets.union(MgmtParams.FIREHOSE_ACTIVITY_MONITOR_PARAMS, proposed);
  }

  @Override
  public Map<String,String> getPrincipalPrefixes(long serviceVersion, DbRole role) {
    // serviceVersion is ignored; the only entry maps the role principal key to this role's
    // Kerberos principal name.
    return ImmutableMap.of(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL,
      getKerberosPrincipalName(role));
  }

}
