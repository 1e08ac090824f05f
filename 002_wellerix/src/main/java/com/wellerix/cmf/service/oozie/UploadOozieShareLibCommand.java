/*
 * Builds the one-off process that runs oozie/oozie.sh install-sharelib for an Oozie server role,
 * choosing the archive name, filesystem target, environment and configuration archive from the
 * service's release. makeProcess does the work: it prepares configuration through the role
 * handler, strips the skip flag from the caller's arguments, fills the environment, attaches
 * either the Oozie configs alone or those merged with HDFS client configs, then assembles the
 * argument list. The other overrides give the base command its process name, accepted exit code,
 * required role state and timeout. The timeout comes from service configuration and falls back to
 * the release default when it cannot be parsed.
 */
package com.wellerix.cmf.service.oozie;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.ProcessStatus;
import com.wellerix.cmf.service.AbstractOneOffRoleCommand;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.AutoTLSPasswordParamSpecEvaluator;
import com.wellerix.cmf.service.config.AutoTLSPathParamSpecEvaluator;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.hadoopcommon.HadoopCommonHelpers;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.config.ZipUtil;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Upload the Oozie share lib.
 */
public class UploadOozieShareLibCommand
    extends AbstractOneOffRoleCommand<CmdArgs> {

  public static final String COMMAND_NAME = "UploadOozieShareLib";
  public static final String PROCESS_NAME = "oozie-OOZIE-SERVER-upload-sharelib";
  /**
   * If this flag is among the caller's arguments, it is removed before the process is built and
   * the UPDATE_SHARELIB environment is not set.
   */
  public static final String SKIP_SHARE_LIB_UPDATE = "-skipShareLibUpdate";

  private static Logger LOG =
      LoggerFactory.getLogger(UploadOozieShareLibCommand.class);
  /**
   * Used only for timeout parse errors, which getTimeoutInSeconds can hit every time the timeout
   * is queried.
   */
  private static final Logger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(15));

  private final OozieServerRoleHandler rh;

  protected UploadOozieShareLibCommand(OozieServerRoleHandler rh,
      ServiceDataProvider sdp) {
    super(sdp);
    this.rh = rh;
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public String getDisplayName() {
    return I18n.t("message.command.service.oozie.uploadOozieShareLib.name");
  }

  @Override
  public String getHelp() {
    return null;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return null;
  }

  @Override
  protected String getProcessName() {
    return PROCESS_NAME;
  }

  @Override
  protected Collection<Integer> getExpectedExitCodes() {
    // Only exit code 0 counts as success; any other code takes the failure message path.
    return Collections.singleton(0);
  }

  @Override
  protected String getSuccessMessage(DbCommand command, ProcessStatus ps) {
    return I18n.t("message.command.service.oozie.uploadOozieShareLib.success");
  }

  @Override
  protected String getFailureMessage(DbCommand command, ProcessStatus ps) {
    return I18n.t("message.command.service.oozie.uploadOozieShareLib.failure");
  }

  /**
   * The version comes from the service handler, whereas makeProcess reads the role's own service
   * version.
   */
  @Override
  protected RoleState getRequiredRoleState() {
    // Only apply the "stopped" restriction to pre-CDH5 versions.
    return (rh.getServiceHandler().getVersion().atLeast(
        CdhReleases.CDH5_0_0)) ? null : RoleState.STOPPED;
  }

  @Override
  protected DbProcess makeProcess(DbRole role, List<String> arguments) {
    CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
    DbService oozie = role.getService();
    Release version = oozie.getServiceVersion();
    Map<String, String> confData = oozie.getServiceConfigsMap();
    DbProcess process = new DbProcess(getProcessName());

    // The process's environment and configuration archive are created here
    // from the configuration at the time the command is executed.
    Map<String, Object> configData = rh.prepareConfiguration(role);

    // Check if update sharelib arg is present and use it appropriately.
    boolean updateShareLib = true;
    // Only the first occurrence is removed, and it is removed from the caller's list, so that list
    // must support Iterator.remove. The remaining arguments are not used again, because the
    // process arguments are built from scratch below.
    for (Iterator<String> it = arguments.iterator(); it.hasNext();) {
      String arg = it.next();
      if (SKIP_SHARE_LIB_UPDATE.equals(arg)) {
        it.remove();
        updateShareLib = false;
        break;
      }
    }

    try {
      Map<String, String> env = rh.getEnvironment(role, configData);
      // Releases before 5.0 get OOZIE_DIR from the share lib root directory setting.
      if (version.lessThan(CdhReleases.CDH5_0_0)) {
        env.put("OOZIE_DIR",
            OozieParams.OOZIE_SHARELIB_ROOTDIR.extractFromStringMap(confData,
            version));
      }
      /* The update-sharelib sub-command requires additional env vars
       * starting from CDH 5.7
       */
      if (updateShareLib && version.atLeast(CdhReleases.CDH5_7_0) &&
          RoleState.RUNNING_ROLE_STATES.contains(
          role.getConfiguredStatusEnum())) {
        // Only update sharelib if the role is running
        env.put("UPDATE_SHARELIB", Boolean.TRUE.toString());
        env.put("OOZIE_URL", rh.getOozieUrl(role));
        // Override the oozie truststore file and password if they are set
        // for auto-tls so that auto-tls specific trusststore file and password gets used
        String trustStoreFile = AutoTLSPathParamSpecEvaluator.
            getOverriddenPath(OozieParams.OOZIE_HTTPS_TRUSTSTORE_FILE, configData);

        // A truststore path already in the handler-built environment takes precedence; the
        // auto-TLS path only fills a gap.
        if(trustStoreFile != null && !trustStoreFile.isEmpty() &&
           env.get("OOZIE_HTTPS_TRUSTSTORE_FILE") == null) {
          env.put("OOZIE_HTTPS_TRUSTSTORE_FILE", trustStoreFile);
        }

        // An auto-TLS password override is looked up only when an auto-TLS truststore path exists,
        // and it too never replaces an existing value.
        if (trustStoreFile != null && !trustStoreFile.isEmpty()){
          String trustStorePass = AutoTLSPasswordParamSpecEvaluator.
              getOverriddenPassword(OozieParams.OOZIE_HTTPS_TRUSTSTORE_PASSWORD,
              configData);

          if (trustStorePass != null && !trustStorePass.isEmpty() &&
              env.get("OOZIE_HTTPS_TRUSTSTORE_PASSWORD") == null) {
            env.put("OOZIE_HTTPS_TRUSTSTORE_PASSWORD", trustStorePass);
          }
        }
      }
      process.setEnvironment(env);
    } catch (DaemonRoleHandler.ProcessSupplierException e) {
      // Checked exceptions from environment building are rethrown unchecked, so makeProcess
      // produces no process on failure.
      throw new RuntimeException(e);
    } catch (ParamParseException e) {
      throw new RuntimeException(e);
    }

    byte[] oozieConfigs = rh.generateConfiguration(role, configData);

    // Iterables.getOnlyElement throws if the cluster has no HDFS service or more than one.
    if (oozie.getServiceVersion().sameMajor(CdhReleases.CDH3_0_0)) {
      // In CDH3, Oozie relies on having a single configuration file that
      // including both the Oozie client side configuration and the HDFS client
      // side configuration.
      DbService hdfs = Iterables.getOnlyElement(
          cmfEM.findServicesInClusterByType(role.getService().getCluster(),
          "HDFS"));
      // The Oozie archive is added first and the HDFS client archive second before
      // ZipUtil.mergeZip combines them into one configuration archive.
      List<ZipInputStream> allConfigs = Lists.newArrayList();
      allConfigs.add(new ZipInputStream(new ByteArrayInputStream(oozieConfigs)));

      try {
        allConfigs.add(new ZipInputStream(new ByteArrayInputStream(
            sdp
            .getServiceHandlerRegistry()
            .get(hdfs)
            .getClientConfigHandler()
            .createClientConfig(hdfs)
            .getConfigArchive())));

        process.setConfigurationData(ZipUtil.mergeZip(allConfigs));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    } else {
      // In CDH4+, the configs are just the Oozie configs.
      process.setConfigurationData(oozieConfigs);
    }

    // This runs after setEnvironment and writes into the map returned by process.getEnvironment().
    HadoopCommonHelpers.addKerberosEnvironments(rh, role,
        process.getEnvironment());

    boolean v5_4Later =
        oozie.getServiceVersion().atLeast(CdhReleases.CDH5_4_0);

    // From 5.4 onward the name has no .tar.gz suffix. For example, release 5.4 with YARN gives
    // "oozie-sharelib-yarn", while release 4.x with MR1 gives "oozie-sharelib-mr1.tar.gz".
    String sharelibFile = (v5_4Later)?
        "oozie-sharelib-mr1" : "oozie-sharelib-mr1.tar.gz";
    // The directory switches to yarn-conf when YARN is chosen below. It reaches the arguments only
    // for releases outside SERVICE_VERSIONS_SINCE_CDH5; later releases pass the default filesystem
    // instead.
    String confDir = "hadoop-conf";
    String oozieUser, oozieGroup;

    try {
      /* From CDH4 onward, Oozie can actually be used with either a MR1 service
       * or a YARN service.  Earlier than CDH4, it can only be used with MR1.
       */
      if (!oozie.getServiceVersion().
          sameMajor(CdhReleases.CDH3_0_0)) {
        DbService mrYarn = OozieParams.MAPREDUCE_YARN.extractFromStringMap(
            oozie.getServiceConfigsMap(), oozie.getServiceVersion());

        if (mrYarn.getServiceType().equals("YARN")) {
          sharelibFile = (v5_4Later)?
              "oozie-sharelib-yarn" : "oozie-sharelib-yarn.tar.gz";
          confDir = "yarn-conf";
        }
      }

      oozieUser = rh.getProcessUser(configData);
      oozieGroup = rh.getProcessGroup(configData);
    } catch (ParamParseException e) {
      throw new RuntimeException(e);
    }

    process.setResources(rh.makeResources(role, configData));
    process.setUser(oozieUser);
    process.setGroup(oozieGroup);
    process.setProgram("oozie/oozie.sh");

    ImmutableList.Builder<String> argsBuilder = ImmutableList.builder();
    // The final argument order is install-sharelib, archive name, default FS or conf dir, "775",
    // share lib root dir, then an optional concurrency value. A 5.x YARN example is
    // install-sharelib oozie-sharelib-yarn <defaultFS> 775 <rootdir>.
    argsBuilder.add("install-sharelib", sharelibFile);

    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();

    // For Oozie CDH5, the share-lib script needs to have an additional parameter
    // to specify the DEFAULT_FS.
    if (Constants.SERVICE_VERSIONS_SINCE_CDH5.contains(
        oozie.getServiceVersion())) {
      DfsConnector connector = DependencyUtils.getDfsConnectorForService(oozie,
          shr, cmfEM);
      // Fails with NullPointerException when no DFS connector is found for the Oozie service, so
      // the process is never built.
      Preconditions.checkNotNull(connector);
      argsBuilder.add(connector.getDefaultFS());
    } else {
      argsBuilder.add(confDir);
    }

    addArgumentsForPermissionChange(argsBuilder, oozie);

    if (OozieParams.OOZIE_UPLOAD_SHARELIB_CONCURRENCY.
        supportsVersion(oozie.getServiceVersion())) {
      Long concurrencyLevel =
          OozieParams.OOZIE_UPLOAD_SHARELIB_CONCURRENCY.extract(configData);
      // A concurrency of 1 or less adds nothing, leaving five arguments; for example, 4 appends
      // "4" as the sixth.
      if (concurrencyLevel > 1) {
        argsBuilder.add(String.valueOf(concurrencyLevel));
      }
    }
    process.setArguments(argsBuilder.build());

    return process;

  }

  // Adds to the builder the below arguments for performing chmod.
  // 1. permission to be granted
  // 2. path for which the permission needs to be altered.
  private void addArgumentsForPermissionChange(
      ImmutableList.Builder<String> argsBuilder, DbService oozie) {
    // The mode is added before the directory because these two positions follow the filesystem
    // argument in the script's argument list.
    argsBuilder.add("775");
    try {
      String dir = OozieParams.OOZIE_SHARELIB_ROOTDIR.extractFromStringMap(
          oozie.getServiceConfigsMap(), oozie.getServiceVersion());
      argsBuilder.add(dir);
    } catch (ParamParseException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  protected boolean isRoleBusyDuringCommand() {
    return false;
  }

  @Override
  protected boolean isExclusive() {
    return false;
  }

  @Override
  public long getTimeoutInSeconds(DbCommand command) {
    // The cast assumes the timeout template is registered as a NumericParamSpec in the service
    // handler's config spec.
    NumericParamSpec ps = (NumericParamSpec)
        rh.getServiceHandler().getConfigSpec().getParam(
            OozieParams.OOZIE_UPLOAD_SHARELIB_CMD_TIMEOUT.getTemplateName());

    long timeout = -1;
    DbService service = command.getService();

    try {
      // The value is parsed from service configuration without a version. On a parse failure the
      // error is logged and the release's default value is used.
      timeout = ps.extractFromStringMapNoVersion(
          service.getServiceConfigsMap());
    } catch (ParamParseException e) {
      THROTTLED_LOG.error("Error parsing cmd timeout", e);
      timeout = OozieParams.OOZIE_UPLOAD_SHARELIB_CMD_TIMEOUT
          .getDefaultValue(service.getServiceVersion());
    }

    return timeout;
  }

  @Override
  public boolean isInternal() {
    return true;
  }
}
