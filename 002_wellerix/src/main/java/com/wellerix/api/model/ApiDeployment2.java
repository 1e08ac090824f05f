/*
 * Holds a snapshot of a whole deployment as thirteen independent nullable properties, bound to XML
 * as the root element deployment2. Each getter returns the stored reference and each setter
 * replaces it, with no copying, checking or defaults, so a new instance has every property null.
 * equals, hashCode and toString each walk the same thirteen fields in the same order, so an added
 * field has to go into all three to keep equal objects hashing alike.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "deployment2")
public class ApiDeployment2 {
  private List<ApiUser2> users2;
  /**
   * Date is mutable, and getTimestamp hands out this same instance, so calling setTime on the
   * returned value changes this object's equality and hash as well.
   */
  private Date timestamp;
  private ApiVersionInfo versionInfo;
  private ApiDataContextList dataContexts;
  private ApiService managementService;
  private List<ApiCluster> clusters;
  private ApiHostTemplateList hostTemplates;
  private List<ApiHost> hosts;
  private ApiConfigList managerSettings;
  private List<ApiCmPeer> peers;
  private ApiConfigList allHostsConfig;
  private List<ApiExternalUserMapping> externalUserMappings;
  private List<ApiAuthRole> authRoles;

  /**
   * JAXB creates the object through this no-argument constructor and then fills the properties
   * through the setters while unmarshalling.
   */
  public ApiDeployment2() {
  }

  public List<ApiUser2> getUsers2() {
    return users2;
  }

  public void setUsers2(List<ApiUser2> users2) {
    this.users2 = users2;
  }

  public Date getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(Date timestamp) {
    this.timestamp = timestamp;
  }

  public ApiVersionInfo getVersionInfo() {
    return versionInfo;
  }

  public void setVersionInfo(ApiVersionInfo versionInfo) {
    this.versionInfo = versionInfo;
  }

  public ApiDataContextList getDataContexts() {
    return dataContexts;
  }

  public void setDataContexts(ApiDataContextList dataContexts) {
    this.dataContexts = dataContexts;
  }

  public ApiService getManagementService() {
    return managementService;
  }

  public void setManagementService(ApiService managementService) {
    this.managementService = managementService;
  }

  public List<ApiCluster> getClusters() {
    return clusters;
  }

  public void setClusters(List<ApiCluster> clusters) {
    this.clusters = clusters;
  }

  public ApiHostTemplateList getHostTemplates() {
    return hostTemplates;
  }

  public void setHostTemplates(ApiHostTemplateList hostTemplates) {
    this.hostTemplates = hostTemplates;
  }

  public List<ApiHost> getHosts() {
    return hosts;
  }

  public void setHosts(List<ApiHost> hosts) {
    this.hosts = hosts;
  }

  public ApiConfigList getManagerSettings() {
    return managerSettings;
  }

  public void setManagerSettings(ApiConfigList managerSettings) {
    this.managerSettings = managerSettings;
  }

  public List<ApiCmPeer> getPeers() {
    return peers;
  }

  public void setPeers(List<ApiCmPeer> peers) {
    this.peers = peers;
  }

  public ApiConfigList getAllHostsConfig() {
    return allHostsConfig;
  }

  public void setAllHostsConfig(ApiConfigList allHostsConfig) {
    this.allHostsConfig = allHostsConfig;
  }

  public List<ApiExternalUserMapping> getExternalUserMappings() {
    return externalUserMappings;
  }

  public void setExternalUserMappings(List<ApiExternalUserMapping> externalUserMappings) {
    this.externalUserMappings = externalUserMappings;
  }

  public List<ApiAuthRole> getAuthRoles() {
    return authRoles;
  }

  public void setAuthRoles(List<ApiAuthRole> authRoles) {
    this.authRoles = authRoles;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Comparing getClass rather than using instanceof means an instance of a subclass is never
    // equal to a plain ApiDeployment2, which keeps equals symmetric.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiDeployment2 that = (ApiDeployment2) o;
    // Guava Objects.equal counts two nulls as equal, so two freshly built deployments compare
    // equal. List fields compare element by element in order, so hosts [a, b] and [b, a] are not
    // equal.
    return Objects.equal(users2, that.users2) &&
        Objects.equal(timestamp, that.timestamp) &&
        Objects.equal(versionInfo, that.versionInfo) &&
        Objects.equal(dataContexts, that.dataContexts) &&
        Objects.equal(managementService, that.managementService) &&
        Objects.equal(clusters, that.clusters) &&
        Objects.equal(hostTemplates, that.hostTemplates) &&
        Objects.equal(hosts, that.hosts) &&
        Objects.equal(managerSettings, that.managerSettings) &&
        Objects.equal(peers, that.peers) &&
        Objects.equal(allHostsConfig, that.allHostsConfig) &&
        Objects.equal(externalUserMappings, that.externalUserMappings) &&
        Objects.equal(authRoles, that.authRoles);
  }

  @Override
  public int hashCode() {
    // Guava Objects.hashCode applies Arrays.hashCode to the arguments, starting at 1 and computing
    // 31 * result + element hash for each one. An all-null instance therefore gets a fixed odd
    // constant, never 0.
    return Objects.hashCode(users2, timestamp, versionInfo, dataContexts, managementService, clusters, hostTemplates, hosts, managerSettings, peers, allHostsConfig, externalUserMappings, authRoles);
  }

  @Override
  public String toString() {
    // Produces ApiDeployment2{users2=..., timestamp=..., ...} in declaration order, printing null
    // fields as null and nested objects through their own toString.
    return MoreObjects.toStringHelper(this)
        .add("users2", users2)
        .add("timestamp", timestamp)
        .add("versionInfo", versionInfo)
        .add("dataContexts", dataContexts)
        .add("managementService", managementService)
        .add("clusters", clusters)
        .add("hostTemplates", hostTemplates)
        .add("hosts", hosts)
        .add("managerSettings", managerSettings)
        .add("peers", peers)
        .add("allHostsConfig", allHostsConfig)
        .add("externalUserMappings", externalUserMappings)
        .add("authRoles", authRoles)
        .toString();
  }
}
