/*
 * Runs Sentry's schema initialisation for one Sentry Server role as a one-off process. Before the
 * process is created, the role handler builds the role's configuration archive. A Java properties
 * file with the database connection settings is merged into that archive. The process is then
 * filled in with the handler's user, group, environment and resources, and runs the Sentry script
 * with "initSchema". After the process, the role is reported as STOPPED.
 */
package com.wellerix.cmf.service.sentry;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.work.OneOffRoleProcCmdWork;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.config.EnumParamSpec;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.enterprise.config.ZipUtil;
import com.wellerix.enterprise.dbutil.DbConnectionContext;
import com.wellerix.enterprise.dbutil.DbType;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SentryCreateDbTablesCmdWork extends OneOffRoleProcCmdWork {
  private static final Logger LOG = LoggerFactory
      .getLogger(SentryCreateDbTablesCmdWork.class);

  /**
   * Private, so code outside this class builds the work through of(); the JsonProperty annotation
   * lets Jackson rebuild it from the stored role id.
   */
  private SentryCreateDbTablesCmdWork(
      @JsonProperty("roleId") Long roleId) {
    super(roleId);
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of(
      "message.command.service.sentry.serverCreateDbTables.name");
  }

  @Override
  public String getProcessName() {
    return "sentry-create-dbtables";
  }

  @Override
  protected void beforeProcessCreation(CmdWorkCtx ctx,
      DbProcess process, DbRole role) {
    // Get the configuration.
    SentryServerRoleHandler rh = (SentryServerRoleHandler) ctx.getServiceDataProvider()
        .getServiceHandlerRegistry().getRoleHandler(role);
    // The prepared configuration map is reused for generation, the environment, user, group and
    // resources, so every part of the process sees the same values.
    Map<String, Object> configData = rh.prepareConfiguration(role);
    byte[] configBytes = rh.generateConfiguration(role, configData);

    // The returned archive replaces the generated one, so the process receives the handler's files
    // plus sentry_db.properties.
    configBytes = addDbPropertiesFile(rh, configBytes, configData);

    // Get the environment.
    Map<String, String> env;
    try {
      // The handler's checked ProcessSupplierException is rethrown unchecked, so process creation
      // aborts instead of running without an environment.
      env = rh.getEnvironment(role, configData);
    } catch (DaemonRoleHandler.ProcessSupplierException e) {
      throw new RuntimeException(e);
    }

    // Fill in the process.
    process.setUser(rh.getProcessUser(configData));
    process.setGroup(rh.getProcessGroup(configData));
    process.setProgram("sentry/sentry.sh");
    // The single argument "initSchema" is passed to the Sentry script, which is resolved relative
    // to the process's program location.
    process.setArguments(ImmutableList.of("initSchema"));
    process.setConfigurationData(configBytes);
    process.setEnvironment(env);
    process.setResources(rh.makeResources(role, configData));
  }

  /**
   * Adds the database properties file to the proposed configuration archive.
   */
  private byte[] addDbPropertiesFile(SentryServerRoleHandler rh, byte[] proposed,
      Map<String, Object> configData) {
    try {
      // When no JCEKS password is returned, both the credential-store variable name and the
      // password are passed as null.
      String jceksPass = rh.getJceksPassword(configData);
      // The database type is the enum parameter's config-file string mapped through DbType; host,
      // port, name, user and password come straight from the Sentry parameters.
      DbConnectionContext dbInfo = new DbConnectionContext(
          DbType.getDbTypeFromPropertyValue(
                  EnumParamSpec.getEnumConfigFileString(
                          SentryParams.SENTRY_DATABASE_TYPE.extract(configData))),
          SentryParams.SENTRY_DATABASE_HOST.extract(configData),
          SentryParams.SENTRY_DATABASE_PORT.extract(configData),
          SentryParams.SENTRY_DATABASE_NAME.extract(configData),
          SentryParams.SENTRY_DATABASE_USER.extract(configData),
          SentryParams.SENTRY_DATABASE_PASSWORD.extract(configData),
          jceksPass == null ? null : "HADOOP_CREDSTORE_PASSWORD",
          jceksPass
      );

      Properties dbProps = dbInfo.toProperties();

      // Streams are merged in list order: first the proposed archive, then the one-entry archive
      // holding the database properties.
      List<ZipInputStream> zipStreams = Lists.newArrayList();
      zipStreams.add(new ZipInputStream(new ByteArrayInputStream(proposed)));

      ZipUtil.ByteBackedZipFile zip = new ZipUtil.ByteBackedZipFile();
      ZipOutputStream zos = zip.getZipOutputStream();
      ZipEntry ze = new ZipEntry("sentry_db.properties");

      zos.putNextEntry(ze);
      // Properties.store writes the comment and a date line as header lines before the key=value
      // pairs.
      dbProps.store(zos, "sentry database properties");

      zipStreams.add(new ZipInputStream(new ByteArrayInputStream(zip.getBytes())));
      return ZipUtil.mergeZip(zipStreams);
    } catch (Exception e) {
      LOG.error(String.format("Unable to generate configuration for creating Sentry Database Tables"));
      throw new RuntimeException(e);
    }
  }

  @Override
  protected RoleState getRoleStateAfterProcess(WorkOutput output, CmdWorkCtx ctx) {
    return RoleState.STOPPED;
  }

  /**
   * Both the role and its id must be non-null; a null role, for example when no Sentry Server role
   * was found, fails here with NullPointerException.
   */
  static SentryCreateDbTablesCmdWork of(DbRole role) {
    Preconditions.checkNotNull(role);
    Preconditions.checkNotNull(role.getId());
    return new SentryCreateDbTablesCmdWork(role.getId());
  }
}
