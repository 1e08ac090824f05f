/*
 * Carries the choices for a service command that names three nodes, labelled Active, Standby and
 * Secondary NameNode in its string form, each by name and host id. It also holds config maps for
 * the service and for each node, plus two flags for dependent services and client configs. It is a
 * plain holder: setters store values as given, toString shows only the three name and host pairs,
 * and equals and hashCode cover every field together with the inherited arguments.
 */
package com.wellerix.cmf.command;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class HaFedCommandArguments extends SvcCmdArgs {

  private String annName;
  private String annHostId;
  private String sbnName;
  private String sbnHostId;
  private String snnName;
  private String snnHostId;
  /**
   * The config maps start as empty immutable maps, so an unset map reads as empty rather than
   * null. A map passed to a setter is kept as the same object, not copied.
   */
  private Map<String, String> serviceConfigs = ImmutableMap.of();
  private Map<String, String> annConfigs = ImmutableMap.of();
  private Map<String, String> sbnConfigs = ImmutableMap.of();
  private Map<String, String> snnConfigs = ImmutableMap.of();
  // option to start any services that depend on this service.
  private boolean startDependentServices;
  /**
   * False until set; takes part in equals and hashCode like every other field.
   */
  private boolean deployClientConfigs;

  public void setAnnName(String annName) {
    this.annName = annName;
  }

  public String getAnnName() {
    return annName;
  }

  public void setAnnHostId(String annHostId) {
    this.annHostId = annHostId;
  }

  public String getAnnHostId() {
    return annHostId;
  }

  public void setSbnName(String sbnName) {
    this.sbnName = sbnName;
  }

  public String getSbnName() {
    return sbnName;
  }

  public void setSbnHostId(String sbnHostId) {
    this.sbnHostId = sbnHostId;
  }

  public String getSbnHostId() {
    return sbnHostId;
  }

  public void setSnnName(String snnName) {
    this.snnName = snnName;
  }

  public String getSnnName() {
    return snnName;
  }

  public void setSnnHostId(String snnHostId) {
    this.snnHostId = snnHostId;
  }

  public String getSnnHostId() {
    return snnHostId;
  }

  public Map<String, String> getServiceConfigs() {
    return serviceConfigs;
  }

  public void setServiceConfigs(
      Map<String, String> serviceConfigs) {
    // The caller's map is stored as is, so later changes the caller makes to it are visible
    // through this object.
    this.serviceConfigs = serviceConfigs;
  }

  public void setAnnConfigs(
      Map<String, String> annConfigs) {
    this.annConfigs = annConfigs;
  }

  public Map<String, String> getAnnConfigs() {
    return annConfigs;
  }

  public void setSbnConfigs(
      Map<String, String> sbnConfigs) {
    this.sbnConfigs = sbnConfigs;
  }

  public Map<String, String> getSbnConfigs() {
    return sbnConfigs;
  }

  public void setSnnConfigs(
      Map<String, String> snnConfigs) {
    this.snnConfigs = snnConfigs;
  }

  public Map<String, String> getSnnConfigs() {
    return snnConfigs;
  }


  public void setStartDependentServices(boolean startDependentServices) {
    this.startDependentServices = startDependentServices;
  }

  public boolean isStartDependentServices() {
    return startDependentServices;
  }

  public void setDeployClientConfigs(boolean deployClientConfigs) {
    this.deployClientConfigs = deployClientConfigs;
  }

  public boolean isDeployClientConfigs() {
    return deployClientConfigs;
  }

  @Override
  protected MoreObjects.ToStringHelper toStringHelper() {
    // Starts a new helper instead of extending the inherited one, so only the three name and host
    // pairs appear; for example, standby nn2 on host h7 prints as nn2 at h7, and a null standby or
    // secondary name prints as none.
    return MoreObjects.toStringHelper(this)
      .add("Active NameNode", annName + " at " + annHostId)
      .add("Standby NameNode", sbnName == null ? "none" :sbnName + " at " + sbnHostId)
      .add("Secondary NameNode", snnName == null ? "none" :snnName + " at " + snnHostId);
  }

  @Override
  public int hashCode() {
    // Hashes the same fields that equals compares, plus the inherited hash, so equal arguments
    // hash alike.
    return Objects.hashCode(
        super.hashCode(),
        annName, annHostId,
        sbnName, sbnHostId,
        snnName, snnHostId,
        serviceConfigs,
        annConfigs,
        sbnConfigs,
        snnConfigs,
        startDependentServices,
        deployClientConfigs
        );
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    // Needs an exact class match, so an instance of a subclass never equals an instance of this
    // class, even with the same field values.
    if (getClass() != obj.getClass()) {
      return false;
    }
    final HaFedCommandArguments that = (HaFedCommandArguments) obj;
    // The inherited fields are compared first; the two booleans are boxed by Objects.equal and
    // compared by value.
    return super.equals(that) &&
        Objects.equal(this.annName, that.annName) &&
        Objects.equal(this.annHostId, that.annHostId) &&
        Objects.equal(this.sbnName, that.sbnName) &&
        Objects.equal(this.sbnHostId, that.sbnHostId) &&
        Objects.equal(this.snnName, that.snnName) &&
        Objects.equal(this.snnHostId, that.snnHostId) &&
        Objects.equal(this.serviceConfigs, that.serviceConfigs) &&
        Objects.equal(this.annConfigs, that.annConfigs) &&
        Objects.equal(this.sbnConfigs, that.sbnConfigs) &&
        Objects.equal(this.snnConfigs, that.snnConfigs) &&
        Objects.equal(this.startDependentServices, that.startDependentServices) &&
        Objects.equal(this.deployClientConfigs, that.deployClientConfigs);
  }
}
