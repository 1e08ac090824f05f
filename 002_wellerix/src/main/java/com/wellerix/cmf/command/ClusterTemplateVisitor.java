package com.wellerix.cmf.command;

import com.wellerix.cmf.command.ClusterTemplate.Config;
import com.wellerix.cmf.command.ClusterTemplate.HostTemplate;
import com.wellerix.cmf.command.ClusterTemplate.Role;
import com.wellerix.cmf.command.ClusterTemplate.RoleConfigGroup;
import com.wellerix.cmf.command.ClusterTemplate.Service;
import com.wellerix.parcel.ProductVersion;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeInfo.As;

import java.util.List;

/**
 * The class name is stored with each serialized visitor, and only fields are serialized, never
 * getters.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = As.PROPERTY, property = "@class")
@JsonAutoDetect(getterVisibility = Visibility.NONE, fieldVisibility = Visibility.ANY)
public abstract class ClusterTemplateVisitor {

  /**
   * Configs are visited between the pre and post hooks, so subclasses see the group before its
   * configs.
   */
  public void visit(RoleConfigGroup roleConfigGroup) {
    preRoleConfigGroupVisit(roleConfigGroup);
    // process roleConfigs
    processConfigs(roleConfigGroup.getConfigs());
    postRoleConfigGroupVisit(roleConfigGroup);
  }

  public void visit(Service service) {
    preServiceVisit(service);
    // process serviceConfigs
    processConfigs(service.getServiceConfigs());
    // process roleConfigGroups
    for (RoleConfigGroup rcg : service.getRoleConfigGroups()) {
      visit(rcg);
    }
    // process roles
    for (Role r : service.getRoles()) {
      visit(r);
    }
    postServiceVisit(service);
  }

  public void visit(Role role) {
    // does nothing; it is for sub classes to do their processing
  }

  public void visit(Config config) {
    // does nothing; it is for sub classes to do their processing
  }

  protected void preRoleConfigGroupVisit(RoleConfigGroup roleConfigGroup) {
    // does nothing; it is for sub classes to do any work they want to do before
    // processing a role config group
  }

  protected void postRoleConfigGroupVisit(RoleConfigGroup roleConfigGroup) {
    // does nothing; it is for sub classes to do any work they want to do after
    // processing a role config group
  }

  protected void preServiceVisit(Service service) {
    // does nothing; it is for sub classes to do any work they want to do before
    // processing a service
  }

  protected void postServiceVisit(Service service) {
    // does nothing; it is for sub classes to do any work they want to do after
    // processing a service
  }

  public void visit(HostTemplate hostTemplate) {
    // does nothing; it is for sub classes to do their processing
    // of a host template
  }

  protected void preClusterTemplateVisit(ClusterTemplate clusterTemplate) {
    // does nothing; it is for sub classes to do any work they want to do before
    // processing a cluster template
  }

  protected void postClusterTemplateVisit(ClusterTemplate clusterTemplate) {
    // does nothing; it is for sub classes to do any work they want to do after
    // processing a cluster template
  }

  public void visit(ProductVersion product) {
    // does nothing; it is for sub classes to do their processing
  }

  /**
   * visit products, services, host templates lists from a cluster template
   */
  public void visit(ClusterTemplate clusterTemplate) {

    // Order is products, then services, then host templates; subclasses that resolve host template
    // references depend on services coming first.
    preClusterTemplateVisit(clusterTemplate);

    // process product versions
    for (ProductVersion p : clusterTemplate.getProducts()) {
      visit(p);
    }

    // process services
    for (Service s : clusterTemplate.getServices()) {
      visit(s);
    }

    // process host templates
    for (HostTemplate ht : clusterTemplate.getHostTemplates()) {
      visit(ht);
    }

    postClusterTemplateVisit(clusterTemplate);
  }

  /**
   * visit the configs from the given configs.
   */
  private void processConfigs(List<Config> configs) {
    // The list must not be null; a null list would throw here.
    for (Config config : configs) {
      visit(config);
    }
  }

}
