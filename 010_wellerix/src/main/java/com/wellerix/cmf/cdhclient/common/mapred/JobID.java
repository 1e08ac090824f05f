/*
 * Value type naming a job by its tracker identifier and numeric id. Equality and hashing both
 * cover the two fields, so equal ids work as map keys.
 */
package com.wellerix.cmf.cdhclient.common.mapred;

import com.google.common.base.Objects;

public class JobID {

  private final String jtIdentifier;
  private final int id;

  public JobID(String jtIdentifier, int id) {
    this.jtIdentifier = jtIdentifier;
    this.id = id;
  }

  public String getJtIdentifier() {
    return jtIdentifier;
  }

  public int getId() {
    return id;
  }

  @Override
  public boolean equals(Object obj) {
    // Objects.equal treats two null identifiers as equal instead of throwing.
    return (obj != null) && (obj instanceof JobID) &&
        (Objects.equal(((JobID) obj).getJtIdentifier(), this.jtIdentifier)) &&
        (Objects.equal(((JobID) obj).getId(), this.id));
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(this.jtIdentifier, this.id);
  }

}
