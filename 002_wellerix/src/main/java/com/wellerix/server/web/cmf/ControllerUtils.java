package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.CommissionState;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ClusterHandler;
import com.wellerix.cmf.service.ConnectorContext;
import com.wellerix.cmf.service.DecommissionableServiceHandler;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.ValidationCollection;
import com.wellerix.cmf.service.config.AbstractRoleParamSpec;
import com.wellerix.cmf.service.hdfs.HdfsConnector;
import com.wellerix.cmf.service.hdfs.NameserviceInfo;
import com.wellerix.server.web.common.Alert;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.JamonModelAndView;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.html.HtmlEscapers;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.web.servlet.ModelAndView;

/**
 * Helpers shared by the web controllers: validations of whole entities, nameservice keys, and
 * the checks that come before deleting services, roles and hosts.
 */
public class ControllerUtils {

  /**
   * A role counts as running for a delete if it is in one of these states.
   */
  private static final Set<RoleState> RUNNING_FOR_DELETE =
      ImmutableSet.of(RoleState.RUNNING, RoleState.STARTING, RoleState.STOPPING);

  /**
   * Only roles in these states may be deleted together with their host.
   */
  private static final Set<RoleState> DELETABLE_ROLE_STATES =
      ImmutableSet.of(RoleState.STOPPED, RoleState.NA);

  private ControllerUtils() {
  }

  /**
   * One row of a services table: the service, its handler and its role types by name.
   */
  public static class ServiceTableHelper {
    public DbService service;
    public ServiceHandler serviceHandler;
    public Map<String, WebController.ServiceRoleParams> roles = Maps.newLinkedHashMap();
  }

  /**
   * Whether the service is an HDFS that is addressed by nameservice.
   */
  public static boolean supportsNameservices(ServiceHandler sh, DbService service) {
    return sh.supportsConnectorType(HdfsConnector.TYPE, ConnectorContext.of(service));
  }

  /**
   * The given key, or, if there is none and the service has nameservices, the first
   * nameservice's name.
   */
  public static String getKeyOrFirstNameservice(ServiceHandler sh, DbService service,
      String key) {
    if (key != null || !supportsNameservices(sh, service)) {
      return key;
    }
    List<NameserviceInfo> infos =
        sh.createConnector(HdfsConnector.TYPE, service).getNameserviceInfos();
    return (infos == null || infos.isEmpty()) ? null : infos.get(0).getName();
  }

  /**
   * The validations of the cluster.
   */
  public static ValidationCollection getAllValidations(ServiceHandlerRegistry shr,
      DbCluster cluster) {
    ClusterHandler ch = shr.get(cluster);
    return (ch == null) ? new ValidationCollection() : ch.validateModel(shr, cluster);
  }

  /**
   * The validations of the service and of each of its role config groups.
   */
  public static ValidationCollection getAllValidations(ServiceHandlerRegistry shr,
      DbService service) {
    return getAllValidations(shr, service, false);
  }

  /**
   * The validations of the service and of each of its role config groups, and if includeRoles
   * also those of each role.
   */
  public static ValidationCollection getAllValidations(ServiceHandlerRegistry shr,
      DbService service, boolean includeRoles) {
    ValidationCollection vc = new ValidationCollection();
    ServiceHandler sh = shr.get(service);
    if (sh == null) {
      return vc;
    }
    vc.add(sh.validateModel(shr, service));
    for (DbRoleConfigGroup group : service.getRoleConfigGroups()) {
      RoleHandler rh = sh.getRoleHandler(group.getRoleType());
      if (rh != null) {
        vc.add(rh.validateModel(shr, service, group));
      }
    }
    if (includeRoles) {
      for (DbRole role : service.getRoles()) {
        RoleHandler rh = sh.getRoleHandler(role.getRoleType());
        if (rh != null) {
          vc.add(rh.validateModel(shr, role));
        }
      }
    }
    return vc;
  }

  /**
   * The validations of the configuration shared by all hosts.
   */
  public static ValidationCollection getAllHostsValidations(ServiceHandlerRegistry shr,
      CmfEntityManager cmfEM) {
    return shr.getHostHandler().validateModel(shr, cmfEM.getHostsConfigProvider());
  }

  /**
   * The validations of the server's own (SCM) configuration.
   */
  public static ValidationCollection getAllScmValidations(ServiceHandlerRegistry shr,
      CmfEntityManager cmfEM) {
    return shr.getScmHandler().validateModel(shr, cmfEM.getScmConfigProvider());
  }

  /**
   * An alert naming the services that depend on the given one, or null if none does.
   */
  public static ModelAndView getDependentServicesAlertMV(CmfEntityManager cmfEM,
      ServiceHandlerRegistry shr, DbService service) {
    List<DbService> dependents = DependencyUtils.getDependentServices(cmfEM, shr, service, true);
    if (dependents.isEmpty()) {
      return null;
    }
    List<String> names = Lists.newArrayList();
    for (DbService s : dependents) {
      names.add(escape(s.getDisplayName()));
    }
    String message = I18n.t("message.deleteServiceDependentServicesAlert",
        escape(service.getDisplayName())) + "<ul><li>" + Joiner.on("</li><li>").join(names)
        + "</li></ul>";
    return JamonModelAndView.of(
        new Alert().makeRenderer(I18n.t("label.delete"), message));
  }

  /**
   * An alert listing the roles that must not be deleted now: running roles, and roles with
   * active commands (with the commands). Null if all the roles may be deleted.
   */
  public static ModelAndView getDeleteRolesAlertMV(DbService service, Collection<DbRole> roles,
      ServiceHandlerRegistry shr, CmfEntityManager cmfEM) {
    List<String> running = Lists.newArrayList();
    List<String> busy = Lists.newArrayList();
    for (DbRole role : Humanize.sortRoles(roles)) {
      Set<DbCommand> commands = role.getActiveCommands();
      if (commands != null && !commands.isEmpty()) {
        List<String> names = Lists.newArrayList();
        for (DbCommand cmd : commands) {
          names.add(escape(Humanize.humanizeRoleType(role.getRoleType()) + " " + cmd.getName()));
        }
        Collections.sort(names);
        busy.add(escape(role.getDisplayName()) + ": " + Joiner.on(", ").join(names));
      } else if (RUNNING_FOR_DELETE.contains(role.getConfiguredStatusEnum())) {
        running.add(escape(role.getDisplayName()));
      }
    }
    if (running.isEmpty() && busy.isEmpty()) {
      return null;
    }
    StringBuilder message = new StringBuilder();
    if (!running.isEmpty()) {
      message.append("<p>").append(I18n.t("message.deleteRunningRoleInstancesAlert"))
          .append("</p><ul><li>").append(Joiner.on("</li><li>").join(running))
          .append("</li></ul>");
    }
    if (!busy.isEmpty()) {
      message.append("<p>").append(I18n.t("message.deleteRolesWithActiveCommandsAlert"))
          .append("</p><ul><li>").append(Joiner.on("</li><li>").join(busy))
          .append("</li></ul>");
    }
    return JamonModelAndView.of(
        new Alert().makeRenderer(I18n.t("label.delete"), message.toString()));
  }

  /**
   * A host may be deleted if it is not being decommissioned; if, when it has roles that take
   * part in the cluster, it is decommissioned; if all its roles are stopped (or have no state),
   * decommissionable worker roles are decommissioned themselves; and if no service's
   * configuration refers to one of its roles.
   */
  public static boolean isHostDeletable(DbHost host, ServiceHandlerRegistry shr,
      CmfEntityManager cmfEM) {
    if (host.getCommissionState() == CommissionState.DECOMMISSIONING) {
      return false;
    }
    Set<DbRole> roles = host.getRoles();
    Set<DbCluster> clusters = Sets.newHashSet();
    if (host.getCluster() != null) {
      clusters.add(host.getCluster());
    }
    for (DbRole role : roles) {
      RoleState state = role.getConfiguredStatusEnum();
      if (!DELETABLE_ROLE_STATES.contains(state)) {
        return false;
      }
      if (state != RoleState.NA && !host.isDecommissioned()) {
        return false;
      }
      ServiceHandler sh = shr.get(role.getService());
      if (sh instanceof DecommissionableServiceHandler) {
        Enum<?> worker =
            ((DecommissionableServiceHandler) sh).getDecommissionMetadata().slaveRoleType;
        if (worker != null && worker.name().equals(role.getRoleType())
            && role.getCommissionState() != CommissionState.DECOMMISSIONED) {
          return false;
        }
      }
      if (role.getCluster() != null) {
        clusters.add(role.getCluster());
      }
    }
    if (roles.isEmpty()) {
      return true;
    }
    for (DbCluster cluster : clusters) {
      for (DbService service : cmfEM.findServicesInCluster(cluster)) {
        if (refersToRoles(shr, service, roles)) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Whether a service-wide role reference of the service names one of the roles.
   */
  private static boolean refersToRoles(ServiceHandlerRegistry shr, DbService service,
      Set<DbRole> roles) {
    ServiceHandler sh = shr.get(service);
    if (sh == null) {
      return false;
    }
    Map<String, AbstractRoleParamSpec> refs = Maps.newHashMap();
    for (AbstractRoleParamSpec ps : sh.getConfigSpec().getRoleParams(service.getServiceVersion())) {
      refs.put(ps.getTemplateName(), ps);
    }
    for (DbConfig config : service.getConfigs()) {
      AbstractRoleParamSpec ps = refs.get(config.getAttr());
      if (ps == null || config.getRoleConfigGroup() != null || config.getRole() != null) {
        continue;
      }
      DbRole referred = ps.parse(config.getValue());
      if (referred != null && roles.contains(referred)) {
        return true;
      }
    }
    return false;
  }

  private static String escape(String s) {
    return HtmlEscapers.htmlEscaper().escape(String.valueOf(s));
  }
}
