package com.wellerix.cmf.model.migration.models;

import com.google.common.base.Preconditions;

/**
 * A row of CONFIGS as the schema upgrades read and insert it.
 */
public class Config extends AbstractModelWithId {
  // Note that this will be changed by setters, not constructed
  public Long role_id;
  public String attr;
  public String value;
  public Long service_id;
  public long revision_id = UNSET_ID;
  public Long host_id;
  public Long config_container_id;
  public long optimistic_lock_version;
  public Long role_config_group_id;

  public static final String FIELDS = "CONFIG_ID, ROLE_ID, ATTR, VALUE,"
      + " SERVICE_ID, REVISION_ID, HOST_ID, CONFIG_CONTAINER_ID,"
      + " OPTIMISTIC_LOCK_VERSION, ROLE_CONFIG_GROUP_ID";

  public void setConfig_id(long config_id) {
    this.id = config_id;
  }

  public void setRole_id(Long role_id) {
    this.role_id = role_id;
  }

  public void setAttr(String attr) {
    this.attr = attr;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public void setService_id(Long service_id) {
    this.service_id = service_id;
  }

  public void setRevision_id(long revision_id) {
    this.revision_id = revision_id;
  }

  public void setHost_id(Long host_id) {
    this.host_id = host_id;
  }

  public void setConfig_container_id(Long config_container_id) {
    this.config_container_id = config_container_id;
  }

  public void setOptimistic_lock_version(long optimistic_lock_version) {
    this.optimistic_lock_version = optimistic_lock_version;
  }

  public void setRole_config_group_id(Long role_config_group_id) {
    this.role_config_group_id = role_config_group_id;
  }

  @Override
  public Object[] toParams() {
    // Guards against inserting a Config whose id or revision was never assigned by
    // createConfigs. The order of the values must match the column list of the CONFIGS insert.
    Preconditions.checkState(!UNSET_ID.equals(id));
    Preconditions.checkState(!UNSET_ID.equals(revision_id));
    return new Object[] { id, role_id, attr, value, service_id,
        revision_id, host_id, config_container_id,
        optimistic_lock_version, role_config_group_id };
  }
}
