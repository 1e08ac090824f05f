package com.wellerix.cmf.cdh7client;

import com.wellerix.cmf.cdhclient.CdhContext;
import com.wellerix.cmf.cdhclient.CdhVersion;

/**
 * Binds the CDH7 version to its Hadoop and HBase object factories so callers get the whole CDH7
 * set through one context.
 */
public class CDH7Context extends CdhContext {
  public CDH7Context() {
    super(CdhVersion.CDH7,
        new CDH7ObjectFactoryImpl(),
        new CDH7HbaseObjectFactoryImpl());
  }
}
