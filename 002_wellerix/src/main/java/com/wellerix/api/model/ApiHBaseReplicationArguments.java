/*
 * Carries the inputs for an HBase replication request as a mutable bean that JAXB binds to an XML
 * element named hBaseReplicationArguments, using the public no-argument constructor and the
 * getter/setter pairs. Each of the five fields is set on its own and may stay null, since nothing
 * here checks them. Equality, hashing and the string form all cover the same five fields, so two
 * instances built from the same values compare equal and hash alike.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "hBaseReplicationArguments")
public class ApiHBaseReplicationArguments {
  private HBasePeerState peerState;
  private List<HBaseTableArgs> tables;
  private ApiServiceRef sourceHBaseService;
  private String hbaseClusterKey;
  /**
   * Free-form key/value settings kept by reference as given, so later changes to the caller's map
   * show through getReplicationProperties and also change what equals and hashCode return.
   */
  private Map<String, String> replicationProperties;

  public ApiHBaseReplicationArguments() {
  }

  public HBasePeerState getPeerState() {
    return peerState;
  }

  public void setPeerState(HBasePeerState peerState) {
    this.peerState = peerState;
  }

  public List<HBaseTableArgs> getTables() {
    return tables;
  }

  public void setTables(List<HBaseTableArgs> tables) {
    this.tables = tables;
  }

  public ApiServiceRef getSourceHBaseService() {
    return sourceHBaseService;
  }

  public void setSourceHBaseService(ApiServiceRef sourceHBaseService) {
    this.sourceHBaseService = sourceHBaseService;
  }

  public String getHbaseClusterKey() {
    return hbaseClusterKey;
  }

  public void setHbaseClusterKey(String hbaseClusterKey) {
    this.hbaseClusterKey = hbaseClusterKey;
  }

  public Map<String, String> getReplicationProperties() {
    return replicationProperties;
  }

  public void setReplicationProperties(Map<String, String> replicationProperties) {
    this.replicationProperties = replicationProperties;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Uses getClass rather than instanceof, so an instance of a subclass is never equal to an
    // instance of this class, even with the same field values.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiHBaseReplicationArguments that = (ApiHBaseReplicationArguments) o;
    // Objects.equal treats two nulls as equal, so fields left unset on both sides match; tables is
    // compared element by element in order, as the List contract requires.
    return Objects.equal(peerState, that.peerState) &&
        Objects.equal(tables, that.tables) &&
        Objects.equal(sourceHBaseService, that.sourceHBaseService) &&
        Objects.equal(hbaseClusterKey, that.hbaseClusterKey) &&
        Objects.equal(replicationProperties, that.replicationProperties);
  }

  @Override
  public int hashCode() {
    // Hashes the same five fields that equals compares; changing the tables list or the properties
    // map after storing this object in a hash-based collection changes this value.
    return Objects.hashCode(peerState, tables, sourceHBaseService, hbaseClusterKey, replicationProperties);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("peerState", peerState)
        .add("tables", tables)
        .add("sourceHBaseService", sourceHBaseService)
        .add("hbaseClusterKey", hbaseClusterKey)
        .add("replicationProperties", replicationProperties)
        .toString();
  }
}
