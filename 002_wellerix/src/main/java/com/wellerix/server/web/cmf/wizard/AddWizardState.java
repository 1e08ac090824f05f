package com.wellerix.server.web.cmf.wizard;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Data necessary to save & restore the state of an add-service or add-cluster
 * (add-host) wizard.
 */
public class AddWizardState implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * Every collection field starts empty, so getters never return null for a freshly built state.
   */
  private List<String> assignments = ImmutableList.of();
  // IDs of created services.
  private List<Long> createdServiceIds = ImmutableList.of();
  // The parameter map of the request that transitions the wizard to the next
  // step. Used when processing API calls that updated the AutoConfigCollection.
  private Map<String, String[]> parameterMap = ImmutableMap.of();
  // The parameter map required to setup service database.
  private Map<String, String[]> dbSetupMap = ImmutableMap.of();

  /**
   * Set which custom hosts to assign to roles. Each string in the list should
   * be formatted as a triple: serviceType-roleType-hostId.
   */
  public void setAssignments(List<String> assignments) {
    // Null is normalized to an empty list, unlike the other setters, which reject null.
    if (assignments == null) {
      this.assignments = ImmutableList.of();
    } else {
      this.assignments = assignments;
    }
  }

  /**
   * See setAssignments() for the format of the strings.
   */
  public List<String> getAssignments() {
    return this.assignments;
  }

  /**
   * Store the parameter map of the request that transitions the wizard to the
   * next step.
   */
  public void setParameterMap(Map<String, String[]> parameterMap) {
    Preconditions.checkNotNull(parameterMap);
    this.parameterMap = parameterMap;
  }

  /**
   * Returns the parameter map of the request that transitions the wizard to the
   * next step.
   */
  public Map<String, String[]> getParameterMap() {
    return this.parameterMap;
  }

  /**
   * Store the parameter map which contains information needed to build or
   * configure the database(s).
   */
  public void setDatabaseSetupMap(Map<String, String[]> parameterMap) {
    Preconditions.checkNotNull(parameterMap);
    this.dbSetupMap = parameterMap;
  }

  /**
   * Returns the parameter map which contains information needed to build or
   * configure the database(s).
   */
  public Map<String, String[]> getDatabaseSetupMap() {
    return this.dbSetupMap;
  }

  /**
   * Set the list of services that have been created by this wizard.
   */
  public void setCreatedServiceIds(List<Long> createdServiceIds) {
    Preconditions.checkNotNull(createdServiceIds);
    this.createdServiceIds = createdServiceIds;
  }

  /**
   * Get the list of services that have been created by this wizard.
   */
  public List<Long> getCreatedServiceIds() {
    return this.createdServiceIds;
  }

  /**
   * Return the set of host ids of all hosts that are assigned to at least one
   * role of the given serviceType and roleType.
   */
  public Set<Long> getAssignedIdsByServiceRoleType(String serviceType,
      String roleType) {
    // A set, so a host assigned twice to the same service and role type appears once.
    Set<Long> res = Sets.newHashSet();
    for (String assignment : assignments) {
      // Splits on every hyphen, so a serviceType, roleType or hostId containing "-" gives more
      // than three parts and fails the check below with IllegalStateException.
      String[] parsedAssignment = assignment.split("-");
      Preconditions.checkState(parsedAssignment.length == 3);
      if (serviceType.equals(parsedAssignment[0])
          && roleType.equals(parsedAssignment[1])) {
        // Throws NumberFormatException if the third part is not a decimal number;
        // "HDFS-DATANODE-12" yields host id 12.
        Long hostId = Long.parseLong(parsedAssignment[2]);
        res.add(hostId);
      }
    }
    return res;
  }

  /**
   * Return the set of hosts that are assigned to at least one role of the given
   * serviceType and roleType.
   */
  public Set<DbHost> getAssignedHostsByServiceRoleType(CmfEntityManager cmfEM,
      String serviceType, String roleType) {
    Set<Long> ids = getAssignedIdsByServiceRoleType(serviceType, roleType);
    // Turns the internal database ids into host entities; any id with no matching host is whatever
    // findHosts returns for it.
    return Sets.newHashSet(cmfEM.findHosts(Lists.newArrayList(ids)));
  }

  /**
   * Return the set of host ids of all hosts that are assigned to at least one
   * role of the given serviceType and roleType.
   */
  public Set<String> getAssignedHostIdsByServiceRoleType(CmfEntityManager cmfEM,
      String serviceType, String roleType) {
    // Unlike getAssignedIdsByServiceRoleType, this returns each host's string host id, not its
    // numeric database id.
    Set<DbHost> hosts = getAssignedHostsByServiceRoleType(cmfEM, serviceType,
        roleType);
    Set<String> hostIds = Sets.newHashSet();
    for (DbHost host : hosts) {
      hostIds.add(host.getHostId());
    }
    return hostIds;
  }
}
