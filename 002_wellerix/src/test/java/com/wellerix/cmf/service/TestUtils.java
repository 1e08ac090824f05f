/*
 * Static test helpers that build and change the persisted model (hosts, roles, processes,
 * heartbeats, commands) so tests can stage cluster states without real agents. Setup mostly goes
 * through interpretCli, which turns text commands built by the *String helpers into
 * client-protocol calls and fails on the first unsuccessful response. Process and host state is
 * faked by attaching heartbeats built by makeProcessHeartbeat and setHostCDHVersion to entities
 * held by a CmfEntityManager the caller owns. Other helpers assert on command-work trees,
 * validation results, JSON, properties and XML text, reach private fields by reflection, and
 * supply fixed HDFS listing, path and status objects.
 */
package com.wellerix.cmf.service;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.collect.Iterables.getOnlyElement;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.cmf.cdhclient.common.hdfs.DirectoryListing;
import com.wellerix.cmf.cdhclient.common.hdfs.FileStatus;
import com.wellerix.cmf.cdhclient.common.hdfs.FsPermission;
import com.wellerix.cmf.cdhclient.common.hdfs.Path;
import com.wellerix.cmf.cdhclient.common.hdfs.SnapshottableDirectoryStatus;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.work.CmdWorkRoleGetterById;
import com.wellerix.cmf.command.flow.work.CmdWorkRoleGetterByKey;
import com.wellerix.cmf.command.flow.work.CreateRoleCmdWork;
import com.wellerix.cmf.command.flow.work.DeleteKeytabCmdWork;
import com.wellerix.cmf.command.flow.work.DeleteRoleCmdWork;
import com.wellerix.cmf.command.flow.work.ExecClusterCmdWork;
import com.wellerix.cmf.command.flow.work.ExecGlobalCmdWork;
import com.wellerix.cmf.command.flow.work.ExecRoleCmdWork;
import com.wellerix.cmf.command.flow.work.ExecSvcCmdWork;
import com.wellerix.cmf.command.flow.work.OneOffRoleProcCmdWork;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.command.flow.work.SetConfigCmdWork;
import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.wellerix.cmf.model.DbClientConfig;
import com.wellerix.cmf.model.DbClientConfigHeartbeat;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbConfigContainerConfigProvider;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbProcessHeartbeat;
import com.wellerix.cmf.model.DbRelease;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbTestUtils;
import com.wellerix.cmf.model.Enums.CommandScope;
import com.wellerix.cmf.model.Enums.CommandState;
import com.wellerix.cmf.model.Enums.ConfigScope;
import com.wellerix.cmf.model.Enums.HostCDHVersion;
import com.wellerix.cmf.model.ProcessState;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.CDHVersion;
import com.wellerix.cmf.protocol.CMStatusCode;
import com.wellerix.cmf.protocol.ClientConfigStatus;
import com.wellerix.cmf.protocol.ComponentInfo;
import com.wellerix.cmf.protocol.ComponentInfoSource;
import com.wellerix.cmf.protocol.ProcessStatus;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.service.upgrade.UpgradeContext;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.parcel.ParcelHelpers;
import com.wellerix.parcel.ProductVersion;
import com.wellerix.server.cmf.ClientProtocolUtils;
import com.wellerix.server.cmf.clientprotocol.ClientProtocol;
import com.wellerix.server.cmf.clientprotocol.CommandResponse;
import com.wellerix.server.cmf.clientprotocol.components.ClientProtocolImpl;
import com.wellerix.server.cmf.node.ResourceFileTest;
import com.google.common.base.Function;
import com.google.common.base.Throwables;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.io.Files;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.persistence.EntityManagerFactory;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.hibernate.engine.spi.EntityKey;
import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Ignore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ReflectionUtils;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Utilities for some tests
 */
@Ignore
public class TestUtils { // NOPMD

  /**
   * Used only by deleteDirectory to report a directory that could not be removed.
   */
  private static final Logger LOG = LoggerFactory.getLogger(TestUtils.class);
  /**
   * Shared Jackson mapper that assertJsonEqual uses to parse both sides into trees.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper();

  /**
   * Maps an I18nKey to its key string; keysToMsgIds applies it so tests compare plain id sets.
   */
  private static final Function<I18nKey, String> KEY_TO_ID =
    new Function<I18nKey, String>() {
      @Override
      public String apply(I18nKey msg) {
        return msg.getKey();
      }
    };

  /**
   * Maps a MessageWithArgs to its messageId and drops the arguments, so msgsToMsgIds can compare
   * messages by id alone.
   */
  private static final Function<MessageWithArgs, String> MSG_TO_ID =
    new Function<MessageWithArgs, String>() {
      @Override
      public String apply(MessageWithArgs msg) {
        return msg.messageId;
      }
    };

  /**
   * Shortcut for the four-argument form with the process marked running.
   */
  public static DbProcess addProcessToHost(CmfEntityManager em, String hostId,
    Set<DbRelease> parcels) {
    return addProcessToHost(em, hostId, parcels, true);
  }

  public static DbProcess addProcessToHost(CmfEntityManager em, String hostId,
    Set<DbRelease> parcels, boolean running) {
    // The host must already exist; a missing id fails the assertion rather than producing a
    // process without a host.
    DbHost host = em.findHostByHostId(hostId);
    assertNotNull(host);
    DbProcess p = DbTestUtils.makeProcess(host, running);
    // The process is persisted before the heartbeat is built, because makeProcessHeartbeat reads
    // proc.getId() for the heartbeat's process id and pid.
    em.persistEntity(p);
    // Host processes get the given parcels as tags with empty required and optional tag lists,
    // unlike role processes, whose tag lists come from ParcelHelpers.
    p.setParcelTags(parcels, ImmutableList.of(),
      ImmutableList.of());
    setOrMakeProcessHeartbeat(p, parcels, running);
    return p;
  }

  public static DbProcess addProcessToRole(CmfEntityManager em, String roleName,
    Set<DbRelease> parcels) {
    // The role name doubles as the process name.
    return addProcessToRole(em, roleName, roleName, parcels, true);
  }

  public static DbProcess addProcessToRole(CmfEntityManager em, String roleName,
    String procName, Set<DbRelease> parcels) {
    return addProcessToRole(em, roleName, procName, parcels, true);
  }

  public static DbProcess addProcessToRole(CmfEntityManager em, String roleName,
    String procName, Set<DbRelease> parcels, boolean running) {
    DbRole role = em.findRoleByName(roleName);
    assertNotNull(role);
    DbProcess p = DbTestUtils.makeProcess(role, procName, running);
    em.persistEntity(p);
    // The parcel helpers fill in the required and optional parcel tags first, and the next line
    // passes them back together with the given parcels.
    ParcelHelpers.setParcelsForProcess(p);
    p.setParcelTags(parcels, p.getRequiredParcelTags(), p.getOptionalParcelTags());
    setOrMakeProcessHeartbeat(p, parcels, running);
    return p;
  }

  public static void setOrMakeProcessHeartbeat(DbProcess proc, Set<DbRelease> parcels,
    boolean running) {
    // Flattens releases into a product-to-version map; if two releases share a product, the one
    // iterated last wins, and HashSet iteration order is not fixed.
    Map<String, String> parcelMap = Maps.newHashMap();
    for (DbRelease release : parcels) {
      parcelMap.put(release.getProduct(), release.getVersion());
    }
    setOrMakeProcessHeartbeat(proc, parcelMap, running);
  }

  public static void setOrMakeProcessHeartbeatWithPV(DbProcess proc,
    Set<ProductVersion> parcels, boolean running) {
    // Same flattening as the DbRelease overload, taking product and version from the
    // ProductVersion fields.
    Map<String, String> parcelMap = Maps.newHashMap();
    for (ProductVersion pv : parcels) {
      parcelMap.put(pv.product, pv.version);
    }
    setOrMakeProcessHeartbeat(proc, parcelMap, running);
  }

  private static void setOrMakeProcessHeartbeat(DbProcess proc, Map<String, String> parcels,
    boolean running) {
    // Reuses an existing heartbeat and only rewrites its status string, so earlier fields such as
    // pid and exit code stay as they were; a new heartbeat is made only when none is attached.
    ProcessState state = running ? ProcessState.RUNNING : ProcessState.STOPPED;
    DbProcessHeartbeat phb = proc.getProcessHeartbeat();
    if (phb == null) {
      phb = makeProcessHeartbeat(proc, state);
      proc.setProcessHeartbeat(phb);
    } else {
      phb.getStatus().setStatus(state.toString());
    }
    // Runs on both paths, so the parcels in use always end up as the given map.
    phb.getStatus().setParcelsInUse(parcels);
  }

  public static DbProcessHeartbeat makeProcessHeartbeat(DbProcess proc,
    ProcessState state) {
    // Defaults the exit code to 0; the next overload adds STATUS_NONE as the status code.
    return makeProcessHeartbeat(proc, state, 0);
  }

  public static DbProcessHeartbeat makeProcessHeartbeat(
    DbProcess proc,
    ProcessState state,
    int exitCode) {
    return makeProcessHeartbeat(proc, state, exitCode, CMStatusCode.STATUS_NONE);
  }

  public static DbProcessHeartbeat makeProcessHeartbeat(
      DbProcess proc,
      ProcessState state,
      CMStatusCode statusCode) {
    // Pairs a custom status code with exit code 0.
    return makeProcessHeartbeat(proc, state, 0, statusCode);
  }

  public static DbProcessHeartbeat makeProcessHeartbeat(
    DbProcess proc,
    ProcessState state,
    int exitCode,
    CMStatusCode statusCode) {
    // Builds the agent-style status report with fixed name and empty output tails; only state,
    // exit code and status code vary.
    ProcessStatus ps = new ProcessStatus();
    ps.setName("foo");
    ps.setStdoutTail("");
    ps.setStderrTail("");
    ps.setStatus(state.toString());
    ps.setExitCode(exitCode);
    ps.setCmStatusCode(statusCode.name());

    // Only live states get a pid, derived from the database id plus 10000, so a process with id 5
    // reports pid 10005; EXITED, STOPPED and other states leave the pid unset.
    switch (state) {
      case STARTING:
      case RUNNING:
      case STOPPING:
        ps.setPid(proc.getId().intValue() + 10000);
        break;
    }
    DbProcessHeartbeat hb = new DbProcessHeartbeat();
    hb.setProcessId(proc.getId());
    hb.setStatus(ps);
    return hb;
  }

  public static DbClientConfigHeartbeat makeClientConfigHeartbeat(DbClientConfig cc,
      DbHost host, int exitCode) {
  // Client-config status copies the config's current generation, so the heartbeat describes the
  // deployed generation rather than an older one.
  ClientConfigStatus ccs = new ClientConfigStatus();
  ccs.setAltName("foo");
  ccs.setStdoutTail("");
  ccs.setStderrTail("");
  ccs.setExitCode(exitCode);
  ccs.setGeneration(cc.getGeneration());

  // The heartbeat is keyed by both the client config id and the host id, so each host gets its own
  // record.
  DbClientConfigHeartbeat hb = new DbClientConfigHeartbeat(cc.getId(), host.getId());
  hb.setStatus(ccs);
  return hb;
}

  /**
   * Sometimes you want to run a CLI command without passing in a revision message.
   */
  public static void interpretCli(ServiceDataProvider sdp, List<String> commands) {
    // A random UUID stands in for the revision message, so each call still gets a distinct one.
    interpretCli(sdp, UUID.randomUUID().toString(), commands);
  }

  /**
   * Interpret commands using the CLI interpreter.
   */
  public static void interpretCli(ServiceDataProvider sdp, String revisionMessage,
    List<String> commands) {
    // Builds a client-protocol implementation over the provider's registry, operations manager and
    // schedule manager, then executes the whole batch at once.
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    ClientProtocol impl = new ClientProtocolImpl(shr, sdp.getOperationsManager(),
        sdp.getScheduleManager());
    List<CommandResponse> resps;
    try {
      // Any exception from the batch is wrapped unchecked so callers need not declare it.
      resps = ClientProtocolUtils.bulkExecute(impl, commands, revisionMessage);
    } catch (Exception e) {
      // TODO: Bulk execute should throw something more specific...
      throw new RuntimeException(e);
    }
    // Responses are matched to commands by index; a null response is skipped, and the first
    // unsuccessful one throws with its command text and detail.
    for (int i = 0; i < resps.size(); i++) {
      CommandResponse resp = resps.get(i);
      if (resp != null) {
        if (!resps.get(i).success) {
          throw new RuntimeException("Failed to execute: " + commands.get(i) +
            ", detail: " + resps.get(i).detail);
        }
      }
    }
  }

  /**
   * Interpret the createcluster CLI command.
   */
  public static void createCluster(EntityManagerFactory emf, ServiceDataProvider sdp,
      String name, String fullversion) {
    // The version string is inserted verbatim, for example "createcluster c1 5.0.0", with no
    // numeric formatting.
    interpretCli(sdp, Lists.newArrayList(createClusterStringFullyVersioned(name,
        fullversion)));
  }

  /**
   * Interpret the createcluster CLI command.
   */
  public static void createCluster(EntityManagerFactory emf,
                                ServiceDataProvider sdp,
                                String name,
                                Long version) {
    // Goes through interpretCli, so a failing command throws a RuntimeException.
    interpretCli(sdp, Lists.newArrayList(createClusterString(name, version)));
  }

  public static String createClusterString(String clusterName, Long version) {
    // %d formats the Long, so version 5 gives "createcluster c1 5"; a null version prints "null".
    return String.format("createcluster %s %d", clusterName, version);
  }

  public static String createClusterStringFullyVersioned(String clusterName,
      String rawVersionString) {
    return String.format("createcluster %s %s", clusterName, rawVersionString);
  }

  public static void createService(EntityManagerFactory emf, ServiceDataProvider sdp,
      String serviceName, String serviceType) {
    // Uses the two-argument command form with no cluster name.
    interpretCli(sdp, Lists.newArrayList(createServiceString(serviceName, serviceType)));
  }

  public static void createService(EntityManagerFactory emf, ServiceDataProvider sdp,
      String serviceName, String serviceType, String clusterName) {
    interpretCli(sdp, Lists.newArrayList(createServiceString(serviceName, serviceType,
                clusterName)));
  }

  public static String createServiceString(String serviceName, String serviceType) {
    return String.format("createservice %s %s", serviceName, serviceType);
  }

  public static String createServiceString(String serviceName, String serviceType,
    String clusterName) {
    // The cluster name is appended as the third argument, for example "createservice hdfs1 HDFS
    // c1".
    return String.format("createservice %s %s %s", serviceName, serviceType, clusterName);
  }

  public static void deleteService(EntityManagerFactory emf, ServiceDataProvider sdp,
      String serviceName) {
    interpretCli(sdp, Lists.newArrayList(deleteServiceString(serviceName)));
  }

  public static String deleteServiceString(String serviceName) {
    return String.format("deleteservice %s", serviceName);
  }

  public static void createRole(EntityManagerFactory emf, ServiceDataProvider sdp,
      String roleName, String serviceName, String hostId, String roleType) {
    interpretCli(sdp, Lists.newArrayList(createRoleString(roleName, serviceName, hostId,
            roleType)));
  }

  public static String createRoleString(String roleName, String serviceName,
      String hostId, String roleType) {
    // Arguments go in the order role name, service, host id, role type.
    return String.format("createrole %s %s %s %s", roleName, serviceName, hostId, roleType);
  }

  public static void deleteRole(EntityManagerFactory emf,
                                ServiceDataProvider sdp,
                                String roleName) {
    interpretCli(sdp, Lists.newArrayList(deleteRoleString(roleName)));
  }

  public static String deleteRoleString(String roleName) {
    return String.format("deleterole %s", roleName);
  }

  public static void createConfig(EntityManagerFactory emf,
                                  ServiceDataProvider sdp,
                                  String configName,
                                  String configValue,
                                  String serviceName,
                                  String roleNameOrType) {
    // A null roleNameOrType selects the service-level form of the command.
    interpretCli(sdp, Lists.newArrayList(
            createConfigString(configName, configValue, serviceName, roleNameOrType)));
  }

  public static void deleteConfig(
          EntityManagerFactory emf,
          ServiceDataProvider sdp,
          String configName,
          String serviceName,
          String roleNameOrType) {
    interpretCli(sdp, Lists.newArrayList(
            deleteConfigString(configName, serviceName, roleNameOrType)));
  }

  /**
   * A null roleNameOrType drops the last argument, so ("k","v","s",null) gives "createconfig k v
   * s" and ("k","v","s","r") gives "createconfig k v s r".
   */
  public static String createConfigString(String configName,
                                          String configValue,
                                          String serviceName,
                                          String roleNameOrType) {
    if (roleNameOrType == null) {
      return String.format("createconfig %s %s %s", configName, configValue, serviceName);
    } else {
      return String.format("createconfig %s %s %s %s",
              configName,
              configValue,
              serviceName,
              roleNameOrType);
    }
  }

  public static String deleteConfigString(String configName,
                                          String serviceName,
                                          String roleNameOrType) {
    // Same null rule as createConfigString, without a value argument.
    if (roleNameOrType == null) {
      return String.format("deleteconfig %s %s", configName, serviceName);

    } else {
      return String.format("deleteconfig %s %s %s", configName, serviceName, roleNameOrType);
    }
  }

  public static void createRoleConfigGroup(EntityManagerFactory emf,
      ServiceDataProvider sdp, String groupName, String serviceName, String roleType) {
    interpretCli(sdp, Lists.newArrayList(createRoleConfigGroupString(
            groupName, serviceName, roleType)));
  }

  public static String createRoleConfigGroupString(String groupName, String serviceName,
      String roleType) {
    // The command takes the role type before the service name, the reverse of this method's
    // parameter order, so ("g","s","T") gives "createroleconfiggroup g T s".
    return String.format("createroleconfiggroup %s %s %s", groupName, roleType,
        serviceName);
  }

  public static void deleteRoleConfigGroup(EntityManagerFactory emf,
      ServiceDataProvider sdp, String groupName) {
    interpretCli(sdp, Lists.newArrayList(deleteRoleConfigGroupString(groupName)));
  }

  public static String deleteRoleConfigGroupString(String groupName) {
    return String.format("deleteroleconfiggroup %s", groupName);
  }

  public static void createHost(EntityManagerFactory emf, ServiceDataProvider sdp,
      String hostId, String hostName, String ip) {
    // After the CLI creates the host, a separate entity manager attaches a heartbeat dated now
    // with an empty component list, so the host has a heartbeat rather than null.
    interpretCli(sdp, Lists.newArrayList(createHostString(hostId, hostName, ip)));

    // Give the host an EMPTY heartbeat instead of a null one.
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      // The host is looked up by host name, not by the id passed to the command.
      cmfEM.beginForRollbackAndReadonly();
      DbHost h = cmfEM.findHostByHostName(hostName);
      h.setHeartbeat(DbTestUtils.makeHostHeartbeat(new Instant()));
      h.getHeartbeat().getHostStatus().setComponentInfo(ImmutableList.<ComponentInfo>of());
    } finally {
      // Closed in finally so the entity manager is released even if the lookup or heartbeat setup
      // throws.
      cmfEM.close();
    }
  }

  public static String createHostString(String hostId, String hostName, String ip) {
    return String.format("createhost %s %s %s", hostId, hostName, ip);
  }

  public static void deleteHost(EntityManagerFactory emf, ServiceDataProvider sdp,
      String hostId) {
    interpretCli(sdp, Lists.newArrayList(deleteHostString(hostId)));
  }

  public static String deleteHostString(String hostId) {
    return String.format("deletehost %s", hostId);
  }

  public static void simulateDeployHostConfig(CmfEntityManager cmfEM, DbService service,
      String hostName) {
    // getOnlyElement throws unless the service has exactly one client config.
    DbHost host = cmfEM.findHostByHostName(hostName);
    DbClientConfig cc =  getOnlyElement(service.getClientConfigs());
    // Records a successful (exit code 0) deployment of that client config on the host.
    cc.setClientConfigHeartbeat(host, makeClientConfigHeartbeat(cc, host, 0));
  }

  public static DbRole startRole(CmfEntityManager em, String roleName) {
    DbRole role = em.findRoleByName(roleName);
    // Roles in the NA state fail here before anything is changed.
    Assert.assertTrue("Roles with NA state cannot be started",
                             !RoleState.NA.equals(role.getConfiguredStatusEnum()));
    role.setConfiguredStatusEnum(RoleState.RUNNING);
    // The process comes from DbTestUtils with default naming, unlike the registry-based overload,
    // which asks the role handler for the process name.
    DbProcess proc = DbTestUtils.makeProcess(role);
    // Flush before building the heartbeat, which reads the process id.
    em.flush();
    proc.setProcessHeartbeat(makeProcessHeartbeat(proc, ProcessState.RUNNING));

    return role;
  }

  public static void deleteRole(CmfEntityManager em, String roleName) {
    // Manual teardown: role-scoped configs that point at this role are removed from both the
    // service and the store before the role is deleted.
    DbRole role = em.findRoleByName(roleName);

    // Clean up the role's configs manually
    DbService service = role.getService();
    // Iterates over the service's immutable config view, so removing configs inside the loop does
    // not disturb the iteration.
    for (DbConfig c : service.getImmutableConfigs()) {
      if (c.getConfigScope() == ConfigScope.ROLE && role.equals(c.getRole())) {
        service.removeConfig(c);
        em.deleteConfig(c);
      }
    }

    // Detaches the role from its config group and host before deletion, so neither keeps a
    // reference to the deleted entity.
    role.getRoleConfigGroup().removeRole(role);
    role.getHost().removeRole(role);

    em.deleteRole(role);
    em.flush();
  }


  public static DbRole startRole(CmfEntityManager em, String roleName,
                                 ServiceHandlerRegistry shr) {
    // Finds the role by name and starts it in RUNNING.
    return startRole(em, em.findRoleByName(roleName), shr, RoleState.RUNNING);
  }

  public static DbRole startRole(CmfEntityManager em, DbRole role,
      ServiceHandlerRegistry shr, RoleState rs) {
    Assert.assertTrue("Roles with NA state cannot be started",
        !RoleState.NA.equals(role.getConfiguredStatusEnum()));
    // Sets the requested state, which is RUNNING or STARTING from the callers here, and marks
    // config as fresh so the role does not show as stale.
    role.setConfiguredStatusEnum(rs);
    role.setConfigStalenessStatus(ConfigStalenessStatus.FRESH);
    // The cast assumes a daemon role handler; other handler types fail with ClassCastException.
    String processName =
        ((DaemonRoleHandler) shr.getRoleHandler(role)).makeProcessName(role);
    DbProcess proc = DbTestUtils.makeProcess(role, processName);
    // The process is flagged running and flushed before its heartbeat is built, because the
    // heartbeat reads the process id.
    proc.setRunning(true);
    em.flush();
    proc.setProcessHeartbeat(makeProcessHeartbeat(proc, ProcessState.RUNNING));
    return role;
  }

  public static DbRole startRoleWithRealConfig(CmfEntityManager em, DbRole role,
      ServiceHandlerRegistry shr) {
    // Unlike startRole, this does not check for the NA state.
    role.setConfiguredStatusEnum(RoleState.RUNNING);
    role.setConfigStalenessStatus(ConfigStalenessStatus.FRESH);
    DaemonRoleHandler rh = (DaemonRoleHandler) shr.getRoleHandler(role);
    // Call makeProcess().
    DbProcess proc = rh.makeProcess(role, ImmutableList.of());
    proc.initWithRole(role);
    // Existing processes are cleared so the role keeps only this new process.
    role.clearProcesses();
    role.addProcess(proc);
    proc.setRunning(true);
    em.flush();
    proc.setProcessHeartbeat(makeProcessHeartbeat(proc, ProcessState.RUNNING));
    return role;
  }

  public static DbRole simulateStartRole(CmfEntityManager em, String roleName,
    ServiceHandlerRegistry shr) {
    // Leaves the role in STARTING rather than RUNNING, while its process heartbeat still reports
    // RUNNING.
    return startRole(em, em.findRoleByName(roleName), shr, RoleState.STARTING);
  }

  public static DbService startService(CmfEntityManager em, String name,
    ServiceHandlerRegistry shr) {
    DbService service = em.findServiceByName(name);
    // Roles in the NA state are skipped, since startRole would reject them.
    for (DbRole role : service.getRoles()) {
      if (RoleState.NA.equals(role.getConfiguredStatusEnum())) {
        continue;
      }
      startRole(em, role, shr, RoleState.RUNNING);
    }
    return service;
  }

  public static void stopService(CmfEntityManager em, String name,
    ServiceHandlerRegistry shr) {
    DbService service = em.findServiceByName(name);
    // Every role is passed to stopRole, whose assertion rejects roles in the NA state.
    for (DbRole role : service.getRoles()) {
      stopRole(role);
    }
  }

  public static void startAllHosts(CmfEntityManager em, HostCDHVersion version) {
    for (DbHost host : em.findAllHosts()) {
      // Set heartbeat/cdh version for all hosts.
      host.setHeartbeat(DbTestUtils.makeHostHeartbeat());
      setHostCDHVersion(host, version);
    }
  }

  public static void startAllHosts(CmfEntityManager em, Release release) {
    // The release's major number selects the HostCDHVersion; setHostCDHVersion then builds the
    // component list for that version.
    HostCDHVersion hostMajorVersion =
        HostCDHVersion.fromMajorVersion(release.major());

    for (DbHost host : em.findAllHosts()) {
      // Set heartbeat/cdh version for all hosts.
      host.setHeartbeat(DbTestUtils.makeHostHeartbeat());
      // The CDH version here comes from the release major only; the release object itself is not
      // used for the component info.
      setHostCDHVersion(host, hostMajorVersion);
    }
  }

  public static void stopRole(CmfEntityManager em, String roleName) {
    DbRole role = em.findRoleByName(roleName);
    stopRole(role);
  }

  public static void stopRole(DbRole role) {
    stopRole(role, RoleState.STOPPED);
  }

  public static void stopRole(DbRole role, RoleState rs) {
    // The configured state changes first, then each process gets an EXITED heartbeat.
    Assert.assertTrue("Roles with NA state cannot be stopped",
                             !RoleState.NA.equals(role.getConfiguredStatusEnum()));
    role.setConfiguredStatusEnum(rs);
    stopRoleProcesses(role);
  }

  public static void simulateStopRole(CmfEntityManager cmfEM, String roleName) {
    simulateStopRole(cmfEM.findRoleByName(roleName));
  }

  public static void simulateStopRole(DbRole role) {
    // Leaves the role in STOPPING while its processes already report EXITED.
    stopRole(role, RoleState.STOPPING);
  }

  public static void stopRoleProcesses(DbRole role) {
    // Replaces each process heartbeat with EXITED but leaves the running flag alone; stopProcesses
    // does the opposite.
    for (DbProcess proc : role.getImmutableProcesses()) {
      proc.setProcessHeartbeat(makeProcessHeartbeat(proc, ProcessState.EXITED));
    }
  }

  public static void stopProcesses(DbRole role) {
    for (DbProcess proc : role.getImmutableProcesses()) {
      // Only the running flag changes, and heartbeats are left as they are.
      proc.setRunning(false);
    }
  }

  public static DbHost initHost(CmfEntityManager em,
                                String hostId,
                                com.wellerix.cmf.model.Enums.HostCDHVersion version) {
    DbHost host = em.findHostByHostId(hostId);
    // Gives the host a heartbeat dated now and sets its version.
    host.setHeartbeat(DbTestUtils.makeHostHeartbeat());
    setHostCDHVersion(host, version);
    return host;
  }

  public static DbHost badHost(CmfEntityManager em, String hostId) {
    DbHost host = em.findHostByHostId(hostId);
    DbConfigContainerConfigProvider provider = em.getScmConfigProvider();
    // Backdates the last heartbeat by interval times the missed-beat limit: with an interval of 15
    // and a limit of 10, lastSeen is 150 seconds (150000 ms) ago, putting the host at the bad
    // threshold.
    long hbInterval = ScmHandler.getScmConfigValue(ScmParams.HEARTBEAT_INTERVAL,
                                                                provider);
    long hbBad = ScmHandler.getScmConfigValue(ScmParams.MISSED_HB_BAD, provider);
    // The product is in seconds and converted to milliseconds for Instant.minus.
    Instant lastSeen = new Instant().minus(TimeUnit.SECONDS.toMillis(hbInterval * hbBad));
    host.setHeartbeat(DbTestUtils.makeHostHeartbeat(lastSeen));
    return host;
  }

  public static DbHost hostNameSwitch(CmfEntityManager em, String hostId) {
    DbHost host = em.findHostByHostId(hostId);
    DbConfigContainerConfigProvider provider = em.getScmConfigProvider();
    long hbInterval = ScmHandler.getScmConfigValue(ScmParams.HEARTBEAT_INTERVAL,
                                                                provider);
    long hbBad = ScmHandler.getScmConfigValue(ScmParams.MISSED_HB_BAD, provider);
    Instant lastSeen = new Instant().minus(TimeUnit.SECONDS.toMillis(hbInterval * hbBad));
    DbHostHeartbeat hhb = DbTestUtils.makeHostHeartbeat(lastSeen);
    // Same backdated heartbeat as badHost, plus a host-name mismatch value.
    hhb.setHostNameMismatch("NewHostName");
    host.setHeartbeat(hhb);
    return host;
  }

  public static DbHost hostNameSwitchConcerning(CmfEntityManager em, String hostId) {
    DbHost host = em.findHostByHostId(hostId);
    DbConfigContainerConfigProvider provider = em.getScmConfigProvider();
    long hbInterval = ScmHandler.getScmConfigValue(ScmParams.HEARTBEAT_INTERVAL,
                                                                provider);
    // Uses the concerning limit instead of the bad one, so the staleness matches the concerning
    // threshold while also flagging a host-name mismatch.
    long hbBad = ScmHandler.getScmConfigValue(ScmParams.MISSED_HB_CONCERNING,
                                                           provider);
    Instant lastSeen = new Instant().minus(TimeUnit.SECONDS.toMillis(hbInterval * hbBad));
    DbHostHeartbeat hhb = DbTestUtils.makeHostHeartbeat(lastSeen);
    hhb.setHostNameMismatch("badHostName");
    host.setHeartbeat(hhb);
    return host;
  }

  public static DbHost goodHost(CmfEntityManager em,
                                String hostId,
                                com.wellerix.cmf.model.Enums.HostCDHVersion cdhVersion) {
    DbHost host = em.findHostByHostId(hostId);
    // Identical in effect to initHost: a current heartbeat and the given version.
    host.setHeartbeat(DbTestUtils.makeHostHeartbeat());
    setHostCDHVersion(host, cdhVersion);
    return host;
  }

  public static void recursiveUpdateCommand(CmfEntityManager cmfEM, DbCommand cmd,
      ServiceHandlerRegistry shr) {

    // Inactive commands are skipped together with all their children.
    if (!cmd.isActive()) {
      return;
    }
    // Post-order: children are updated before their parent, so the parent's handler sees the
    // latest child states.
    for (DbCommand child : cmd.getChildren()) {
      recursiveUpdateCommand(cmfEM, child, shr);
    }
    shr.getCommandHandler(cmd).update(cmfEM, cmd);
  }

  public static void recursiveStopProcesses(ServiceHandlerRegistry shr,
                                            Set<DbCommand> commands) {
    for (DbCommand command : commands) {
      // Only leaf commands stop processes; a command with children recurses instead, so only the
      // leaves of the tree are acted on.
      if (command.getChildren().isEmpty()) {
        switch (command.getCommandScope()) {
          case ROLE:
            stopRoleProcesses(command.getRole());
            break;
          case HOST:
            stopHostProcesses(shr, command);
            break;
          // Scopes other than ROLE and HOST throw.
          default:
            throw new RuntimeException("Not yet implemented");
        }
      } else {
        recursiveStopProcesses(shr, command.getChildren());
      }
    }
  }

  private static void stopHostProcesses(ServiceHandlerRegistry shr, DbCommand command) {
    assertTrue(command.getCommandScope() == CommandScope.HOST);

    // The handler must be a one-off host command; its process name picks which processes on the
    // host are marked EXITED.
    AbstractOneOffHostCommand<?> hch =
      (AbstractOneOffHostCommand<?>) shr.getCommandHandler(command);
    String procName = hch.getProcessName();
    for (DbProcess p : command.getHost().getImmutableProcesses()) {
      // Processes with other names on the same host are left as they are.
      if (p.getName().equals(procName)) {
        p.setProcessHeartbeat(makeProcessHeartbeat(p, ProcessState.EXITED));
      }
    }
  }

  public static void simulateRestartRoles(CmfEntityManager cmfEM,
    ServiceHandlerRegistry shr,
    DbCommand cmd,
    List<String> roleNames) {
    // First pass: lets the command see the current state before any role is stopped.
    recursiveUpdateCommand(cmfEM, cmd, shr);

    for (String roleName : roleNames) {
      DbRole role = cmfEM.findRoleByName(roleName);
      // Already stopped roles are not stopped again, since that would only rewrite their state and
      // heartbeats.
      if (role.getConfiguredStatusEnum() != RoleState.STOPPED) {
        simulateStopRole(role);
      }
    }
    // Second pass after stopping, so the command sees the stop; then the roles move to STARTING
    // and a third pass lets it see the start.
    recursiveUpdateCommand(cmfEM, cmd, shr);
    for (String roleName : roleNames) {
      simulateStartRole(cmfEM, roleName, shr);
    }
    recursiveUpdateCommand(cmfEM, cmd, shr);
  }

  public static Collection<Validation> verifyValidations(ValidationContext vc,
                                                         Validator validator,
                                                         ServiceHandlerRegistry shr,
                                                         Set<MessageWithArgs> expectedChecks,
                                                         Set<MessageWithArgs> expectedWarnings,
                                                         Set<MessageWithArgs> expectedErrors) {
    // Runs the validator, then sorts each result's message by its state.
    Collection<Validation> validations = validator.validate(shr, vc);

    Set<MessageWithArgs> actualChecks = Sets.newHashSet();
    Set<MessageWithArgs> actualWarnings = Sets.newHashSet();
    Set<MessageWithArgs> actualErrors = Sets.newHashSet();

    // Results are kept in sets, so duplicate messages collapse; states other than CHECK, WARNING
    // and ERROR are ignored.
    for (Validation v : validations) {
      switch (v.getState()) {
        case CHECK:
          actualChecks.add(v.getMessageWithArgs());
          break;
        case WARNING:
          actualWarnings.add(v.getMessageWithArgs());
         break;
        case ERROR:
          actualErrors.add(v.getMessageWithArgs());
          break;
      }
    }

    // Each bucket must match exactly, so a missing or extra message in any state fails.
    assertEquals(expectedChecks, actualChecks);
    assertEquals(expectedWarnings, actualWarnings);
    assertEquals(expectedErrors, actualErrors);

    return validations;
  }

  public static Set<String> msgsToMsgIds(Collection<MessageWithArgs> msgs) {
    // Copies the transformed view into a new set, so later changes to msgs do not affect the
    // result.
    return Sets.newHashSet(Collections2.transform(msgs, MSG_TO_ID));
  }

  public static Set<String> keysToMsgIds(Collection<I18nKey> keys) {
    return Sets.newHashSet(Collections2.transform(keys, KEY_TO_ID));
  }

  public static void setHostCDHVersion(DbHost host,
                                       com.wellerix.cmf.model.Enums.HostCDHVersion desiredVersion) {
    // A positive version number gives a release with that major and zero minor and patch;
    // otherwise the release stays null.
    Release cdhRelease =  null;
    if (desiredVersion.getVersion() > 0) {
      cdhRelease = Release.of("CDH", desiredVersion.getVersion(), 0L, 0L);
    }

    setHostCDHVersion(host, desiredVersion, cdhRelease);
  }

  public static void setHostCDHVersion(DbHost host, Release cdhRelease) {
    // Derives the enum from the release's major number and keeps the full release for the
    // component info.
    setHostCDHVersion(
            host,
            com.wellerix.cmf.model.Enums.HostCDHVersion.fromMajorVersion(cdhRelease.major()),
            cdhRelease);
  }

  public static void setHostCDHVersion(DbHost host,
                                       com.wellerix.cmf.model.Enums.HostCDHVersion desiredVersion,
                                       Release cdhRelease) {

    // Builds the component list a host heartbeat reports; every case except UNKNOWN and NONE
    // reports an active, package-sourced "hadoop-hdfs" component.
    List<ComponentInfo> cdhComponentList = null;

    ComponentInfo info = new ComponentInfo();
    info.setName("hadoop-hdfs");
    info.setActive(true);
    info.setSource(ComponentInfoSource.PACKAGE);

    switch (desiredVersion) {
      // The CDH cases use cdhRelease.toString(), so a release is expected for them.
      case CDH5:
        info.setCdhVersion(CDHVersion.CDH5);
        info.setCdhRelease(cdhRelease.toString());
        cdhComponentList = ImmutableList.<ComponentInfo>of(info);
        break;
      case CDH6:
        info.setCdhVersion(CDHVersion.CDH6);
        info.setCdhRelease(cdhRelease.toString());
        cdhComponentList = ImmutableList.<ComponentInfo>of(info);
        break;
      case CDH7:
        info.setCdhVersion(CDHVersion.CDH7);
        info.setCdhRelease(cdhRelease.toString());
        cdhComponentList = ImmutableList.<ComponentInfo>of(info);
        break;
      // UNKNOWN leaves the list null, whereas NONE sets an empty list, so the two stay distinct.
      case UNKNOWN:
        cdhComponentList = null;
        break;
      case SUSPECT:
        // SUSPECT reports a bad version file as both version and release text.
        info.setCdhVersion(CDHVersion.BAD_VERSION_FILE);
        info.setCdhRelease(CDHVersion.BAD_VERSION_FILE.name());
        cdhComponentList = ImmutableList.<ComponentInfo>of(info);
        break;
      case MIXED:
        // MIXED reports two active components with different major versions, and only the first is
        // named.
        info.setCdhVersion(CDHVersion.CDH3);
        info.setCdhRelease("cdh 3u5");

        ComponentInfo info2 = new ComponentInfo();
        info2.setCdhVersion(CDHVersion.CDH4);
        info2.setCdhRelease("cdh 4.0");
        info2.setActive(true);
        info2.setSource(ComponentInfoSource.PACKAGE);
        cdhComponentList = ImmutableList.<ComponentInfo>of(info, info2);
        break;
      case NONE:
        cdhComponentList = ImmutableList.<ComponentInfo>of();
        break;
      default:
        break;
    }

    // Makes sure a heartbeat exists before setting its component info.
    if (host.getHeartbeat() == null) {
      host.setHeartbeat(DbTestUtils.makeHostHeartbeat());
    }
    host.getHeartbeat().getHostStatus().setComponentInfo(cdhComponentList);
  }

  public static void finishChildCommands(DbCommand cmd) {
    for (DbCommand child : cmd.getChildren()) {
      // Only direct children are finished, all with FINISHED and success true; grandchildren are
      // left as they are.
      child.finish(CommandState.FINISHED, true, "hmm");
    }
  }

  public static String getStringFromResource(String resourceName)
          throws IOException {
    // Resolves the name relative to ResourceFileTest's class location, so names without a leading
    // slash are looked up in that class's package.
    InputStream is = ResourceFileTest.class.getResourceAsStream(resourceName);
    StringWriter writer = new StringWriter();
    IOUtils.copy(is, writer);
    return writer.toString();
  }

  public static Properties getPropertiesFromFile(String fileName)
      throws IOException {
    InputStream is = null;
    Properties prop = new Properties();

    try {
      is = TestUtils.class.getResourceAsStream("/" + fileName);
      prop.load(is);
    } finally {
      // Closed in finally whether or not loading succeeds.
      if (is != null) {
        is.close();
      }
    }
    return prop;
  }

  public static File createFile(File directory,
      String filename, String fileContents, boolean generateHashFile) throws IOException {
    File file = new File(directory, filename);
    // Writes the contents as UTF-8, replacing any existing file.
    Files.write(fileContents, file, Charset.forName("UTF-8")); // Write to the file
    if (generateHashFile) {
      // With hashing on, a sibling file named filename plus ".sha" gets the SHA-1 hex of the
      // contents and a newline.
      String hash = DigestUtils.shaHex(fileContents);
      File parcelHashFile = new File(directory, filename + ".sha");
      Files.write(hash + "\n", parcelHashFile, Charset.forName("UTF-8")); // Create the hash file
    }
    return file;
  }

  public static void deleteFile(File directory, String filename) throws IOException {
    File file = new File(directory, filename);
    // The boolean result of delete is ignored, so a missing file goes unreported.
    file.delete();
  }

  public static void assertJsonEqual(String expectedJSON, String actualJSON) {
    // Identical strings, including both null, pass without parsing.
    if (StringUtils.equals(expectedJSON, actualJSON)) {
      return;
    }
    try {
      // Both sides are parsed to trees and compared as trees, so formatting differences such as
      // whitespace do not matter.
      JsonNode jExpected = MAPPER.readTree(expectedJSON);
      JsonNode jActual = MAPPER.readTree(actualJSON);
      assertEquals(jExpected, jActual);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public static void assertPropertiesEqual(String expectedProps, String actualProps) {
    if (StringUtils.equals(expectedProps, actualProps)) {
      return;
    }
    try {
      Properties pExpected = new Properties();
      // Each side is loaded as properties, so ordering, comments and separator style do not
      // matter; bytes use the platform default charset.
      pExpected.load(new ByteArrayInputStream(expectedProps.getBytes()));
      Properties pActual = new Properties();
      pActual.load(new ByteArrayInputStream(actualProps.getBytes()));
      assertEquals(pExpected, pActual);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static void assertXmlEqual(String expectedXML, String actualXML) {
    if (StringUtils.equals(expectedXML, actualXML)) {
      return;
    }
    try {
      DocumentBuilderFactory dbf =
        DocumentBuilderFactory.newInstance();
      // Namespace-aware, coalescing CDATA into text and ignoring comments, so only structural
      // differences remain.
      dbf.setNamespaceAware(true);
      dbf.setValidating(false);
      dbf.setCoalescing(true);
      dbf.setIgnoringElementContentWhitespace(true);
      dbf.setIgnoringComments(true);
      // Don't resolve external entities or DTDs.
      dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      DocumentBuilder db = dbf.newDocumentBuilder();

      // Both documents are parsed with the same builder and normalized before isEqualNode compares
      // the trees.
      Document xExpected = db.parse(new InputSource(
          new ByteArrayInputStream(expectedXML.getBytes())));
      xExpected.normalizeDocument();
      Document xActual = db.parse(new InputSource(
          new ByteArrayInputStream(actualXML.getBytes())));
      xActual.normalizeDocument();
      // On failure the actual XML is the assertion message.
      assertTrue(actualXML, xExpected.isEqualNode(xActual));
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static <T> void setPrivateField(String fieldName,
                                         Object value,
                                         T targetObject,
                                         Class<T> clazz) {
    // Only the target is checked here; findField checks the name and class.
    checkNotNull(targetObject);

    Field field = findField(fieldName, clazz);
    ReflectionUtils.setField(field, targetObject, value);
  }

  public static <T> Object getPrivateFieldValue(String fieldName,
                                         T targetObject,
                                         Class<T> clazz) {
    checkNotNull(targetObject);

    Field field = findField(fieldName, clazz);
    return ReflectionUtils.getField(field, targetObject);
  }

  public static <T> Field findField(String fieldName, Class<T> clazz) {
    checkNotNull(fieldName);
    checkNotNull(clazz);

    // Spring's findField also searches superclasses, so inherited private fields are found.
    Field field = ReflectionUtils.findField(clazz, fieldName);
    if (field == null) {
      throw new IllegalArgumentException(
        String.format("Field [%s] cannot be found in [%s]", fieldName, clazz));
    }
    // Made accessible so private fields can be read and written.
    ReflectionUtils.makeAccessible(field);
    return field;
  }

  public static void verifyEntityTypesNotInSessionCache(CmfEntityManager cmfEM,
                                                        Class<?>... classes) {
    // Fails if any entity key held in the session has one of the given classes' canonical names as
    // its entity name.
    for (EntityKey key : cmfEM.getStatistics().getEntityKeys()) {
      for (Class<?> c: classes) {
        assertNotEquals(c.getCanonicalName(), key.getEntityName());
      }
    }
  }

  public static FileStatus[] generateFileStatuses(int start, int num) {
    // Paths are consecutive numbers: start 3 and num 2 give "/3" and "/4".
    String[] paths = new String[num];
    for (int i = 0; i < num; i++) {
      paths[i] = "/" + (start + i);
    }
    return generateFileStatuses(paths);
  }

  public static FileStatus[] generateFileStatuses(String[] paths) {
    // Array entries line up with paths by index.
    FileStatus[] partialListing = new FileStatus[paths.length];
    for (int i = 0; i < paths.length; i++) {
      partialListing[i] = generateFileStatus(paths[i]);
    }

    return partialListing;
  }

  public static FileStatus generateFileStatus(String path) {
    // Every status has the same fixed values, owner "hadoop" and group "supergroup"; only the path
    // varies.
    return new FileStatus(10L, false, 3, 128L, 5L, 2L,
            new TestFsPermissionImpl((short)777),
            "hadoop", "supergroup", new TestPathImpl(path));
  }
  /**
   * Test Snapshottable Directory Statuses for the given paths.
   */
  public static SnapshottableDirectoryStatus[]
    generateSnapshottableDirectoryStatuses(String[] paths) {
    // Array entries line up with paths by index.
    SnapshottableDirectoryStatus[] ret =
      new SnapshottableDirectoryStatus[paths.length];
    for(int i = 0; i < paths.length; i++){
      ret[i] = new TestSnapshottableDirectoryStatusImpl(paths[i]);
    }
    return ret;
  }
  public static DbProcess testCmdWork(CmfEntityManager cmfEM,
      CmdWorkCtx ctx, OneOffRoleProcCmdWork work, boolean serialize, String expArgs) {
    // There should only be one process for the role.
    DbRole role = cmfEM.findRole(work.getRoleId());
    assertEquals(1, role.getImmutableProcesses().size());
    // With serialize on, the work goes through a JSON round trip before running, so the check also
    // covers its serialized form.
    if (serialize) {
      String json = JsonUtil2.valueAsString(work);
      work =
        JsonUtil2.valueFromString(OneOffRoleProcCmdWork.class, json);
    }

    WorkOutput output = work.doWork(ctx);
    return verifyCmdWork(role, expArgs, work, ctx, output);
  }

  public static DbProcess testCmdWork(ServiceDataProvider sdp, CmfEntityManager cmfEM,
      OneOffRoleProcCmdWork work, boolean serialize, String expArgs) {
    // Wraps a fresh command named "FOO" in a work context.
    CmdWorkCtx ctx = CmdWorkCtx.of(CommandUtils.createCommand("FOO"), sdp, cmfEM);
    return testCmdWork(cmfEM, ctx, work, serialize, expArgs);
  }

  private static DbProcess verifyCmdWork(DbRole role, String expArgs, CmdWork work,
      CmdWorkCtx ctx, WorkOutput output) {
    // Expects the original process plus one one-off process.
    assertEquals(2, role.getImmutableProcesses().size());
    Iterator<DbProcess> iterator = role.getImmutableProcesses().iterator();
    DbProcess proc = null;
    // Stops at the first one-off process.
    while (iterator.hasNext()) {
      proc = iterator.next();
      if (proc.isOneOff()) {
        break;
      }
    }
    assertNotNull(proc);
    assertTrue(proc.isRunning());
    // expArgs only needs to be a substring of the space-joined arguments, not the full argument
    // list.
    String actArgs = StringUtils.join(proc.getArgumentsAsList(), " ");
    assertTrue(String.format("Process arguments '%s' not found in '%s'", expArgs, actArgs),
        actArgs.contains(expArgs));
    // While the one-off process runs the role is BUSY; a RUNNING heartbeat followed by onFinish
    // should return it to RUNNING.
    assertEquals(RoleState.BUSY, role.getConfiguredStatusEnum());

    proc.setProcessHeartbeat(makeProcessHeartbeat(proc, ProcessState.RUNNING,
            CMStatusCode.STATUS_NONE));
    work.onFinish(output, ctx);
    assertEquals(RoleState.RUNNING, role.getConfiguredStatusEnum());
    return proc;
  }

  public static void verifyDeleteKeytabCmdWork(CmdWork work, Long roleId) {
    DeleteKeytabCmdWork keytabCmdWork = getWorkAs(work, DeleteKeytabCmdWork.class);
    // The role id is boxed so it compares equal to the boxed expected value.
    Assert.assertEquals(roleId, Long.valueOf(keytabCmdWork.getRoleId()));
  }

  public static void verifyExecGlobalWork(CmdWork work, String cmdName, CmdArgs args) {
    ExecGlobalCmdWork globalWork = getWorkAs(work, ExecGlobalCmdWork.class);
    assertEquals(cmdName, globalWork.getCommandName());
    assertEquals(args, globalWork.getArgs());
  }

  public static void verifyExecClusterWork(CmdWork work, Long clusterId, String cmdName,
      CmdArgs args) {
    ExecClusterCmdWork clusterWork = getWorkAs(work, ExecClusterCmdWork.class);
    assertEquals(clusterId, clusterWork.getClusterId());
    assertEquals(cmdName, clusterWork.getCmdName());
    assertEquals(args, clusterWork.getArgs());
  }

  public static void verifyExecSvcWork(CmdWork work, Long serviceId, String cmdName) {
    // Defaults to empty service arguments.
    verifyExecSvcWork(work, serviceId, cmdName, SvcCmdArgs.of());
  }

  public static void verifyExecSvcWork(CmdWork work, Long serviceId, String cmdName,
      SvcCmdArgs args) {
    ExecSvcCmdWork svcWork = getWorkAs(work, ExecSvcCmdWork.class);
    assertEquals(serviceId, svcWork.getServiceId());
    assertEquals(cmdName, svcWork.getCmdName());
    // Compares the argument list and target roles separately rather than the argument objects as a
    // whole.
    assertEquals(args.getArgs(), svcWork.getArgs().getArgs());
    assertEquals(args.targetRoles, svcWork.getArgs().targetRoles);
  }

  public static void verifyExecRoleWork(CmdWork work, Long roleId, String cmdName,
      CmdArgs args) {
    ExecRoleCmdWork roleWork = getWorkAs(work, ExecRoleCmdWork.class);
    // Assumes the role getter resolves by id; a key-based getter fails the cast.
    assertEquals(roleId.longValue(),
        ((CmdWorkRoleGetterById) roleWork.getRoleGetter()).getRoleId());
    assertEquals(cmdName, roleWork.getCmdName());
    assertEquals(args, roleWork.getCmdArgs());
  }

  public static void verifyExecRoleWork(CmdWork work, String roleIdKey, String cmdName,
      CmdArgs args) {
    ExecRoleCmdWork roleWork = getWorkAs(work, ExecRoleCmdWork.class);
    // Assumes a key-based role getter.
    assertEquals(roleIdKey, ((CmdWorkRoleGetterByKey) roleWork.getRoleGetter())
        .getRoleIdKey());
    assertEquals(cmdName, roleWork.getCmdName());
    assertEquals(args, roleWork.getCmdArgs());
  }

  public static void verifyCreateRoleWork(CmdWork work, String hostId,
      String roleType) {
    CreateRoleCmdWork createWork = getWorkAs(work, CreateRoleCmdWork.class);
    assertEquals(hostId, createWork.getHostId());
    assertEquals(roleType, createWork.getRoleType());
  }

  public static void verifyDeleteRoleWork(CmdWork work, Long roleId) {
    DeleteRoleCmdWork deleteWork = getWorkAs(work, DeleteRoleCmdWork.class);
    assertEquals(roleId.longValue(), deleteWork.getDeleteRoleId());
  }

  public static void verifySetConfigWorkForRole(CmdWork work, Long roleId,
      ParamSpec<?> ps, String value) {
    SetConfigCmdWork configWork = getWorkAs(work, SetConfigCmdWork.class);
    // Also asserts that no service or role config group id is set, so the work targets only the
    // role.
    assertEquals(roleId.longValue(),
        ((CmdWorkRoleGetterById) configWork.getRoleGetter()).getRoleId());
    assertEquals(ps.getTemplateName(), configWork.getTemplateName());
    assertEquals(value, configWork.getValue());
    assertNull(configWork.getServiceId());
    assertNull(configWork.getRcgId());
  }

  public static void verifySetConfigWorkForRole(CmdWork work,
      String roleIdKey, ParamSpec<?> ps, String value) {
    SetConfigCmdWork configWork = getWorkAs(work, SetConfigCmdWork.class);
    // Key-based variant of the role config check, with the same null checks.
    assertEquals(roleIdKey,
        ((CmdWorkRoleGetterByKey) configWork.getRoleGetter()).getRoleIdKey());
    assertEquals(ps.getTemplateName(), configWork.getTemplateName());
    assertEquals(value, configWork.getValue());
    assertNull(configWork.getServiceId());
    assertNull(configWork.getRcgId());
  }

  public static void verifyHostValidateWritableEmptyDirsCmdWork(CmdWork work,
          Long hostId, String user, String group, boolean clearExistingDirs,
          List<String> dirs) {
    HostValidateWritableEmptyDirsCmdWork validateWork = getWorkAs(work,
            HostValidateWritableEmptyDirsCmdWork.class);
    assertEquals(hostId, validateWork.getHostId());
    assertEquals(user, validateWork.getUser());
    assertEquals(group, validateWork.getGroup());
    assertEquals(clearExistingDirs, validateWork.getClearExistingDirs());
    assertEquals(dirs, validateWork.getDirs());
  }

  public static void verifyParallelServicesStartWork(CmdWork work, Long clusterId,
      List<String> serviceNames) {
    verifyParallelServicesStartStopWork(work, clusterId, serviceNames, "Start");
  }

  public static void verifyParallelServicesStopWork(CmdWork work, Long clusterId,
      List<String> serviceNames) {
    verifyParallelServicesStartStopWork(work, clusterId, serviceNames, "Stop");
  }

  private static void verifyParallelServicesStartStopWork(CmdWork work, Long clusterId,
      List<String> serviceNames, String cmdName) {
    // Only the Start and Stop commands are supported here.
    checkArgument("Start".equals(cmdName) || "Stop".equals(cmdName));
    ExecClusterCmdWork clusterWork = getWorkAs(work, ExecClusterCmdWork.class);
    assertEquals(clusterId, clusterWork.getClusterId());
    assertEquals(cmdName, clusterWork.getCmdName());
    // Service names are compared as multisets, ignoring order but not counts.
    assertTrue(CollectionUtils.isEqualCollection(serviceNames,
        clusterWork.getArgs().getArgs()));
  }

  public static List<CmdStep> verifySeqWork(CmdWork work, int expectedSteps) {
    SeqCmdWork seqWork = getWorkAs(work, SeqCmdWork.class);
    List<CmdStep> steps = seqWork.getSteps();
    // Returns the steps so callers can check each one.
    assertEquals(expectedSteps, steps.size());
    return steps;
  }

  public static List<CmdWork> verifyScatterWork(CmdWork work, int expectedWorks) {
    ScatterCmdWork scatterWork = getWorkAs(work, ScatterCmdWork.class);
    List<CmdWork> works = scatterWork.getWorks();
    assertEquals(expectedWorks, works.size());
    return works;
  }

  public static <T> T getWorkAs(CmdWork work, Class<T> expectedClass) {
    // A wrong type fails the assertion before the cast, rather than throwing ClassCastException.
    assertTrue(expectedClass.isInstance(work));
    return expectedClass.cast(work);
  }

  public static void checkConfigs(String xml, Map<String, String> expConfigs) {
    HadoopConfiguration mrCoreSite = new HadoopConfiguration();
    try {
      // Load failures are rethrown unchecked.
      mrCoreSite.load(IOUtils.toInputStream(xml));
    } catch (IOException e) {
      throw Throwables.propagate(e);
    }

    // Only the expected keys are checked; other keys in the XML are ignored.
    for (Map.Entry<String, String> e : expConfigs.entrySet()) {
      assertEquals(String.format("Config value for key '%s' is wrong.", e.getKey()),
          e.getValue(), mrCoreSite.getString(e.getKey()));
    }
  }

  public static UpgradeContext getUpgradeContextForTest(ServiceDataProvider sdp,
      Release oldVersion, Release newVersion, String serviceType) {
    // Mocked cluster and service both report oldVersion, and the context is built for the move to
    // newVersion.
    DbCluster cluster = mock(DbCluster.class);
    when(cluster.getCdhVersion()).thenReturn(oldVersion);
    DbService service = mock(DbService.class);
    when(service.getCluster()).thenReturn(cluster);
    when(service.getServiceType()).thenReturn(serviceType);
    when(service.getServiceVersion()).thenReturn(oldVersion);

    return UpgradeContext.ofCluster(sdp, cluster, newVersion).ofService(service);
  }

  /**
   * A directory listing that returns the same array for any parent and reports no more pages.
   */
  public static class TestDirectoryListingImpl implements DirectoryListing {
    private FileStatus[] fss;

    public TestDirectoryListingImpl(FileStatus[] fss) {
      this.fss = fss;
    }

    public FileStatus[] getPartialListing(String parent) {
      return fss;
    }

    public int getRemainingEntries() {
      return 0;
    }

    public boolean hasMore() {
      return false;
    }

    public byte[] getLastName() {
      return null;
    }
  }
  /**
   * A path backed by a string, with no parent and depth 0.
   */
  public static class TestPathImpl implements Path {
    private String path;

    public TestPathImpl(String fullPath) {
      this.path = fullPath;
    }

    public String getFullPath() {
      return path;
    }

    public Path getParent() {
      return null;
    }

    public String getName() {
      // The text after the last separator, so "/a/b" gives "b".
      return FilenameUtils.getName(path);
    }

    @Override
    public URI toUri() {
      try {
        // Builds a URI with only a path component; a syntax error fails the test rather than
        // returning null.
        return new URI(null, null, path, null);
      } catch (URISyntaxException e) {
        Assert.assertFalse(true);
      }

      return null;
    }
    public int depth() {
      return 0;
    }
    @Override
    public String toString() {
      return this.path;
    }
  }

  /**
   * A permission that holds the given short value and returns it unchanged.
   */
  public static class TestFsPermissionImpl implements FsPermission {
    private short perm;

    public TestFsPermissionImpl(short perm) {
      this.perm = perm;
    }

    @Override
    public short toShort() {
      return perm;
    }
  }

  /**
   * Test implementation of a SnapshottableDirectoryStatus.
   */
  public static class TestSnapshottableDirectoryStatusImpl implements
    SnapshottableDirectoryStatus {
    /**
     * A status reporting zero snapshots and quota and no parent path; its directory status is the
     * fixed "/fileStatus" entry.
     */
    private String path;
    public TestSnapshottableDirectoryStatusImpl(String path){
      this.path = path;
    }

    @Override
    public int getSnapshotNumber() {
      return 0;
    }

    @Override
    public int getSnapshotQuota() {
      return 0;
    }

    @Override
    public String getParentFullPath() {
      return null;
    }

    @Override
    public FileStatus getDirStatus() {
      return TestUtils.generateFileStatus("/fileStatus");
    }

    @Override
    public Path getFullPath() {
      // A new path object is made on each call.
      return new TestPathImpl(path);
    }
  }

  public static void deleteDirectory(File dir) {
    try {
      // Null or missing directories are ignored; deletion errors are only logged.
      if (dir != null && dir.exists()) {
        FileUtils.forceDelete(dir);
      }
    } catch (IOException e) {
      LOG.warn("Failed to clean up dir '" + dir.getAbsolutePath() + "'.");
    }
  }

  public static void createComputeCluster(EntityManagerFactory emf,
                                          ServiceDataProvider sdp,
                                          String name,
                                          Long version,
                                          String dataContext) {
    interpretCli(sdp, Lists.newArrayList(
            createComputeClusterString(name, version, dataContext)));
  }

  public static String createComputeClusterString(String clusterName,
                                                  Long version,
                                                  String dataContext) {
    // Adds the data context as the third argument, for example "createcomputecluster c2 7 dc1".
    return String.format("createcomputecluster %s %d %s", clusterName, version,
            dataContext);
  }

  // Helper for creating a data context.
  public static void createDataContext(EntityManagerFactory emf,
                                       ServiceDataProvider sdp,
                                       String name,
                                       String displayName,
                                       String baseCluster,
                                       String nameService,
                                       List<String> serviceNames) {
    // Service names are joined with spaces and the result is trimmed; an empty list leaves the
    // command without service arguments.
    String command = String.format("createdatacontext %s %s %s %s %s",
            name,
            displayName,
            baseCluster,
            nameService,
            StringUtils.join(serviceNames, " ").trim());
    interpretCli(sdp, Lists.newArrayList(command));
  }
}
