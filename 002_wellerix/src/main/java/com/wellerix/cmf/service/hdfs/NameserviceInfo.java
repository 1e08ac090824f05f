/*
 * Holds one nameservice's roles: the active and standby NameNodes, their failover controllers and
 * the secondary NameNode, plus an HA flag. Only the HA flag and the inherited name and mount
 * points are serialized to JSON, because the role fields are ignored. isValid adds to the base
 * checks the need for at least one NameNode role. usesQuorumJournal builds on isValid and inspects
 * an edits-directory parameter.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A basic information bean describing one HDFS federation nameservice.
 */
public class NameserviceInfo extends NameserviceInfoBase {

  /**
   * Chooses which edits-directory parameter usesQuorumJournal reads.
   */
  @JsonProperty private boolean haEnabled;
  @JsonIgnore DbRole ann;
  @JsonIgnore DbRole annfc;
  @JsonIgnore DbRole sbn;
  @JsonIgnore DbRole sbnfc;
  @JsonIgnore DbRole snn;

  public boolean isHAEnabled() {
    return haEnabled;
  }

  public void setIsHAEnabled(boolean value) {
    this.haEnabled = value;
  }

  @JsonIgnore
  public DbRole getAnn() {
    return ann;
  }

  public void setAnn(DbRole ann) {
    this.ann = ann;
  }

  @JsonIgnore
  public DbRole getAnnfc() {
    return annfc;
  }

  public void setAnnfc(DbRole annfc) {
    this.annfc = annfc;
  }

  @JsonIgnore
  public DbRole getSbn() {
    return sbn;
  }

  public void setSbn(DbRole sbn) {
    this.sbn = sbn;
  }

  @JsonIgnore
  public DbRole getSbnfc() {
    return sbnfc;
  }

  public void setSbnfc(DbRole sbnfc) {
    this.sbnfc = sbnfc;
  }

  @JsonIgnore
  public DbRole getSnn() {
    return snn;
  }

  public void setSnn(DbRole snn) {
    this.snn = snn;
  }

  @Override
  @JsonIgnore
  public boolean isValid() {
    // The failover controllers are not counted; an info with only annfc or sbnfc set is invalid.
    boolean valid = (ann != null) || (sbn != null) || (snn != null);
    return super.isValid() && valid;
  }

  /**
   * Does this NameserviceInfo instance describe a configuration that's usable
   * as a QuorumJournal target that's already deployed?. It should be valid
   * and have a JournalNode role.
   */
  @JsonIgnore
  public boolean usesQuorumJournal() {
    if (!isValid()) {
      return false;
    }

    // Prefers the active NameNode and falls back to the standby.
    DbRole nn = (ann == null) ? sbn : ann;
    if (nn == null) {
      return false;
    }
    if (nn.getService().getRolesWithType(HdfsServiceHandler.RoleNames.JOURNALNODE.name())
        .isEmpty()) {
      return false;
    }

    Map<String, String> nnConfigs = nn.getConfigsMap();
    // In HA mode the shared edits dir is read; otherwise the plain edits dir is read.
    ParamSpec<?> psToCheck = haEnabled ? HdfsParams.DFS_NAMENODE_SHARED_EDITS_DIR
        : HdfsParams.DFS_NAMENODE_EDITS_DIR;
    try {
      // Returns true only when the parameter extracts as null. A parse failure gives false.
      return psToCheck.extractFromStringMap(nnConfigs,
          nn.getService().getServiceVersion()) == null;
    } catch (ParamParseException ppe) {
      return false;
    }
  }
}
