package com.wellerix.cmf.cdh7client;

import com.wellerix.cmf.cdh5client.CDH5ObjectFactoryImpl;
import com.wellerix.cmf.cdh7client.hive.MetastoreClientImpl;
import com.wellerix.cmf.cdhclient.common.hive.MetaException;
import com.wellerix.cmf.cdhclient.common.hive.MetastoreClient;
import com.google.common.collect.ImmutableMap;

/**
 * The implementation of {@link com.wellerix.cmf.cdhclient.CdhHadoopObjectFactory} for the Hadoop 3
 * generation. This library holds its own clients only where the APIs changed (HBase 2, in
 * {@link CDH7HbaseObjectFactoryImpl}, and the Hive 3 metastore); every other object is the CDH5
 * client's, which runs against the Hadoop 3 client jars loaded next to it. Its clients build their
 * Hadoop configuration through the inherited convertMapToHadoopConf.
 *
 * This class must be loaded by the <code>CDHUrlClassLoader</code>.
 */
public class CDH7ObjectFactoryImpl extends CDH5ObjectFactoryImpl {

  @Override
  public MetastoreClient getMetastoreClient(ImmutableMap<String, String> conf)
      throws MetaException {
    return new MetastoreClientImpl(conf);
  }
}
