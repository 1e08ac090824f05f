/*
 * Tests that the replication history archiver writes a history file per schedule, plus listing and
 * status files for some commands, against a persisted cluster holding an HDFS and a MAPREDUCE
 * service. The static setup points the DAO factory at a spied data provider, builds mocks for the
 * DistCp log fetcher and the replications resource, then persists the model entities in one
 * transaction. The single test subclasses the archiver to inject those mocks and a stub writer,
 * runs it once, and checks which files exist on disk.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.dao.impl.ScmDAOFactory;
import com.wellerix.api.model.ApiReplicationCommand;
import com.wellerix.api.model.ApiReplicationSchedule;
import com.wellerix.api.model.ApiReplicationScheduleList;
import com.wellerix.api.v11.ReplicationsResourceV11;
import com.wellerix.api.v11.impl.ServicesResourceV11Impl;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.HostStatus;
import com.wellerix.cmf.scheduler.ScheduleManager;
import com.wellerix.cmf.scheduler.components.CmfSchedulerImpl;
import com.wellerix.cmf.scheduler.components.ScheduleManagerImpl;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.hdfs.DistCpLogFetcher;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.distcp.avro.CopyStatus;
import com.wellerix.enterprise.distcp.avro.FileCopyStatus;
import com.wellerix.enterprise.distcp.avro.InputPath;
import com.wellerix.enterprise.distcp.avro.PathType;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.Mockito;

public class ReplicationHistoryArchiverTest extends ApiBaseTest {
  private static final String CLUSTER_NAME = "myClusterName";
  private static final String HOST = "myHostName";
  private static final int PORT = 54321;
  private static final String HDFS_SERVICE_NAME = "myHdfsServiceName";
  private static final String HDFS_SERVICE_TYPE = "HDFS";
  private static final String MR_SERVICE_NAME = "myMrServiceName";
  private static final String MR_SERVICE_TYPE = "MAPREDUCE";
  private static final String USER_PASSWORD_HASH = "a1b2c3";
  /**
   * Used both as the mock schedule's id and as the prefix of every expected archive file name.
   */
  private static final Long SCHEDULE_ID = 1L;

  /**
   * Static because the static setup creates the mocks and the test's anonymous archiver returns
   * them.
   */
  private static DistCpLogFetcher mockFetcher;
  private static ReplicationsResourceV11 mockRepResource;

  @BeforeClass
  public static void setupDao() throws IOException {
    // A real schedule manager built from the shared provider's parts; the spy below hands it out.
    ScheduleManager schManager = new ScheduleManagerImpl(
        sdp.getOperationsManager(),
        sdp.getEntityManagerFactory(),
        new CmfSchedulerImpl());

    // A spy keeps every other provider call on the real object and replaces only
    // getScheduleManager.
    ServiceDataProvider spy = Mockito.spy(sdp);
    Mockito.when(spy.getScheduleManager())
        .thenReturn(schManager);

    // The DAO singleton gets the spy, so DAO code that asks for the schedule manager receives the
    // one built above.
    ScmDAOFactory.getSingleton().initialize(spy);

    mockFetcher = Mockito.mock(DistCpLogFetcher.class);
    try {
      ArrayList<InputPath> pathList = new ArrayList<>();
      InputPath inputPath = new InputPath();
      // Avro records are filled by field position, so the indexes must follow the record schema's
      // field order.
      inputPath.put(0, "path");
      inputPath.put(1, PathType.FILE);
      inputPath.put(2, 4L);
      pathList.add(inputPath);

      // The stub matches only the arguments 0L and 1000; a call with any other offset or count
      // gets Mockito's default answer instead of this one-entry list.
      Mockito
          .when(mockFetcher.readListing(0L, 1000))
          .thenReturn(pathList);

      ArrayList<FileCopyStatus> statusList = new ArrayList<>();
      FileCopyStatus status = new FileCopyStatus();
      status.put(0, "path");
      status.put(1, CopyStatus.SKIPPED);
      status.put(2, "message");
      statusList.add(status);

      Mockito
          .when(mockFetcher.readStatus(0L, 1000))
          .thenReturn(statusList);
    } catch (IOException e) {
      throw e;
    }


    List<ApiReplicationCommand> apiReplicationCommands = Lists.newLinkedList();
    // Builds ten commands with ids 9 down to 0; even ids report success, so ids 1, 3, 5, 7 and 9
    // are the failed ones the test later expects listing and status files for.
    for (int i = 9; i >= 0; i--) {
      ApiReplicationCommand mockApiCommand = Mockito.mock(ApiReplicationCommand.class);
      Mockito.when(mockApiCommand.getId()).thenReturn((long) i);
      Mockito.when(mockApiCommand.getSuccess()).thenReturn(i % 2 == 0);
      apiReplicationCommands.add(mockApiCommand);
    }

    ApiReplicationSchedule mockApiSchedule = Mockito.mock(ApiReplicationSchedule.class);
    Mockito.when(mockApiSchedule.getHistory()).thenReturn(apiReplicationCommands);
    Mockito.when(mockApiSchedule.getId()).thenReturn(SCHEDULE_ID);

    ApiReplicationScheduleList apiSchedules = new ApiReplicationScheduleList();
    apiSchedules.add(mockApiSchedule);

    mockRepResource = Mockito.mock(ReplicationsResourceV11.class);
    // The stub matches only when the archiver passes REPLICATION_LIMITS; any other argument yields
    // Mockito's default answer.
    Mockito.when(mockRepResource
        .readSchedules(ReplicationHistoryArchiver.REPLICATION_LIMITS))
        .thenReturn(apiSchedules);

    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // The host config container is persisted first because the host below references it.
        DbConfigContainer container =
            cmfEM.getHostsConfigProvider().getConfigContainer();
        cmfEM.persistConfigContainer(container);

        HostStatus status = new HostStatus();
        status.setAgentUrl("foobar:" + PORT + "/");
        DbHostHeartbeat heartbeat = new DbHostHeartbeat();
        heartbeat.setHostStatus(status);

        DbCluster cluster = new DbCluster(CLUSTER_NAME, CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);
        cmfEM.persistCluster(cluster);

        DbHost host = new DbHost(HOST, HOST, "1.2.3.4", "/default");
        host.setConfigContainer(container);
        cmfEM.persistHost(host);
        // The host is persisted again once its heartbeat, carrying the agent URL with PORT, has
        // been attached.
        host.setHeartbeat(heartbeat);
        cmfEM.persistHost(host);

        DbService hdfs = new DbService(cluster, HDFS_SERVICE_NAME, HDFS_SERVICE_TYPE);
        cmfEM.persistService(hdfs);

        DbService mr = new DbService(cluster, MR_SERVICE_NAME, MR_SERVICE_TYPE);
        cmfEM.persistService(mr);

        DbUser user = new DbUser("test", USER_PASSWORD_HASH, 1L);
        cmfEM.persistUser(user);

        // generate the hdfs role config groups
        DbRoleConfigGroup gwGroup = new DbRoleConfigGroup("GATEWAY", "gwGroup");
        gwGroup.setService(hdfs);
        cmfEM.persistRoleConfigGroup(gwGroup);

        DbRole gwRole = new DbRole("gw1", "GATEWAY");
        gwRole.setService(hdfs);
        gwRole.setHost(host);
        gwRole.setRoleConfigGroup(gwGroup);

        gwRole.setConfiguredStatusEnum(RoleState.RUNNING);
        cmfEM.persistRole(gwRole);

        DbRoleConfigGroup nnGroup = new DbRoleConfigGroup("NAMENODE", "nnGroup");
        nnGroup.setService(hdfs);
        cmfEM.persistRoleConfigGroup(nnGroup);

        DbRole nnRole = new DbRole("nn1", "NAMENODE");
        nnRole.setService(hdfs);
        nnRole.setHost(host);
        nnRole.setRoleConfigGroup(gwGroup);
        nnRole.setConfiguredStatusEnum(RoleState.RUNNING);
        cmfEM.persistRole(nnRole);

        // The groups and roles are also added to the service's in-memory collections, so code
        // walking the service object sees them within this transaction.
        hdfs.addRoleConfigGroup(gwGroup);
        hdfs.addRoleConfigGroup(nnGroup);
        hdfs.addRole(nnRole);
        hdfs.addRole(gwRole);
      }
    });
  }

  @Test
  public void testArchiver() throws Exception {
    File archiveDir = null;
    try {
      archiveDir = Files.createTempDir();
      // The overridden hooks are package-private, which is why this test sits in the archiver's
      // package.
      ReplicationHistoryArchiver archiver = new ReplicationHistoryArchiver(archiveDir, emf, sdp) {
        @Override
        DistCpLogFetcher getDistCpLogFetcher(ServiceDataProvider sdp, DbCommand cmd) {
          return mockFetcher;
        }

        @Override
        ReplicationsResourceV11 getReplicationsResource(ServicesResourceV11Impl serviceResource, String serviceName) {
          return mockRepResource;
        }

        @Override
        public void addApiObjectToArchive(String filename, Object obj) throws JsonGenerationException, JsonMappingException, IOException {
          File outFile = new File(this.archiveDir, filename);
          // The file name carries the replication/cluster/service subdirectories, which must exist
          // before Jackson writes the file.
          outFile.getParentFile().mkdirs();
          API_MAPPER.writeValue(outFile, CLUSTER_NAME + HDFS_SERVICE_NAME + "HdfsReplicationCommand");
        }
      };

      archiver.archive();
      // Expected layout: replication/<cluster>/<service>/<scheduleId>-history.json, placed under
      // the HDFS service's name.
      File archive = new File(archiveDir, "replication/" + CLUSTER_NAME + "/" + HDFS_SERVICE_NAME + "/" + SCHEDULE_ID + "-history.json");

      Assert.assertTrue(archive.exists());
      String archiveContents = Files.toString(archive, Charsets.UTF_8);
      Assert.assertTrue(archiveContents.contains("HdfsReplicationCommand"));
      Assert.assertTrue(archiveContents.contains(CLUSTER_NAME));
      Assert.assertTrue(archiveContents.contains(HDFS_SERVICE_NAME));

      for (int i = 0; i < 10; i++) {
        archive = new File(archiveDir, "replication/" + CLUSTER_NAME + "/" + HDFS_SERVICE_NAME + "/" + SCHEDULE_ID + "-" + i + "-listing.json");
        // A file must exist exactly when i is odd: for i = 3 the command failed and a listing is
        // expected, for i = 4 it succeeded and none may exist.
        Assert.assertTrue(archive.exists() == (i % 2 != 0));
        archive = new File(archiveDir, "replication/" + CLUSTER_NAME + "/" + HDFS_SERVICE_NAME + "/" + SCHEDULE_ID + "-" + i + "-status.json");
        Assert.assertTrue(archive.exists() == (i % 2 != 0));
      }

    } finally {
      // Removes the temporary directory and everything the archiver wrote, even when an assertion
      // fails.
      TestUtils.deleteDirectory(archiveDir);
    }
  }

}
