/*
 * Abstract base for cloud accounts that are identified only by name; subclasses supply their
 * environment variables through toEnv and can append their own fields to toStringHelper.
 */
package com.wellerix.api.dao.impl.replication;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.Map;

public abstract class CloudAccount {
  public static final String ACCOUNT_NAME_KEY = "accountName";

  protected String accountName;

  public CloudAccount(String accountName) {
    this.accountName = accountName;
  }
  
  public String getAccountName() {
    return this.accountName;
  }
  
  /**
   *  Returns a map of environment variables corresponding the account.
   */
  public abstract Map<String, String> toEnv();

  protected MoreObjects.ToStringHelper toStringHelper() {
    return MoreObjects.toStringHelper(this)
        .add(ACCOUNT_NAME_KEY, accountName);
  }
  
  @Override
  public int hashCode() {
    return Objects.hashCode(accountName);
  }

  @Override
  public boolean equals(Object that) {
    // Equality and the hash code use only accountName, so accounts of different subclasses with
    // the same name, or with both names null, compare equal.
    if (!(that instanceof CloudAccount)) {
      return false;
    }
    final CloudAccount ca = (CloudAccount) that;
    return Objects.equal(this.accountName, ca.accountName);
  }
}
