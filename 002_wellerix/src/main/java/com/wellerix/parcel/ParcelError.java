/*
 * Holds an error code and message reported for a parcel, optionally tied to the host that raised
 * it, and turns an agent protocol error into this form through from. Equality and hashing use only
 * the code and message, so the same error from two hosts compares equal.
 */
package com.wellerix.parcel;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.protocol.ParcelErr;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import javax.annotation.Nullable;

/**
 * A parcel related error raised from agent.
 */
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.PUBLIC_ONLY)
public class ParcelError {

  private final String code;
  private final String msg;
  private DbHost host;

  public ParcelError(String code, String msg) {
    this(code, msg, null);
  }

  /**
   * Package-private, so only code in this package can attach a host; a null code or msg throws
   * NullPointerException.
   */
  ParcelError(String code, String msg, DbHost host) {
    this.code = Preconditions.checkNotNull(code);
    this.msg = Preconditions.checkNotNull(msg);
    this.host = host;
  }

  public String getCode() {
    return code;
  }

  public String getMsg() {
    return msg;
  }

  @Nullable
  public Long getHostId() {
    // Id and name are null when the error was built without a host.
    return (host == null) ? null : host.getId();
  }

  @Nullable
  public String getHostName() {
    return (host == null) ? null : host.getName();
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(code, msg);
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof ParcelError)) {
      return false;
    }
    ParcelError that = (ParcelError) obj;
    return Objects.equal(code, that.code) &&
           Objects.equal(msg, that.msg);
  }

  @Override
  public String toString() {
    // Example: code E1 and message failed with no host give E1:failed; with a host, @ and the
    // host's toString are appended.
    return code + ":"
        + msg
        + (host == null ? "" : "@" + host.toString());
  }

  public static ParcelError from(DbHost host, ParcelErr err) {
    return new ParcelError(err.getCode(), err.getMsg(), host);
  }
}
