/*
 * A one-off host command that runs the S3 script with a single "prune" argument on one host.
 * makeProcess borrows the parcel tags, user and group of the first HDFS service in the host's
 * cluster. It then generates one random credential-store password and feeds it to both the process
 * environment and the client configuration. That configuration keeps only core-site.xml, moved
 * under a hadoop-conf directory, with object-store authentication and credential-provider
 * transforms applied. checkAvailabilityImpl allows only a commissioned host whose health is GOOD,
 * which is the same level getRequiredHostHealth reports.
 */
package com.wellerix.cmf.externalAccounts;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractOneOffHostCommand;
import com.wellerix.cmf.service.ClientConfigHandler;
import com.wellerix.cmf.service.Enums;
import com.wellerix.cmf.service.HandlerUtil;
import com.wellerix.cmf.service.HostHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigFile;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.transform.ConfigFilesTransformBuilder;
import com.wellerix.cmf.service.config.transform.CredentialProviderConfigTransform;
import com.wellerix.cmf.service.config.transform.ObjectStoreAuthenticationTransform;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.enterprise.crypto.RandomUtils;
import com.wellerix.parcel.ParcelHelpers;
import com.wellerix.server.web.cmf.wizard.service.ClusterHelper;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Map;

/**
 * S3Guard Prune command for hosts.
 */
public class HostS3GuardPruneCommand extends AbstractOneOffHostCommand<CmdArgs> {

  /**
   * Returned by getName as the command's identifier.
   */
  public static final String COMMAND_NAME = "HostS3GuardPrune";
  private static final String PROCESS_NAME = "host-s3guard-prune";
  /**
   * The script run on the host; PRUNE_ARGUMENT is its only argument.
   */
  private static final String PROGRAM = "externalAccounts/s3.sh";
  private static final String PRUNE_ARGUMENT = "prune";
  /**
   * Used both as the HADOOP_CONF_DIR_NAME environment value and as the parent directory for the
   * transformed config files, so the script looks for core-site.xml where the configuration puts
   * it.
   */
  private static final String HADOOP_CONF_DIR_NAME = "hadoop-conf";

  @VisibleForTesting
  public enum I18nKeys implements I18nKey {

    /**
     * Each message takes one argument, the host name, which is null when the host itself is null.
     */
    HOST_NOT_COMMISSIONED(1),
    HOST_UNHEALTHY(1);

    private final int argc;

    private I18nKeys(int argc) {
      this.argc = argc;
    }

    @Override
    public String getKey() {
      // For example, HOST_UNHEALTHY becomes
      // "message.command.externalAccounts.host.s3guard.prune.host_unhealthy".
      return String.format("message.command.externalAccounts.host.s3guard.prune.%s",
          this.name().toLowerCase());
    }

    @Override
    public int getNumArgs() {
      return argc;
    }
  }

  public HostS3GuardPruneCommand(HostHandler hostHandler, ServiceDataProvider sdp) {
    super(hostHandler, sdp);
  }

  @Override
  protected String getProcessName() {
    return PROCESS_NAME;
  }

  @Override
  protected int getExpectedExitCode() {
    return 0;
  }

  @Override
  protected Enums.ScmHealth getRequiredHostHealth() {
    // This matches the GOOD-health check in checkAvailabilityImpl.
    return Enums.ScmHealth.GOOD;
  }

  @Override
  protected DbProcess makeProcess(DbHost host, CmdArgs args) {
    DbProcess process = new DbProcess(getProcessName());
    DbCluster cluster = host.getCluster();
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    // Currently we require an HDFS service for S3 access.
    DbService hdfs = ClusterHelper.getFirstHdfsServiceInCluster(em, cluster);
    // If the first HDFS service lookup returns nothing, the steps that follow have no handler to
    // read parcel tags, user or group from.
    ServiceHandler hdfsSh = shr.get(hdfs);
    // We don't use any configuration for hdfs, so we pass-in empty configs.
    Map<String, String> emptyConfigData = Collections.<String, String>emptyMap();
    // Override parcel requirements.
    process.setParcelTags(ParcelHelpers.getActiveReleases(host),
        hdfsSh.getRequiredParcelTags(), hdfsSh.getOptionalParcelTags());
    // Set group, user, program, arguments and outputs.
    process.setGroup(hdfsSh.getProcessGroupFromStringMap(emptyConfigData));
    // The HDFS handler supplies the user and group from an empty config map, so its own defaults
    // decide the process identity.
    process.setUser(hdfsSh.getProcessUserFromStringMap(emptyConfigData));
    process.setProgram(PROGRAM);
    process.setArguments(ImmutableList.of(PRUNE_ARGUMENT));
    process.setResources(Collections.emptyList());
    process.setStatusLinks(Collections.<String, String>emptyMap());
    // Generate JceKs password
    String jceksPassword = RandomUtils.getRandomPassword(128);
    // The same password has to reach both the environment and the generated configuration, because
    // the script unlocks the credential store that the configuration refers to. Generating a
    // password twice would make the two disagree.
    process.setEnvironment(generateEnvironment(host, jceksPassword));
    process.setConfigurationData(generateConfiguration(em, hdfs, jceksPassword));
    return process;
  }

  private Map<String, String> generateEnvironment(
      DbHost host, String jceksPassword) {
    Map<String, String> env = Maps.newHashMap();
    env.put("HADOOP_CONF_DIR_NAME", HADOOP_CONF_DIR_NAME);
    env.put("HADOOP_CREDSTORE_PASSWORD", jceksPassword);
    // putAll runs last, so a Java home override with the same key as either entry above replaces
    // it.
    env.putAll(CommandHelpers.getJavaHomeOverride(host));
    return env;
  }
  /**
   * Builds the client configuration for the HDFS service.
   */
  private byte[] generateConfiguration(CmfEntityManager em, DbService hdfs, String jceksPassword) {
    Map<ConfigFile, ConfigFileGenerator> result = Maps.newHashMap();
    // The cast assumes the HDFS service's handler is an HdfsServiceHandler; any other handler type
    // fails here with a ClassCastException.
    HdfsServiceHandler hdfsSh = (HdfsServiceHandler)sdp.getServiceHandlerRegistry().get(hdfs);
    ClientConfigHandler ch = hdfsSh.getClientConfigHandler();
    try {
      // A missing client config handler fails with a NullPointerException before the availability
      // check runs.
      Preconditions.checkNotNull(ch);
      // If the service cannot produce a client config, the command stops with an
      // IllegalStateException whose localized message names the HDFS service.
      if (!ch.isCreateClientConfigAvailable(em, hdfs)) {
        String msg = I18n.t("message.clientConfig.clientConfigNotAvailable", hdfs.getName());
        throw new IllegalStateException(msg);
      }

      RoleHandler gatewayRoleHandler = hdfsSh.getGatewayRoleHandler();
      // Configs are evaluated for the HDFS service with its gateway role handler; the third and
      // fifth slots are left null.
      ConfigEvaluationContext ctx = ConfigEvaluationContext.of(
          sdp, hdfs, null, gatewayRoleHandler, null);

      Map<ConfigFile, ConfigFileGenerator> file2gen =
              sdp.getConfigHelper().getClientConfigs(em, ctx);

      ConfigFilesTransformBuilder transformBuilder = getHdfsCcTransform(jceksPassword);
      // The return value of transform is not used, so the transforms must change file2gen in place
      // for their effect to reach the emitted files.
      transformBuilder.transform(ctx, file2gen);
      result.putAll(file2gen);

      return HandlerUtil.emitConfigFiles(result, false);
    } catch (ConfigGenException e) {
      // Throwables.propagate wraps the checked ConfigGenException in a RuntimeException and
      // rethrows it, so makeProcess needs no throws clause.
      throw Throwables.propagate(e);
    }
  }

  private ConfigFilesTransformBuilder getHdfsCcTransform(String jceksPassword) {
    // Every generated file except core-site.xml is dropped, and the remaining one is placed under
    // the hadoop-conf directory.
    ConfigFilesTransformBuilder transformBuilder =
        ConfigFilesTransformBuilder.builder()
            .includeOnly("core-site.xml")
            .changeParentDir(HADOOP_CONF_DIR_NAME);
    transformBuilder.custom(
        new ObjectStoreAuthenticationTransform(
            ObjectStoreAuthenticationTransform.EncryptionMode.HADOOP_CREDENTIAL_PROVIDER));
    // The credential provider transform receives the same password that generateEnvironment
    // exports as HADOOP_CREDSTORE_PASSWORD.
    transformBuilder.custom(new CredentialProviderConfigTransform(jceksPassword));
    return transformBuilder;
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public String getDisplayName() {
    return I18n.t("message.command.externalAccounts.host.s3guard.prune.name");
  }

  @Override
  public String getHelp() {
    return I18n.t("message.command.externalAccounts.host.s3guard.prune.help");
  }

  @Override
  protected MessageWithArgs getUnavailableMessage() {
    return MessageWithArgs.of(
        "message.command.externalAccounts.host.s3guard.prune.unavailable",
        new String[0]);
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_EXTERNAL_ACCOUNT_HOST_S3GUARD_PRUNE;
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.EXTERNAL_ACCOUNT_HOST_S3GUARD_PRUNE;
  }

  @Override
  protected MessageWithArgs checkAvailabilityImpl(DbHost host) {
    // A null host is reported as not commissioned, with a null name argument, and this check runs
    // before the host's health is read.
    if (host == null || !host.isCommissioned()) {
      return MessageWithArgs.of(I18nKeys.HOST_NOT_COMMISSIONED,
          host != null ? host.getName() : null);
    }
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    Enums.ScmHealth health = shr.getHostHandler().health(host);
    if (!health.equals(Enums.ScmHealth.GOOD)) {
      return MessageWithArgs.of(I18nKeys.HOST_UNHEALTHY, host.getName());
    }
    // Returning null marks the command as available for this host.
    return null;
  }

  @Override
  public boolean isInternal() {
    return true;
  }

}
