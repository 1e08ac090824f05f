/*
 * Builds the view model for a dynamic resource pools page serving either a YARN or an Impala
 * service. The constructor checks the service version and each relevant role's scheduler settings,
 * keeping one error message and, for configuration problems, a link to the dialog that edits the
 * offending parameter. Support checks are static: YARN by CDH release, Impala by the component
 * versions its role hosts report. Summaries and totals sum a numeric parameter over commissioned,
 * running roles in each role config group, falling back from the role's value to the group's value
 * to the parameter default.
 */
package com.wellerix.server.web.cmf.rman.pools;

import com.wellerix.cmf.model.CommissionState;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.ProcessState;
import com.wellerix.cmf.protocol.ComponentInfo;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.impala.ImpalaParams;
import com.wellerix.cmf.service.impala.ImpalaServiceHandler;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.include.EntityLinkHelper;
import com.wellerix.server.web.common.AjaxLink;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Link;
import com.wellerix.server.web.common.include.LinkRenderer;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class PoolsPageModel {
  /*
   * Dynamic Resource Pools are supported for Impala services >= 1.3
   */
  private static final double IMPALA_MIN_POOLS_VERSION = 1.3;

  // service currently being managed 
  public final DbService yarnOrImpalaService;

  // any error message to display
  public final String errorMessage;

  // link to repair necessary config parameter
  public final Link errorResolveLink;

  /**
   * Both error fields stay null when every check passes; a version failure sets a message but no
   * link, so errorResolveLink can be null while errorMessage is not.
   */
  public PoolsPageModel(DbService yarnOrImpalaService) {
    this.yarnOrImpalaService = yarnOrImpalaService;

    String errorMessage = null;
    Link errorResolveLink = null;

    /*
     * if a YARN service needs repair, summarize the error messages
     * for the user and add a link to the broken configuration entry
     */
    if (PoolsHelper.isYARN(yarnOrImpalaService)) {
      // Each failing check below overwrites errorMessage and errorResolveLink, so when several
      // roles or checks fail only the last one is reported.
      if (serviceVersionSupported(yarnOrImpalaService)) {
        for (DbRole rm : yarnOrImpalaService.getRolesWithType("RESOURCEMANAGER")) {
          Map<String,String> configsMap = rm.getConfigsMap();
          try {
            // A non-null safety valve value and any failure while reading it both end in the catch
            // below, which catches Throwable and builds the same message.
            String safetyValve = YarnParams.RM_FAIR_SCHEDULER_SAFETY_VALVE.extractFromStringMap(configsMap,
                yarnOrImpalaService.getServiceVersion());
            if (safetyValve != null) {
              throw new UnsupportedOperationException();
            }
          } catch (Throwable ex) {
            errorMessage = I18n.t("message.rman.pools.safetyValveEnabled", rm.getDisplayName());
            errorResolveLink = new AjaxLink(YarnParams.RM_FAIR_SCHEDULER_SAFETY_VALVE.getDisplayName(),
                CmfPath.GenericConfig.buildUrlForDialogWithParamSpec(yarnOrImpalaService,
                    YarnParams.RM_FAIR_SCHEDULER_SAFETY_VALVE));
          }
          try {
            // The scheduler class must match the FairScheduler class name exactly; a null value, a
            // different class or a read failure leads to the catch. For the same role this runs
            // after the safety valve check, so its message replaces that one.
            if (!"org.apache.hadoop.yarn.server.resourcemanager.scheduler.fair.FairScheduler".equals(
                YarnParams.RM_SCHEDULER_CLASS.extractFromStringMap(
                    configsMap, yarnOrImpalaService.getServiceVersion()))) {
              throw new UnsupportedOperationException();
            }
          } catch (Throwable ex) {
            errorMessage = I18n.t("message.rman.pools.fairSchedulerNotEnabled");
            errorResolveLink = new AjaxLink(YarnParams.RM_SCHEDULER_CLASS.getDisplayName(),
                CmfPath.GenericConfig.buildUrlForDialogWithParamSpec(yarnOrImpalaService,
                    YarnParams.RM_SCHEDULER_CLASS));
          }
        }
      } else {
        // Only the message is set here; no repair link is built for an unsupported release.
        errorMessage = I18n.t("message.rman.pools.yarnVersionNotSupported", CdhReleases.CDH5_0_0.toString());
      }
    }
    if (PoolsHelper.isImpala(yarnOrImpalaService)) {
      if (serviceVersionSupported(yarnOrImpalaService)) {
        for (DbRole impalad : yarnOrImpalaService.getRolesWithType("IMPALAD")) {
          try {
            String safetyValve = ImpalaParams.IMPALAD_FAIR_SCHEDULER_SAFETY_VALVE.extractFromStringMap(
                impalad.getConfigsMap(), yarnOrImpalaService.getServiceVersion());
            if (safetyValve != null) {
              throw new UnsupportedOperationException();
            }
          } catch (Throwable ex) {
            errorMessage = I18n.t("message.rman.pools.safetyValveEnabled", impalad.getDisplayName());
            errorResolveLink = new AjaxLink(ImpalaParams.IMPALAD_FAIR_SCHEDULER_SAFETY_VALVE.getDisplayName(),
                CmfPath.GenericConfig.buildUrlForDialogWithParamSpec(yarnOrImpalaService,
                    ImpalaParams.IMPALAD_FAIR_SCHEDULER_SAFETY_VALVE));
          }
        }
        // LLAMA roles are checked after IMPALAD roles, so a failing LLAMA role's message wins over
        // a failing IMPALAD one.
        for (DbRole llama : yarnOrImpalaService.getRolesWithType("LLAMA")) {
          try {
            String safetyValve = ImpalaParams.LLAMA_FAIR_SCHEDULER_SAFETY_VALVE.extractFromStringMap(
                llama.getConfigsMap(), yarnOrImpalaService.getServiceVersion());
            if (safetyValve != null) {
              throw new UnsupportedOperationException();
            }
          } catch (Throwable ex) {
            errorMessage = I18n.t("message.rman.pools.safetyValveEnabled", llama.getDisplayName());
            errorResolveLink = new AjaxLink(ImpalaParams.LLAMA_FAIR_SCHEDULER_SAFETY_VALVE.getDisplayName(),
                CmfPath.GenericConfig.buildUrlForDialogWithParamSpec(yarnOrImpalaService,
                    ImpalaParams.LLAMA_FAIR_SCHEDULER_SAFETY_VALVE));
          }
        }
      } else {
        // String.valueOf renders the minimum as "1.3" in the message.
        errorMessage = I18n.t("message.rman.pools.impalaVersionNotSupported", String.valueOf(IMPALA_MIN_POOLS_VERSION));
      }
    }
    // Assigned once from the locals so the fields can stay final.
    this.errorMessage = errorMessage;
    this.errorResolveLink = errorResolveLink;
  }


  public boolean showYARN() {
    return yarnServiceSupported(yarnOrImpalaService);
  }

  public boolean showImpala() {
    return impalaServiceSupported(yarnOrImpalaService);
  }

  /**
   * Also used by the constructor, so an Impala service whose hosts report no Impala version gets
   * the version-not-supported message.
   */
  public static boolean serviceVersionSupported(DbService service) {
    return yarnServiceSupported(service) || impalaServiceSupported(service);
  }

  /**
   * Checks if YARN dynamic pools queues are supported, based on YARN service & CDH version.
   * @return true if nested user pools queues supported, false otherwise
   */
  public boolean isNestedUserQueuesSupported() {
    // Nested user queues need a YARN service at CDH 5.1.0 or later, one step above the 5.0.0
    // needed for pools at all.
    return (PoolsHelper.isYARN(yarnOrImpalaService)) && (yarnOrImpalaService.getServiceVersion().atLeast(CdhReleases.CDH5_1_0));
  }

  /*
  * Makes sure for Impala service:
  * 1. All roles in the service are on hosts where Impalad / Daemon version is >= IMPALA_MIN_POOLS_VERSION
  * 2. Service contains at least one role in a host where Impalad / Daemon version is >= IMPALA_MIN_POOLS_VERSION
  */
  private static boolean impalaServiceSupported(DbService service) {
    if (service == null) {
      return false;
    }

    if (PoolsHelper.isImpala(service)) {
      final DbService impalaService = service;
      final Set<DbRole> roles = impalaService.getRoles();

      boolean foundGoodVersion = false;
      for (DbRole role : roles) {
        DbHost host = role.getHost();
        // Roles without a host, and components not named Impala (compared ignoring case), are
        // skipped and count neither for nor against support.
        if (host != null) {
          for (ComponentInfo info : host.safeGetActiveComponents()) {
            if (null != info) {
              if (StringUtils.equalsIgnoreCase(info.getName(),"Impala")) {
                String version = info.getComponentVersion();
                if (version != null) {
                  try {
                    // Keeps at most the first two parts: "1.3.0-cdh5" splits into "1", "3",
                    // "0-cdh5" and joins back as "1.3"; a bare "2" stays "2" and parses as 2.0.
                    version = Joiner.on(".").join(ArrayUtils.subarray(version.split("\\."), 0, 2));
                    // One host below the minimum is enough to reject the whole service.
                    if (Double.valueOf(version) < IMPALA_MIN_POOLS_VERSION) {
                      return false;
                    } else {
                      foundGoodVersion = true;
                    }
                  } catch (NumberFormatException e) {
                    // A version whose first two parts do not parse as a number, such as "1.x",
                    // also rejects the service.
                    return false;
                  }
                }
              }
            }
          }
        }            
      }
      // False when no role host reported an Impala version, which includes a service with no
      // roles.
      return foundGoodVersion;
    }

    return false;      
  }

  private static boolean yarnServiceSupported(DbService yarnService) {
    if (yarnService == null) {
      return false;
    }

    if (PoolsHelper.isYARN(yarnService)) {
      return yarnService.getServiceVersion().atLeast(CdhReleases.CDH5_0_0);     
    }

    return false;
  }


  /**
   * showYARN and showImpala test the model's own service, while the summary is built from the
   * service argument. Only the YARN summary gets a rendered pools status link appended; null is
   * returned when neither service type is supported.
   */
  public String getSummary(DbService yarnOrImpalaService, Long totalConfiguredMemory) {
    if (showYARN()) {
      return getYARNSummary(yarnOrImpalaService, totalConfiguredMemory) + " " +
          new LinkRenderer().makeRenderer(EntityLinkHelper.getPoolsStatusLink(yarnOrImpalaService)).asString();
    } else if (showImpala()) {
      return getImpalaSummary(yarnOrImpalaService, totalConfiguredMemory);
    }
    return null;
  }

  /**
   * Vcores are only tracked for YARN; an Impala service reports 0.
   */
  public long getTotalVCores() {
    if (showYARN()) {
      return getTotalVCoresForNM(yarnOrImpalaService);
    } else {
      return 0;
    }
  }

  /**
   * The YARN total is converted to the memory parameter's base unit, while the Impala memory limit
   * is summed as extracted; both feed Humanize.humanizeBytes in the summaries.
   */
  public long getTotalConfiguredMemory() {
    if (showYARN()) {
      return getTotalMemoryForNM(yarnOrImpalaService);
    } else if (showImpala()) {
      return getTotalMemoryForImpalad(yarnOrImpalaService);
    } else {
      return 0;
    }
  }

  private static String getYARNSummary(DbService yarnService, long totalConfiguredMemory) {
    long vcores = getTotalVCoresForNM(yarnService);
    String vcoresConfigLink = CmfPath.GenericConfig.buildUrlForDialogWithParamSpec(yarnService, YarnParams.NM_CONTAINER_VCORES);

    String containerMemory = Humanize.humanizeBytes(totalConfiguredMemory);
    String containerMemoryConfigLink = CmfPath.GenericConfig.buildUrlForDialogWithParamSpec(yarnService, YarnParams.NM_CONTAINER_MEMORY);

    String nmRoleType = YarnServiceHandler.RoleNames.NODEMANAGER.name();
    long roleCount = getTotalHostsFor(yarnService, nmRoleType);
    String roleInstancesLink = CmfPath.to(CmfPath.Type.DETAILS, yarnService) + "#" +
        buildQueryStringForRunningRoles(nmRoleType);

    // Arguments follow the message's placeholders in pairs: vcores and its config link, memory and
    // its config link, role count and the role list link.
    return I18n.t("message.rman.pools.yarnStatusAndConfigLinks",
        String.valueOf(vcores), vcoresConfigLink,
        containerMemory, containerMemoryConfigLink,
        String.valueOf(roleCount), roleInstancesLink);
  }

  /**
   * The resulting fragment filters the service details page by role type and COMMISSIONED state
   * only.
   */
  private static String buildQueryStringForRunningRoles(String roleType) {
    return CmfPath.buildQueryString(ImmutableMap.of(
        "filterroleType", roleType,
        "filtercommissionState", CommissionState.COMMISSIONED.name()
        ));
  }

  private static String getImpalaSummary(DbService impalaService, long totalConfiguredMemory) {
    String maxMemory = Humanize.humanizeBytes(totalConfiguredMemory);
    String maxMemoryConfigLink = CmfPath.GenericConfig.buildUrlForDialogWithParamSpec(
        impalaService, ImpalaParams.IMPALAD_MEMORY_LIMIT);

    String impaladRoleType = ImpalaServiceHandler.RoleNames.IMPALAD.name();
    long roleCount = getTotalHostsFor(impalaService, impaladRoleType);
    String roleInstancesLink = CmfPath.to(CmfPath.Type.DETAILS, impalaService) + "#" +
        buildQueryStringForRunningRoles(impaladRoleType);

    return I18n.t("message.rman.pools.impalaStatusAndConfigLinks",
        maxMemory, maxMemoryConfigLink,
        String.valueOf(roleCount), roleInstancesLink);
  }


  /**
   * Counts roles, not distinct hosts: every role of the type across all its config groups that is
   * commissioned and in the RUNNING process state adds one.
   */
  private static long getTotalHostsFor(DbService service, String roleType) {
    Set<DbRoleConfigGroup> groups = service.getRoleConfigGroups(roleType);
    long total = 0;

    for (DbRoleConfigGroup group : groups) {
      for (DbRole role : group.getRoles()) {
        if (role.isCommissioned() && ProcessState.RUNNING.equals(role.getProcessState())) {
          total ++;
        }
      }
    }

    return total;
  }

  public static long getTotalVCoresForNM(DbService yarnService) {
    return getTotalValueFromService(yarnService,
        YarnServiceHandler.RoleNames.NODEMANAGER.name(), 
        YarnParams.NM_CONTAINER_VCORES);
  }

  private static long getTotalMemoryForNM(DbService yarnService) {
    // The unit conversion is applied once to the summed total, not per role.
    return YarnParams.NM_CONTAINER_MEMORY.getUnit().toBaseUnit(
        getTotalValueFromService(yarnService,
            YarnServiceHandler.RoleNames.NODEMANAGER.name(), 
            YarnParams.NM_CONTAINER_MEMORY));
  }

  private static long getTotalMemoryForImpalad(DbService impalaService) {
    return getTotalValueFromService(impalaService,
        ImpalaServiceHandler.RoleNames.IMPALAD.name(), 
        ImpalaParams.IMPALAD_MEMORY_LIMIT);
  }

  private static long getTotalValueFromService(DbService service, String roleType,
      NumericParamSpec paramSpec) {
    return getTotalValueFromGroups(paramSpec,
        service.getRoleConfigGroups(roleType), service.getServiceVersion());
  }

  /**
   * Per group, the group value starts as the parameter default for the release and is replaced
   * when the group's config map parses. Each commissioned, running role adds its own value if set,
   * otherwise the group value; a null contributes nothing. Example: group value 4, role A set to
   * 8, role B unset, role C stopped gives 8 + 4 = 12.
   */
  private static long getTotalValueFromGroups(NumericParamSpec paramSpec,
      Set<DbRoleConfigGroup> groups,
      Release version) {
    long total = 0;
    for (DbRoleConfigGroup group : groups) {

      Long valueFromGroup = paramSpec.getDefaultValue(version);
      try {
        valueFromGroup = paramSpec.extractFromStringMap(
            group.getConfigsMap(), version);
      } catch (ParamParseException e) {
        // it's okay; we might not have this param set for the group.
        // So just use the default value from above.
      }

      for (DbRole role : group.getRoles()) {
        if (role.isCommissioned()
            && ProcessState.RUNNING.equals(role.getProcessState())) {
          try {
            Long valueFromRole = paramSpec.extractFromStringMap(role.getConfigsMap(), version);
            if (valueFromRole != null) {
              total += valueFromRole;
            } else if (valueFromGroup != null) {
              total += valueFromGroup;
            }
          } catch (ParamParseException ex) {
            if (valueFromGroup != null) {
              total += valueFromGroup;
            }
          }
        }
      }
    }

    return total;
  }
}
