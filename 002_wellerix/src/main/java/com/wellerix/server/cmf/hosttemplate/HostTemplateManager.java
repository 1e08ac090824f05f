package com.wellerix.server.cmf.hosttemplate;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostTemplate;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.persist.CmfEntityManager;

import java.util.List;
import java.util.Set;

/**
 * An API for managing host templates.
 */
public interface HostTemplateManager {
  /**
   * Create a new host template in a cluster.
   *
   * @param em The entity manager to use.
   * @param templateName The template name.
   * @param cluster The cluster in which to create the template.
   * @return The created host template.
   */
  DbHostTemplate createHostTemplate(CmfEntityManager em,
                                    String templateName,
                                    DbCluster cluster);
  /**
   * Create a new host template in a cluster.
   *
   * @param em The entity manager to use.
   * @param templateName The template name.
   * @param clusterId The id of the cluster in which to create the template.
   * @return The created host template.
   */
  DbHostTemplate createHostTemplate(CmfEntityManager em,
                                    String templateName,
                                    long clusterId);

  /**
   * Create one of more host templates based on common groups of role configuration
   * groups found among the managed hosts in a cluster.
   *
   * <p>
   * Templates are created by looking at the role configuration groups of the roles
   * assigned to a host. Each host contributes a set of role configuration groups.
   * The host that contributes the most common set of role configuration groups will be
   * used as the basis for the first template. The host that contributes the second most
   * common set of role configuration groups will be used in the second template. This
   * process continues until a total of {@code num} host templates are created.
   * </p>
   *
   * <p>
   * If no managed hosts exist in a cluster or if none of the hosts have roles
   * assigned to them, no templates will be created.
   * </p>
   *
   * @param em The entity manager to use.
   * @param cluster The cluster for which templates should be generated.
   * @param num The number of host templates that should be generated.
   * @return The set of generated host templates, not including host templates that
   *     exist prior to invoking this method.
   */
  Set<DbHostTemplate> createHostTemplates(CmfEntityManager em,
                                          DbCluster cluster,
                                          int num);

  /**
   * Renames an existing host template.
   *
   * @param em The entity manager to use.
   * @param hostTemplate The host template to update.
   * @param hostTemplateNewName The new name for the host template.
   */
  void renameHostTemplate(CmfEntityManager em,
      DbHostTemplate hostTemplate,
      String hostTemplateNewName);

  /**
   * Add a role config group to a host template.
   *
   * @param em The entity manager to use.
   * @param hostTemplateName The name of the host template to add to.
   * @param groupName The name of the role config group to add.
   */
  void addRoleConfigGroupToHostTemplate(CmfEntityManager em,
                                        String hostTemplateName,
                                        String groupName);

  /**
   * Add a role config group to a host template.
   *
   * @param em The entity manager to use.
   * @param hostTemplate The host template to add to.
   * @param group The role config group to add.
   */
  void addRoleConfigGroupToHostTemplate(CmfEntityManager em,
                                        DbHostTemplate hostTemplate,
                                        DbRoleConfigGroup group);

  /**
   * Remove a role config group from a host template.
   *
   * @param em The entity manager to use.
   * @param hostTemplateName The name of the host template to remove from.
   * @param groupName The name of the role config group to remove.
   */
  void removeRoleConfigGroupFromHostTemplate(CmfEntityManager em,
                                        String hostTemplateName,
                                        String groupName);

  /**
   * Remove a role config group from a host template.
   *
   * @param em The entity manager to use.
   * @param hostTemplate The host template to remove from.
   * @param group The role config group to remove.
   */
  void removeRoleConfigGroupFromHostTemplate(CmfEntityManager em,
                                        DbHostTemplate hostTemplate,
                                        DbRoleConfigGroup group);

  /**
   * Remove a host template.
   *
   * @param em The entity manager to use.
   * @param hostTemplateName The name of the host template to remove.
   */
  void removeHostTemplate(CmfEntityManager em,
                          String hostTemplateName);

  /**
   * Applies a role config group from a host template. If the host
   * role belongs to the service in the template
   *
   * If a new role needs to be created, it will be done in with the same
   * rules as creating a new role in the CM UI.
   *
   * @param em The entity manager to use.
   * @param hostTemplateName The name of the host template to apply.
   * @param hostIds The ids of the hosts to apply the template to.
   */
  void applyHostTemplate(CmfEntityManager em,
                         String hostTemplateName,
                         List<Long> hostIds);

  /**
   * Applies a role config group from a host template. If the host
   * role belongs to the service in the template
   *
   * If a new role needs to be created, it will be done in with the same
   * rules as creating a new role in the CM UI.
   *
   * @param em The entity manager to use.
   * @param hostTemplate The host template to apply.
   * @param hosts The hosts to apply the template to.
   */
  void applyHostTemplate(CmfEntityManager em,
                         DbHostTemplate hostTemplate,
                         List<DbHost> hosts);

}
