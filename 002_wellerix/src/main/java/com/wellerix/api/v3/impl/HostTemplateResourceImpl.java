/*
 * Manages the host templates of the one cluster fixed at construction. Each operation first checks
 * its arguments with Guava preconditions, so bad input raises IllegalArgumentException before any
 * manager call. It then forwards to a host template manager obtained fresh from the factory, with
 * the cluster name as the first argument. Creation and update share one template check, and every
 * call that takes a name shares one blank-name check.
 */
package com.wellerix.api.v3.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiHostRefList;
import com.wellerix.api.model.ApiHostTemplate;
import com.wellerix.api.model.ApiHostTemplateList;
import com.wellerix.api.v3.HostTemplatesResource;
import com.google.common.base.Preconditions;

import org.apache.commons.lang.StringUtils;

/**
 * Host template resource implementation.
 */
public class HostTemplateResourceImpl implements HostTemplatesResource {
  protected final DAOFactory daoFactory;
  protected final String clusterName;

  public HostTemplateResourceImpl(DAOFactory daoFactory, String clusterName) {
    // Both arguments are required; a null fails at once with NullPointerException rather than on
    // first use.
    this.daoFactory = Preconditions.checkNotNull(daoFactory);
    this.clusterName = Preconditions.checkNotNull(clusterName);
  }

  @Override
  public ApiHostTemplateList createHostTemplates(ApiHostTemplateList hostTemplates) {
    // An empty list is rejected as well as null. With two templates, each one is checked in turn,
    // and one bad entry stops the whole batch before anything is created.
    Preconditions.checkArgument(hostTemplates != null && hostTemplates.size() > 0, "Host template list is requried.");
    for (ApiHostTemplate hostTemplate : hostTemplates) {
      validateAPIHostTemplate(hostTemplate);
    }
    return daoFactory.newHostTemplateManager().createHostTemplates(clusterName, hostTemplates);
  }

  @Override
  public ApiHostTemplateList readHostTemplates() {
    return daoFactory.newHostTemplateManager().getAllHostTemplates(clusterName);
  }

  @Override
  public ApiHostTemplate readHostTemplate(String hostTemplateName) {
    validateHostTemplateName(hostTemplateName);
    return daoFactory.newHostTemplateManager().getHostTemplate(clusterName, hostTemplateName);
  }

  @Override
  public ApiHostTemplate updateHostTemplate(String hostTemplateName, ApiHostTemplate hostTemplate) {
    validateHostTemplateName(hostTemplateName);
    // The path name and the body's own name are checked separately; nothing here requires them to
    // match.
    validateAPIHostTemplate(hostTemplate);
    return daoFactory.newHostTemplateManager().updateHostTemplate(clusterName, hostTemplateName, hostTemplate);
  }

  @Override
  public ApiHostTemplate deleteHostTemplate(String hostTemplateName) {
    validateHostTemplateName(hostTemplateName);
    return daoFactory.newHostTemplateManager().deleteHostTemplate(clusterName, hostTemplateName);
  }

  @Override
  public ApiCommand applyHostTemplate(String hostTemplateName, ApiHostRefList hosts, boolean startRoles) {
    validateHostTemplateName(hostTemplateName);
    // As with creation, an empty host list fails here, so applying a template to zero hosts never
    // reaches the manager.
    Preconditions.checkArgument(hosts != null && hosts.size() > 0, "Host list is required.");
    return daoFactory.newHostTemplateManager().applyHostTemplate(clusterName, hostTemplateName, hosts, startRoles);
  }

  private void validateHostTemplateName(String hostTemplateName) {
    // Rejects null, empty and whitespace-only names such as "  ".
    Preconditions.checkArgument(StringUtils.isNotBlank(hostTemplateName), "Host template name must be provided.");
  }

  private void validateAPIHostTemplate(ApiHostTemplate hostTemplate) {
    // Only nullness is checked, so an empty name or an empty group list passes; a null template
    // itself throws NullPointerException from the getter.
    Preconditions.checkArgument(hostTemplate.getName() != null, "Host template name must be specified.");
    Preconditions.checkArgument(hostTemplate.getRoleConfigGroupRefs() != null, "Role config groups list must be provided.");
  }
}
