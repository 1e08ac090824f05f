package com.wellerix.cmf.cdh6client;

import com.wellerix.cmf.cdh7client.CDH7HbaseObjectFactoryImpl;
import com.wellerix.cmf.cdh7client.CDH7ObjectFactoryImpl;
import com.wellerix.cmf.cdhclient.CdhContext;
import com.wellerix.cmf.cdhclient.CdhVersion;

/**
 * Binds the CDH6 version to its object factories. CDH6 is of the Hadoop 3 and HBase 2 generation,
 * so its client library is the CDH7 one; this context only names the version it serves.
 */
public class CDH6Context extends CdhContext {
  public CDH6Context() {
    super(CdhVersion.CDH6,
        new CDH7ObjectFactoryImpl(),
        new CDH7HbaseObjectFactoryImpl());
  }
}
