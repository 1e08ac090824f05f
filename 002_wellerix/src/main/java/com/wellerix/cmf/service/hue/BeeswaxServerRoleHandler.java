/*
 * Describes the single optional Beeswax Server role of a Hue service: at most one instance, no
 * status port, and resources, environment, Kerberos needs and config files that depend on the Hue
 * service version. Host resource accounting and resource creation both ask the Hive service that
 * Hue depends on, through the Hive handler, whether a Derby metastore directory applies, and add
 * that directory only when a path comes back. Version 3 needs no credentials and gets no keytab,
 * and version 4 or later also writes the navigator client config and refreshes it when the related
 * Hive parameters change.
 */
package com.wellerix.cmf.service.hue;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.ResourceUnion;
import com.wellerix.cmf.protocol.ResourcesUtil;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.HandlerUtil;
import com.wellerix.cmf.service.HostResources;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.HueConfigFileDefinitions;
import com.wellerix.cmf.service.config.HueConfigFileGenerator;
import com.wellerix.cmf.service.config.KerberosKeytabGenerator;
import com.wellerix.cmf.service.config.MgmtConfigFileDefinitions;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.RefreshConfigListener;
import com.wellerix.cmf.service.config.TextConfigFileGenerator;
import com.wellerix.cmf.service.config.XMLConfigFileGenerator;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.service.hive.HiveServiceHandler;
import com.wellerix.server.common.KerberosAuthentication;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Role handler for the Hue Beeswax Server role type. */
public class BeeswaxServerRoleHandler extends BaseHueRoleHandler {

  private static final Logger LOG =
        LoggerFactory.getLogger(BeeswaxServerRoleHandler.class);

  /**
   * Permissions for beeswax metastore.
   */
  static final int BEESWAX_METASTORE_PERMS = 01777;

  /**
   * Environment variable name for increasing client-side memory
   */
  public static final String HADOOP_CLIENT_OPTS = "HADOOP_CLIENT_OPTS";

  BeeswaxServerRoleHandler(HueServiceHandler serviceHandler,
                           ServiceDataProvider serviceProvider) {
    super(serviceHandler, serviceProvider);
    this.minInstanceCount = 0;
    this.maxInstanceCount = 1;
    // From version 4 on, a listener refreshes this role's configs when the listed Hive navigator
    // parameters change, matching the navigator generator added for the same versions in
    // getConfigFileGenerators.
    if (serviceHandler.getServiceVersion() >= 4L) {
      serviceProvider.getOperationsManager().addConfigUpdateListener(
          new RefreshConfigListener(serviceProvider.getServiceHandlerRegistry(),
              serviceProvider.getHeartbeatRequester(),
              this,
              RefreshConfigListener.Refreshable.CONFIGS,
              ImmutableList.of("HIVE"),
              HiveParams.NAVIGATOR_EVENT_FILTER,
              HiveParams.NAVIGATOR_EVENT_TRACKER,
              HiveParams.NAVIGATOR_QUEUE_POLICY,
              HiveParams.NAVIGATOR_CLIENT_CONFIG_SAFETY_VALVE));
    }
  }

  @Override
  public Enum<?> getRoleTypeEnum() {
    return HueServiceHandler.RoleNames.BEESWAX_SERVER;
  }

  @Override
  protected String getArgument() {
    return "beeswax_server";
  }

  @Override
  protected Integer getStatusPort(DbRole role) {
    return null;
  }

  @Override
  public HostResources computeHostResources(DbRole role) {
    HostResources hr = new HostResources();

    hr.addCpu(role, role.getName() + " CPU", 0.5);
    // Any failure below, including a parse error, is only logged, so the caller still gets the CPU
    // entry plus whatever was added before the failure.
    try {
      Map<String, Object> props = prepareConfiguration(role);
      computePortResources(hr, role, props);
      // Memory is the configured heap times 1.3, truncated by the long cast; a heap of 1073741824
      // gives 1395864371.
      hr.addMemory(role, "Beeswax Server Heap (+ Approximate Overhead)",
          (long)(1.3 * HueParams.BEESWAX_SERVER_HEAPSIZE.extract(props)));

      // Add Metastore dir, if Derby.
      String metastoreDir = getDerbyMetastoreDirIfRelevant(role);
      if (null != metastoreDir) {
        hr.addPath(role, "Beeswax Hive Metastore Directory", metastoreDir);
      }

      hr.addPath(role, "Beeswax Server Log Directory",
          getLogDirParamSpec().extract(props));
    } catch (Exception e) {
      LOG.warn("Unable to generate host resources for " + role.getName(), e);
    }
    return hr;

  }

  @Override
  protected Map<String, String> getEnvironmentForRole(DbRole role,
      Map<String, Object> configData) {
    Long heapSize = getHeapSize().extract(configData);
    if (heapSize == null) {
      return Collections.emptyMap();
    }
    // Initial and maximum heap get the same value, so a heap size of 268435456 yields
    // "-Xmx268435456 -Xms268435456"; with no heap value the role gets no extra environment.
    return ImmutableMap.of(HADOOP_CLIENT_OPTS,
        String.format("-Xmx%s -Xms%s", heapSize, heapSize));
  }

  @Override
  public List<ResourceUnion> makeResources(DbRole role,
      Map<String, Object> configData) {
    List<ResourceUnion> res = super.makeResources(role, configData);
    try {
      // Derby metastore directory.
      String metastoreDir = getDerbyMetastoreDirIfRelevant(role);
      if (null != metastoreDir) {
        // The Derby directory is owned by the Hue process user and group with mode 01777: read,
        // write and execute for everyone plus the sticky bit, so files in it can be removed only
        // by their owners.
        res.add(HandlerUtil.newDirectoryResource(metastoreDir, configData,
            HueParams.HUE_PROCESS_USER_NAME,
            HueParams.HUE_PROCESS_GROUP_NAME,
            BEESWAX_METASTORE_PERMS));
      }

      // Beeswax port
      int port = HueParams.BEESWAX_SERVER_PORT.extract(configData).intValue();
      // A port of zero or below adds no listen resource on the host's address.
      if (port > 0) {
        res.add(ResourcesUtil.newTcpListenResource(
            role.getHost().getIpAddress(), port));
      }
    } catch (ParamParseException e) {
      // Parse failures are rethrown unchecked here, unlike computeHostResources, which logs them
      // and carries on.
      throw new RuntimeException(e);
    }
    return res;
  }
  @Override
  public Map<String, String> getPrincipalPrefixes(long serviceVersion, DbRole role) {
    return ImmutableMap.of(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL, "hue");
  }

  @Override
  public boolean requiresCredentials(CmfEntityManager cmfEM, DbRole role) {
    DbService hue = role.getService();
    // Version 3 Hue never needs credentials for this role; other versions defer to the Hue service
    // handler's answer.
    return (hue.getServiceVersion() != 3L) ?
        serviceHandler.requiresCredentials(cmfEM, hue) : false;
  }

  @Override
  public NumericParamSpec getHeapSize() {
    return HueParams.BEESWAX_SERVER_HEAPSIZE;
  }

  @Override
  protected Set<ParamSpec<?>> getParamSpecs(ImmutableSet<ParamSpec<?>>
      proposed) {
    // The union is a view over both sets, so Beeswax parameters and the proposed ones are both
    // offered, and an element in both appears once.
    return Sets.union(HueParams.BEESWAX_PARAMS, proposed);
  }

  @Override
  protected Set<ConfigFileGenerator> getConfigFileGenerators(
      ImmutableSet<ConfigFileGenerator> proposed) {
    Set<ConfigFileGenerator> cfgs = Sets.newHashSet();
    cfgs.add(new HueConfigFileGenerator(HueConfigFileDefinitions.HUE,
        "hue.ini"));
    cfgs.add(new TextConfigFileGenerator(
        HueConfigFileDefinitions.SERVICE_SAFETY_VALVE_EVALUATOR,
        "hue_safety_valve.ini"));
    cfgs.add(new XMLConfigFileGenerator(HueConfigFileDefinitions.HIVE,
        "hive-conf/hive-site.xml"));
    // The keytab follows the same version rule as requiresCredentials, so every version other than
    // 3 gets hue.keytab.
    if (serviceHandler.getServiceVersion() != 3L) {
      cfgs.add(new KerberosKeytabGenerator("hue.keytab"));
    }

    if (serviceHandler.getServiceVersion() >= 4L) {
      cfgs.add(MgmtConfigFileDefinitions.navigatorClientConfigGenerator(
          HiveParams.NAVIGATOR_COLLECTION_ENABLED,
          HiveParams.NAVIGATOR_EVENT_FILTER,
          HiveParams.NAVIGATOR_EVENT_TRACKER,
          HiveParams.NAVIGATOR_QUEUE_POLICY,
          HiveParams.NAVIGATOR_CLIENT_CONFIG_SAFETY_VALVE));
    }
    return Sets.union(cfgs, proposed);
  }

  /**
   * Check if the Hive dependency uses Derby and return the metastore Derby dir path.
   */
  private String getDerbyMetastoreDirIfRelevant(DbRole role)
      throws ParamParseException {
    // Fails with IllegalArgumentException if handed a role of another type.
    Preconditions.checkArgument(
        getRoleTypeEnum().name().equals(role.getRoleType()));
    final DbService hiveService = DependencyUtils.getDependencyService(
        role.getService(), serviceHandler, HueParams.HIVE,
        CmfEntityManager.currentCmfEntityManager());
    // No Hive dependency means no Derby directory, so callers skip adding the path.
    if (null == hiveService) {
      return null;
    }
    // Delegate to HiveServiceHandler.
    HiveServiceHandler hiveHandler = (HiveServiceHandler)
        serviceProvider.getServiceHandler(hiveService);
    // The Hive handler decides whether Derby is in use and what the path is; the cast requires the
    // dependency's handler to be a HiveServiceHandler.
    return hiveHandler.getDerbyMetastoreDirIfRelevant(hiveService, role);
  }
}
