/*
 * Extends ApiCommand with two result fields, hBaseResult and hdfsResult, and maps to the XML
 * element snapshotCommand; both fields start null.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "snapshotCommand")
public class ApiSnapshotCommand extends ApiCommand {
  private ApiHBaseSnapshotResult hBaseResult;
  private ApiHdfsSnapshotResult hdfsResult;

  public ApiSnapshotCommand() {
  }

  public ApiHBaseSnapshotResult getHBaseResult() {
    return hBaseResult;
  }

  public void setHBaseResult(ApiHBaseSnapshotResult hBaseResult) {
    this.hBaseResult = hBaseResult;
  }

  public ApiHdfsSnapshotResult getHdfsResult() {
    return hdfsResult;
  }

  public void setHdfsResult(ApiHdfsSnapshotResult hdfsResult) {
    this.hdfsResult = hdfsResult;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiSnapshotCommand that = (ApiSnapshotCommand) o;
    // super.equals(o) checks the inherited ApiCommand fields first, and the two result fields are
    // compared only when that passes.
    return super.equals(o) &&
        Objects.equal(hBaseResult, that.hBaseResult) &&
        Objects.equal(hdfsResult, that.hdfsResult);
  }

  @Override
  public int hashCode() {
    // The inherited hash comes first, giving 31 * (31 * (31 + super.hashCode()) + hash of
    // hBaseResult) + hash of hdfsResult, with 0 for a null result.
    return Objects.hashCode(super.hashCode(), hBaseResult, hdfsResult);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("hBaseResult", hBaseResult)
        .add("hdfsResult", hdfsResult)
        .toString();
  }
}
