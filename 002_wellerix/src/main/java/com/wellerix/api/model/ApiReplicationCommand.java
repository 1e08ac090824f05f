/*
 * Extends the command bean with up to three typed replication results, one each for Hive, HDFS and
 * Hive on Tez, and any of them may be null. JAXB binds it to the replicationCommand root element.
 * Equality checks the exact class first, then the inherited comparison, then the three results.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "replicationCommand")
public class ApiReplicationCommand extends ApiCommand {
  private ApiHiveReplicationResult hiveResult;
  private ApiHdfsReplicationResult hdfsResult;
  private ApiHiveOnTezReplicationResult hiveOnTezResult;

  public ApiReplicationCommand() {
  }

  public ApiHiveReplicationResult getHiveResult() {
    return hiveResult;
  }

  public void setHiveResult(ApiHiveReplicationResult hiveResult) {
    this.hiveResult = hiveResult;
  }

  public ApiHdfsReplicationResult getHdfsResult() {
    return hdfsResult;
  }

  public void setHdfsResult(ApiHdfsReplicationResult hdfsResult) {
    this.hdfsResult = hdfsResult;
  }

  public ApiHiveOnTezReplicationResult getHiveOnTezResult() {
    return hiveOnTezResult;
  }

  public void setHiveOnTezResult(ApiHiveOnTezReplicationResult hiveOnTezResult) {
    this.hiveOnTezResult = hiveOnTezResult;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiReplicationCommand that = (ApiReplicationCommand) o;
    // super.equals runs only after the class check, so the cast above cannot fail. The inherited
    // equality test is combined with the three result fields.
    return super.equals(o) &&
        Objects.equal(hiveResult, that.hiveResult) &&
        Objects.equal(hdfsResult, that.hdfsResult) &&
        Objects.equal(hiveOnTezResult, that.hiveOnTezResult);
  }

  @Override
  public int hashCode() {
    // The inherited hash is folded in as the first element, so hashCode draws on the same parts
    // that equals compares.
    return Objects.hashCode(super.hashCode(), hiveResult, hdfsResult, hiveOnTezResult);
  }

  @Override
  public String toString() {
    // The text lists only the three result fields declared here, not the inherited ones.
    return MoreObjects.toStringHelper(this)
        .add("hiveResult", hiveResult)
        .add("hdfsResult", hdfsResult)
        .add("hiveOnTezResult", hiveOnTezResult)
        .toString();
  }
}
