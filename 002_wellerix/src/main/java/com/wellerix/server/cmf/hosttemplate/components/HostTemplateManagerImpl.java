/*
 * Creates, edits, removes and applies host templates that group role config groups within a
 * cluster. Mutating methods end by persisting a DbAudit through the caller's CmfEntityManager and
 * registering an AuditHostTemplateCommitHandler, so event publishing waits until the caller's
 * transaction commits. createHostTemplates counts identical sets of role config groups across
 * hosts. It then builds each template through createHostTemplate and
 * addRoleConfigGroupToHostTemplate, so a generated template gets one creation audit plus one
 * modification audit per group. applyHostTemplate validates every host first, then changes cluster
 * membership and creates or regroups roles host by host.
 */
package com.wellerix.server.cmf.hosttemplate.components;

import com.wellerix.cmf.event.EventCode;
import com.wellerix.cmf.event.publish.EventPublishClientFactory;
import com.wellerix.cmf.model.DbAudit;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostTemplate;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DbAuditDao;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.dataContextConnector.DataContextConnectorServiceHandler;
import com.wellerix.enterprise.SupportedLocale;
import com.wellerix.server.cmf.AuditHostTemplateCommitHandler;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.cmf.hosttemplate.HostTemplateManager;
import com.wellerix.server.web.cmf.MessageException;
import com.wellerix.server.web.cmf.hosttemplates.HostTemplateUtils;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Util;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Multiset;
import com.google.common.collect.Multisets;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A default implementation of {@link HostTemplateManager}
 */
@Component
public class HostTemplateManagerImpl implements HostTemplateManager {
  /**
   * Used by the candidate summary in createHostTemplates and by the compute-cluster branch of
   * applyHostTemplate.
   */
  private static Logger LOG = LoggerFactory.getLogger(HostTemplateManagerImpl.class);

  /**
   * Filled with a running counter when templates are generated, so a counter of 3 yields "Template
   * - 3".
   */
  @VisibleForTesting
  public static final String TEMPLATE_NAME_FORMAT = "Template - %d";

  /**
   * Supplies the logged-in user and IP for audits, and performs role creation, role regrouping and
   * host removal from clusters.
   */
  private final OperationsManager om;
  /**
   * Only passed to HostTemplateUtils.validateHostForTemplate when checking hosts before applying a
   * template.
   */
  private final ServiceHandlerRegistry shr;
  /**
   * A fresh publish API is taken from it for each post-commit audit handler.
   */
  private final EventPublishClientFactory eventClientFactory;
  private final SupportedLocale serverLocale;

  @Autowired
  public HostTemplateManagerImpl(OperationsManager om,
                                 ServiceHandlerRegistry shr,
                                 EventPublishClientFactory eventClientFactory,
                                 SupportedLocale serverLocale) {
    this.om = om;
    this.shr = shr;
    this.eventClientFactory = eventClientFactory;
    this.serverLocale = serverLocale;
  }

  @Override
  public DbHostTemplate createHostTemplate(CmfEntityManager em,
                                           String templateName,
                                           DbCluster cluster) {
    // The checks run in order: a blank name fails here, a null cluster fails next, then a name
    // rejected by Util.isNameValid raises MessageException. A name already in use raises
    // IllegalArgumentException.
    Preconditions.checkArgument(!StringUtils.isBlank(templateName),
        I18n.t("message.hostTemplates.emptyName"));
    Preconditions.checkNotNull(cluster);

    if (!Util.isNameValid(templateName)) {
      throw new MessageException(I18n.t("message.name.invalid"));
    }

    // The lookup takes only the name, so names must be unique across all clusters, not just within
    // this one.
    DbHostTemplate hostTemplate = em.findHostTemplate(templateName);
    if (hostTemplate != null) {
      throw new IllegalArgumentException(
          "A host template with this name already exists: " + templateName);
    }

    hostTemplate = new DbHostTemplate(templateName, cluster);
    // Implicitly persists on cluster persist
    if (!cluster.addHostTemplate(hostTemplate)) {
      // A false return from the cluster aborts before anything is persisted or audited.
      throw new IllegalStateException("Could not add host template: " + templateName);
    }
    em.persistCluster(cluster);

    // The creation audit is built inline here and has the same effect as audit(em, hostTemplate,
    // EV_HOST_TEMPLATE_CREATED).
    DbUser user = om.getLoggedInUser(em);
    DbAudit audit = DbAuditDao.auditCreated(user,
                                            om.getLoggedInUserIP(),
                                            hostTemplate);
    em.persistAudit(audit);
    em.addPostCommitHandler(
        new AuditHostTemplateCommitHandler(user,
            hostTemplate,
            EventCode.EV_HOST_TEMPLATE_CREATED,
            serverLocale,
            eventClientFactory.getPublishAPI()));
    return hostTemplate;
  }

  @Override
  public DbHostTemplate createHostTemplate(CmfEntityManager em,
                                           String templateName,
                                           long clusterId) {
    DbCluster cluster = em.findCluster(clusterId);
    // An unknown id is rejected before any name validation happens.
    if (cluster == null) {
      throw new IllegalArgumentException("Could not find cluster with ID: " + clusterId);
    }
    return createHostTemplate(em, templateName, cluster);
  }

  @Override
  public Set<DbHostTemplate> createHostTemplates(CmfEntityManager em,
                                                 DbCluster cluster,
                                                 int num) {
    // Example: hosts A and B both hold groups {g1, g2} and host C holds {g3}. With num = 1 only a
    // template with g1 and g2 is made, and with num = 5 two templates are made, because no more
    // distinct sets exist.
    Preconditions.checkNotNull(em);
    Preconditions.checkNotNull(cluster);
    Preconditions.checkArgument(num > 0);

    Multiset<Set<DbRoleConfigGroup>> rcgSetFrequencies = HashMultiset.create();

    for (DbHost host : cluster.getHosts()) {
      Set<DbRole> roles = host.getRoles();
      if (roles.isEmpty()) { // Skip hosts that have no roles.
        continue;
      }

      // A set, so two roles in the same group count once. Hosts are grouped by set equality, so
      // hosts with the same groups in any order fall on the same entry.
      Set<DbRoleConfigGroup> rcgs = Sets.newHashSet();
      boolean skip = false;
      for (DbRole role : roles) {
        // One role whose service has no cluster disqualifies the whole host, not just that role.
        if (role.getService().getCluster() == null) {
          // We can only create host templates with roles in which the service
          // belongs to the cluster and does not belong to the Management Service
          skip = true;
          break;
        } else {
          rcgs.add(role.getRoleConfigGroup());
        }
      }
      if (skip) {
        continue;
      }
      // The multiset iterator will iterate the set the same number of times as
      // the number of occurrences.
      rcgSetFrequencies.add(rcgs);
    }

    // This is reached when the cluster has no hosts or every host was skipped. The returned set is
    // immutable.
    if (rcgSetFrequencies.isEmpty()) {
      // If no hosts are managed or no hosts have roles.
      // Nothing to base a template off of.
      return ImmutableSet.of();
    }
    // The copy orders its element set by descending count. Sets with equal counts have no ordering
    // among themselves that follows from their counts.
    Multiset<Set<DbRoleConfigGroup>> mostCommonHostRoleConfigGroups =
        Multisets.copyHighestCountFirst(rcgSetFrequencies);

    logHostTemplateCandidates(mostCommonHostRoleConfigGroups);

    // Iterating elementSet visits each distinct set once regardless of its count, and the limit
    // caps the templates at num.
    Iterator<Set<DbRoleConfigGroup>> iterator =
        Iterators.limit(mostCommonHostRoleConfigGroups.elementSet().iterator(), num);
    Set<DbHostTemplate> templates = Sets.newHashSet();
    // The counter is not reset between templates, so numbers only increase. For example, if
    // "Template - 1" and "Template - 2" exist, the first template takes 3 and the next search
    // starts at 4.
    int i = 1; // Used for naming unique host template names.
    while(iterator.hasNext()) {
      Set<DbRoleConfigGroup> templateMembers = iterator.next();
      // Pick out a name that isn't taken, just in case the user has created templates
      // out-of-order. For example 1 - 5 and 8 - 12.
      String templateName;
      do {
        templateName = String.format(TEMPLATE_NAME_FORMAT, i++);
      } while (em.findHostTemplate(templateName) != null);
      // The free-name search uses the same global lookup as createHostTemplate's duplicate check,
      // so the chosen name passes that check.
      DbHostTemplate ht = createHostTemplate(em, templateName, cluster);
      for (DbRoleConfigGroup rcg : templateMembers) {
        addRoleConfigGroupToHostTemplate(em, ht, rcg);
      }
      templates.add(ht);
    }
    return templates;
  }

  private void logHostTemplateCandidates(
      Multiset<Set<DbRoleConfigGroup>> mostCommonHostRoleConfigGroups) {
    // Log top 5 most common host configurations.
    LOG.info("Creating host template based on the most common set of role groups across " +
        "hosts. Candidates:");
    // Only the five highest-count sets are logged, each with its occurrence count and group names.
    Iterator<Set<DbRoleConfigGroup>> iterator =
        Iterators.limit(mostCommonHostRoleConfigGroups.elementSet().iterator(), 5);
    while (iterator.hasNext()) {
      Set<DbRoleConfigGroup> candidate = iterator.next();
      StringBuilder sb = new StringBuilder();
      sb.append("Occurrences: ");
      sb.append(mostCommonHostRoleConfigGroups.count(candidate));
      sb.append(" Role groups: ");
      for (DbRoleConfigGroup group : candidate) {
        sb.append(group.getName());
        sb.append(" ");
      }
      LOG.info(sb.toString());
    }
  }

  @Override
  public void renameHostTemplate(CmfEntityManager em,
      DbHostTemplate hostTemplate,
      String hostTemplateNewName) {
    Preconditions.checkNotNull(em);
    Preconditions.checkNotNull(hostTemplate);
    Preconditions.checkNotNull(hostTemplateNewName);

    // The duplicate check comes before the validity check. Renaming a template to its current name
    // finds the template itself and is rejected as already in use.
    DbHostTemplate existingHostTemplate = em.findHostTemplate(hostTemplateNewName);
    if (existingHostTemplate != null) {
      throw new IllegalArgumentException(
          "Host template name already in use: " + hostTemplateNewName);
    }

    if (!Util.isNameValid(hostTemplateNewName)) {
      throw new IllegalArgumentException(I18n.t("message.name.invalid"));
    }

    // The modification audit is recorded before the name changes.
    audit(em, hostTemplate, EventCode.EV_HOST_TEMPLATE_MODIFIED);

    // Rename host template requires removing, updating name and adding back
    DbCluster c = hostTemplate.getCluster();
    // The cluster is read from the template, so the template is re-added to the same cluster it
    // came from.
    c.removeHostTemplate(hostTemplate);
    hostTemplate.setName(hostTemplateNewName);
    c.addHostTemplate(hostTemplate);
  }

  @Override
  public void addRoleConfigGroupToHostTemplate(CmfEntityManager em,
                                               String hostTemplateName,
                                               String groupName) {
    // The template is resolved before the group, so a missing template is reported even when the
    // group name is also unknown.
    DbHostTemplate hostTemplate = em.findHostTemplate(hostTemplateName);
    if (hostTemplate == null) {
      throw new IllegalArgumentException("Could not find host template: " +
          hostTemplateName);
    }
    DbRoleConfigGroup group = em.findRoleConfigGroupByName(groupName);
    if (group == null) {
      throw new IllegalArgumentException("Could not find role config group: " +
          groupName);
    }
    addRoleConfigGroupToHostTemplate(em, hostTemplate, group);
  }

  @Override
  public void addRoleConfigGroupToHostTemplate(CmfEntityManager em,
                                               DbHostTemplate hostTemplate,
                                               DbRoleConfigGroup group) {
    Preconditions.checkNotNull(em);
    Preconditions.checkNotNull(hostTemplate);
    Preconditions.checkNotNull(group);

    // A false return, such as for a group the template already holds, raises
    // IllegalStateException. The audit is written only after a successful add.
    if (!hostTemplate.addRoleConfigGroup(group)) {
      throw new IllegalStateException("Could not add role group to template: " +
          hostTemplate.getName());
    }
    audit(em, hostTemplate, EventCode.EV_HOST_TEMPLATE_MODIFIED);
  }

  @Override
  public void removeRoleConfigGroupFromHostTemplate(CmfEntityManager em,
                                                    String hostTemplateName,
                                                    String groupName) {
    // This is the by-name counterpart of the object overload below, with the same lookup order as
    // the add method.
    DbHostTemplate hostTemplate = em.findHostTemplate(hostTemplateName);
    if (hostTemplate == null) {
      throw new IllegalArgumentException("Could not find host template: " +
          hostTemplateName);
    }
    DbRoleConfigGroup group = em.findRoleConfigGroupByName(groupName);
    if (group == null) {
      throw new IllegalArgumentException("Could not find role config group: " +
          groupName);
    }
    removeRoleConfigGroupFromHostTemplate(em, hostTemplate, group);
  }

  @Override
  public void removeRoleConfigGroupFromHostTemplate(CmfEntityManager em,
                                               DbHostTemplate hostTemplate,
                                               DbRoleConfigGroup group) {
    Preconditions.checkNotNull(em);
    Preconditions.checkNotNull(hostTemplate);
    Preconditions.checkNotNull(group);

    // An absent group raises IllegalArgumentException here. IllegalStateException is kept for a
    // removal the template itself refuses.
    if (!hostTemplate.getRoleConfigGroups().contains(group)) {
      throw new IllegalArgumentException(String.format(
          "Host template %s does not contain role group %s",
          hostTemplate.getName(),
          group.getName()));
    }
    if (!hostTemplate.removeRoleConfigGroup(group)) {
      throw new IllegalStateException("Could not remove role group from template: " +
          hostTemplate.getName());
    }
    audit(em, hostTemplate, EventCode.EV_HOST_TEMPLATE_MODIFIED);
  }

  @Override
  public void removeHostTemplate(CmfEntityManager em,
                                 String hostTemplateName) {
    DbHostTemplate hostTemplate = em.findHostTemplate(hostTemplateName);
    if (hostTemplate == null) {
      throw new IllegalArgumentException("Could not find host template: " +
          hostTemplateName);
    }
    // The cluster's removal returns null when it did not remove anything, which is reported as a
    // failed deletion. The audit then records the template after its removal.
    if(hostTemplate.getCluster().removeHostTemplate(hostTemplate) == null) {
      throw new IllegalArgumentException("Could not delete host template: "
          + hostTemplateName);
    }
    audit(em, hostTemplate, EventCode.EV_HOST_TEMPLATE_DELETED);
  }

  @Override
  public void applyHostTemplate(CmfEntityManager em,
                                String hostTemplateName,
                                List<Long> hostIds) {
    // The name is validated before the lookup, so a malformed name never reaches the entity
    // manager.
    if (!Util.isNameValid(hostTemplateName)) {
      throw new IllegalArgumentException(I18n.t("message.name.invalid"));
    }
    DbHostTemplate template = em.findHostTemplate(hostTemplateName);
    if (template == null) {
      throw new IllegalArgumentException(I18n.t(
          "message.applyHostTemplate.unknownHostTemplate", hostTemplateName));
    }
    // The ids are resolved by findHosts and passed on as they come back.
    List<DbHost> hosts = em.findHosts(hostIds);
    applyHostTemplate(em, template, hosts);
  }

  @Override
  public void applyHostTemplate(CmfEntityManager em,
                                final DbHostTemplate hostTemplate,
                                List<DbHost> hosts) {
    Preconditions.checkNotNull(em);
    Preconditions.checkNotNull(hostTemplate);
    Preconditions.checkNotNull(hosts);
    // All hosts are checked before any change is made, so one invalid host aborts the whole call
    // with no host modified.
    for (DbHost host : hosts) {
      String error = HostTemplateUtils.validateHostForTemplate(shr, hostTemplate, host);
      if (error != null) {
        throw new IllegalArgumentException(error);
      }
    }

    final DbCluster templateCluster = hostTemplate.getCluster();
    for (DbHost host : hosts) {
      DbCluster hostCluster = host.getCluster();
      // If the template is not in the host's cluster, then move the host to the template's
      // cluster
      if (!templateCluster.equals(host.getCluster())) {
        om.removeHostFromCluster(em, host, hostCluster);
      }

      if (templateCluster.isCompute()) {
        // getOnlyElement throws unless the template's cluster has exactly one
        // DATA_CONTEXT_CONNECTOR service. Its gateway role is created on each host before the
        // template's groups are applied.
        DbService service = Iterables.getOnlyElement(
            em.findServicesInClusterByType(hostTemplate.getCluster(), "DATA_CONTEXT_CONNECTOR"));
        LOG.info(String.format("Adding the Data Context Connector Gateway role to host %s, service %s",
            host.getDisplayName(), service.getDisplayName()));
        om.createRole(em, service.getBaseRoleConfigGroup(DataContextConnectorServiceHandler.RoleNames.GATEWAY.name()), host.getHostId());
      }

      Set<DbRole> roles = host.getRoles();
      // Iterates over a copy of the template's groups.
      for (DbRoleConfigGroup rcg : Sets.newHashSet(hostTemplate.getRoleConfigGroups())) {
        final String roleType = rcg.getRoleType();
        final String serviceType = rcg.getService().getServiceType();
        // Roles are matched by service type and role type, not by service identity. getOnlyElement
        // with a null default gives null when nothing matches and throws when two roles match. For
        // example, a role of the same type in group g1, applied against template group g2, is
        // moved to g2 by name.
        DbRole role = Iterables.getOnlyElement(
            Collections2.filter(
                roles,
                new Predicate<DbRole>() {
                  @Override
                  public boolean apply(DbRole input) {
                    return serviceType.equals(input.getService().getServiceType()) && roleType.equals(input.getRoleType());
            }
          }), null);

        if (role == null) {
          // The role doesn't exist, so create it
          om.createRole(em, rcg, host.getHostId());
        } else if (!role.getRoleConfigGroup().equals(rcg)) {
          // The role exists, but is in a different role config group, so move it
          om.changeRoleConfigGroup(em, Lists.newArrayList(role), rcg.getName());
        }
        // The role exists and is in the right group, so do nothing.
      }
    }
    // One applied audit is recorded for the whole call, not one per host.
    audit(em, hostTemplate, EventCode.EV_HOST_TEMPLATE_APPLIED);
  }

  /**
   * Audit the host template with the appropriate operation.
   */
  private void audit(CmfEntityManager em,
                     DbHostTemplate hostTemplate,
                     EventCode eventCode) {
    // The user and IP are read once and shared by both the DbAudit and the commit handler.
    DbUser user = om.getLoggedInUser(em);
    String userIP = om.getLoggedInUserIP();
    DbAudit audit;
    switch (eventCode) {
      case EV_HOST_TEMPLATE_CREATED:
        audit = DbAuditDao.auditCreated(user, userIP, hostTemplate);
        break;
      case EV_HOST_TEMPLATE_MODIFIED:
        audit = DbAuditDao.auditUpdated(user, userIP, hostTemplate);
        break;
      case EV_HOST_TEMPLATE_DELETED:
        audit = DbAuditDao.auditDeleted(user, userIP, hostTemplate);
        break;
      case EV_HOST_TEMPLATE_APPLIED:
        audit = DbAuditDao.auditApplied(user, userIP, hostTemplate);
        break;
      // Only the four host template codes are accepted. Any other code throws before anything is
      // persisted.
      default:
        throw new IllegalArgumentException("Unknown host template event code: " +
            eventCode);
    }
    em.persistAudit(audit);
    // The handler receives the same event code as the audit, so the published event matches the
    // persisted record.
    em.addPostCommitHandler(
        new AuditHostTemplateCommitHandler(user,
            hostTemplate,
            eventCode,
            serverLocale,
            eventClientFactory.getPublishAPI()));
  }

}
