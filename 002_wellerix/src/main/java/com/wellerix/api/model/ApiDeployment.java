/*
 * Gathers the parts of a deployment into one JAXB bean with root element deployment. These are
 * clusters, hosts, users, a timestamp, version info, a management service, host templates, manager
 * settings, peers and an all-hosts config list. It has only a no-argument constructor, so every
 * field is null until a setter fills it. Equality, hashing and printing each walk all ten fields,
 * including every nested list.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "deployment")
public class ApiDeployment {
  /**
   * Clusters, hosts, users and peers are plain lists, compared element by element in order.
   */
  private List<ApiCluster> clusters;
  private List<ApiHost> hosts;
  private List<ApiUser> users;
  private Date timestamp;
  private ApiVersionInfo versionInfo;
  private ApiService managementService;
  private ApiHostTemplateList hostTemplates;
  /**
   * managerSettings and allHostsConfig share the ApiConfigList type but are separate fields, so
   * entries put in one never show up in the other.
   */
  private ApiConfigList managerSettings;
  private List<ApiCmPeer> peers;
  private ApiConfigList allHostsConfig;

  public ApiDeployment() {
  }

  public List<ApiCluster> getClusters() {
    return clusters;
  }

  public void setClusters(List<ApiCluster> clusters) {
    this.clusters = clusters;
  }

  public List<ApiHost> getHosts() {
    return hosts;
  }

  public void setHosts(List<ApiHost> hosts) {
    this.hosts = hosts;
  }

  public List<ApiUser> getUsers() {
    return users;
  }

  public void setUsers(List<ApiUser> users) {
    this.users = users;
  }

  /**
   * Returns the stored Date itself rather than a copy, so mutating it changes this deployment's
   * timestamp.
   */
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

  public ApiService getManagementService() {
    return managementService;
  }

  public void setManagementService(ApiService managementService) {
    this.managementService = managementService;
  }

  public ApiHostTemplateList getHostTemplates() {
    return hostTemplates;
  }

  public void setHostTemplates(ApiHostTemplateList hostTemplates) {
    this.hostTemplates = hostTemplates;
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

  /**
   * Demands the exact same runtime class, then compares all ten fields null-safely; because the
   * lists and nested beans are compared deeply, the cost grows with the size of the deployment.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiDeployment that = (ApiDeployment) o;
    return Objects.equal(clusters, that.clusters) &&
        Objects.equal(hosts, that.hosts) &&
        Objects.equal(users, that.users) &&
        Objects.equal(timestamp, that.timestamp) &&
        Objects.equal(versionInfo, that.versionInfo) &&
        Objects.equal(managementService, that.managementService) &&
        Objects.equal(hostTemplates, that.hostTemplates) &&
        Objects.equal(managerSettings, that.managerSettings) &&
        Objects.equal(peers, that.peers) &&
        Objects.equal(allHostsConfig, that.allHostsConfig);
  }

  /**
   * Hashes all ten fields and recurses into every nested list and bean, so equal deployments hash
   * alike, but each call touches the whole structure.
   */
  @Override
  public int hashCode() {
    return Objects.hashCode(clusters, hosts, users, timestamp, versionInfo, managementService, hostTemplates, managerSettings, peers, allHostsConfig);
  }

  /**
   * Nests the own toString output of each cluster, host, user and other member, so the text can
   * get very long for a large deployment.
   */
  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("clusters", clusters)
        .add("hosts", hosts)
        .add("users", users)
        .add("timestamp", timestamp)
        .add("versionInfo", versionInfo)
        .add("managementService", managementService)
        .add("hostTemplates", hostTemplates)
        .add("managerSettings", managerSettings)
        .add("peers", peers)
        .add("allHostsConfig", allHostsConfig)
        .toString();
  }
}
