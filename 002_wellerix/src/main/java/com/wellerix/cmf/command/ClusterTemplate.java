package com.wellerix.cmf.command;

import com.wellerix.parcel.ProductVersion;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * The description of an entire cluster for the purpose of adding a cluster in the wizard or
 * from a cluster template.
 */
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ClusterTemplate {
  /**
   * The config of a single variable.
   */
  public static class Config {

    /**
     * Name of the variable.
     */
    private String name;

    /**
     * The initial value of the variable.
     */
    private String value;

    /**
     * The stack ref name of the base config of this variable. Only valid if value is null.
     */
    private String ref;

    /**
     * The name of the variable which this variable will track. Only valid if value, ref are
     * null.
     */
    private String variable;

    /**
     * Flag informing whether to automatically configure the config variable. This should only
     * be done for configs which are required.
     */
    private boolean autoConfig;

    public String getName() {
      return name;
    }

    /**
     * Each setter returns this so that a config can be built in one chained expression; the same
     * pattern is used on every class in this file.
     */
    public Config setName(String name) {
      this.name = name;
      return this;
    }

    public String getValue() {
      return value;
    }

    /**
     * A non-null value takes precedence; ref and variable are only meaningful while value is null.
     */
    public Config setValue(String value) {
      this.value = value;
      return this;
    }

    public String getRef() {
      return ref;
    }

    public Config setRef(String ref) {
      this.ref = ref;
      return this;
    }

    public String getVariable() {
      return variable;
    }

    /**
     * Only meaningful when both value and ref are null; the three fields form a precedence chain
     * value, then ref, then variable.
     */
    public Config setVariable(String variable) {
      this.variable = variable;
      return this;
    }

    public boolean isAutoConfig() {
      return autoConfig;
    }

    /**
     * Per the field comment, this flag should be set only on required configs.
     */
    public Config setAutoConfig(boolean autoConfig) {
      this.autoConfig = autoConfig;
      return this;
    }

    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("Config [name=");
      builder.append(name);
      builder.append(", value=");
      builder.append(value);
      builder.append(", ref=");
      builder.append(ref);
      builder.append(", variable=");
      builder.append(variable);
      builder.append(", autoConfig=");
      builder.append(autoConfig);
      builder.append("]");
      return builder.toString();
    }
  }

  /**
   * The description of a role config group.
   */
  public static class RoleConfigGroup {

    /**
     * The stack ref name of the role config group.
     */
    private String refName;

    /**
     * The name of the role.
     */
    private String roleType;

    /**
     * Whether or not this role config group is a base.
     */
    private boolean isBase;

    /**
     * The UI display name for this role config group.
     */
    private String displayName;

    /**
     * The collection of role configs.
     */
    private List<Config> configs = Lists.newArrayList();

    public String getRefName() {
      return refName;
    }

    public RoleConfigGroup setRefName(String refName) {
      this.refName = refName;
      return this;
    }

    public String getRoleType() {
      return roleType;
    }

    public RoleConfigGroup setRoleType(String roleType) {
      this.roleType = roleType;
      return this;
    }

    public boolean isBase() {
      return isBase;
    }

    /**
     * Jackson sees the isBase field directly because field visibility is ANY and getter visibility
     * is NONE, so this setter name has no effect on the JSON property name.
     */
    public RoleConfigGroup setBase(boolean isBase) {
      this.isBase = isBase;
      return this;
    }

    public List<Config> getConfigs() {
      return configs;
    }

    /**
     * Stores the caller's list as is, with no copy, so later changes made through either reference
     * are visible to both. The same applies to every list setter here except setRepositories.
     */
    public RoleConfigGroup setConfigs(List<Config> configs) {
      this.configs = configs;
      return this;
    }

    public String getDisplayName() {
      return displayName;
    }

    public RoleConfigGroup setDisplayName(String displayName) {
      this.displayName = displayName;
      return this;
    }

    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("RoleConfigGroup [refName=");
      builder.append(refName);
      builder.append(", roleType=");
      builder.append(roleType);
      builder.append(", isBase=");
      builder.append(isBase);
      builder.append(", displayName=");
      builder.append(displayName);
      builder.append(", configs=");
      builder.append(configs);
      builder.append("]");
      return builder.toString();
    }
  }

  /**
   * The most basic description of a role.
   */
  public static class Role {

    /**
     * The stack ref name of the role.
     */
    private String refName;

    /**
     * The role type of the role.
     */
    private String roleType;

    public String getRefName() {
      return refName;
    }

    public Role setRefName(String refName) {
      this.refName = refName;
      return this;
    }

    public String getRoleType() {
      return roleType;
    }

    public Role setRoleType(String roleType) {
      this.roleType = roleType;
      return this;
    }

    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("Role [refName=");
      builder.append(refName);
      builder.append(", roleType=");
      builder.append(roleType);
      builder.append("]");
      return builder.toString();
    }
  }

  /**
   * The description of a service.
   */
  public static class Service {

    /**
     * The stack ref name of the service.
     */
    private String refName;

    /**
     * The service type of the service.
     */
    private String serviceType;

    /**
     * The collection of service configs.
     */
    private List<Config> serviceConfigs = Lists.newArrayList();

    /**
     * The collection of role config groups.
     */
    private List<RoleConfigGroup> roleConfigGroups = Lists.newArrayList();

    /**
     * The UI display name of the service.
     */
    private String displayName;

    /**
     * The collection of roles in the service.
     */
    private List<Role> roles = Lists.newArrayList();

    /**
     * The collection of tags associated with the service.
     */
    private List<Tag> tags = Lists.newArrayList();

    public String getRefName() {
      return refName;
    }

    public Service setRefName(String refName) {
      this.refName = refName;
      return this;
    }

    public String getServiceType() {
      return serviceType;
    }

    public Service setServiceType(String serviceType) {
      this.serviceType = serviceType;
      return this;
    }

    public List<Config> getServiceConfigs() {
      return serviceConfigs;
    }

    public Service setServiceConfigs(List<Config> serviceConfigs) {
      this.serviceConfigs = serviceConfigs;
      return this;
    }

    public List<RoleConfigGroup> getRoleConfigGroups() {
      return roleConfigGroups;
    }

    public Service setRoleConfigGroups(List<RoleConfigGroup> roleConfigGroups) {
      this.roleConfigGroups = roleConfigGroups;
      return this;
    }

    public List<Role> getRoles() {
      return roles;
    }

    public Service setRoles(List<Role> roles) {
      this.roles = roles;
      return this;
    }

    public String getDisplayName() {
      return displayName;
    }

    public Service setDisplayName(String displayName) {
      this.displayName = displayName;
      return this;
    }

    public List<Tag> getTags() {
      return tags;
    }

    public Service setTags(List<Tag> tags) {
      this.tags = tags;
      return this;
    }

    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("Service [refName=");
      builder.append(refName);
      builder.append(", serviceType=");
      builder.append(serviceType);
      builder.append(", serviceConfigs=");
      builder.append(serviceConfigs);
      builder.append(", roleConfigGroups=");
      builder.append(roleConfigGroups);
      builder.append(", displayName=");
      builder.append(displayName);
      builder.append(", roles=");
      builder.append(roles);
      builder.append(", tags=");
      builder.append(tags);
      builder.append("]");
      return builder.toString();
    }
  }

  /**
   * The description of a host template.
   */
  public static class HostTemplate {

    /**
     * The unique name of the host template.
     */
    private String refName;

    /**
     * The number of times the host template should be used in the cluster.
     */
    private int cardinality;

    /**
     * The collection of role config group references that the host template
     * contains.
     */
    private List<String> roleConfigGroupsRefNames = Lists.newArrayList();

    /**
     * The collection of tags associated with the host template.
     */
    private List<Tag> tags = Lists.newArrayList();

    public String getRefName() {
      return refName;
    }

    public HostTemplate setRefName(String refName) {
      this.refName = refName;
      return this;
    }

    public List<String> getRoleConfigGroupsRefNames() {
      return roleConfigGroupsRefNames;
    }

    /**
     * Entries are expected to match RoleConfigGroup refName values; nothing here checks that they
     * resolve.
     */
    public HostTemplate setRoleConfigGroupsRefNames(List<String> roleConfigGroupsRefNames) {
      this.roleConfigGroupsRefNames = roleConfigGroupsRefNames;
      return this;
    }

    public int getCardinality() {
      return cardinality;
    }

    /**
     * No range check is made; per the field comment this is the number of times the template is
     * used, so callers should supply zero or more.
     */
    public HostTemplate setCardinality(int cardinality) {
      this.cardinality = cardinality;
      return this;
    }

    public List<Tag> getTags() {
      return tags;
    }

    public HostTemplate setTags(List<Tag> tags) {
      this.tags = tags;
      return this;
    }

    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("HostTemplate [refName=");
      builder.append(refName);
      builder.append(", cardinality=");
      builder.append(cardinality);
      builder.append(", roleConfigGroupsRefNames=");
      builder.append(roleConfigGroupsRefNames);
      builder.append(", tags=");
      builder.append(tags);
      builder.append("]");
      return builder.toString();
    }
  }

  /**
   * Free-form name/value pair attached to services, host templates or the cluster; nothing here
   * enforces that names are unique.
   */
  public static class Tag {
    private String name;
    private String value;

    public String getName() {
      return name;
    }

    public Tag setName(String name) {
      this.name = name;
      return this;
    }

    public String getValue() {
      return value;
    }

    public Tag setValue(String value) {
      this.value = value;
      return this;
    }

    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("Tag [name=");
      builder.append(name);
      builder.append(", value=");
      builder.append(value);
      builder.append("]");
      return builder.toString();
    }
  }

  /**
   * The collection of remote parcel repositories
   */
  private List<String> repositories = Lists.newArrayList();

  /**
   * The UI display name of the cluster.
   */
  private String displayName;

  /**
   * The name of the CDH version parcel. "CDH-5.0.0-1.cdh5.0.0.p0.150" e.g.
   */
  private String cdhVersion;

  /**
   * Set of other products that are activated in this cluster.
   */
  private List<ProductVersion> products = Lists.newArrayList();

  /**
   * The version of Cloudera Manager on which this template should run. This is
   * optional.
   */
  private String cmVersion;

  /**
   * The collection of service descriptors.
   */
  private List<Service> services = Lists.newArrayList();

  /**
   * The collection of host templates.
   */
  private List<HostTemplate> hostTemplates = Lists.newArrayList();

  /**
   * The collection of data contexts.
   */
  private List<String> dataContextNames = Lists.newArrayList();

  /**
   * The collection of tags entered by the user.
   */
  private List<Tag> tags = Lists.newArrayList();

  /**
   * Describes how to configure the template into a concrete cluster.
   */
  private ClusterTemplateInstantiator instantiator;

  public String getCdhVersion() {
    return cdhVersion;
  }

  public ClusterTemplate setCdhVersion(String cdhVersion) {
    this.cdhVersion = cdhVersion;
    return this;
  }

  public List<ProductVersion> getProducts() {
    return products;
  }

  public ClusterTemplate setProducts(List<ProductVersion> products) {
    this.products = products;
    return this;
  }

  public List<Service> getServices() {
    return services;
  }

  public ClusterTemplate setServices(List<Service> services) {
    this.services = services;
    return this;
  }

  public List<HostTemplate> getHostTemplates() {
    return hostTemplates;
  }

  public ClusterTemplate setHostTemplates(List<HostTemplate> hostTemplates) {
    this.hostTemplates = hostTemplates;
    return this;
  }

  public String getDisplayName() {
    return displayName;
  }

  public ClusterTemplate setDisplayName(String displayName) {
    this.displayName = displayName;
    return this;
  }

  public String getCmVersion() {
    return cmVersion;
  }

  public ClusterTemplate setCmVersion(String cmVersion) {
    this.cmVersion = cmVersion;
    return this;
  }

  public ClusterTemplateInstantiator getInstantiator() {
    return instantiator;
  }

  public ClusterTemplate setInstantiator(ClusterTemplateInstantiator instantiator) {
    this.instantiator = instantiator;
    return this;
  }

  public List<String> getRepositories() {
    return repositories;
  }

  public ClusterTemplate setRepositories(List<String> repositories) {
    // Unlike the other list setters, this one copies the list, so later changes to the caller's
    // list do not reach the template. A null argument makes the copy throw.
    this.repositories = Lists.newArrayList(repositories);
    return this;
  }

  /**
   * No copy is made and null is accepted, which would replace the empty default list.
   */
  public ClusterTemplate setDataContextNames(List<String> dataContextNames) {
    this.dataContextNames = dataContextNames;
    return this;
  }

  public List<String> getDataContextNames() {
    return dataContextNames;
  }

  public ClusterTemplate setTags(List<Tag> tags) {
    this.tags = tags;
    return this;
  }

  public List<Tag> getTags() {
    return tags;
  }

  /**
   * Writes products under the label "parcels" and leaves out cmVersion.
   */
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("ClusterTemplate [cdhVersion=");
    builder.append(cdhVersion);
    builder.append(", displayName=");
    builder.append(displayName);
    builder.append(", parcels=");
    builder.append(products);
    builder.append(", services=");
    builder.append(services);
    builder.append(", hostTemplates=");
    builder.append(hostTemplates);
    builder.append(", repositories=");
    builder.append(repositories);
    builder.append(", instantiator=");
    builder.append(instantiator);
    builder.append(", dataContextNames=");
    builder.append(dataContextNames);
    builder.append(", tags=");
    builder.append(tags);
    builder.append("]");
    return builder.toString();
  }
}
