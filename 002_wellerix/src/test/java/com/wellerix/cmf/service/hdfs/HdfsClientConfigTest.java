/*
 * Builds a one-host cluster with an HDFS service and a MapReduce service linked to it, then checks
 * the trash setting in the client configuration generated for each service. The NameNode's own
 * trash interval is set to 12345. Each test sets the HDFS gateway trash flag and, inside
 * runInRollbackTransaction, generates a client config archive for both services. It then reads
 * core-site.xml and hdfs-site.xml from each unzipped archive. With the flag false,
 * fs.trash.interval is absent from both files; with it true, only core-site.xml carries it, as "1"
 * rather than 12345.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.model.DbClientConfig;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.ClientConfigHandler;
import com.wellerix.cmf.service.HadoopConfParser;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.mapreduce.MapReduceParams;
import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler;
import com.wellerix.enterprise.config.ZipUtil;
import com.wellerix.server.cmf.AbstractBaseTest;

import java.io.IOException;
import java.util.Map;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class HdfsClientConfigTest extends AbstractServiceTest {

  /**
   * Runs before each test and builds the fixture both tests share, so each test only adds the
   * gateway trash flag.
   */
  @Before
  public void createService() {
    TestUtils.createCluster(emf, sdp, "my_cluster", 5L);
    TestUtils.createHost(emf, sdp, "host1", "host1", "1.1.1.1");
    TestUtils.createService(emf, sdp, "hdfs1", "HDFS", "my_cluster");
    TestUtils.createRole(emf, sdp, "nn1", "hdfs1", "host1",
        HdfsServiceHandler.RoleNames.NAMENODE.name());
    TestUtils.createRole(emf, sdp, "dn1", "hdfs1", "host1",
        HdfsServiceHandler.RoleNames.DATANODE.name());
    TestUtils.createConfig(emf, sdp, HdfsParams.DFS_NAME_DIR_LIST.getTemplateName(),
        "/foo", "hdfs1", "nn1");
    TestUtils.createConfig(emf, sdp, HdfsParams.DFS_DATA_DIR_LIST.getTemplateName(),
        "/foo", "hdfs1", "dn1");
    // The assertions show this server-side value never reaches client files: with trash on,
    // clients get "1", not 12345.
    TestUtils.createConfig(emf, sdp, HdfsParams.FS_TRASH_INTERVAL.getTemplateName(),
        "12345", "hdfs1", "nn1");

    TestUtils.createService(emf, sdp, "mr1", "MAPREDUCE", "my_cluster");
    TestUtils.createRole(emf, sdp, "jt1", "mr1", "host1",
        MapReduceServiceHandler.RoleNames.JOBTRACKER.name());
    TestUtils.createRole(emf, sdp, "tt1", "mr1", "host1",
        MapReduceServiceHandler.RoleNames.TASKTRACKER.name());
    // The MapReduce DFS connector points at hdfs1 at service level (null role), so mr1's client
    // archive also holds HDFS files and is expected to follow hdfs1's gateway trash flag.
    TestUtils.createConfig(emf, sdp,
        MapReduceParams.DFS_CONNECTOR.getTemplateName(), "hdfs1", "mr1", null);
  }

  @After
  public void tearDown() {
    cleanDatabase();
  }

  @Test
  public void testClientConfigTrashOff() throws Exception {
    // The flag is stored as hdfs1's gateway-role config before the transaction starts, so client
    // config generation inside it can read it.
    TestUtils.createConfig(emf, sdp, HdfsParams.HDFS_CLIENT_USE_TRASH.getTemplateName(),
        "false", "hdfs1", HdfsServiceHandler.RoleNames.GATEWAY.name());

    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        try {
          DbService hdfs = cmfEM.findServiceByName("hdfs1");
          assertTrashOff(cmfEM, hdfs);

          DbService mr1 = cmfEM.findServiceByName("mr1");
          assertTrashOff(cmfEM, mr1);
        } catch (Exception ex) {
          // run declares no checked exceptions, so IOException and ConfigGenException are wrapped
          // to make the test fail rather than be swallowed.
          throw new RuntimeException(ex);
        }
      }
    });
  }

  @Test
  public void testClientConfigTrashOn() throws Exception {
    TestUtils.createConfig(emf, sdp, HdfsParams.HDFS_CLIENT_USE_TRASH.getTemplateName(),
        "true", "hdfs1", HdfsServiceHandler.RoleNames.GATEWAY.name());

    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        try {
          DbService hdfs = cmfEM.findServiceByName("hdfs1");
          assertTrashOn(cmfEM, hdfs);

          DbService mr1 = cmfEM.findServiceByName("mr1");
          assertTrashOn(cmfEM, mr1);
        } catch (Exception ex) {
          throw new RuntimeException(ex);
        }
      }
    });
  }

  /**
   * Looks up the handler for the service's type, generates a client config, unzips the archive
   * into a map of entry path to file text, and expects the trash key in neither site file.
   */
  private void assertTrashOff(CmfEntityManager cmfEM, DbService service)
      throws IOException, ConfigGenException {

    ServiceHandler sh = sdp.getServiceHandlerRegistry().get(service);
    ClientConfigHandler cch = sh.getClientConfigHandler();

    DbClientConfig clientConfig = cch.createClientConfig(service);
    Map<String, String> confZip = ZipUtil.unzip(clientConfig
        .getConfigArchive());

    HadoopConfParser coreSite = new HadoopConfParser(
        confZip.get("hadoop-conf/core-site.xml"));
    Assert.assertFalse(coreSite.contains("fs.trash.interval"));

    HadoopConfParser hdfsSite = new HadoopConfParser(
        confZip.get("hadoop-conf/hdfs-site.xml"));
    Assert.assertFalse(hdfsSite.contains("fs.trash.interval"));
  }

  /**
   * Follows the same pipeline as assertTrashOff, but expects core-site.xml to hold the raw value
   * "1" while hdfs-site.xml still lacks the key.
   */
  private void assertTrashOn(CmfEntityManager cmfEM, DbService service)
      throws IOException, ConfigGenException {

    ServiceHandler sh = sdp.getServiceHandlerRegistry().get(service);
    ClientConfigHandler cch = sh.getClientConfigHandler();

    DbClientConfig clientConfig = cch.createClientConfig(service);
    Map<String, String> confZip = ZipUtil.unzip(clientConfig
        .getConfigArchive());

    HadoopConfParser coreSite = new HadoopConfParser(
        confZip.get("hadoop-conf/core-site.xml"));
    Assert.assertEquals("1", coreSite.getRaw("fs.trash.interval"));

    HadoopConfParser hdfsSite = new HadoopConfParser(
        confZip.get("hadoop-conf/hdfs-site.xml"));
    Assert.assertFalse(hdfsSite.contains("fs.trash.interval"));
  }
}
