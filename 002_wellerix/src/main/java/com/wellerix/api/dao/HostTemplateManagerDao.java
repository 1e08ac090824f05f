package com.wellerix.api.dao;

import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiHostRefList;
import com.wellerix.api.model.ApiHostTemplate;
import com.wellerix.api.model.ApiHostTemplateList;

/**
 * Manages CRUD of host templates and applying host templates to hosts to
 * create roles.
 *
 */
public interface HostTemplateManagerDao {

  /**
   * Creates and returns the created host template list. If any of the entities
   * fail, an exception is thrown.
   *
   * @param clusterName cluster under which the host templates live.
   * @param list list of host templates to create.
   * @return the created list.
   * @throws NullPointerException if any of the parameters is null.
   * @throws BadRequestException if the input list is empty or any error occurred
   *  while performing the operation.
   * @throws DuplicateEntityException if a resource with the same name already
   *  exists.
   * @throws ResourceNotFoundException if any resource mentioned in the template
   *  is not found.
   * @throws MissingParameterException if for any role config group in the host
   *  template, the service or role type is missing.
   */
  public ApiHostTemplateList createHostTemplates(String clusterName,
      ApiHostTemplateList list);

  /**
   * Returns all the host templates.
   *
   * @param clusterName cluster under which the host templates live.
   * @return the list of host templates of the cluster.
   * @throws NullPointerException if any of the parameters is null.
   * @throws ResourceNotFoundException if cluster of given name is not found.
   */
  public ApiHostTemplateList getAllHostTemplates(String clusterName);

  /**
   * Returns a host template based on the name.
   *
   * @param clusterName cluster under which the host template lives.
   * @param templateName name of the host template that needs to be looked up.
   * @return the requested entity.
   * @throws NullPointerException if any of the parameters is null.
   * @throws ResourceNotFoundException if there's no cluster matching the given name,
   *  if there's no host template matching the given name, or if any configuration
   *  in the host template refers to a non-existent resource.
   */
  public ApiHostTemplate getHostTemplate(String clusterName, String templateName);

  /**
   * Updates a given host template.
   *
   * @param clusterName cluster under which the host template lives.
   * @param templateName name of the host template that needs to be updated.
   * @param template new updated template.
   * @throws NullPointerException if any of the parameters is null.
   * @throws BadRequestException if the name of the host template is missing or
   *  any other error occurs.
   * @throws DuplicateEntityException if there's already an existing template
   *  with the name given.
   * @throws ResourceNotFoundException if any resource mentioned is not found.
   */
  public ApiHostTemplate updateHostTemplate(String clusterName,
      String templateName, ApiHostTemplate template);

  /**
   * Deletes a given template.
   *
   * @param clusterName cluster under which the host template lives.
   * @param templateName name of the host template that needs to be updated.
   *
   * @return the deleted template.
   * @throws NullPointerException if any of the parameters is null.
   */
  public ApiHostTemplate deleteHostTemplate(String clusterName, String templateName);

  /**
   * Applies a given template to the hosts. A command is executed in the
   * background to do these changes.
   *
   * @param clusterName cluster under which the host template lives.
   * @param templateName name of the host template that needs to be updated.
   *
   * @return the command.
   * @throws ResourceNotFoundException if no host template named
   *  &lt;templateName&gt; exists.
   * @throws NullPointerException if the host templates are null.
   */
  public ApiCommand applyHostTemplate(String clusterName, String templateName,
      ApiHostRefList hosts, boolean startRoles);

}
