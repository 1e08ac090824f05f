/*
 * Describes a data context as a JAXB bean with root element dataContext. It holds names, creation
 * and last-modified times, and the services it covers both as references and as full ApiService
 * objects. It also holds a nameservice string, two config staleness statuses, a health summary and
 * a list of allowed cluster versions as map entries. With only a no-argument constructor, all
 * eleven fields start null and are filled by setters. Equality, hashing and printing use every
 * field.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "dataContext")
public class ApiDataContext {
  private String name;
  private String displayName;
  private Date createdTime;
  private Date lastModifiedTime;
  /**
   * Services given as references; servicesDetails holds full ApiService objects, and nothing here
   * keeps the two lists in step.
   */
  private List<ApiServiceRef> services;
  private List<ApiService> servicesDetails;
  private String nameservice;
  /**
   * Two separate ApiConfigStalenessStatus values, this one and clientConfigStalenessStatus, each
   * null until set.
   */
  private ApiConfigStalenessStatus configStalenessStatus;
  private ApiConfigStalenessStatus clientConfigStalenessStatus;
  private ApiHealthSummary healthSummary;
  /**
   * A list of ApiMapEntry pairs rather than a Map, so order and duplicates are kept and equality
   * depends on that order.
   */
  private List<ApiMapEntry> allowedClusterVersions;

  public ApiDataContext() {
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public Date getCreatedTime() {
    return createdTime;
  }

  public void setCreatedTime(Date createdTime) {
    this.createdTime = createdTime;
  }

  /**
   * Returns the stored Date object itself, so changing it through the returned reference alters
   * this context.
   */
  public Date getLastModifiedTime() {
    return lastModifiedTime;
  }

  public void setLastModifiedTime(Date lastModifiedTime) {
    this.lastModifiedTime = lastModifiedTime;
  }

  public List<ApiServiceRef> getServices() {
    return services;
  }

  public void setServices(List<ApiServiceRef> services) {
    this.services = services;
  }

  public List<ApiService> getServicesDetails() {
    return servicesDetails;
  }

  public void setServicesDetails(List<ApiService> servicesDetails) {
    this.servicesDetails = servicesDetails;
  }

  public String getNameservice() {
    return nameservice;
  }

  public void setNameservice(String nameservice) {
    this.nameservice = nameservice;
  }

  public ApiConfigStalenessStatus getConfigStalenessStatus() {
    return configStalenessStatus;
  }

  public void setConfigStalenessStatus(ApiConfigStalenessStatus configStalenessStatus) {
    this.configStalenessStatus = configStalenessStatus;
  }

  public ApiConfigStalenessStatus getClientConfigStalenessStatus() {
    return clientConfigStalenessStatus;
  }

  public void setClientConfigStalenessStatus(ApiConfigStalenessStatus clientConfigStalenessStatus) {
    this.clientConfigStalenessStatus = clientConfigStalenessStatus;
  }

  public ApiHealthSummary getHealthSummary() {
    return healthSummary;
  }

  public void setHealthSummary(ApiHealthSummary healthSummary) {
    this.healthSummary = healthSummary;
  }

  public List<ApiMapEntry> getAllowedClusterVersions() {
    return allowedClusterVersions;
  }

  public void setAllowedClusterVersions(List<ApiMapEntry> allowedClusterVersions) {
    this.allowedClusterVersions = allowedClusterVersions;
  }

  /**
   * Checks for the same class first, then compares all eleven fields null-safely; the list fields
   * use List equality, so the same services in a different order make two contexts unequal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiDataContext that = (ApiDataContext) o;
    return Objects.equal(name, that.name) &&
        Objects.equal(displayName, that.displayName) &&
        Objects.equal(createdTime, that.createdTime) &&
        Objects.equal(lastModifiedTime, that.lastModifiedTime) &&
        Objects.equal(services, that.services) &&
        Objects.equal(servicesDetails, that.servicesDetails) &&
        Objects.equal(nameservice, that.nameservice) &&
        Objects.equal(configStalenessStatus, that.configStalenessStatus) &&
        Objects.equal(clientConfigStalenessStatus, that.clientConfigStalenessStatus) &&
        Objects.equal(healthSummary, that.healthSummary) &&
        Objects.equal(allowedClusterVersions, that.allowedClusterVersions);
  }

  /**
   * Combines the same eleven fields as equals so equal contexts hash equally; the list hashes also
   * depend on element order.
   */
  @Override
  public int hashCode() {
    return Objects.hashCode(name, displayName, createdTime, lastModifiedTime, services, servicesDetails, nameservice, configStalenessStatus, clientConfigStalenessStatus, healthSummary, allowedClusterVersions);
  }

  /**
   * Prints every field and nests each list element's own toString, so the output grows with the
   * number of services and their details.
   */
  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("name", name)
        .add("displayName", displayName)
        .add("createdTime", createdTime)
        .add("lastModifiedTime", lastModifiedTime)
        .add("services", services)
        .add("servicesDetails", servicesDetails)
        .add("nameservice", nameservice)
        .add("configStalenessStatus", configStalenessStatus)
        .add("clientConfigStalenessStatus", clientConfigStalenessStatus)
        .add("healthSummary", healthSummary)
        .add("allowedClusterVersions", allowedClusterVersions)
        .toString();
  }
}
