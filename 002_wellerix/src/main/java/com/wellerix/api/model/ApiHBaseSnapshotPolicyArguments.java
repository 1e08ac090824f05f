/*
 * Names the HBase tables that a snapshot policy covers, as a list of regular-expression strings,
 * together with the Storage kind to use. JAXB binds it as hBaseSnapshotPolicyArguments, and the
 * constructors set one or both fields and leave the other null.
 */
package com.wellerix.api.model;

import com.wellerix.api.model.ApiHBaseSnapshot.Storage;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "hBaseSnapshotPolicyArguments")
public class ApiHBaseSnapshotPolicyArguments {
  /**
   * Stored as plain strings by reference; nothing here compiles or checks them, so a malformed
   * pattern passes through unchanged.
   */
  private List<String> tableRegExps;
  private Storage storage;

  public ApiHBaseSnapshotPolicyArguments() {
  }

  public ApiHBaseSnapshotPolicyArguments(List<String> tableRegExps) {
    this.tableRegExps = tableRegExps;
  }

  public ApiHBaseSnapshotPolicyArguments(List<String> tableRegExps, Storage storage) {
    this.tableRegExps = tableRegExps;
    this.storage = storage;
  }

  public List<String> getTableRegExps() {
    return tableRegExps;
  }

  public void setTableRegExps(List<String> tableRegExps) {
    this.tableRegExps = tableRegExps;
  }

  public Storage getStorage() {
    return storage;
  }

  public void setStorage(Storage storage) {
    this.storage = storage;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiHBaseSnapshotPolicyArguments that = (ApiHBaseSnapshotPolicyArguments) o;
    // List equality is ordered, so the same patterns given in a different order make two argument
    // objects unequal.
    return Objects.equal(tableRegExps, that.tableRegExps) &&
        Objects.equal(storage, that.storage);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(tableRegExps, storage);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("tableRegExps", tableRegExps)
        .add("storage", storage)
        .toString();
  }
}
