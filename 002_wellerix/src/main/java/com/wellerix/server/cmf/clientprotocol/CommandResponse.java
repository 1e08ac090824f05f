/*
 * Holds the outcome of a client protocol command in two public fields and prints both fields in
 * toString.
 */
package com.wellerix.server.cmf.clientprotocol;

import com.google.common.base.Objects;

/**
 * The response returned by {@link ClientProtocol#execute}.
 */
public class CommandResponse {
  public boolean success;
  public String detail;

  @Override
  public String toString() {
    return Objects.toStringHelper(this)
        .add("success", success)
        .add("detail", detail)
        .toString();
  }
}
