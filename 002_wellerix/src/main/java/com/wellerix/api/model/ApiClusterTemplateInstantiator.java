/*
 * Holds a cluster name together with host placements, role config group info, variables, a cluster
 * spec, keepHostTemplates and lenient flags, and Kerberos arguments, under the XML element
 * clusterTemplateInstantiator. ApiClusterTemplate keeps one of these in its instantiator field.
 * All eight fields go into equals, hashCode and toString, and the nested lists are compared
 * element by element in order.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "clusterTemplateInstantiator")
public class ApiClusterTemplateInstantiator {
  /**
   * A plain string with no checks in this class, and it takes part in equality like every other
   * field.
   */
  private String clusterName;
  private List<ApiClusterTemplateHostInfo> hosts;
  private List<ApiClusterTemplateRoleConfigGroupInfo> roleConfigGroups;
  private List<ApiClusterTemplateVariable> variables;
  /**
   * Separate from ApiClusterTemplate's own clusterSpec, so the two may hold different data context
   * refs, and this class does not reconcile them.
   */
  private ApiClusterTemplateClusterSpec clusterSpec;
  /**
   * Boxed flags, so each can be true, false or null, and null equals only null.
   */
  private Boolean keepHostTemplates;
  private Boolean lenient;
  /**
   * A nested object that is compared through ApiConfigureForKerberosArguments.equals when set and
   * stays null otherwise.
   */
  private ApiConfigureForKerberosArguments enableKerberos;

  public ApiClusterTemplateInstantiator() {
  }

  public String getClusterName() {
    return clusterName;
  }

  public void setClusterName(String clusterName) {
    this.clusterName = clusterName;
  }

  public List<ApiClusterTemplateHostInfo> getHosts() {
    return hosts;
  }

  public void setHosts(List<ApiClusterTemplateHostInfo> hosts) {
    this.hosts = hosts;
  }

  public List<ApiClusterTemplateRoleConfigGroupInfo> getRoleConfigGroups() {
    return roleConfigGroups;
  }

  public void setRoleConfigGroups(List<ApiClusterTemplateRoleConfigGroupInfo> roleConfigGroups) {
    this.roleConfigGroups = roleConfigGroups;
  }

  public List<ApiClusterTemplateVariable> getVariables() {
    return variables;
  }

  public void setVariables(List<ApiClusterTemplateVariable> variables) {
    this.variables = variables;
  }

  public ApiClusterTemplateClusterSpec getClusterSpec() {
    return clusterSpec;
  }

  public void setClusterSpec(ApiClusterTemplateClusterSpec clusterSpec) {
    this.clusterSpec = clusterSpec;
  }

  public Boolean getKeepHostTemplates() {
    return keepHostTemplates;
  }

  public void setKeepHostTemplates(Boolean keepHostTemplates) {
    this.keepHostTemplates = keepHostTemplates;
  }

  public Boolean getLenient() {
    return lenient;
  }

  public void setLenient(Boolean lenient) {
    this.lenient = lenient;
  }

  public ApiConfigureForKerberosArguments getEnableKerberos() {
    return enableKerberos;
  }

  public void setEnableKerberos(ApiConfigureForKerberosArguments enableKerberos) {
    this.enableKerberos = enableKerberos;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiClusterTemplateInstantiator that = (ApiClusterTemplateInstantiator) o;
    // All eight fields must match, and because the lists are compared in order, the same hosts
    // given in a different order make two instantiators unequal.
    return Objects.equal(clusterName, that.clusterName) &&
        Objects.equal(hosts, that.hosts) &&
        Objects.equal(roleConfigGroups, that.roleConfigGroups) &&
        Objects.equal(variables, that.variables) &&
        Objects.equal(clusterSpec, that.clusterSpec) &&
        Objects.equal(keepHostTemplates, that.keepHostTemplates) &&
        Objects.equal(lenient, that.lenient) &&
        Objects.equal(enableKerberos, that.enableKerberos);
  }

  @Override
  public int hashCode() {
    // Hashes the same fields equals compares, so changing a nested list after insertion alters the
    // hash of an instantiator already kept in a hash set.
    return Objects.hashCode(clusterName, hosts, roleConfigGroups, variables, clusterSpec, keepHostTemplates, lenient, enableKerberos);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("clusterName", clusterName)
        .add("hosts", hosts)
        .add("roleConfigGroups", roleConfigGroups)
        .add("variables", variables)
        .add("clusterSpec", clusterSpec)
        .add("keepHostTemplates", keepHostTemplates)
        .add("lenient", lenient)
        .add("enableKerberos", enableKerberos)
        .toString();
  }
}
