package com.wellerix.cmf.command;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Visitor for cluster template instantiator parameters.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS,
    include = JsonTypeInfo.As.PROPERTY, property = "@class")
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
    fieldVisibility = JsonAutoDetect.Visibility.ANY)
public abstract class ClusterTemplateInstantiatorVisitor {

  /**
   * Visit the variable.
   *
   * @param variable to be visited.
   */
  public void visit(ClusterTemplateInstantiator.TemplateVariable variable) {
  }

  /**
   * Visit the RoleConfigGroup parameter.
   *
   * @param rcg to be visited.
   */
  public void visit(ClusterTemplateInstantiator.RoleConfigGroupInfo rcg) {
  }

  /**
   * Visit the host parameter.
   *
   * @param host to be visited.
   */
  public void visit(ClusterTemplateInstantiator.HostInfo host) {
  }

  /**
   * Visit the hosts, role config groups and variables of the parameters, in that order.
   *
   * @param params to be visited.
   */
  public void visit(ClusterTemplateInstantiator params) {
    // Hosts are visited first, then role config groups, then variables. Errors from a visitor
    // therefore appear in that order.
    preClusterTemplateParamertersVisit(params);
    for (ClusterTemplateInstantiator.HostInfo h : params.getHosts()) {
      visit(h);
    }

    for (ClusterTemplateInstantiator.RoleConfigGroupInfo rcg : params.getRoleConfigGroups()) {
      visit(rcg);
    }

    for (ClusterTemplateInstantiator.TemplateVariable v : params.getVariables()) {
      visit(v);
    }
    postClusterTemplateParamertersVisit(params);
  }

  protected void preClusterTemplateParamertersVisit(
      ClusterTemplateInstantiator params) {
  }

  protected void postClusterTemplateParamertersVisit(
      ClusterTemplateInstantiator params) {
  }

}
