/*
 * Checks the file name built for a client config deploy log from a mocked client config and host.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.model.DbClientConfig;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.server.cmf.BaseTest;

import java.util.Map;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class ClientConfigDeployLogArchiverTest extends BaseTest {

  @Test
  public void testNaming() throws Exception {
    DbClientConfig clientConfig = Mockito.mock(DbClientConfig.class);
    DbHost host = Mockito.mock(DbHost.class);

    Mockito.when(host.getName()).thenReturn("host1");

    // An unstubbed Mockito mock returns an empty map for a Map getter, so this map is filled here
    // and then stubbed back as the metadata.
    Map<String, String> metadata = clientConfig.getMetadata();
    // alias the client configuration name to hadoop-conf
    metadata.put("alt_name", "hadoop-conf");
    // supply the expected destination path
    metadata.put("dest_path", "/etc/hadoop/conf.cloudera.HDFS-1");
    Mockito.when(clientConfig.getMetadata()).thenReturn(metadata);

    // generate our fictitious client configuration generation ID
    Mockito.when(clientConfig.getGeneration()).thenReturn(1234567890123456789L);

    String directoryName =
      ClientConfigDeployLogArchiver.extractClientConfigDeployDirectoryName(clientConfig);
    // The expected name joins ccdeploy, the alt_name, the dest_path with its slashes removed and
    // the generation with underscores, after the host name and a hyphen, under the
    // client-config-deploy-stdout-stderr directory.
    Assert.assertEquals(
      "client-config-deploy-stdout-stderr/host1-ccdeploy_hadoop-conf_etchadoopconf.cloudera.HDFS-1_1234567890123456789",
      ClientConfigDeployLogArchiver.makeFileName(host, directoryName)
    );
  }
}
