/*
 * Carries one host's identity, rack, health, commission and maintenance state, cluster membership,
 * core count and role names. It is mapped to JSON straight from its fields, since getter
 * auto-detection is off and field visibility is ANY, and the database id is excluded by
 * @JsonIgnore. Instances come from the no-arg constructor, the full constructor, or the nested
 * Builder, which takes hostId, name and ipAddress up front and forwards the rest, passing
 * databaseId in as id. Identity for equals and hashCode is the hostId alone.
 */
package com.wellerix.cmf.descriptors;

import com.wellerix.cmf.model.CommissionState;
import com.wellerix.cmf.service.Enums.ScmHealth;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.SortedSet;
import java.util.TreeSet;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(
  getterVisibility = Visibility.NONE,
  fieldVisibility = Visibility.ANY)
public class HostDescriptor
                implements ReadOnlyHostDescriptor {

  @JsonIgnore
  private Long id;
  private String hostId;
  private String name;
  private String ipAddress;
  private String rackId;
  /**
   * Starts empty and sorted; addRole writes here, while getRoles hands out only a read-only view.
   */
  private SortedSet<String> roles = new TreeSet<String>();
  /**
   * Health and commission state default to UNKNOWN on the no-arg path; the full constructor
   * overwrites them with whatever it is given, null included.
   */
  private ScmHealth health = ScmHealth.UNKNOWN;
  private CommissionState commissionState = CommissionState.UNKNOWN;
  private boolean inMaintenanceMode;
  private Long clusterId;
  private String clusterName;
  private Long numCores;


  public HostDescriptor() {
  }

  /**
   * Only hostId, name and ipAddress are checked for null; rackId, id, the cluster fields and
   * numCores may be null.
   */
  public HostDescriptor(String hostId, String name, String ipAddress,
                        String rackId, Long id, ScmHealth health, CommissionState commissionState,
                        boolean inMaintenanceMode, Long clusterId, String clusterName,
                        Long numCores) {
    Preconditions.checkNotNull(hostId);
    Preconditions.checkNotNull(name);
    Preconditions.checkNotNull(ipAddress);
    this.hostId = hostId;
    this.name = name;
    this.ipAddress = ipAddress;
    this.rackId = rackId;
    this.id = id;
    this.health = health;
    this.commissionState = commissionState;
    this.inMaintenanceMode = inMaintenanceMode;
    this.clusterId = clusterId;
    this.clusterName = clusterName;
    setNumCores(numCores);
  }

  public ScmHealth getHealth() {
    return this.health;
  }

  public Long getId() {
    return this.id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public String getHostId() {
    return this.hostId;
  }

  public Long getClusterId() {
    return this.clusterId;
  }

  public String getClusterName() {
    return this.clusterName;
  }

  public void setHostId(String hostId) {
    Preconditions.checkNotNull(hostId);
    this.hostId = hostId;
  }

  public String getName() {
    return this.name;
  }

  public void setName(String name) {
    Preconditions.checkNotNull(name);
    this.name = name;
  }

  public String getIpAddress() {
    return this.ipAddress;
  }

  public void setIpAddress(String ipAddress) {
    Preconditions.checkNotNull(ipAddress);
    this.ipAddress = ipAddress;
  }

  /**
   * Gives the placeholder "<unknown>" when no rack is set; serialization reads the field, not this
   * getter, so the placeholder is not written to JSON.
   */
  public String getRackId() {
    if (rackId == null) {
      return "<unknown>";
    } else {
      return rackId;
    }
  }

  /**
   * Unlike the constructor, this setter refuses null, so once set a rack cannot be cleared back to
   * unknown through it.
   */
  public void setRackId(String rackId) {
    Preconditions.checkNotNull(rackId);
    this.rackId = rackId;
  }

  public boolean isInMaintenanceMode() {
    return this.inMaintenanceMode;
  }

  public void setInMaintenanceMode(boolean inMaintenanceMode) {
    this.inMaintenanceMode = inMaintenanceMode;
  }

  /**
   * Callers can read but not change the set; changes made through addRole, or to a set passed to
   * setRoles, still show through the view.
   */
  public SortedSet<String> getRoles() {
    return Collections.unmodifiableSortedSet(this.roles);
  }

  /**
   * Stores the caller's set itself, not a copy, so later changes to that set alter this
   * descriptor's roles.
   */
  public void setRoles(SortedSet<String> roles) {
    Preconditions.checkNotNull(roles);
    this.roles = roles;
  }

  /**
   * A duplicate role name leaves the set unchanged.
   */
  public void addRole(String roleName) {
    this.roles.add(roleName);
  }

  public CommissionState getCommissionState() {
    return this.commissionState;
  }

  public void setCommissionState(CommissionState commissionState) {
    this.commissionState = commissionState;
  }

  /**
   * Required values are final and taken by the constructor; the optional setters return this for
   * chaining and may be called in any order before build.
   */
  public static class Builder {
    private final String hostId;
    private final String hostName;
    private final String ipAddress;
    private Long clusterId;
    private String clusterName;
    private String rackId;
    /**
     * Becomes the descriptor's id, the field excluded from JSON.
     */
    private Long databaseId;
    private ScmHealth health = ScmHealth.UNKNOWN;
    private CommissionState commissionState = CommissionState.UNKNOWN;
    private boolean inMaintenanceMode = false;
    private Long numCores;
    public Builder setRackId(String rackId) {
      this.rackId = rackId;
      return this;
    }

    public Builder setDatabaseId(Long databaseId) {
      this.databaseId = databaseId;
      return this;
    }

    public Builder setClusterId(Long clusterId) {
      this.clusterId = clusterId;
      return this;
    }

    public Builder setClusterName(String clusterName) {
      this.clusterName = clusterName;
      return this;
    }

    public Builder setHealth(ScmHealth health) {
      this.health = health;
      return this;
    }

    public Builder setInMaintenanceMode(boolean inMaintenanceMode) {
      this.inMaintenanceMode = inMaintenanceMode;
      return this;
    }

    public Builder setCommissionState(CommissionState commissionState) {
      this.commissionState = commissionState;
      return this;
    }

    public Builder setNumCores(Long numCores) {
      this.numCores = numCores;
      return this;
    }

    public Builder(String hostId, String hostName, String ipAddress) {
      Preconditions.checkNotNull(hostId);
      Preconditions.checkNotNull(hostName);
      Preconditions.checkNotNull(ipAddress);
      this.hostId = hostId;
      this.hostName = hostName;
      this.ipAddress = ipAddress;
    }

    /**
     * Each call builds a new descriptor from the current values; roles cannot be set here and
     * start empty.
     */
    public HostDescriptor build() {

      return new HostDescriptor(this.hostId, this.hostName, this.ipAddress,
                                this.rackId, this.databaseId,
                                this.health, this.commissionState, this.inMaintenanceMode,
                                this.clusterId, this.clusterName,
                                this.numCores);
    }
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof HostDescriptor)) {
      return false;
    }
    HostDescriptor other = (HostDescriptor) obj;
    // A null hostId on either side yields false, so such a descriptor is equal to no descriptor,
    // itself included.
    if ((other.getHostId() == null) || (getHostId() == null)) {
      return false;
    }
    return other.getHostId().equals(hostId);
  }

  @Override
  public int hashCode() {
    // Hashes hostId only, matching equals; a null hostId makes this throw NullPointerException.
    return getHostId().hashCode();
  }

  public void setNumCores(Long numCores) {
    this.numCores = numCores;
  }

  @Override
  public Long getNumCores() {
    return numCores;
  }
}
