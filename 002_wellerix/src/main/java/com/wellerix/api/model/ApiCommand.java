/*
 * Holds one command record as a mutable bean that JAXB maps to a root element named command. It
 * carries an id and name, start and end times, active and success flags, a result message and data
 * URL, and optional cluster, service, role and host references. It also holds a parent command, a
 * list of child commands and a retry flag. All fifteen fields are reference types with no null
 * checks, set either at once through the full constructor or one by one through setters. equals,
 * hashCode and toString each read all fifteen fields in the same order.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "command")
public class ApiCommand {
  private Long id;
  private String name;
  private Date startTime;
  private Date endTime;
  private Boolean active;
  private Boolean success;
  private String resultMessage;
  private String resultDataUrl;
  private ApiClusterRef clusterRef;
  private ApiServiceRef serviceRef;
  private ApiRoleRef roleRef;
  private ApiHostRef hostRef;
  /**
   * Links to an enclosing command, and children holds nested ones; both take part in equals,
   * hashCode and toString, so those calls descend through the linked commands and need the links
   * to form no cycle in order to finish.
   */
  private ApiCommand parent;
  private ApiCommandList children;
  private Boolean canRetry;

  /**
   * JAXB needs a no-argument constructor; it leaves every field null, so no Boolean flag reads as
   * false until it is set.
   */
  public ApiCommand() {
  }

  /**
   * Assigns all fifteen fields straight from the arguments, with no null checks and no copies of
   * the Dates or the child list.
   */
  public ApiCommand(Long id, String name, Date startTime, Date endTime, Boolean active, Boolean success, String resultMessage, String resultDataUrl, ApiClusterRef clusterRef, ApiServiceRef serviceRef, ApiRoleRef roleRef, ApiHostRef hostRef, ApiCommand parent, ApiCommandList children, Boolean canRetry) {
    this.id = id;
    this.name = name;
    this.startTime = startTime;
    this.endTime = endTime;
    this.active = active;
    this.success = success;
    this.resultMessage = resultMessage;
    this.resultDataUrl = resultDataUrl;
    this.clusterRef = clusterRef;
    this.serviceRef = serviceRef;
    this.roleRef = roleRef;
    this.hostRef = hostRef;
    this.parent = parent;
    this.children = children;
    this.canRetry = canRetry;
  }

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * Returns the stored Date itself, so a caller that mutates it also changes this command's start
   * time.
   */
  public Date getStartTime() {
    return startTime;
  }

  public void setStartTime(Date startTime) {
    this.startTime = startTime;
  }

  public Date getEndTime() {
    return endTime;
  }

  public void setEndTime(Date endTime) {
    this.endTime = endTime;
  }

  /**
   * Returns the boxed flag, which is null until set, so unboxing it into a boolean would throw
   * NullPointerException.
   */
  public Boolean isActive() {
    return active;
  }

  public void setActive(Boolean active) {
    this.active = active;
  }

  public Boolean getSuccess() {
    return success;
  }

  public void setSuccess(Boolean success) {
    this.success = success;
  }

  public String getResultMessage() {
    return resultMessage;
  }

  public void setResultMessage(String resultMessage) {
    this.resultMessage = resultMessage;
  }

  public String getResultDataUrl() {
    return resultDataUrl;
  }

  public void setResultDataUrl(String resultDataUrl) {
    this.resultDataUrl = resultDataUrl;
  }

  public ApiClusterRef getClusterRef() {
    return clusterRef;
  }

  public void setClusterRef(ApiClusterRef clusterRef) {
    this.clusterRef = clusterRef;
  }

  public ApiServiceRef getServiceRef() {
    return serviceRef;
  }

  public void setServiceRef(ApiServiceRef serviceRef) {
    this.serviceRef = serviceRef;
  }

  public ApiRoleRef getRoleRef() {
    return roleRef;
  }

  public void setRoleRef(ApiRoleRef roleRef) {
    this.roleRef = roleRef;
  }

  public ApiHostRef getHostRef() {
    return hostRef;
  }

  public void setHostRef(ApiHostRef hostRef) {
    this.hostRef = hostRef;
  }

  public ApiCommand getParent() {
    return parent;
  }

  public void setParent(ApiCommand parent) {
    this.parent = parent;
  }

  public ApiCommandList getChildren() {
    return children;
  }

  public void setChildren(ApiCommandList children) {
    this.children = children;
  }

  /**
   * getCanRetry and isCanRetry return the same field, so both see any change made by setCanRetry.
   */
  public Boolean getCanRetry() {
    return canRetry;
  }

  public void setCanRetry(Boolean canRetry) {
    this.canRetry = canRetry;
  }

  public Boolean isCanRetry() {
    return canRetry;
  }

  /**
   * Requires the exact same runtime class, so a subclass instance never equals an ApiCommand, then
   * compares every field with null-safe Objects.equal, where two nulls count as equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiCommand that = (ApiCommand) o;
    return Objects.equal(id, that.id) &&
        Objects.equal(name, that.name) &&
        Objects.equal(startTime, that.startTime) &&
        Objects.equal(endTime, that.endTime) &&
        Objects.equal(active, that.active) &&
        Objects.equal(success, that.success) &&
        Objects.equal(resultMessage, that.resultMessage) &&
        Objects.equal(resultDataUrl, that.resultDataUrl) &&
        Objects.equal(clusterRef, that.clusterRef) &&
        Objects.equal(serviceRef, that.serviceRef) &&
        Objects.equal(roleRef, that.roleRef) &&
        Objects.equal(hostRef, that.hostRef) &&
        Objects.equal(parent, that.parent) &&
        Objects.equal(children, that.children) &&
        Objects.equal(canRetry, that.canRetry);
  }

  /**
   * Hashes the same fields that equals compares, so equal commands get equal hashes; changing a
   * field after storing the command in a hash set or map makes it unfindable there.
   */
  @Override
  public int hashCode() {
    return Objects.hashCode(id, name, startTime, endTime, active, success, resultMessage, resultDataUrl, clusterRef, serviceRef, roleRef, hostRef, parent, children, canRetry);
  }

  /**
   * Prints as ApiCommand{id=..., name=..., ...}, showing unset fields as null and nesting the
   * parent's and children's own output.
   */
  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("id", id)
        .add("name", name)
        .add("startTime", startTime)
        .add("endTime", endTime)
        .add("active", active)
        .add("success", success)
        .add("resultMessage", resultMessage)
        .add("resultDataUrl", resultDataUrl)
        .add("clusterRef", clusterRef)
        .add("serviceRef", serviceRef)
        .add("roleRef", roleRef)
        .add("hostRef", hostRef)
        .add("parent", parent)
        .add("children", children)
        .add("canRetry", canRetry)
        .toString();
  }
}
