/*
 * Names an ad hoc snapshot and optionally nests its HBase details in a mutable JAXB bean built
 * through setters.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "adhocSnapshot")
public class ApiAdhocSnapshot {
  private String snapshotName;
  /**
   * Null unless set; when set, equals and hashCode descend into it, so two snapshots with the same
   * name but different HBase details differ.
   */
  private ApiAdhocHBaseSnapshot hbaseSnapshot;

  public ApiAdhocSnapshot() {
  }

  public String getSnapshotName() {
    return snapshotName;
  }

  public void setSnapshotName(String snapshotName) {
    this.snapshotName = snapshotName;
  }

  public ApiAdhocHBaseSnapshot getHbaseSnapshot() {
    return hbaseSnapshot;
  }

  public void setHbaseSnapshot(ApiAdhocHBaseSnapshot hbaseSnapshot) {
    this.hbaseSnapshot = hbaseSnapshot;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiAdhocSnapshot that = (ApiAdhocSnapshot) o;
    return Objects.equal(snapshotName, that.snapshotName) &&
        Objects.equal(hbaseSnapshot, that.hbaseSnapshot);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(snapshotName, hbaseSnapshot);
  }

  @Override
  public String toString() {
    // Embeds the nested object's own toString output, so its five fields appear inside this one's
    // text.
    return MoreObjects.toStringHelper(this)
        .add("snapshotName", snapshotName)
        .add("hbaseSnapshot", hbaseSnapshot)
        .toString();
  }
}
