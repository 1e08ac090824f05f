/*
 * Defines the Reports Manager's configuration as enum constants, each wrapping one spec that is
 * already built when the constant is created. Every spec is emitted for REPORTSMANAGER and needs
 * the management service configuration authority. The static block then gathers every constant's
 * spec into PARAM_SPECS in declaration order, so a new constant is picked up without further
 * edits. The database specs reuse the generic "config.mgmt.database_*" message keys and pass the
 * role name as display and description arguments, so one message text serves several roles.
 */
package com.wellerix.cmf.service.mgmt;

import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmf.service.config.AutoConfigWizard;
import com.wellerix.cmf.service.config.CommonParamSpecs;
import com.wellerix.cmf.service.config.DatabaseParamSpecs;
import com.wellerix.cmf.service.config.LogEventWhitelistDefaults;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.PasswordParamSpec;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.StringEnumParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler.RoleNames;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * Configuration specs of the Reports Manager (headlamp) role of the management service. Each
 * constant holds one spec; PARAM_SPECS collects them for the role handler.
 */
public enum HeadlampParams {

  /**
   * The default heap is 1024L * 1024 * 1024 = 1073741824 bytes (1 GiB), and the fourth argument is
   * 256 MiB = 268435456 bytes. The L suffix keeps both products in long arithmetic.
   */
  HEADLAMP_HEAPSIZE(CommonParamSpecs.javaHeapSizeParamSpecBuilder(Names.ROLE,
      "headlamp_heapsize", 1024L * 1024 * 1024, 256L * 1024 * 1024)
      .roleTypesToEmitFor(RoleNames.REPORTSMANAGER)
      .authority(Names.AUTHORITY)
      .build()),

  /**
   * The log directory builder is already tied to REPORTSMANAGER, so only the default and the
   * authority are set here.
   */
  HEADLAMP_LOG_DIR(CommonParamSpecs.cmLogDirBuilder(RoleNames.REPORTSMANAGER)
      .defaultValue("/var/log/wellerix-scm-headlamp")
      .authority(Names.AUTHORITY)
      .build()),

  /**
   * An empty default, so no extra Java options are passed unless a user sets some.
   */
  HEADLAMP_JAVA_OPTS(CommonParamSpecs.javaAdditionalOptionsBuilder(Names.ROLE,
      "headlamp_java_opts")
      .defaultValue("")
      .roleTypesToEmitFor(RoleNames.REPORTSMANAGER)
      .authority(Names.AUTHORITY)
      .build()),

  /**
   * A listening port with a default of 5678, under its own "config.mgmt.headlamp_server_port"
   * message key.
   */
  HEADLAMP_SERVER_PORT(PortNumberParamSpec.builderForInboundPort()
      .templateName("headlamp_server_port")
      .i18nKeyPrefix("config.mgmt.headlamp_server_port")
      .defaultValue(5678L)
      .roleTypesToEmitFor(RoleNames.REPORTSMANAGER)
      .authority(Names.AUTHORITY)
      .build()),

  /**
   * Defaults to 8083, which differs from every debug port default in MgmtParams (8084, 8086, 8087,
   * 8089, 8091).
   */
  HEADLAMP_DEBUG_PORT(PortNumberParamSpec.builderForInboundPort()
      .templateName("headlamp_debug_port")
      .i18nKeyPrefix("config.mgmt.headlamp_debug_port")
      .defaultValue(8083L)
      .roleTypesToEmitFor(RoleNames.REPORTSMANAGER)
      .authority(Names.AUTHORITY)
      .build()),

  /** Local directory where the Reports Manager builds its reports. */
  HEADLAMP_SCRATCH_DIR(PathParamSpec.builder()
      .templateName("headlamp_scratch_dir")
      .i18nKeyPrefix("config.mgmt.headlamp_scratch_dir")
      .pathType(PathParamSpec.PathType.LOCAL_DATA_DIR)
      .defaultValue("/var/lib/wellerix-scm-headlamp")
      .required(true)
      .roleTypesToEmitFor(RoleNames.REPORTSMANAGER)
      .authority(Names.AUTHORITY)
      .build()),

  /** Principal with which the Reports Manager reads the HDFS metadata. */
  HEADLAMP_KERBEROS_PRINC(StringParamSpec.builder()
      .templateName("kerberos_role_princ_name")
      .i18nKeyPrefix("config.mgmt.kerberos_role_princ_name")
      .displayNameArguments(Names.ROLE)
      .descriptionArguments(Names.ROLE)
      .defaultValue("hdfs")
      .required(true)
      .roleTypesToEmitFor(RoleNames.REPORTSMANAGER)
      .authority(Names.AUTHORITY)
      .build()),

  /**
   * Shares the "config.mgmt.database_host" message with the other management roles, with ROLE
   * filling in the role name. It appears in the add-service and express wizards.
   */
  HEADLAMP_DATABASE_HOST(StringParamSpec.builder()
      .templateName("headlamp_database_host")
      .i18nKeyPrefix("config.mgmt.database_host")
      .displayNameArguments(Names.ROLE)
      .descriptionArguments(Names.ROLE)
      .displayGroupKey(DatabaseParamSpecs.DATABASE_DISPLAY_GROUP)
      .autoConfigWizard(AutoConfigWizard.ADD_SERVICE_AND_EXPRESS)
      .roleTypesToEmitFor(RoleNames.REPORTSMANAGER)
      .authority(Names.AUTHORITY)
      .build()),

  /** A StringEnumParamSpec: the database test-connection registry relies on it. */
  HEADLAMP_DATABASE_TYPE(StringEnumParamSpec.builder()
      .templateName("headlamp_database_type")
      .i18nKeyPrefix("config.mgmt.database_type")
      .displayNameArguments(Names.ROLE)
      .descriptionArguments(Names.ROLE)
      .displayGroupKey(DatabaseParamSpecs.DATABASE_DISPLAY_GROUP)
      .autoConfigWizard(AutoConfigWizard.ADD_SERVICE_AND_EXPRESS)
      .validValues(ImmutableSet.of(
          DatabaseParamSpecs.DBType.MYSQL.getConfigName(),
          DatabaseParamSpecs.DBType.POSTGRESQL.getConfigName(),
          DatabaseParamSpecs.DBType.ORACLE.getConfigName()))
      .defaultValue(DatabaseParamSpecs.DBType.MYSQL.getConfigName())
      .required(true)
      .roleTypesToEmitFor(RoleNames.REPORTSMANAGER)
      .authority(Names.AUTHORITY)
      .build()),

  /**
   * The database name and the user (next) both default to "rman".
   */
  HEADLAMP_DATABASE_NAME(StringParamSpec.builder()
      .templateName("headlamp_database_name")
      .i18nKeyPrefix("config.mgmt.database_name")
      .displayNameArguments(Names.ROLE)
      .descriptionArguments(Names.ROLE)
      .displayGroupKey(DatabaseParamSpecs.DATABASE_DISPLAY_GROUP)
      .autoConfigWizard(AutoConfigWizard.ADD_SERVICE_AND_EXPRESS)
      .defaultValue("rman")
      .roleTypesToEmitFor(RoleNames.REPORTSMANAGER)
      .authority(Names.AUTHORITY)
      .build()),

  HEADLAMP_DATABASE_USER(StringParamSpec.builder()
      .templateName("headlamp_database_user")
      .i18nKeyPrefix("config.mgmt.database_user")
      .displayNameArguments(Names.ROLE)
      .descriptionArguments(Names.ROLE)
      .displayGroupKey(DatabaseParamSpecs.DATABASE_DISPLAY_GROUP)
      .autoConfigWizard(AutoConfigWizard.ADD_SERVICE_AND_EXPRESS)
      .defaultValue("rman")
      .roleTypesToEmitFor(RoleNames.REPORTSMANAGER)
      .authority(Names.AUTHORITY)
      .build()),

  /**
   * Not required and given no default, so an empty password passes the spec.
   */
  HEADLAMP_DATABASE_PASSWORD(PasswordParamSpec.builder()
      .templateName("headlamp_database_password")
      .i18nKeyPrefix("config.mgmt.database_password")
      .displayNameArguments(Names.ROLE)
      .descriptionArguments(Names.ROLE)
      .displayGroupKey(DatabaseParamSpecs.DATABASE_DISPLAY_GROUP)
      .autoConfigWizard(AutoConfigWizard.ADD_SERVICE_AND_EXPRESS)
      .required(false)
      .roleTypesToEmitFor(RoleNames.REPORTSMANAGER)
      .authority(Names.AUTHORITY)
      .build()),

  /**
   * The whitelist starts from LogEventWhitelistDefaults.REPORTSMANAGER_DEFAULT. The semicolon
   * after this constant ends the constant list before the fields.
   */
  HEADLAMP_LOG_WHITELIST(
      MonitoringParams.logEventWhitelistBuilder(LogEventWhitelistDefaults.REPORTSMANAGER_DEFAULT)
          .authority(Names.AUTHORITY).build());

  /** Every Reports Manager spec, in declaration order. */
  public static final Set<ParamSpec<?>> PARAM_SPECS;

  static {
    // The constant initialisers run before this block, so every getParamSpec() returns a built
    // spec here.
    ImmutableSet.Builder<ParamSpec<?>> specs = ImmutableSet.builder();
    // values() returns the constants in declaration order, and the builder keeps insertion order,
    // so PARAM_SPECS follows the enum.
    for (HeadlampParams p : values()) {
      specs.add(p.getParamSpec());
    }
    // Assigned once, and immutable from then on.
    PARAM_SPECS = specs.build();
  }

  /**
   * Set once by the constructor. Each constant is a singleton, so each spec instance is shared by
   * every reader.
   */
  private final ParamSpec<?> paramSpec;

  /**
   * Enum constructors are implicitly private, so only the constants above can supply specs.
   */
  HeadlampParams(ParamSpec<?> paramSpec) {
    this.paramSpec = paramSpec;
  }

  /**
   * Returns the same spec instance every time.
   */
  public ParamSpec<?> getParamSpec() {
    return paramSpec;
  }

  /** Constants the enum constants' initialisers need (an enum's own statics come too late). */
  private static final class Names {
    /**
     * Filled into the display and description arguments of the specs that take them.
     */
    static final String ROLE = "Reports Manager";
    /**
     * The same string as MgmtParams' default authority, so Reports Manager settings need the same
     * right as the rest of the management service.
     */
    static final String AUTHORITY = "AUTH_MGMT_SERVICE_CONFIG";
  }
}
