package com.wellerix.navigator.audit;

import javax.annotation.Nullable;

/**
 * Who an audited operation ran as: the user, and the user that acts for it (a proxy user), if
 * any.
 */
public class UserInfo {
  private final String username;
  @Nullable private final String impersonator;

  public UserInfo(String username, @Nullable String impersonator) {
    this.username = username;
    this.impersonator = impersonator;
  }

  public String getUsername() {
    return username;
  }

  /** The user that runs the operation for {@link #getUsername()}; null when it runs as itself. */
  @Nullable
  public String getImpersonator() {
    return impersonator;
  }
}
