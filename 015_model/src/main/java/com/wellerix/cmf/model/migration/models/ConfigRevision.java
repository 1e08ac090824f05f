/*
 * Holds one CONFIG_REVISIONS row. It is filled field by field through setters named after its
 * columns, and toParams gives its values back for an insert.
 */
package com.wellerix.cmf.model.migration.models;

/**
 * A row of CONFIG_REVISIONS as the schema upgrades read and insert it.
 */
public class ConfigRevision extends AbstractModelWithId {
  // Note that this will be changed by setters, not constructed
  public Long service_id;
  public Long user_id;
  public long created_instant;
  public String message;
  public int visible;
  public Long config_container_id;
  public long optimistic_lock_version;

  /**
   * The REVISION_ID column is this row's id, so it goes into the inherited id that equals and
   * hashCode use.
   */
  public void setRevision_id(long revision_id) {
    this.id = revision_id;
  }

  public void setService_id(Long service_id) {
    this.service_id = service_id;
  }

  public void setUser_id(Long user_id) {
    this.user_id = user_id;
  }

  public void setCreated_instant(long created_instant) {
    this.created_instant = created_instant;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public void setVisible(int visible) {
    this.visible = visible;
  }

  public void setConfig_container_id(Long config_container_id) {
    this.config_container_id = config_container_id;
  }

  public void setOptimistic_lock_version(long optimistic_lock_version) {
    this.optimistic_lock_version = optimistic_lock_version;
  }

  /**
   * Values in column order, id first; unlike Config, this checks nothing, so a row without an id
   * sends -1.
   */
  @Override
  public Object[] toParams() {
    return new Object[] { id, service_id, user_id, created_instant,
        message, visible, config_container_id, optimistic_lock_version };
  }
}
