/*
 * Tests getOzoneS3GatewayInfo for each cluster state: no Ozone service and a stopped Ozone manager
 * both return null, a running manager with no S3 gateway throws InternalServerErrorException, and
 * a running manager with a gateway returns credentials, a REST URL and a bucket URI with security
 * off or on. Helper methods build the cluster, host, service and roles inside transactions.
 * mockOzoneParams replaces the inherited sdp field with a spy whose handlers return mocked config
 * values and points the singleton DAO factory's cluster manager at it. mockCommand makes the
 * command DAO return a finished command. Tests that replace sdp restore it, then empty the
 * database.
 */
package com.wellerix.api.v41.impl;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.dao.ClusterManagerDao;
import com.wellerix.api.dao.CommandManagerDao;
import com.wellerix.api.dao.impl.ClusterManagerDaoImpl;
import com.wellerix.api.dao.impl.ScmDAOFactory;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiOzoneS3GatewayInfo;
import com.wellerix.api.v41.ClustersResourceV41;
import com.wellerix.cmf.model.ConfigValueProvider;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ConfigSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.csd.components.FirstPartyCsdServiceTypes;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.util.EntityManagerFactoryHelper;

import java.util.Date;
import java.util.List;

import javax.ws.rs.InternalServerErrorException;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class ClustersResourceV41Test extends ApiBaseTest {

  /**
   * Every test shares this static proxy to the v41 clusters resource.
   */
  public static final ClustersResourceV41 clustersResource =
      getRootProxy().getRootV41().getClustersResource();

  @Test
  public void testGetOzoneS3InfoNoOzone() {

    // Set up a cluster without Ozone.
    runInTransaction((cmfEM) -> {
      DbCluster cluster = new DbCluster("cluster1", CdhReleases.LATEST_CDH_RELEASE);
      cmfEM.persistCluster(cluster);
    });

    ApiOzoneS3GatewayInfo result =
        clustersResource.getOzoneS3GatewayInfo("cluster1", "foo");

    // A cluster with no Ozone service gives a null result, not an error.
    Assert.assertEquals(null, result);

    EntityManagerFactoryHelper.cleanDatabase();
  }

  @Test
  public void testGetOzoneS3InfoOzoneNotRunning() {
    String clusterName = "cluster1";
    String hostname = "host1";
    String ozoneName = "ozone1";

    String omName = "om1";

    // Set up a cluster without an Ozone service Manager running.
    runInTransaction((cmfEM) -> {
      createClusterWithOzone(cmfEM, clusterName, hostname, ozoneName);
      addOm(cmfEM, hostname, ozoneName, omName);
      // Make sure the Ozone service manager is STOPPED
      cmfEM.findRoleByName(omName).setConfiguredStatusEnum(RoleState.STOPPED);
    });

    ApiOzoneS3GatewayInfo result =
        clustersResource.getOzoneS3GatewayInfo("cluster1", "foo");

    Assert.assertEquals(null, result);

    EntityManagerFactoryHelper.cleanDatabase();
  }

  /**
   * The expected exception ends the test, so the cleanup sits in finally, where it runs even when
   * the call throws.
   */
  @Test(expected = InternalServerErrorException.class)
  public void testGetOzoneS3InfoMissingS3Gateway() {
    String clusterName = "cluster1";
    String hostname = "host1";
    String ozoneName = "ozone1";

    String omName = "om1";

    // Set up a cluster with Ozone service Manager running, but no S3 Gateway.
    runInTransaction((cmfEM) -> {
      createClusterWithOzone(cmfEM, clusterName, hostname, ozoneName);
      addOm(cmfEM, hostname, ozoneName, omName);
      // Make sure the Ozone service manager is RUNNING
      cmfEM.findRoleByName(omName).setConfiguredStatusEnum(RoleState.RUNNING);
    });


    try {
      clustersResource.getOzoneS3GatewayInfo("cluster1", "foo");
    } finally {
      EntityManagerFactoryHelper.cleanDatabase();
    }
  }

  @Test
  public void testGetOzoneS3InfoNoSecurity() throws ParamParseException {
    String clusterName = "cluster1";
    String hostname = "host1";
    String ozoneName = "ozone1";

    String omName = "om1";
    String s3gName = "s3g1";

    // Set up a cluster with Ozone service Manager running.
    runInTransaction((cmfEM) -> {
      createClusterWithOzone(cmfEM, clusterName, hostname, ozoneName);
      addOm(cmfEM, hostname, ozoneName, omName);
      // Make sure the Ozone service manager is RUNNING
      cmfEM.findRoleByName(omName).setConfiguredStatusEnum(RoleState.RUNNING);
    });

    runInTransaction((cmfEM) -> {
      addS3G(cmfEM, hostname, ozoneName, s3gName);
    });

    long port = 1234;
    String ozoneId = "ozone1";
    // mockOzoneParams reassigns the shared sdp field to a spy, so the real provider is kept here
    // and put back at the end for the tests that follow.
    ServiceDataProvider realSdp = sdp;
    mockOzoneParams(false, port, ozoneId);


    // With security disabled the test expects the value "00000" for both key and secret, so this
    // command needs no stored result data.
    mockCommand(1);

    String bucketName = "foo";
    ApiOzoneS3GatewayInfo info =
        clustersResource.getOzoneS3GatewayInfo("cluster1", bucketName);

    Assert.assertEquals("00000", info.getAwsAccessKey());
    Assert.assertEquals("00000", info.getAwsSecret());
    Assert.assertEquals(String.format("http://%s:%d", hostname, port),
        info.getRestUrl());
    Assert.assertEquals(String.format("o3://%s/s3v/%s", ozoneId, bucketName),
        info.getBucket());

    sdp = realSdp;
    EntityManagerFactoryHelper.cleanDatabase();
  }

  @Test
  public void testGetOzoneS3InfoWithSecurity() throws ParamParseException {
    String clusterName = "cluster1";
    String hostname = "host1";
    String ozoneName = "ozone1";

    String omName = "om1";
    String s3gName = "s3g1";
    // Set up a cluster with Ozone service Manager running.
    runInTransaction((cmfEM) -> {
      createClusterWithOzone(cmfEM, clusterName, hostname, ozoneName);
      addOm(cmfEM, hostname, ozoneName, omName);
      // Make sure the Ozone service manager is RUNNING
      cmfEM.findRoleByName(omName).setConfiguredStatusEnum(RoleState.RUNNING);
    });

    runInTransaction((cmfEM) -> {
      addS3G(cmfEM, hostname, ozoneName, s3gName);
    });

    long port = 1234;
    String ozoneId = "ozone1";
    ServiceDataProvider realSdp = sdp;
    mockOzoneParams(true, port, ozoneId);

    // The result data holds one key=value pair per line, and the asserts below expect the resource
    // to parse the access key and secret from these lines.
    String resultData =
        "awsAccessKey=foo/host1@REALM.EXAMPLE\nawsSecret=12345";
    runInTransaction((cmfEM) -> {
      DbCluster cluster = cmfEM.findClusterByName(clusterName);
      DbService ozone = cmfEM.findServiceByName(ozoneName);
      DbRole s3g = cmfEM.findRoleByName(s3gName);
      DbHost host = cmfEM.findHostByHostName(hostname);
      // A finished, successful command row holds the credentials; its generated id is then looked
      // up and passed to mockCommand, so the resource reads the result data from this row.
      DbCommand command =
          new DbCommand(cluster, ozone, s3g, host, "getOzoneCredentials");
      command.setActive(false);
      command.setSuccess(true);
      command.setResultData(resultData.getBytes());
      cmfEM.persistCommand(command);
      long commandId =
          cmfEM.findCommandsByName("getOzoneCredentials").get(0).getId();
      mockCommand(commandId);
    });

    String bucketName = "foo";
    ApiOzoneS3GatewayInfo info =
        clustersResource.getOzoneS3GatewayInfo("cluster1", bucketName);

    Assert.assertEquals("foo/host1@REALM.EXAMPLE", info.getAwsAccessKey());
    Assert.assertEquals("12345", info.getAwsSecret());
    Assert.assertEquals(String.format("http://%s:%d", hostname, port),
        info.getRestUrl());
    Assert.assertEquals(String.format("o3://%s/s3v/%s", ozoneId, bucketName),
        info.getBucket());
    // The credentials read are reaped from the stored command.
    runInRollbackAndReadOnlyTransaction((cmfEM) -> Assert.assertTrue(
        cmfEM.findCommandsByName("getOzoneCredentials").get(0).isResultDataReaped()));

    sdp = realSdp;
    EntityManagerFactoryHelper.cleanDatabase();
  }

  /**
   * Persists a cluster, a host with a fixed address and rack, and a service of type OZONE, all in
   * the caller's transaction.
   */
  private void createClusterWithOzone(CmfEntityManager cmfEM, String clusterName,
      String hostname, String ozoneName) {
    DbCluster cluster = new DbCluster(clusterName, CdhReleases.LATEST_CDH_RELEASE);
    cmfEM.persistCluster(cluster);
    DbHost host = new DbHost(hostname, hostname, "0.0.0.0", "/foo");
    cmfEM.persistHost(host);
    DbService ozone = new DbService(cluster, ozoneName, "OZONE");
    cmfEM.persistService(ozone);
  }

  /**
   * Creates an OZONE_MANAGER role config group bound to the named service, then adds the new role
   * to both the host and the group before persisting it.
   */
  private void addOm(CmfEntityManager cmfEM, String hostname, String ozoneName,
      String roleName) {
    DbRoleConfigGroup rcg =
        new DbRoleConfigGroup("OZONE_MANAGER", "omRgc");
    rcg.setService(cmfEM.findServiceByName(ozoneName));
    cmfEM.persistRoleConfigGroup(rcg);
    DbRole om = new DbRole(roleName, "OZONE_MANAGER");
    cmfEM.findHostByHostName(hostname).addRole(om);
    rcg.addRole(om);
    cmfEM.persistRole(om);
  }

  /**
   * Same shape as addOm, but with the S3_GATEWAY role type and group name.
   */
  private void addS3G(CmfEntityManager cmfEM, String hostname, String ozoneName,
      String roleName) {
    DbRoleConfigGroup rcg =
        new DbRoleConfigGroup("S3_GATEWAY", "s3gRgc");
    rcg.setService(cmfEM.findServiceByName(ozoneName));
    cmfEM.persistRoleConfigGroup(rcg);
    DbRole om = new DbRole(roleName, "S3_GATEWAY");
    cmfEM.findHostByHostName(hostname).addRole(om);
    rcg.addRole(om);
    cmfEM.persistRole(om);
  }

  /**
   * Every service handler and role handler from the spied registry returns one mocked ConfigSpec.
   * Its service id, S3 gateway HTTP port and security flag params each return a fixed value for
   * any role. doReturn is used so that stubbing the spies does not call their real methods.
   */
  private void mockOzoneParams(boolean securityEnabled, long port,
      String serviceId) throws ParamParseException {
    sdp = Mockito.spy(sdp);
    ServiceHandlerRegistry shr = Mockito.spy(sdp.getServiceHandlerRegistry());
    Mockito.doReturn(shr).when(sdp).getServiceHandlerRegistry();
    ServiceHandler sh = Mockito.mock(ServiceHandler.class);
    Mockito.doReturn(sh).when(shr).get(Mockito.any(DbService.class));
    RoleHandler rh = Mockito.mock(RoleHandler.class);
    Mockito.doReturn(rh).when(shr).getRoleHandler(Mockito.any(DbRole.class));
    ConfigSpec spec = Mockito.mock(ConfigSpec.class);
    Mockito.doReturn(spec).when(sh).getConfigSpec();
    Mockito.doReturn(spec).when(rh).getConfigSpec();
    ParamSpec<String> idParam = Mockito.mock(ParamSpec.class);
    Mockito.doReturn(idParam).when(spec)
        .getParam(FirstPartyCsdServiceTypes.RoleTypes.OZONE_SERVICE_ID);
    // The ConfigValueProvider cast picks the extract overload, and any(DbRole.class) matches
    // whichever role the resource passes in.
    Mockito.doReturn(serviceId).when(idParam)
        .extract((ConfigValueProvider) Mockito.any(DbRole.class));
    ParamSpec<Long> portParam = Mockito.mock(ParamSpec.class);
    Mockito.doReturn(portParam).when(spec)
        .getParam(FirstPartyCsdServiceTypes.RoleTypes.OZONE_S3G_HTTP_PORT);
    Mockito.doReturn(port).when(portParam)
        .extract((ConfigValueProvider) Mockito.any(DbRole.class));
    ParamSpec<Boolean> securityParam = Mockito.mock(ParamSpec.class);
    Mockito.doReturn(securityParam).when(spec)
        .getParam(FirstPartyCsdServiceTypes.RoleTypes.OZONE_SECURITY_ENABLED);
    Mockito.doReturn(securityEnabled).when(securityParam)
        .extract((ConfigValueProvider) Mockito.any(DbRole.class));

    // Stubbing newClusterManager with when(daoFactory) works only if the singleton is a Mockito
    // mock or spy; the new cluster manager proxy wraps the spied sdp, so the resource sees the
    // mocked config.
    ScmDAOFactory daoFactory = ScmDAOFactory.getSingleton();
    Mockito.doReturn((ClusterManagerDao) (new ClusterManagerDaoImpl(daoFactory,
        daoImplUtils)).createProxy(sdp)).when(daoFactory).newClusterManager();
  }

  /**
   * Any issueRoleCommand call returns a command that is already finished and successful, with the
   * given id and an epoch start time, so no real role command is issued.
   */
  private void mockCommand(long commandId) {
    ScmDAOFactory daoFactory = ScmDAOFactory.getSingleton();
    CommandManagerDao mockCommandDao = Mockito.mock(CommandManagerDao.class);
    ApiCommand mockCommand = new ApiCommand();
    mockCommand.setId(commandId);
    mockCommand.setName("getOzoneCredentials");
    mockCommand.setActive(false);
    mockCommand.setSuccess(true);
    mockCommand.setStartTime(new Date(0));
    Mockito.doReturn(mockCommand).when(mockCommandDao).issueRoleCommand(
        Mockito.anyString(), Mockito.anyString(), Mockito.anyString(),
        Mockito.anyString(), (List) Mockito.any());
    Mockito.doReturn(mockCommandDao).when(daoFactory).newCommandManager();
  }
}
