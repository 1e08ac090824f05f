/*
 * Builds Mockito mocks shared by the command-flow tests. A ServiceDataProvider is wired so that
 * each getter returns its own mock collaborator, and a CmdWorkCtx hands out a mock entity manager,
 * that provider and a ConfigHelper. Entity and process mocks get ids from one static Random, and
 * WorkOutput mocks stand for an output that is still waiting or one that has finished with a given
 * type. Because the Random is shared, the ids a test sees depend on how many ids were drawn before
 * it in the same JVM.
 */
package com.wellerix.cmf.command.flow;

import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.mockito.Mockito.withSettings;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbProcessHeartbeat;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.EntityType;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.ProcessStatus;
import com.wellerix.cmf.service.HostHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.components.ConfigHelper;
import com.wellerix.cmf.service.components.ProcessHelper;
import com.wellerix.cmf.service.config.components.ProcessStalenessDetector;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.service.upgrade.AutoUpgradeHandlerRegistry;
import com.wellerix.cmf.service.upgrade.UpgradeHandlerRegistry;
import com.wellerix.server.cmf.FeatureManager;
import com.wellerix.server.cmf.HeartbeatRequester;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.cmf.components.EmbeddedDbManager;

import java.util.Random;

import javax.persistence.EntityManagerFactory;

public class MockUtil {

  /**
   * The fixed seed makes the id sequence repeat from run to run, but every helper that draws an id
   * advances the same generator.
   */
  private static final Random R = new Random(123);

  /**
   * The registry mock returns a HostHandler mock, so a test can stub host health through the chain
   * getServiceHandlerRegistry().getHostHandler(), as ProcWaitOutputTest does.
   */
  public static ServiceDataProvider mockSdp() {
    ServiceHandlerRegistry shr = mock(ServiceHandlerRegistry.class);
    HostHandler hh = mock(HostHandler.class);
    when(shr.getHostHandler()).thenReturn(hh);
    return mockSdpWith(shr);
  }

  /**
   * stubOnly makes Mockito skip recording calls on the provider, so verify cannot be used on it,
   * though the collaborator mocks it returns can still be verified. Getters not stubbed here, such
   * as getConfigHelper, return Mockito's default of null until a caller stubs them.
   */
  public static ServiceDataProvider mockSdpWith(ServiceHandlerRegistry shr) {
    ServiceDataProvider sdp =
        mock(ServiceDataProvider.class, withSettings().stubOnly());
    OperationsManager om = mock(OperationsManager.class);
    FeatureManager fm = mock(FeatureManager.class);
    EmbeddedDbManager edm = mock(EmbeddedDbManager.class);
    ProcessHelper ph = mock(ProcessHelper.class);
    HeartbeatRequester hbr = mock(HeartbeatRequester.class);
    EntityManagerFactory emf = mock(EntityManagerFactory.class);
    AutoUpgradeHandlerRegistry auhr = mock(AutoUpgradeHandlerRegistry.class);
    UpgradeHandlerRegistry uhr = mock(UpgradeHandlerRegistry.class);
    ScmParamTrackerStore scmStore = mock(ScmParamTrackerStore.class);
    ProcessStalenessDetector psd = mock(ProcessStalenessDetector.class);

    when(sdp.getServiceHandlerRegistry()).thenReturn(shr);
    when(sdp.getOperationsManager()).thenReturn(om);
    when(sdp.getFeatureManager()).thenReturn(fm);
    when(sdp.getEmbeddedDbManager()).thenReturn(edm);
    when(sdp.getProcessHelper()).thenReturn(ph);
    when(sdp.getHeartbeatRequester()).thenReturn(hbr);
    when(sdp.getEntityManagerFactory()).thenReturn(emf);
    when(sdp.getAutoUpgradeHandlerRegistry()).thenReturn(auhr);
    when(sdp.getUpgradeHandlerRegistry()).thenReturn(uhr);
    when(sdp.getScmParamTrackerStore()).thenReturn(scmStore);
    when(sdp.getProcessStalenessDetector()).thenReturn(psd);
    return sdp;
  }

  /**
   * Each call builds a new context, entity manager and provider, so tests that keep one ctx field
   * share these mocks for the whole test.
   */
  public static CmdWorkCtx mockCmdWorkCtx() {
    CmdWorkCtx ctx = mock(CmdWorkCtx.class);
    CmfEntityManager em = mock(CmfEntityManager.class);
    when(ctx.getCmfEM()).thenReturn(em);
    ServiceDataProvider sdp = mockSdp();
    when(ctx.getServiceDataProvider()).thenReturn(sdp);
    ConfigHelper configHelper = mockConfigHelper();
    // The ConfigHelper is stubbed on the provider created just above, so it is reachable only
    // while ctx still returns that provider.
    when(sdp.getConfigHelper()).thenReturn(configHelper);
    return ctx;
  }

  public static ConfigHelper mockConfigHelper() {
    return mock(ConfigHelper.class);
  }

  /**
   * Entity mocks pair a fresh random id with the matching EntityType.
   */
  public static DbRole mockRole() {
    DbRole role = mock(DbRole.class);
    when(role.getId()).thenReturn(R.nextLong());
    when(role.getEntityType()).thenReturn(EntityType.ROLE);
    return role;
  }

  public static DbHost mockHost() {
    DbHost host = mock(DbHost.class);
    when(host.getId()).thenReturn(R.nextLong());
    when(host.getEntityType()).thenReturn(EntityType.HOST);
    return host;
  }

  public static DbCluster mockCluster() {
    DbCluster cluster = mock(DbCluster.class);
    when(cluster.getId()).thenReturn(R.nextLong());
    when(cluster.getEntityType()).thenReturn(EntityType.CLUSTER);
    return cluster;
  }

  public static DbService mockService() {
    DbService svc = mock(DbService.class);
    when(svc.getId()).thenReturn(R.nextLong());
    when(svc.getEntityType()).thenReturn(EntityType.SERVICE);
    return svc;
  }

  public static DbCommand mockCmd(boolean active, boolean success) {
    return mockCmd(active, success, R.nextLong());
  }

  /**
   * The id is returned exactly as given, including null.
   */
  public static DbCommand mockCmd(boolean active, boolean success, Long id) {
    DbCommand cmd = mock(DbCommand.class);
    when(cmd.getId()).thenReturn(id);
    when(cmd.isActive()).thenReturn(active);
    when(cmd.isSuccess()).thenReturn(success);
    return cmd;
  }

  /**
   * This overload draws one id for the process, and mockHost inside the three-argument overload
   * draws another, so it advances the shared generator twice.
   */
  public static DbProcess mockProc(String status, int exitCode) {
    return mockProc(status, exitCode, R.nextLong());
  }

  /**
   * The status and exit code go into a real ProcessStatus held by a mocked heartbeat. Every
   * process made here reports itself as one-off and sits on its own new host mock.
   */
  public static DbProcess mockProc(String status, int exitCode, Long id) {
    DbProcessHeartbeat hb = mock(DbProcessHeartbeat.class);
    ProcessStatus ps = new ProcessStatus();
    ps.setStatus(status);
    ps.setExitCode(exitCode);
    when(hb.getStatus()).thenReturn(ps);

    DbHost host = mockHost();

    DbProcess mock = mock(DbProcess.class);
    when(mock.getId()).thenReturn(id);
    doReturn(EntityType.PROCESS).when(mock).getEntityType();
    when(mock.isOneOff()).thenReturn(true);
    when(mock.getProcessHeartbeat()).thenReturn(hb);
    when(mock.getHost()).thenReturn(host);
    return mock;
  }

  public static WorkOutput mockWaitOutput() {
    WorkOutput wait = mock(WorkOutput.class);
    when(wait.inWait()).thenReturn(true);
    // Reading the type while the output is waiting throws, so a test fails loudly if code asks for
    // a result too early.
    doThrow(new RuntimeException("Still in wait")).when(wait).getType();
    return wait;
  }

  public static WorkOutput mockWorkOutput(WorkOutputType outputType) {
    WorkOutput out = mock(WorkOutput.class);
    when(out.inWait()).thenReturn(false);
    when(out.getType()).thenReturn(outputType);
    return out;
  }
}
