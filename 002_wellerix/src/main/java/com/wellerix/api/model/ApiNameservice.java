/*
 * Describes a named nameservice: five ApiRoleRef slots for the active, standby and secondary roles
 * and the failover controllers paired with active and standby, a list of mount points, and health
 * data as an ApiHealthSummary plus a list of ApiHealthCheck, bound as the XML root element
 * nameservice. The seven-argument constructor fills the name, role and mount-point fields, while
 * health data arrives only through its setters. Equality, hashing and the string form use all nine
 * fields, delegating to each referenced type's own equals and hashCode.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "nameservice")
public class ApiNameservice {
  private String name;
  /**
   * Each role slot may be null; nothing here requires the active and standby references to differ
   * or to be set together with their failover controllers.
   */
  private ApiRoleRef active;
  private ApiRoleRef activeFailoverController;
  private ApiRoleRef standBy;
  private ApiRoleRef standByFailoverController;
  private ApiRoleRef secondary;
  /**
   * Held by reference; equality is order-sensitive, so the same mount points in a different order
   * make two nameservices unequal.
   */
  private List<String> mountPoints;
  /**
   * Not set by the constructor; it stays null until setHealthSummary runs, so a freshly
   * constructed instance equals another only if both lack health data or carry equal data.
   */
  private ApiHealthSummary healthSummary;
  /**
   * Like healthSummary, set only through its setter, and compared as a list in order.
   */
  private List<ApiHealthCheck> healthChecks;

  public ApiNameservice() {
  }

  /**
   * Takes the roles in the order active, activeFailoverController, standBy,
   * standByFailoverController, secondary; all share one type, so a swapped pair still compiles.
   */
  public ApiNameservice(String name, ApiRoleRef active, ApiRoleRef activeFailoverController, ApiRoleRef standBy, ApiRoleRef standByFailoverController, ApiRoleRef secondary, List<String> mountPoints) {
    this.name = name;
    this.active = active;
    this.activeFailoverController = activeFailoverController;
    this.standBy = standBy;
    this.standByFailoverController = standByFailoverController;
    this.secondary = secondary;
    this.mountPoints = mountPoints;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public ApiRoleRef getActive() {
    return active;
  }

  public void setActive(ApiRoleRef active) {
    this.active = active;
  }

  public ApiRoleRef getActiveFailoverController() {
    return activeFailoverController;
  }

  public void setActiveFailoverController(ApiRoleRef activeFailoverController) {
    this.activeFailoverController = activeFailoverController;
  }

  public ApiRoleRef getStandBy() {
    return standBy;
  }

  public void setStandBy(ApiRoleRef standBy) {
    this.standBy = standBy;
  }

  public ApiRoleRef getStandByFailoverController() {
    return standByFailoverController;
  }

  public void setStandByFailoverController(ApiRoleRef standByFailoverController) {
    this.standByFailoverController = standByFailoverController;
  }

  public ApiRoleRef getSecondary() {
    return secondary;
  }

  public void setSecondary(ApiRoleRef secondary) {
    this.secondary = secondary;
  }

  public List<String> getMountPoints() {
    return mountPoints;
  }

  public void setMountPoints(List<String> mountPoints) {
    this.mountPoints = mountPoints;
  }

  public ApiHealthSummary getHealthSummary() {
    return healthSummary;
  }

  public void setHealthSummary(ApiHealthSummary healthSummary) {
    this.healthSummary = healthSummary;
  }

  public List<ApiHealthCheck> getHealthChecks() {
    return healthChecks;
  }

  public void setHealthChecks(List<ApiHealthCheck> healthChecks) {
    this.healthChecks = healthChecks;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiNameservice that = (ApiNameservice) o;
    return Objects.equal(name, that.name) &&
        Objects.equal(active, that.active) &&
        Objects.equal(activeFailoverController, that.activeFailoverController) &&
        Objects.equal(standBy, that.standBy) &&
        Objects.equal(standByFailoverController, that.standByFailoverController) &&
        Objects.equal(secondary, that.secondary) &&
        Objects.equal(mountPoints, that.mountPoints) &&
        Objects.equal(healthSummary, that.healthSummary) &&
        Objects.equal(healthChecks, that.healthChecks);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(name, active, activeFailoverController, standBy, standByFailoverController, secondary, mountPoints, healthSummary, healthChecks);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("name", name)
        .add("active", active)
        .add("activeFailoverController", activeFailoverController)
        .add("standBy", standBy)
        .add("standByFailoverController", standByFailoverController)
        .add("secondary", secondary)
        .add("mountPoints", mountPoints)
        .add("healthSummary", healthSummary)
        .add("healthChecks", healthChecks)
        .toString();
  }
}
