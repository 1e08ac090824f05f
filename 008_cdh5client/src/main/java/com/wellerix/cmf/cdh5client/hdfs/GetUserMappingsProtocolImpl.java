package com.wellerix.cmf.cdh5client.hdfs;

import com.wellerix.cmf.cdh5client.CDH5ObjectFactoryImpl;
import com.wellerix.cmf.cdhclient.common.hdfs.GetUserMappingsProtocol;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.hdfs.NameNodeProxies;

/**
 * Asks the NameNode which groups it maps to a user.
 */
public class GetUserMappingsProtocolImpl implements GetUserMappingsProtocol {
  private final org.apache.hadoop.tools.GetUserMappingsProtocol protocol;

  /**
   * Expects a single parameter, the configuration that defines the default FS
   * as well as the high availability configs.
   *
   * @param conf
   *          the configuration as a map
   * @throws IOException
   */
  public GetUserMappingsProtocolImpl(ImmutableMap<String, String> conf) throws IOException {

    // Use the FileSystem Configuration. This configuration contains cluster
    // configurations
    Configuration hadoopConf =
        CDH5ObjectFactoryImpl.convertMapToHadoopConf(conf, true);

    // Get Namenode principal name and set it as the value of the
    // "hadoop.security.service.user.name.key" configuration key.
    String nameNodePrincipal = hadoopConf.get(
        "dfs.namenode.kerberos.principal", "");
    // The service user key is set to the NameNode principal, which may be empty when that key is
    // absent, so the proxy uses the NameNode's Kerberos identity when it connects.
    hadoopConf.set(
        "hadoop.security.service.user.name.key",
        nameNodePrincipal);

    this.protocol = getUgmProtocol(hadoopConf);
  }

  @Override
  public String[] getGroupsForUser(String userName) throws IOException {
    return protocol.getGroupsForUser(userName);
  }

  /**
   * Get the protocol proxy for the {@link org.apache.hadoop.tools.GetUserMappingsProtocol}
   * of the default file system's NameNode.
   */
  private org.apache.hadoop.tools.GetUserMappingsProtocol getUgmProtocol(Configuration hadoopConf) throws IOException {
    // The proxy targets the default file system's NameNode. Under HA, NameNodeProxies resolves the
    // logical name service.
    org.apache.hadoop.tools.GetUserMappingsProtocol protocol = NameNodeProxies.createProxy(hadoopConf,
      FileSystem.getDefaultUri(hadoopConf),
      org.apache.hadoop.tools.GetUserMappingsProtocol.class).getProxy();
    return protocol;
  }
}
