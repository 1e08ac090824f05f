/*
 * Holds the id, name, type, cluster id and config revision id of one service. A row mapper fills
 * it through the setters, or a caller passes all five values to the constructor.
 */
package com.wellerix.cmf.model.migration.models;

/**
 * The columns of a SERVICES row that the schema upgrades need.
 */
public class ServiceSummary extends AbstractModelWithId {
  public String name;
  public String type;
  public Long cluster_id;

  public Long config_revision_id;

  public ServiceSummary() {
  }

  public ServiceSummary(Long id, String name, String type, Long cluster_id,
      Long config_revision_id) {
    super();
    // The id argument is a Long but the inherited field is a long, so passing a null id throws
    // NullPointerException.
    this.id = id;
    this.name = name;
    this.type = type;
    this.cluster_id = cluster_id;
    this.config_revision_id = config_revision_id;
  }

  public void setService_id(long service_id) {
    this.id = service_id;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * The SERVICE_TYPE column is stored in the field named type.
   */
  public void setService_type(String service_type) {
    this.type = service_type;
  }

  /**
   * This setter takes a primitive long, unlike setConfig_revision_id, so it cannot be passed null.
   */
  public void setCluster_id(long cluster_id) {
    this.cluster_id = cluster_id;
  }

  public void setConfig_revision_id(Long config_revision_id) {
    this.config_revision_id = config_revision_id;
  }



  @Override
  public String toString() {
    return name;
  }
}
