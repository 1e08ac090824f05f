package com.wellerix.cmf.cdhclient;

/**
 * The CDH major versions that the client executors can load. Each version names the context class
 * that its client library holds; the class is loaded through that version's CDHUrlClassLoader.
 */
public enum CdhVersion {
  CDH5("com.wellerix.cmf.cdh5client.CDH5Context"),
  CDH6("com.wellerix.cmf.cdh6client.CDH6Context"),
  CDH7("com.wellerix.cmf.cdh7client.CDH7Context");

  private final String contextClassName;

  private CdhVersion(String contextClassName) {
    this.contextClassName = contextClassName;
  }

  /**
   * The fully qualified name of the {@link CdhContext} subclass for this version.
   */
  public String getContextClassName() {
    return contextClassName;
  }
}
