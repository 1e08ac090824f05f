package com.wellerix.cmf.command;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.google.common.base.MoreObjects;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

/**
 * Represents parameters that can be applied at a cluster template.
 */
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
    fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ClusterTemplateInstantiator {

  /**
   * Information needed to represent a role config group at template level.
   */
  public static class RoleConfigGroupInfo {
    /**
     * rcgRefName is the key this entry is stored under in the visitor's reference map. A null
     * value is replaced there by a random UUID, so such an entry can never be looked up by name.
     */
    private String rcgRefName;
    private String name;

    public String getRcgRefName() {
      return rcgRefName;
    }
    public RoleConfigGroupInfo setRcgRefName(String rcgRefName) {
      this.rcgRefName = rcgRefName;
      return this;
    }
    public String getName() {
      return name;
    }
    public RoleConfigGroupInfo setName(String name) {
      this.name = name;
      return this;
    }
    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("RoleConfigGroupInfo [rcgRefName=");
      builder.append(rcgRefName);
      builder.append(", name=");
      builder.append(name);
      builder.append("]");
      return builder.toString();
    }
  }

  /**
   * Information needed to represent a host at instantiator level.
   */
  public static class HostInfo {

    /**
     * Exactly one of hostName and hostNameRange must be set. The visitor reports an error and
     * skips the host when both are set or both are null.
     */
    private String hostName;
    private String hostNameRange;
    private String rackId;
    private String hostTemplateRefName;
    /**
     * Role references are honoured only for hosts given by hostName. A host expanded from
     * hostNameRange gets a fresh, empty set.
     */
    private Set<String> roleRefNames;

    /**
     * Starts as an empty set so the visitor can iterate it without a null check. setRoleRefNames
     * can still replace it with null.
     */
    public HostInfo() {
      roleRefNames = Sets.newHashSet();
    }

    public String getHostName() {
      return hostName;
    }

    public HostInfo setHostName(String hostName) {
      this.hostName = hostName;
      return this;
    }

    public String getHostNameRange() {
      return hostNameRange;
    }

    public HostInfo setHostNameRange(String hostNameRange) {
      this.hostNameRange = hostNameRange;
      return this;
    }

    public String getRackId() {
      return rackId;
    }

    public HostInfo setRackId(String rackId) {
      this.rackId = rackId;
      return this;
    }

    public String getHostTemplateRefName() {
      return hostTemplateRefName;
    }

    public HostInfo setHostTemplateRefName(String hostTemplateRefName) {
      this.hostTemplateRefName = hostTemplateRefName;
      return this;
    }

    public Set<String> getRoleRefNames() {
      return roleRefNames;
    }

    public HostInfo setRoleRefNames(Set<String> roleRefNames) {
      this.roleRefNames = roleRefNames;
      return this;
    }
    @Override
    public String toString() {
      return "HostInfo [hostName=" + hostName + ", hostNameRange="
          + hostNameRange + ", rackId=" + rackId + ", hostTemplateRefName="
          + hostTemplateRefName + ", roleRefNames=" + roleRefNames + "]";
    }
  }

  /**
   * Information needed to represent a template variable at instantiator level.
   */
  public static class TemplateVariable {
    private String name;
    private String value;
    public String getName() {
      return name;
    }
    public TemplateVariable setName(String name) {
      this.name = name;
      return this;
    }
    public String getValue() {
      return value;
    }
    public TemplateVariable setValue(String value) {
      this.value = value;
      return this;
    }
    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("Variable [name=");
      builder.append(name);
      builder.append(", value=");
      builder.append(value);
      builder.append("]");
      return builder.toString();
    }
  }

  /**
   * Captures the options we need when enabling kerberos.
   */
  public static class EnableKerberos {
    /**
     * These defaults apply unless a setter overrides them. They are plain numbers, and nothing
     * here checks their range.
     */
    private long datanodeTranceiverPort = 1004;
    private long datanodeWebPort = 1006;
    public long getDatanodeTranceiverPort() {
      return datanodeTranceiverPort;
    }
    public EnableKerberos setDatanodeTranceiverPort(long datanodeTranceiverPort) {
      this.datanodeTranceiverPort = datanodeTranceiverPort;
      return this;
    }
    public long getDatanodeWebPort() {
      return datanodeWebPort;
    }
    public EnableKerberos setDatanodeWebPort(long datanodeWebPort) {
      this.datanodeWebPort = datanodeWebPort;
      return this;
    }
    @Override
    public String toString() {
      return MoreObjects.toStringHelper(this)
          .add("datanodeTranceiverPort", datanodeTranceiverPort)
          .add("datanodeWebPort", datanodeWebPort)
          .toString();
    }
  }

  /**
   * Jackson reads and writes fields directly, because getter detection is off. Renaming a field
   * therefore changes the JSON property name.
   */
  private List<HostInfo> hosts;
  private List<TemplateVariable> variables;
  private List<RoleConfigGroupInfo> roleConfigGroups;
  private List<String> dataContextNames;
  /**
   * Both flags default to false until a setter changes them.
   */
  private boolean keepHostTemplates;
  private boolean lenient;

  /**
   * Constructs empty params to be applied on a cluster template.
   */
  public ClusterTemplateInstantiator() {
    // Each list starts empty so that visiting fresh params iterates nothing instead of failing.
    // The setters accept null, and visit(params) would then throw on the null list.
    hosts = Lists.newArrayList();
    variables = Lists.newArrayList();
    roleConfigGroups = Lists.newArrayList();
    dataContextNames = Lists.newArrayList();
  }

  /**
   * Identifies if the cluster template instantiator in lenient mode.
   * @return true if cluster template instantiator is in lenient mode
   */
  public boolean isLenient() {
    return lenient;
  }

  /**
   * Sets the cluster instantiator in lenient mode.
   * @param lenient {@code true} to set to lenient mode
   * @return instance of instantiator
   */
  public ClusterTemplateInstantiator setLenient(boolean lenient) {
    this.lenient = lenient;
    return this;
  }

  /**
   * Get the cluster name to be assigned to created cluster.
   * @return name of cluster to be assigned to created cluster.
   */
  public String getClusterName() {
    return clusterName;
  }

  /**
   * Sets the cluster name.
   * @param clusterName unique cluster name
   * @return returns instance
   */
  public ClusterTemplateInstantiator setClusterName(String clusterName) {
    this.clusterName = clusterName;
    return this;
  }

  /**
   * Get list of hosts to be used with this cluster instantiator.
   *
   * @return List of hosts.
   */
  public List<HostInfo> getHosts() {
    return hosts;
  }


  /**
   * Sets the list of hosts.
   * @param hosts list of cluster hosts
   * @return returns instance
   */
  public ClusterTemplateInstantiator setHosts(List<HostInfo> hosts) {
    this.hosts = hosts;
    return this;
  }

  /**
   * Get all the variables specified for instantiation.
   *
   * @return Variables to be configured in the cluster template.
   */
  public List<TemplateVariable> getVariables() {
    return variables;
  }

  /**
   * Sets the list of variables.
   * @param variables list of template variables
   * @return returns instance
   */
  public ClusterTemplateInstantiator setVariables(List<TemplateVariable> variables) {
    this.variables = variables;
    return this;
  }

  /**
   * Get the role config group parameters.
   *
   * @return List of role config group parameters.
   */
  public List<RoleConfigGroupInfo> getRoleConfigGroups() {
    return roleConfigGroups;
  }

  /**
   * Sets the list of role config groups.
   * @param roleConfigGroups list of role config groups
   * @return returns instance
   */
  public ClusterTemplateInstantiator setRoleConfigGroups(List<RoleConfigGroupInfo> roleConfigGroups) {
    this.roleConfigGroups = roleConfigGroups;
    return this;
  }
  /**
   * Sets the list of data context names which will be included in the cluster.
   *
   * @param dataContextNames names of the data contexts to include in
   *        the cluster
   * @return returns instance
   */
  public ClusterTemplateInstantiator setDataContextNames(List<String> dataContextNames) {
    this.dataContextNames = dataContextNames;
    return this;
  }

  /**
   * Gets the list of data context names which will be included in the cluster.
   *
   * @return list of data context names
   */
  public List<String> getDataContextNames() {
    return this.dataContextNames;
  }

  /**
   * Set whether the host templates should be preserved.
   *
   * @param keepHostTemplates Indicates whether host templates should be kept or not.
   * @return Instance of the current params.
   */
  public ClusterTemplateInstantiator setKeepHostTemplates(boolean keepHostTemplates) {
    this.keepHostTemplates = keepHostTemplates;
    return this;
  }

  /**
   * Return a boolean indicating whether the host templates should be retained.
   *
   * @return boolean indicating the status of {@code keepHostTemplates} flag
   */
  public boolean getKeepHostTemplates() {
    return keepHostTemplates;
  }

  public EnableKerberos getEnableKerberos() {
    return enableKerberos;
  }

  public void setEnableKerberos(EnableKerberos enableKerberos) {
    this.enableKerberos = enableKerberos;
  }

  @Override
  public String toString() {
    // The label reads "ClusterTemplateParameters" rather than the class name. Log searches have to
    // use that label.
    StringBuilder builder = new StringBuilder();
    builder.append("ClusterTemplateParameters [clusterName=");
    builder.append(clusterName);
    builder.append(", hosts=");
    builder.append(hosts);
    builder.append(", variables=");
    builder.append(variables);
    builder.append(", roleConfigGroups=");
    builder.append(roleConfigGroups);
    builder.append(", dataContextNames=");
    builder.append(dataContextNames);
    builder.append(", keepHostTemplates=");
    builder.append(keepHostTemplates);
    builder.append(", enableKerberos=");
    builder.append(enableKerberos);
    builder.append("]");
    return builder.toString();
  }

  /**
   * These fields are declared last but are still serialized, because field visibility is ANY.
   * enableKerberos stays null unless it is set.
   */
  private String clusterName;
  private EnableKerberos enableKerberos;

}
