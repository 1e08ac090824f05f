/*
 * Manages a cluster's host templates: creating them from API definitions, listing and fetching
 * them, changing their role config groups and name, deleting them, and applying them to hosts.
 * Templates, clusters, groups and hosts are found with inherited lookup helpers. The htm manager
 * makes every template change through cmfEM, and modelFactory turns templates into API objects.
 * Applying a template begins config work first, then returns either a global start-roles command
 * or a synchronous command.
 */
package com.wellerix.api.dao.impl;

import com.wellerix.api.dao.CommandManagerDao;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.dao.HostTemplateManagerDao;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiHostRef;
import com.wellerix.api.model.ApiHostRefList;
import com.wellerix.api.model.ApiHostTemplate;
import com.wellerix.api.model.ApiHostTemplateList;
import com.wellerix.api.model.ApiRoleConfigGroupRef;
import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostTemplate;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.server.cmf.hosttemplate.HostTemplateManager;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

public class HostTemplateManagerDaoImpl extends ManagerDaoBase implements
    HostTemplateManagerDao {
  /**
   * Performs every template create, membership change, rename, removal and apply in this class.
   */
  private final HostTemplateManager htm;

  protected HostTemplateManagerDaoImpl(DAOFactory daoFactory,
      HostTemplateManager htm) {
    super(daoFactory);
    this.htm = htm;
  }

  @TxCommit
  public ApiHostTemplateList createHostTemplates(
      String clusterName, ApiHostTemplateList hostTemplates) {
    DbCluster cluster = findCluster(clusterName);

    ApiHostTemplateList newHostTemplates = new ApiHostTemplateList();
    for (ApiHostTemplate apiHostTemplate : hostTemplates) {
      // The template is created first so each requested group can then be attached; groups are
      // found by name within the cluster, with no service given.
      DbHostTemplate dbHostTemplate
          = htm.createHostTemplate(cmfEM, apiHostTemplate.getName(), cluster);

      for (ApiRoleConfigGroupRef rcgRef : apiHostTemplate.getRoleConfigGroupRefs()) {
        DbRoleConfigGroup group = findRoleConfigGroup(clusterName, null,
            rcgRef.getRoleConfigGroupName());
        htm.addRoleConfigGroupToHostTemplate(cmfEM, dbHostTemplate, group);
      }

      newHostTemplates.add(modelFactory.newHostTemplate(dbHostTemplate));
    }

    return newHostTemplates;
  }

  @TxReadOnly
  public ApiHostTemplateList getAllHostTemplates(String clusterName) {
    DbCluster cluster = findCluster(clusterName);

    List<ApiHostTemplate> apiHostTemplates = Lists.newArrayList();
    for (DbHostTemplate ht : cluster.getHostTemplates()) {
      apiHostTemplates.add(modelFactory.newHostTemplate(ht));
    }

    return new ApiHostTemplateList(apiHostTemplates);
  }

  @TxReadOnly
  public ApiHostTemplate getHostTemplate(String clusterName,
      String hostTemplateName) {
    DbHostTemplate hostTemplate = findHostTemplate(clusterName, hostTemplateName);
    return modelFactory.newHostTemplate(hostTemplate);
  }

  @TxCommit
  public ApiHostTemplate updateHostTemplate(String clusterName,
      String hostTemplateName, ApiHostTemplate hostTemplate) {
    DbHostTemplate dbHostTemplate = findHostTemplate(clusterName, hostTemplateName);

    // The wanted membership is held in a set, so repeated references to one group collapse into
    // one entry.
    Set<DbRoleConfigGroup> updatedRCGs  = Sets.newHashSet();

    for (ApiRoleConfigGroupRef apiRCGRef : hostTemplate.getRoleConfigGroupRefs()) {
      updatedRCGs.add(findRoleConfigGroup(clusterName, null,
          apiRCGRef.getRoleConfigGroupName()));
    }

    // Current groups are copied into a new set before any removal, so the loops iterate a set the
    // htm calls do not change. For existing {A, B} and requested {B, C}, A is removed, C is added
    // and B stays.
    Set<DbRoleConfigGroup> existingRCGs = Sets.newHashSet(dbHostTemplate.getRoleConfigGroups());

    for (DbRoleConfigGroup rcg : existingRCGs) {
      if (!updatedRCGs.contains(rcg)) {
        htm.removeRoleConfigGroupFromHostTemplate(cmfEM, dbHostTemplate, rcg);
      }
    }

    for (DbRoleConfigGroup rcg : updatedRCGs) {
      if (!existingRCGs.contains(rcg)) {
        htm.addRoleConfigGroupToHostTemplate(cmfEM, dbHostTemplate, rcg);
      }
    }

    // The template is renamed only when the requested name differs, after the membership changes.
    if (!hostTemplate.getName().equals(hostTemplateName)) {
      htm.renameHostTemplate(cmfEM, dbHostTemplate, hostTemplate.getName());
    }

    return modelFactory.newHostTemplate(dbHostTemplate);
  }

  @TxCommit
  public ApiHostTemplate deleteHostTemplate(String clusterName,
      String hostTemplateName) {
    DbHostTemplate hostTemplate = findHostTemplate(clusterName, hostTemplateName);
    // The API view is built before removal, so it returns the template as it was; removal is by
    // name.
    ApiHostTemplate apiHostTemplate = modelFactory.newHostTemplate(hostTemplate);
    htm.removeHostTemplate(cmfEM, hostTemplateName);

    return apiHostTemplate;
  }

  @TxCommit
  public ApiCommand applyHostTemplate(String clusterName,
      String hostTemplateName, ApiHostRefList hosts, boolean startRoles) {
    DbHostTemplate hostTemplate = findHostTemplate(clusterName, hostTemplateName);

    List<DbHost> dbHosts = Lists.newArrayList();
    // Every host is resolved before config work begins and before the template is applied.
    for (ApiHostRef apiHostRef : hosts) {
      dbHosts.add(findHost(apiHostRef.getHostId()));
    }

    operationsManager.beginConfigWork(cmfEM, "Applied host template "
            + hostTemplateName, false);

    htm.applyHostTemplate(cmfEM, hostTemplate, dbHosts);

    // With startRoles, the caller gets the global start-roles command for the hosts' names;
    // otherwise a synchronous command tied to the template's cluster.
    if (startRoles) {
      CommandManagerDao cmdManager = daoFactory.newCommandManager();
      List<String> hostNames = Lists.newArrayList();
      for (DbHost host : dbHosts) {
        hostNames.add(host.getName());
      }

      return cmdManager.issueGlobalCommand("HostsStartRolesWithServiceWait",
          BasicCmdArgs.of(hostNames));
    }

    return modelFactory.newSynchronousCommand("Apply Host Template", true,
        hostTemplate.getCluster(), null, null, null);
  }
}
