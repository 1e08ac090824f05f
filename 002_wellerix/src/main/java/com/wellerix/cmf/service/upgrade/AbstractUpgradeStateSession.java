package com.wellerix.cmf.service.upgrade;

/**
 * Base class for {@link UpgradeStateSession UpgradeStateSessions}.
 */
public abstract  class AbstractUpgradeStateSession
  implements UpgradeStateSession {

  /**
   * Returns the value associated with the given key or <code>null</code>
   * if none.
   */
  @Override
  public Boolean getBoolean(String key)  {
    String val = getValue(key);
    // Any non-null text other than "true" (ignoring case) becomes false, not null.
    return val != null ? Boolean.valueOf(val) : null;
  }

  /**
   * Returns the value associated with the given key or <code>null</code>
   * if none.
   */
  @Override
  public Long getLong(String key)  {
    String val = getValue(key);
    // Non-numeric stored text throws NumberFormatException.
    return val != null ? Long.valueOf(val) : null;
  }
}
