/*
 * Immutable holder for one HDFS web interface's name, display name and URL, all set once in the
 * constructor.
 */
package com.wellerix.cmf.service.hdfs;

import com.google.common.base.Preconditions;

/**
 * Class that represents an HDFS web interface.
 */
public class DfsWebInterface {

  private final String name;
  private final String displayName;
  private final String url;

  /**
   * The key parameter becomes name, and any null argument throws NullPointerException.
   */
  public DfsWebInterface(String key, String displayName, String url) {
    this.name = Preconditions.checkNotNull(key);
    this.displayName = Preconditions.checkNotNull(displayName);
    this.url = Preconditions.checkNotNull(url);
  }

  public String getName() {
    return name;
  }

  public String getDisplayName() {
    return displayName;
  }

  public String getUrl() {
    return url;
  }
}
