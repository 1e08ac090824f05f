/*
 * Gives callers a NameNode RPC proxy for asking which groups a user belongs to. The constructor
 * converts the string map to a Hadoop Configuration and copies the NameNode principal into the
 * service-user key. Only then does it build the proxy, and every call goes through that single
 * proxy.
 */
package com.wellerix.cmf.cdh4client.hdfs;

import com.wellerix.cmf.cdh4client.CDH4ObjectFactoryImpl;
import com.wellerix.cmf.cdhclient.common.hdfs.GetUserMappingsProtocol;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.hdfs.NameNodeProxies;

public class GetUserMappingsProtocolImpl implements GetUserMappingsProtocol {
  private final org.apache.hadoop.tools.GetUserMappingsProtocol protocol;

  /**
   * Create a new GetUserMappingsProtocol.
   *
   * @param conf  Base configuration.
   * @throws IOException
   */
  public GetUserMappingsProtocolImpl(ImmutableMap<String, String> conf)
      throws IOException {
    Configuration hadoopConf = CDH4ObjectFactoryImpl.convertMapToHadoopConf(conf,
        true);
    // The principal is empty when the key is absent.
    String nameNodePrincipal = hadoopConf.get("dfs.namenode.kerberos.principal", "");
    // This must be set before getUgmProtocol runs, because the proxy is built from this same
    // configuration object.
    hadoopConf.set("hadoop.security.service.user.name.key",
        nameNodePrincipal);
    protocol = getUgmProtocol(hadoopConf);
  }

  @Override
  public String[] getGroupsForUser(String userName) throws IOException {
    return protocol.getGroupsForUser(userName);
  }

  private org.apache.hadoop.tools.GetUserMappingsProtocol
      getUgmProtocol(Configuration hadoopConf) throws IOException {
    // The proxy targets the NameNode of the configured default file system URI, not a URI given by
    // the caller.
    org.apache.hadoop.tools.GetUserMappingsProtocol protocol =
        NameNodeProxies.createProxy(hadoopConf,
            FileSystem.getDefaultUri(hadoopConf),
              org.apache.hadoop.tools.GetUserMappingsProtocol.class).getProxy();
    return protocol;
  }
}
