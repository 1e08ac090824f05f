/*
 * Describes a whole cluster template under the XML element clusterTemplate: a cluster spec, an
 * instantiator, CDH and CM version strings, a display name, host templates, products, services,
 * tags and repositories. All ten fields feed equals, hashCode and toString. Nested objects are
 * compared through their own equals, and lists are compared in order.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "clusterTemplate")
public class ApiClusterTemplate {
  private ApiClusterTemplateClusterSpec clusterSpec;
  /**
   * The instantiator carries its own clusterSpec, separate from the one above, and nothing in this
   * class keeps the two in step.
   */
  private ApiClusterTemplateInstantiator instantiator;
  /**
   * Version strings are stored unparsed and both enter equality, so "6.3" and "6.3.0" make two
   * templates unequal.
   */
  private String cdhVersion;
  private String cmVersion;
  private String displayName;
  /**
   * Compared with List.equals, which depends on order, so the same host templates listed in a
   * different order make two templates unequal.
   */
  private List<ApiClusterTemplateHostTemplate> hostTemplates;
  private List<ApiProductVersion> products;
  private List<ApiClusterTemplateService> services;
  private List<ApiEntityTag> tags;
  private List<String> repositories;

  public ApiClusterTemplate() {
  }

  public ApiClusterTemplateClusterSpec getClusterSpec() {
    return clusterSpec;
  }

  public void setClusterSpec(ApiClusterTemplateClusterSpec clusterSpec) {
    this.clusterSpec = clusterSpec;
  }

  public ApiClusterTemplateInstantiator getInstantiator() {
    return instantiator;
  }

  public void setInstantiator(ApiClusterTemplateInstantiator instantiator) {
    this.instantiator = instantiator;
  }

  public String getCdhVersion() {
    return cdhVersion;
  }

  public void setCdhVersion(String cdhVersion) {
    this.cdhVersion = cdhVersion;
  }

  public String getCmVersion() {
    return cmVersion;
  }

  public void setCmVersion(String cmVersion) {
    this.cmVersion = cmVersion;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public List<ApiClusterTemplateHostTemplate> getHostTemplates() {
    return hostTemplates;
  }

  public void setHostTemplates(List<ApiClusterTemplateHostTemplate> hostTemplates) {
    this.hostTemplates = hostTemplates;
  }

  public List<ApiProductVersion> getProducts() {
    return products;
  }

  public void setProducts(List<ApiProductVersion> products) {
    this.products = products;
  }

  public List<ApiClusterTemplateService> getServices() {
    return services;
  }

  public void setServices(List<ApiClusterTemplateService> services) {
    this.services = services;
  }

  public List<ApiEntityTag> getTags() {
    return tags;
  }

  public void setTags(List<ApiEntityTag> tags) {
    this.tags = tags;
  }

  public List<String> getRepositories() {
    return repositories;
  }

  public void setRepositories(List<String> repositories) {
    this.repositories = repositories;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiClusterTemplate that = (ApiClusterTemplate) o;
    // Guava Objects.equal calls equals only on non-null values, so a template whose tags are null
    // differs from one whose tags are an empty list.
    return Objects.equal(clusterSpec, that.clusterSpec) &&
        Objects.equal(instantiator, that.instantiator) &&
        Objects.equal(cdhVersion, that.cdhVersion) &&
        Objects.equal(cmVersion, that.cmVersion) &&
        Objects.equal(displayName, that.displayName) &&
        Objects.equal(hostTemplates, that.hostTemplates) &&
        Objects.equal(products, that.products) &&
        Objects.equal(services, that.services) &&
        Objects.equal(tags, that.tags) &&
        Objects.equal(repositories, that.repositories);
  }

  @Override
  public int hashCode() {
    // Hashes all ten fields, so changing any of them, including the contents of a list, changes
    // the hash of a template already held in a hash-based collection.
    return Objects.hashCode(clusterSpec, instantiator, cdhVersion, cmVersion, displayName, hostTemplates, products, services, tags, repositories);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("clusterSpec", clusterSpec)
        .add("instantiator", instantiator)
        .add("cdhVersion", cdhVersion)
        .add("cmVersion", cmVersion)
        .add("displayName", displayName)
        .add("hostTemplates", hostTemplates)
        .add("products", products)
        .add("services", services)
        .add("tags", tags)
        .add("repositories", repositories)
        .toString();
  }
}
