/*
 * Runs a query through impala-shell as a one-off process on an impalad role. beforeProcessCreation
 * builds the process: it generates the impalad configuration files, zips the subclass's query
 * under a fixed entry name, adds Kerberos configuration when the HDFS service needs credentials,
 * merges these zip buffers, and sets user, group, program, positional arguments and environment.
 * The target host:port comes from getImpaladHostPort, and SSL arguments from isImpaladSslEnabled
 * and getImpaladSslCaCert. Subclasses supply getQueryString and the process name suffix.
 */
package com.wellerix.cmf.service.impala;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.work.OneOffRoleProcCmdWork;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.service.HandlerUtil;
import com.wellerix.cmf.service.ReplicationUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ConfigFile;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.hive.HiveReplicationCommand;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.enterprise.config.ZipUtil;
import com.wellerix.server.common.Util;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.net.HostAndPort;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractImpalaShellCmdWork extends OneOffRoleProcCmdWork {
  private static final String PROC_NAME_PREFIX = "impalaShell-";
  /**
   * Used both as the zip entry holding the query and as an argument to the script, so the two
   * always name the same entry.
   */
  private static final String IMPALA_QUERY_FILE = "impalaqueryfile";
  private final String processNameSuffix;
  private final MessageWithArgs description;
  /**
   * Filled in beforeProcessCreation by appending the built argument list, then handed to the
   * process.
   */
  private final List<String> args;


  protected static Logger LOG = LoggerFactory.getLogger(AbstractImpalaShellCmdWork.class);

  /**
   * @param processNameSuffix The suffix to add to the process name
   * @param roleId The ID of the role to use to execute the process.
   * @param description Descriptions to be displayed when the command is shown
   *            to the user as part of the progress display.
   */
  protected AbstractImpalaShellCmdWork(
      @JsonProperty("processNameSuffix") String processNameSuffix,
      @JsonProperty("roleId") Long roleId,
      @JsonProperty("description") MessageWithArgs description) {
    super(roleId);
    this.processNameSuffix = processNameSuffix;
    this.description = description;
    this.args = new ArrayList<String>();
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return description;
  }

  @Override
  public String getProcessName() {
    // For example, suffix "refresh" gives the process name "impalaShell-refresh".
    return PROC_NAME_PREFIX + processNameSuffix;
  }

  /**
   * The work output is not inspected; the role is reported RUNNING afterwards in every case.
   */
  @Override
  protected RoleState getRoleStateAfterProcess(WorkOutput output, CmdWorkCtx ctx) {
    // Role should be in RUNNING state if the process succeeds
    return RoleState.RUNNING;
  }

  /**
   * Gets the query string based on the command work needing to be executed.
   *
   * @param ctx The ctx passed down to this command.
   * @return the query to be run by impala-shell
   */
  protected abstract String getQueryString(CmdWorkCtx ctx);

  @Override
  protected void beforeProcessCreation(CmdWorkCtx ctx, DbProcess proc, DbRole role) {
    ServiceDataProvider sdp = ctx.getServiceDataProvider();
    DbService impalaSvc = role.getService();
    Preconditions.checkNotNull(impalaSvc, "Impala service missing.");
    // The HDFS service linked to this Impala service decides below whether Kerberos settings are
    // needed.
    DbService dfsService = ReplicationUtils.findHdfsService(ctx.getCmfEM(),
            impalaSvc);
    Preconditions.checkNotNull(dfsService,
            "Dfs service missing");

    // Get a role handler
    ImpalaServiceHandler svcHandler = (ImpalaServiceHandler)sdp.getServiceHandlerRegistry().get(impalaSvc);
    ImpaladRoleHandler impaladRH = svcHandler.getImpaladRoleHandler();
    // Prepare config files
    Map<String, Object> confData = impaladRH.prepareConfiguration(role);
    Map<ConfigFile, ConfigFileGenerator> configFiles =
        impaladRH.generateConfigFiles(role.getService(), role, confData);

    // Zip buffers are collected in order (configuration files, query file, optional Kerberos
    // config) and merged into one buffer before being attached to the process.
    List<byte[]> configStreams = Lists.newArrayList();
    byte[] configBytes = null;
    try {
      // The checked generation error is rethrown unchecked, aborting process creation.
      configBytes = HandlerUtil.emitConfigFiles(configFiles, false);
    } catch (ConfigGenException e) {
      throw new RuntimeException(e);
    }
    configStreams.add(configBytes);
    configStreams.add(ZipUtil.toZip(ImmutableMap.of(IMPALA_QUERY_FILE, getQueryString(ctx))));

    Map<String, String> env = impaladRH.getEnvironment(role, confData);

    ServiceHandlerRegistry shr = ctx.getServiceDataProvider().getServiceHandlerRegistry();
    boolean isSecure = Preconditions.checkNotNull(shr.get(dfsService))
        .requiresCredentials(ctx.getCmfEM(), dfsService);
    String hostPort = getImpaladHostPort(role, impalaSvc);
    // Literal two-quote strings fill argument slots that have no value, so each position in the
    // fixed argument list stays occupied; ImmutableList.of would reject null.
    String kerberizedImpaladName = "''";
    String kerberosPrincipalName = "''";
    if (isSecure) {
      LOG.debug("DFS service {} indicates that it is secure; attempting to load kerberos configuration", dfsService);
      DbRole roleForKerberos = ReplicationUtils.chooseDfsSourceRole(dfsService, shr);
      Preconditions.checkNotNull(roleForKerberos, "Cannot find role for service %s.", dfsService.getName());
      final ReplicationUtils.KerberosConfigGenerator kerberosConfigGenerator =
              new ReplicationUtils.KerberosConfigGenerator(
                      ctx,
                      dfsService,
                      roleForKerberos,
                      env,
                      HiveReplicationCommand.I18nKeys.CUSTOM_KEYTAB_REQUIRED.getKey(),
                      HiveReplicationCommand.I18nKeys.CUSTOM_KEYTAB_LOAD_ERROR.getKey()).invoke();
      final byte[] kerberosConfig = kerberosConfigGenerator.getKerberosConfig();
      // If no Kerberos config could be produced, only a warning is logged and both Kerberos
      // arguments keep their placeholders.
      if (kerberosConfig != null) {
        configStreams.add(kerberosConfig);
        kerberizedImpaladName = "--kerberos_service_name=" + impaladRH.getKerberosPrincipalName(role);
        // With hostPort "host1:21000" this yields "host1"; with principal name "impala" and realm
        // "R" the principal below becomes "impala/host1@R".
        String hostName = hostPort.split(":")[0];
        Preconditions.checkNotNull(hostName, "impalad hostName is null");

        String realm = ScmHandler.getScmConfigValue(ScmParams.SECURITY_REALM, ctx.getCmfEM().getScmConfigProvider());
        Preconditions.checkNotNull(realm, "kerberos default_realm is null");
        kerberosPrincipalName = impaladRH.getKerberosPrincipalName(role) + "/" + hostName + "@" + realm;
      } else {
        LOG.warn("Cluster secure, but unable to load kerberos config from current configuration; continuing");
      }
    }

    byte[] mergedConfig = ZipUtil.mergeZipBuffers(configStreams);

    proc.setUser(impaladRH.getProcessUser(confData));
    proc.setGroup(impaladRH.getProcessGroup(confData));
    proc.setProgram("impala/impala.sh");

    // When SSL is off the CA argument stays a placeholder; when on, a null certificate also gives
    // the placeholder, otherwise "--ca_cert=" plus the value, so the empty string returned for
    // older versions becomes "--ca_cert=" with nothing after it.
    boolean sslEnabled = isImpaladSslEnabled(impalaSvc);
    String sslCaCert = "''";
    if (sslEnabled) {
      sslCaCert = getImpaladSslCaCert(svcHandler, impalaSvc);
      if (sslCaCert == null) {
        sslCaCert = "''";
      } else {
        sslCaCert = "--ca_cert=" + sslCaCert;
      }
    }


    // Nine positional values; their order carries their meaning, so any change must keep every
    // slot in place.
    final List<String> cmdArgs = ImmutableList.of("impala-shell",
        "impalad_flags", Boolean.FALSE.toString(), hostPort,
        IMPALA_QUERY_FILE,String.valueOf(sslEnabled),sslCaCert,kerberizedImpaladName,kerberosPrincipalName);

    LOG.info("hostPort, sslEnabled, sslCaCert, kerberizedImpaladName, kerberosPrincipalName : {} {} {} {} {}",hostPort, String.valueOf(sslEnabled), sslCaCert, kerberizedImpaladName, kerberosPrincipalName );
    args.addAll(cmdArgs);
    proc.setArguments(args);

    proc.setConfigurationData(mergedConfig);
    proc.setEnvironment(env);
  }


  /**
   * Get the impalad hostport to connect to: when a LB is present, returns its hostport
   */
  protected String getImpaladHostPort(DbRole impaladRole, DbService impalaSvc) {
    String hostName = null;
    String portNumber = null;
    String loadBalancer = null;
    try {
      //Find the first non-empty value of load balancer
      final Set<DbRole> impaladRoles = impalaSvc
              .getRolesWithType(ImpalaServiceHandler.RoleNames.IMPALAD
                      .name());
      // Roles are sorted by host name so the same load balancer is picked on each run; the first
      // non-empty value ends the loop.
      for (DbRole impalad : Util.sortRolesByHostNames(impaladRoles)) {
        loadBalancer = ImpalaParams.IMPALAD_LOAD_BALANCER.extractFromStringMap(impalad.getConfigsMap(), impalaSvc.getServiceVersion());
        if (StringUtils.isNotEmpty( loadBalancer )) {
          // non-empty LB found
          break;
        }
      }
    } catch (ParamParseException e) {
      throw Throwables.propagate(e);
    }

    // If load balancer is present, use its host:port
    if (StringUtils.isNotEmpty(loadBalancer)) {
      LOG.info("Impalad is using load balancer");
      // A value such as "lb1:25003" gives host "lb1" and port "25003"; without a port portNumber
      // stays null and the check below throws.
      HostAndPort hp = HostAndPort.fromString(loadBalancer);
      hostName = hp.getHostText();
      if (hp.hasPort()) {
        portNumber = Integer.toString(hp.getPort());
      }
    } else {
      // No load balancer configured, use this impalad's beeswax hostPort
      LOG.info("Impalad is not using load balancer");
      // With no load balancer, the role's own host and configured beeswax port are used instead.
      Preconditions.checkNotNull(impaladRole, "Impalad role unavailable");
      hostName = impaladRole.getHost().getName();
      Long beeswaxPort = null;
      try {
        beeswaxPort = ImpalaParams.IMPALAD_BEESWAX_PORT.extractFromStringMap(
                impaladRole.getConfigsMap(), impaladRole.getService().getServiceVersion());
        portNumber = beeswaxPort.toString();
      } catch (ParamParseException e) {
        LOG.warn("Unable to extract beeswax port host: " + hostName + ", service: " + impalaSvc, e);
        throw Throwables.propagate(e);
      }
    }

    Preconditions.checkNotNull(hostName, "No valid hostName found for impalad");
    Preconditions.checkNotNull(portNumber, "No valid port number found for impalad");
    return hostName + ":" + portNumber;

  }

  /**
   * Extracts impalad ssl enabled from service config
   */
  protected boolean isImpaladSslEnabled(DbService impalaSvc) {
    boolean sslEnabled = false;
    try {
      // Parse errors are rethrown unchecked, so a bad setting aborts process creation rather than
      // defaulting to false.
      sslEnabled = ImpalaParams.IMPALA_CLIENT_SERVICES_SSL_ENABLED.extract(impalaSvc);
    } catch (ParamParseException e) {
      throw Throwables.propagate(e);
    }
    return sslEnabled;
  }

  /**
   * Extracts impalad ssl ca cert from service config; empty for versions before CDH 5.5.0.
   */
  protected String getImpaladSslCaCert(ImpalaServiceHandler impalaSh, DbService impalaSvc) {
    String impalaSslCaCert = "";
    try {
      // The version comes from the service handler; below CDH 5.5.0 the empty string is returned
      // without reading the configuration.
      if(impalaSh.getVersion().atLeast(CdhReleases.CDH5_5_0)) {
        impalaSslCaCert = ImpalaParams.IMPALA_CLIENT_SERVICES_SSL_CA_CERTS.extractFromStringMapNoVersion(impalaSvc.getServiceConfigsMap());
      }

    } catch (ParamParseException e) {
      throw Throwables.propagate(e);
    }
    return impalaSslCaCert;
  }
}
