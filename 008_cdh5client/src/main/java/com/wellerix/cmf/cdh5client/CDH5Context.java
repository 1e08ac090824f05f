/*
 * Passes the CDH5 version and new Hadoop and HBase object factories to the CdhContext constructor.
 */
package com.wellerix.cmf.cdh5client;

import com.wellerix.cmf.cdhclient.CdhContext;
import com.wellerix.cmf.cdhclient.CdhVersion;

public class CDH5Context extends CdhContext {
  public CDH5Context() {
    super(CdhVersion.CDH5,
        new CDH5ObjectFactoryImpl(),
        new CDH5HbaseObjectFactoryImpl());
  }
}
