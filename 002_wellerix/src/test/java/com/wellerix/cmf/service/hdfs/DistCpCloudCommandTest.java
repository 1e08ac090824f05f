/*
 * Tests the DistCp cloud command's handling of cloud accounts and credentials. One test builds the
 * command-line argument list from a populated args object and checks how the cloud side and root
 * path are emitted. Another checks which source paths two commands report as conflicting, and a
 * third passes every i18n key to a helper. The last checks that a generated client config zip
 * keeps the AWS keys out of core-site.xml and puts them in a JCEKS credential store.
 * Database-backed tests run inside runInRollbackTransaction, so the accounts, hosts, cluster and
 * services they persist are discarded afterwards.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.VersionData;
import com.wellerix.cmf.externalAccounts.ExternalAccountParams;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbExternalAccount;
import com.wellerix.cmf.model.DbExternalAccountType;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbTestUtils;
import com.wellerix.cmf.model.HeartbeatStore;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.HostStatus;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.transform.CredentialProviderConfigTransform;
import com.wellerix.cmf.service.mapreduce.MapReduceParams;
import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.enterprise.config.ZipUtil;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.crypto.spec.SecretKeySpec;

import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Test;

/**
 * Tests for DistCpCloudCommand
 */
public class DistCpCloudCommandTest extends AbstractServiceTest {

  /**
   * HDFS service built by setupTest and read by testAwsCred as the service whose client config is
   * generated.
   */
  private DbService service;
  /**
   * MapReduce service created alongside the HDFS service and passed with it to setConfig for the
   * DFS_CONNECTOR param.
   */
  private DbService mrService;
  /**
   * Role fields are filled by setupTest and then added to the HDFS service; all of them are placed
   * on the first host.
   */
  private DbRole nnRole;
  private DbRole dnRole;
  private DbRole snRole;
  /**
   * Hosts read back from the entity manager after the five hosts are persisted; only index 0
   * receives roles.
   */
  private List<DbHost> hosts;


  @Test
  public void testToCommandArguments() {
    // The rollback transaction discards the external account that createArgs persists, so each run
    // starts without it.
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
          @Override
          public void run (CmfEntityManager cmfEM) {
            // createArgs leaves sourceAccount as "nonexistaccount" and destinationAccount null,
            // which is the state of the first call below.
            DistCpCloudCommand.DistCpCloudCommandArgs args = createArgs(cmfEM);
            // Turn off the options that require version info.
            args.useWebHdfsForSource = false;
            args.useSnapshots = false;
            args.useSnapshotsDiff = false;

            // Source and destinations accounts are not set.
            try {
              // Assert.fail throws AssertionError, which is an Error and not an Exception, so it
              // escapes the catch and fails the test if no exception is raised; any thrown
              // Exception subtype is accepted.
              args.toCommandArguments(null, null,  null, null, null,
                  null, false, null, false);
              Assert.fail();
            }
            catch (Exception ex) {
              // Nothing to do.
            }

            // AccountName is set just for the source account.
            args.sourceAccount = "accountName1";
            // With only the source account set, the cloud side reported in the arguments is
            // "source".
            args.destinationAccount = null;
            String cloudRootPath = "s3a://my-bucket/path";
            args.cloudRootPath = cloudRootPath;
            List<String> list = args.toCommandArguments(
                null, null, null,
                null, null, null, false, null, false);
            Assert.assertTrue(list != null && list.size() > 0);
            // Check that "-cloud" option is accompanied by "source".
            int key = list.indexOf("-cloud");
            int value = list.indexOf("source");
            // indexOf returns -1 for a missing entry, so this checks adjacency. If both are
            // missing, -1 + 1 = 0 ≠ -1 and the assertion fails. If "-cloud" were missing and
            // "source" sat at index 0, it would pass.
            Assert.assertTrue(key + 1 == value);
            // Check that "-cloudRootPath" is followed by the root path.
            key = list.indexOf("-cloudRootPath");
            value = list.indexOf(cloudRootPath);
            // The root path must be the very next argument after "-cloudRootPath" when the account
            // is on the source side.
            Assert.assertTrue(key + 1 == value);

            // AccountName is set just for the destination account.
            args.sourceAccount = null;
            args.destinationAccount = "accountName1";
            // cloudRootPath stays set here, so its absence from the list below depends only on the
            // account being on the destination side.
            args.cloudRootPath = cloudRootPath;
            list = args.toCommandArguments(
                null, null, null,
                null, null, null, false, null, false);
            Assert.assertTrue(list != null && list.size() > 0);
            // Check that "-cloud" option is accompanied by "target".
            key = list.indexOf("-cloud");
            value = list.indexOf("target");
            Assert.assertTrue(key + 1 == value);
            // Check that "-cloudRootPath" is not present.
            Assert.assertFalse(list.contains("-cloudRootPath"));
          }
        }
    );
  }

  @Test
  public void testI18nKeys() {
    // Each value of DistCpCommand.I18nKeys is passed to the helper in turn; a new key added to the
    // enum is covered automatically.
    for (I18nKey k : DistCpCommand.I18nKeys.values()) {
      I18nKeyTestHelper.t(k);
    }
  }

  @Test
  public void testCommandsConflict() {
    DbService dbs = new DbService("HDFS", "test-hdfs");
    // Both commands below are compared against this single service instance on each side.
    dbs.setId(1L);
    DistCpCloudCommand.DistCpCloudCommandArgs args =
        new DistCpCloudCommand.DistCpCloudCommandArgs();
    // Test same command conflict.
    args.sourcePaths = Lists.newArrayList("a1", "a2");
    args.destinationPath = "b";
    // same account.
    args.sourceAccount = "testAccount";
    args.destinationAccount = null;
    // Comparing an args object with itself reports every one of its source paths, here {"a1",
    // "a2"}.
    Assert.assertEquals(
        DistCpCommand.doCommandsConflict(dbs, args, dbs, args),
        Sets.newHashSet(args.sourcePaths));

    // Test another command.
    DistCpCloudCommand.DistCpCloudCommandArgs args2 =
        new DistCpCloudCommand.DistCpCloudCommandArgs();
    args2.sourcePeer = "a";
    args2.sourceAccount =  "anotherAccount";
    args2.destinationAccount = null;
    args2.destinationPath = "b";
    args2.sourcePaths = Lists.newArrayList("a2", "a3");
    // args2 differs in source peer and account but shares destination "b" and source path "a2",
    // and the result is exactly the shared source path {"a2"}.
    Assert.assertEquals(
        DistCpCommand.doCommandsConflict(dbs, args2, dbs, args),
        ImmutableSet.of("a2"));
    args2.sourcePaths = Lists.newArrayList("a3", "a4");
    // With disjoint source paths the result is empty even though both commands still target
    // destination "b".
    Assert.assertEquals(
        DistCpCommand.doCommandsConflict(dbs, args2, dbs, args),
        ImmutableSet.of());
  }

  /**
   * Linear scan returning the index of the first element equal to str, or -1; it calls str.equals,
   * so a null str throws NullPointerException.
   */
  private int findStringInList(String str, List<String> list) {
    for (int i = 0; i < list.size(); ++i) {
      if (str.equals(list.get(i))) {
        return i;
      }
    }
    return -1;
  }


  /**
   * Persists an AWS access-key account named "accountName1" holding access and secret key configs,
   * then returns args with copy options, paths, services and exclusion filters set. The caller
   * must supply an entity manager inside a transaction, since the account is persisted through it.
   */
  private DistCpCloudCommand.DistCpCloudCommandArgs createArgs(
      CmfEntityManager cmfEM) {
    // Create a cloud account.
    DbExternalAccount account = new DbExternalAccount();
    account.setName("accountName1");
    account.setDisplayName("foo");
    account.setCreatedInstant(Instant.now());
    account.setLastModifiedInstant(Instant.now());
    account.setType(DbExternalAccountType.AWS_ACCESS_KEY_AUTH);

    DbConfig config = new DbConfig(account,
        ExternalAccountParams.AWS_ACCESS_KEY.getTemplateName(), "accesskey1");
    DbConfig config2 = new DbConfig(account,
        ExternalAccountParams.AWS_SECRET_KEY.getTemplateName(), "secretkey1");
    account.addConfig(config);
    account.addConfig(config2);
    cmfEM.persistEntity(account);
    DistCpCloudCommand.DistCpCloudCommandArgs args =
        new DistCpCloudCommand.DistCpCloudCommandArgs();
    args.atomic = true;
    args.delete = true;
    args.bandwidth = 203;
    args.ignoreFailures = true;
    args.numConcurrentMaps = 101;
    args.overwrite = true;
    args.preserve = "rbugp";
    args.skipCrcCheck = true;
    args.update = true;
    args.proxyUser = "user7";
    args.log = "/log";
    args.sourcePaths = Arrays.asList("/a/b");
    args.destinationPath = "/dest";
    args.mapreduceServiceName = "mr1";
    args.sourceCluster = "cluster1";
    args.sourceService = "hdfs1";
    args.exclusionFilters = ImmutableList.of("/a/.*", "/b/.*");
    // The source account name does not match the persisted "accountName1"; tests overwrite it
    // before calls that are expected to succeed.
    args.sourceAccount = "nonexistaccount";
    args.destinationAccount = null;
    args.cloudRootPath = null;
    return args;
  }

  /**
   * Persists five hosts with heartbeats, a cluster at the current release's major and minor
   * version, and MapReduce and HDFS services. It places a jobtracker and the HDFS roles on the
   * first host, then attaches directory configs to the HDFS role config groups.
   */
  private void setupTest(CmfEntityManager cmfEM) {
    // Build up a cluster with two services and a set of roles.
    for (long i = 0L; i < 5L; i++) {
      DbHost host = new DbHost("h" + i, "myhost" + i, "5.5.5." + i, "/default");
      host.setId(i);
      DbHostHeartbeat hb = new DbHostHeartbeat();
      hb.setLastSeen(Instant.now());
      HostStatus hs = new HostStatus();
      // Every host's heartbeat carries the same agent URL "h3", set before the heartbeat is stored
      // and the host persisted.
      hs.setAgentUrl("h3");
      hb.setHostStatus(hs);
      HeartbeatStore.getInstance().setHostHeartbeat(host, hb);
      cmfEM.persistHost(host);
    }
    DbCluster cluster = new DbCluster(
        "cluster1", CdhReleases.of(VersionData.getRelease().major(),
        VersionData.getRelease().minor()));
    cmfEM.persistCluster(cluster);
    mrService = new DbService(cluster, "mr1", "MAPREDUCE");
    cmfEM.persistService(mrService);
    service = new DbService(cluster, "hdfs1", "HDFS");
    cmfEM.persistService(service);
    // The call receives the DFS_CONNECTOR param together with both the HDFS and MapReduce
    // services, and nulls for its remaining arguments.
    sdp.getOperationsManager().setConfig(
        cmfEM, (ParamSpec) MapReduceParams.DFS_CONNECTOR, service, mrService, null, null,
        null, null);
    hosts = cmfEM.findAllHosts();
    DbRole role = DbTestUtils.createRole("jt1", hosts.get(0),
        MapReduceServiceHandler.RoleNames.JOBTRACKER.name(), mrService);
    mrService.addRole(role);

    // Gateway config groups are created on both services in addition to the role-specific groups.
    mrService.getOrCreateRoleConfigGroup("GATEWAY");
    nnRole = DbTestUtils.createRole("nn1", hosts.get(0),
        HdfsServiceHandler.RoleNames.NAMENODE.name(), service);
    dnRole = DbTestUtils.createRole("dn1", hosts.get(0),
        HdfsServiceHandler.RoleNames.DATANODE.name(), service);
    snRole = DbTestUtils.createRole("snn1", hosts.get(0),
        HdfsServiceHandler.RoleNames.SECONDARYNAMENODE.name(), service);
    DbRole httpfs = DbTestUtils.createRole("httpfs1",
        hosts.get(0), HdfsServiceHandler.RoleNames.HTTPFS.name(), service);
    service.addRole(nnRole);
    service.addRole(dnRole);
    service.addRole(snRole);
    service.addRole(httpfs);
    service.getOrCreateRoleConfigGroup("GATEWAY");

    // Each directory config is scoped to the single config group of its role type, so it applies
    // to that role type rather than service-wide.
    service.addConfig(new DbConfig(service,
        service.getSingleRoleConfigGroup(
            HdfsServiceHandler.RoleNames.SECONDARYNAMENODE.name()),
        HdfsParams.FS_CHECKPOINT_DIR_LIST.getTemplateName(),
        "/foo/checkpoint"));
    service.addConfig(new DbConfig(service,
        service.getSingleRoleConfigGroup(
            HdfsServiceHandler.RoleNames.NAMENODE.name()),
        HdfsParams.DFS_NAME_DIR_LIST.getTemplateName(),
        "/foo/namedir"));
    service.addConfig(new DbConfig(service,
        service.getSingleRoleConfigGroup(
            HdfsServiceHandler.RoleNames.DATANODE.name()),
        HdfsParams.DFS_DATA_DIR_LIST.getTemplateName(),
        "/foo/datadir"));
  }

  @Test
  public void testAwsCred() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
          @Override
          public void run (CmfEntityManager cmfEM) {
            setupTest(cmfEM);

            // Same AWS account as createArgs, persisted after setupTest so the generated config
            // has both the HDFS service and credentials.
            DbExternalAccount account = new DbExternalAccount();
            account.setName("accountName1");
            account.setDisplayName("foo");
            account.setCreatedInstant(Instant.now());
            account.setLastModifiedInstant(Instant.now());
            account.setType(DbExternalAccountType.AWS_ACCESS_KEY_AUTH);

            DbConfig config = new DbConfig(account,
                ExternalAccountParams.AWS_ACCESS_KEY.getTemplateName(),
                "accesskey1");
            DbConfig config2 = new DbConfig(account,
                ExternalAccountParams.AWS_SECRET_KEY.getTemplateName(),
                "secretkey1");
            account.addConfig(config);
            account.addConfig(config2);
            cmfEM.persistEntity(account);

            Map<String, String> env = Maps.newHashMap();
            Map<String, Map<String, String>> configs = Maps.newHashMap();
            
            // env and configs are empty maps passed in; env is read afterwards for the credential
            // store password, and the return value is the zip of client config files.
            byte[] result = CommandUtils.buildClientConfigBytes(sdp, 
                cmfEM, service, "/", account, env, configs);
            Assert.assertNotNull(result);

            // Test that core-site.xml has no secrets and that
            // the credential store does.
            char[] jceksPassword = env.get("HADOOP_CREDSTORE_PASSWORD").toCharArray();
            try {
              // Check core-site.xml.
              String coreSite = new String(ZipUtil.unzipFileByName(result, "/core-site.xml"));
              Assert.assertNotNull(coreSite);
              Assert.assertFalse(coreSite.contains("accesskey1"));
              Assert.assertFalse(coreSite.contains("secretkey1"));
              
              // Read and check credentials in credential store.
              CredentialProviderConfigTransform cpct =
                  new CredentialProviderConfigTransform("password", "jceks");
              byte[] jceksFile = ZipUtil.unzipFileByName(result,
                  cpct.keyStoreFileName);
              Assert.assertTrue(jceksFile.length > 0);
              InputStream is = new ByteArrayInputStream(jceksFile);
              KeyStore keyStore = KeyStore.getInstance("jceks");
              // The store must open with the password taken from env; a wrong password makes load
              // throw IOException.
              keyStore.load(is, jceksPassword);
              
              // Keys are stored under the Hadoop S3A property names, and getEncoded yields the raw
              // bytes of the original value.
              SecretKeySpec key = (SecretKeySpec) keyStore.getKey("fs.s3a.access.key", jceksPassword);
              Assert.assertEquals("accesskey1", new String(key.getEncoded()));
              key = (SecretKeySpec) keyStore.getKey("fs.s3a.secret.key", jceksPassword);
              Assert.assertEquals("secretkey1", new String(key.getEncoded()));
            } catch (KeyStoreException e) {
              // Every checked exception from keystore handling is rethrown unchecked, so any
              // failure aborts the test with its cause attached.
              throw new RuntimeException(e);
            } catch (CertificateException e) {
              throw new RuntimeException(e);
            } catch (NoSuchAlgorithmException e) {
              throw new RuntimeException(e);
            } catch (IOException e) {
              throw new RuntimeException(e);
            } catch (UnrecoverableKeyException e) {
              throw new RuntimeException(e);
            }
          }      
        }
    );    
  }
}
