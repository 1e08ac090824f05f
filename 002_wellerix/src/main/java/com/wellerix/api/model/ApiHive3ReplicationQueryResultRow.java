/*
 * Combines up to three row types into one JAXB bean with the root element
 * hive3ReplicationQueryResultRow: a scheduled-query row, a scheduled-execution row and a
 * replication metrics row. Each part is an independent nullable reference, and nothing here
 * requires any of them to be set or checks that their ids agree. equals, hashCode and toString
 * delegate to each part's own methods, so they cover the full nested content.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "hive3ReplicationQueryResultRow")
public class ApiHive3ReplicationQueryResultRow {
  /**
   * Each of these three parts starts null and is filled separately, so a row may carry any subset
   * of them.
   */
  private ApiHive3ReplicationScheduledQueriesResultRow scheduledQueriesResultRow;
  private ApiHive3ReplicationScheduledExecutionsResultRow scheduledExecutionsResultRow;
  private ApiHive3ReplicationMetricsResultRow replicationMetricsResultRow;

  public ApiHive3ReplicationQueryResultRow() {
  }

  public ApiHive3ReplicationScheduledQueriesResultRow getScheduledQueriesResultRow() {
    return scheduledQueriesResultRow;
  }

  public void setScheduledQueriesResultRow(ApiHive3ReplicationScheduledQueriesResultRow scheduledQueriesResultRow) {
    this.scheduledQueriesResultRow = scheduledQueriesResultRow;
  }

  public ApiHive3ReplicationScheduledExecutionsResultRow getScheduledExecutionsResultRow() {
    return scheduledExecutionsResultRow;
  }

  public void setScheduledExecutionsResultRow(ApiHive3ReplicationScheduledExecutionsResultRow scheduledExecutionsResultRow) {
    this.scheduledExecutionsResultRow = scheduledExecutionsResultRow;
  }

  public ApiHive3ReplicationMetricsResultRow getReplicationMetricsResultRow() {
    return replicationMetricsResultRow;
  }

  public void setReplicationMetricsResultRow(ApiHive3ReplicationMetricsResultRow replicationMetricsResultRow) {
    this.replicationMetricsResultRow = replicationMetricsResultRow;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiHive3ReplicationQueryResultRow that = (ApiHive3ReplicationQueryResultRow) o;
    // All three parts must match through their own equals; a part that is null on one side and set
    // on the other makes the rows unequal.
    return Objects.equal(scheduledQueriesResultRow, that.scheduledQueriesResultRow) &&
        Objects.equal(scheduledExecutionsResultRow, that.scheduledExecutionsResultRow) &&
        Objects.equal(replicationMetricsResultRow, that.replicationMetricsResultRow);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(scheduledQueriesResultRow, scheduledExecutionsResultRow, replicationMetricsResultRow);
  }

  @Override
  public String toString() {
    // Each part prints through its own toString, and a metrics part expands into its stages and
    // metrics.
    return MoreObjects.toStringHelper(this)
        .add("scheduledQueriesResultRow", scheduledQueriesResultRow)
        .add("scheduledExecutionsResultRow", scheduledExecutionsResultRow)
        .add("replicationMetricsResultRow", replicationMetricsResultRow)
        .toString();
  }
}
