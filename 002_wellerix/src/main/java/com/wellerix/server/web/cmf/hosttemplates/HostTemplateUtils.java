package com.wellerix.server.web.cmf.hosttemplates;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostTemplate;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.HostUtils;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.ConfigContext;
import com.wellerix.server.web.cmf.ConfigTableUtil;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Link;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostTemplateUtils {
  private static final Logger LOG = LoggerFactory.getLogger(HostTemplateUtils.class);

  public static final Comparator<DbHostTemplate> TEMPLATE_COMPARATOR =
      new Comparator<DbHostTemplate>() {
    @Override
    public int compare(DbHostTemplate o1, DbHostTemplate o2) {
      // Names are compared case-sensitively; a null name throws.
      return o1.getName().compareTo(o2.getName());
    }
  };

  public static List<ClusterTemplates> getClusterTemplates(CmfEntityManager cmfEM) {
    List<ClusterTemplates> clustersWithTemplates = Lists.newArrayList();
    // Clusters without templates are left out. The list is then sorted again by name, which
    // replaces the Humanize ordering.
    List<DbCluster> clusters = Humanize.sortClusters(cmfEM.findAllClusters());
    for (DbCluster c : clusters) {
      if (!c.getHostTemplates().isEmpty()) {
        clustersWithTemplates.add(new ClusterTemplates(c));
      }
    }
    Collections.sort(clustersWithTemplates);
    return clustersWithTemplates;
  }

  public static List<Link> getRCGLinkList(DbHostTemplate template) {
    List<Link> rcgLinks = Lists.newArrayList();

    for (DbRoleConfigGroup group : template.getRoleConfigGroups()) {
      ConfigContext cc = new ConfigContext(group);
      // The returned key is discarded; only the call itself has any effect.
      ConfigTableUtil.getServiceConfigGroupKey(cc);
      // The link points at the group's prefix path with "config2/" appended.
      Link link = new Link(group.getDisplayName(), CmfPath.to(CmfPath.Type.PREFIX, group) +
          "config2/");
      rcgLinks.add(link);
    }

    return rcgLinks;
  }

  public static List<DbHostTemplate> getSortedHostTemplates(Collection<DbHostTemplate> templates) {
    List<DbHostTemplate> templateList = Lists.newArrayList(templates);
    Collections.sort(templateList, TEMPLATE_COMPARATOR);
    return templateList;
  }

  /**
   * Validate that a host can have a template applied.
   * A host can have a template applied if:
   *  - its CDH version is known and matches the template's cluster version
   *  - it does not have any roles running in another cluster
   *  - it has no more than one role of each role config group's type, and any such role
   *    belongs to the role config group's service.
   * If the host has not sent a heartbeat, reject the host.
   * @param shr the service handler registry
   * @param template the template to apply to the host
   * @param host the host to validate
   * @return The translated reason the host cannot have the template applied to it, or null
   * if it can.
   */
  public static String validateHostForTemplate(ServiceHandlerRegistry shr,
                                               final DbHostTemplate template,
                                               DbHost host) {
    // 1
    if (host.getHeartbeat() == null || host.getHeartbeat().getHostStats() == null) {
      // The heartbeat check comes before the null-template check, so a host with no stats is
      // rejected even when no template is given.
      return I18n.t("message.noHeartbeatFromHost");
    }

    // A null template means there is nothing to check against, so any host with a heartbeat
    // passes.
    if (template == null) {
      return null;
    }

    // 2
    Enums.HostCDHVersion hostCDHVersion = host.getHeartbeat().getHostCDHVersion();
    // Hosts whose CDH version maps to no service version are rejected before the cluster
    // comparison.
    if (HostUtils.getServiceVersion(hostCDHVersion) == null) {
      LOG.error("Host {} does not have clearly defined CDH version {}", host.getName(), hostCDHVersion);
      return I18n.t("message.unknownCDHVersionOnHost");
    }

    Long clusterVersion = template.getCluster().getVersion();
    // The enums are compared by identity; a cluster version that maps to the same enum as the host
    // passes.
    if (hostCDHVersion != HostUtils.getHostCDHVersion(clusterVersion)) {
      LOG.error("Host {} CDH version {} does not match cluster CDH version {}.",
          host.getName(), hostCDHVersion, clusterVersion);
      return I18n.t("message.applyHostTemplate.onlyBeAppliedToHostsWithCDHVersion",
          clusterVersion.toString());
    }

    Set<DbRole> roles = host.getRoles();

    // A host with no roles cannot conflict, so it passes once its version matches.
    if (roles.isEmpty()) {
      return null;
    }

    // 3
    for (DbRole role : roles) {
      DbService dbService = role.getService();
      DbCluster cluster = dbService.getCluster();
      // Roles whose service has no cluster are allowed.
      if (cluster != null && !template.getCluster().equals(cluster)) {
        LOG.error("Role {}'s cluster ({}) is not template's cluster ({}).", role.getName(), cluster.getName(),
            template.getCluster().getName());
        return I18n.t("message.applyHostTemplate.hostsWithRolesInDifferentCluster");
      }
    }

    // 4
    for (DbRoleConfigGroup rcg : template.getRoleConfigGroups()) {
      final String roleType = rcg.getRoleType();
      final String serviceType = rcg.getService().getServiceType();
      Collection<DbRole> roleTypeRoles = Collections2.filter(roles, new Predicate<DbRole>() {
        @Override
        public boolean apply(DbRole input) {
          return serviceType.equals(input.getService().getServiceType())
              && roleType.equals(input.getRoleType());
        }
      });
      long numRoles = roleTypeRoles.size();
      // Rejects two or more roles of the group's service and role type, or a single such role
      // belonging to a different service of the same type.
      if (numRoles > 1 || (numRoles == 1 &&
          !Iterables.getOnlyElement(roleTypeRoles).getService().equals(rcg.getService()))) {
        LOG.error("More than one role of the same type in RCG {} on host {}. numRoles: {}",
            rcg.getName(), host.getName(), numRoles);
        return I18n.t("message.applyHostTemplate.hostsWithRolesInDifferentService");
      }
    }

    return null;
  }
}
