/*
 * Builds and interprets a one-off host process that checks database connection settings entered by
 * a user. makeProcess turns the eight positional arguments into db.properties key/value pairs
 * through parseArguments, renders them into a zipped db.properties through
 * generateDbPropertiesFile, and runs the shell script with that file name as its only argument.
 * setInternalState saves the role host, the database host and the override choice as JSON on the
 * command. processExited reads that state back to turn the script's exit code into a localized
 * message. Subclasses supply only the ConfigLocator, which gives the process name and the display
 * text.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.protocol.ProcessStatus;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigEvaluator;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.cmf.service.config.HardcodedIndependentConfigsEvaluator;
import com.wellerix.cmf.service.config.PropertiesConfigFileGenerator;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.enterprise.config.ZipUtil;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.type.TypeReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An abstract class that can test db configuration. The parameters provided to
 * this command will be put into a db.properties file and executed via the given
 * program. If the program succeeds, the returned exit code will be 0.
 *
 */
public abstract class AbstractDbConnectionTestCommand
  extends AbstractOneOffHostCommand<CmdArgs> {

  /**
   * Appended to the locator's qualified type, so each config type gets its own process name.
   */
  private static final String PROCESS_NAME = "-test-db-connection";
  protected static final String DB_PROPERTIES_FILE = "db.properties";
  private static final String DB_TEST_CONNECTION_PROGRAM =
    "dbconnection/test_db_connection.sh";

  /**
   * Positions of each value in the argument list, from 0 for the role host to 7 for the override
   * flag. ARGS_COUNT comes to 8, and setInternalState and parseArguments both require a list of
   * exactly that size.
   */
  public static int ROLE_HOST = 0;
  public static int DB_TYPE = ROLE_HOST + 1;
  public static int DB_HOST = DB_TYPE + 1;
  public static int DB_NAME = DB_HOST + 1;
  public static int DB_USER = DB_NAME + 1;
  public static int DB_PASSWORD = DB_USER + 1;
  public static int DB_JDBC_OVERRIDE = DB_PASSWORD + 1;
  public static int DB_USE_OVERRIDE = DB_JDBC_OVERRIDE + 1;
  public static int ARGS_COUNT = DB_USE_OVERRIDE + 1;

  public AbstractDbConnectionTestCommand(HostHandler hostHandler,
    ServiceDataProvider sdp) {
    super(hostHandler, sdp);
  }

  public abstract ConfigLocator getConfigLocator();

  @Override
  public String getDisplayName() {
    ConfigLocator locator = getConfigLocator();
    return I18n.t("message.command.service.dbConnectionTest.name",
      locator.getHumanizedTypeName());
  }

  @Override
  public String getHelp() {
    return I18n.t("message.command.service.dbConnectionTest.help");
  }

  @Override
  protected String getProcessName() {
    return getConfigLocator().getQualifiedType() + PROCESS_NAME;
  }

  @Override
  protected int getExpectedExitCode() {
    return 0;
  }

  @Override
  protected MessageWithArgs getUnavailableMessage() {
    return MessageWithArgs.of("message.command.service.dbConnectionTest.unavailable");
  }

  @Override
  protected Enums.ScmHealth getRequiredHostHealth() {
    return Enums.ScmHealth.GOOD;
  }

  @Override
  protected void setInternalState(DbCommand cmd, List<String> args) {
    // Only four of the eight values are kept, the ones errorMessage needs for its messages; the
    // user name and password are not stored. Boolean.valueOf yields true only for "true" in any
    // letter case, so any other value, null included, records no override.
    Preconditions.checkArgument(args.size() == ARGS_COUNT);
    cmd.setInternalStateToJson(new State(args.get(ROLE_HOST),
      args.get(DB_HOST), args.get(DB_JDBC_OVERRIDE),
      Boolean.valueOf(args.get(DB_USE_OVERRIDE))));
  }

  @Override
  protected DbProcess makeProcess(DbHost host, CmdArgs arg) {
    Map<String, String> params = parseArguments(host, arg.getArgs());
    DbProcess process = new DbProcess(getProcessName());
    // The test script runs as the root user and group.
    setUserGroup(process, "root", "root");
    process.setProgram(DB_TEST_CONNECTION_PROGRAM);
    // The script gets only the file name. The file's content is delivered separately as the
    // configuration data on the next line, generated under the same DB_PROPERTIES_FILE name.
    process.setArguments(Collections.singletonList(DB_PROPERTIES_FILE));
    process.setConfigurationData(generateDbPropertiesFile(params));
    process.setResources(Collections.emptyList());
    process.setStatusLinks(Collections.<String, String>emptyMap());
    // The environment holds only what CommandHelpers returns for the host's Java home override.
    process.setEnvironment(CommandHelpers.getJavaHomeOverride(host));
    return process;
  }

  /**
   * Convert the UI arguments into a map representing the parameters of
   * db.properties.
   */
  protected Map<String, String> parseArguments(DbHost host, List<String> args) {
    // Throws IllegalArgumentException unless exactly ARGS_COUNT values are given.
    Preconditions.checkArgument(args.size() == ARGS_COUNT);
    Map<String, String> props = Maps.newHashMap();
    boolean useOverride = Boolean.valueOf(args.get(DB_USE_OVERRIDE));
    // Type, user and password are written in both branches. With the override the JDBC URL
    // replaces the host and name, so DB_HOST and DB_NAME are ignored; without it the JDBC string
    // is ignored. Example: ["r1","t","h1","sales","u","p","jdbc:x","true"] yields type=t, user=u,
    // password=p and jdbc_url=jdbc:x.
    if (useOverride) {
      props.put("com.wellerix.db.type", args.get(DB_TYPE));
      props.put("com.wellerix.db.user", args.get(DB_USER));
      props.put("com.wellerix.db.password", args.get(DB_PASSWORD));
      props.put("com.wellerix.db.jdbc_url",
        args.get(DB_JDBC_OVERRIDE));
    } else {
      props.put("com.wellerix.db.type", args.get(DB_TYPE));
      props.put("com.wellerix.db.host", args.get(DB_HOST));
      props.put("com.wellerix.db.name", args.get(DB_NAME));
      props.put("com.wellerix.db.user", args.get(DB_USER));
      props.put("com.wellerix.db.password", args.get(DB_PASSWORD));
    }
    return props;
  }

  /**
   * Generate the db.properties file from a map of parameters.
   */
  @VisibleForTesting
  public byte[] generateDbPropertiesFile(Map<String, String> props) {
    // A single evaluator serves the given map, so the generated file is built only from these
    // properties.
    List<ConfigEvaluator> evaluators =
      ImmutableList.of((ConfigEvaluator) new HardcodedIndependentConfigsEvaluator(
        props));
    PropertiesConfigFileGenerator dbPropertiesGenerator =
      new PropertiesConfigFileGenerator(evaluators, DB_PROPERTIES_FILE);
    // The file is written as one entry of an in-memory zip, and the zip's bytes become the process
    // configuration data.
    ZipUtil.ByteBackedZipFile zip = new ZipUtil.ByteBackedZipFile();
    ZipOutputStream zos = zip.getZipOutputStream();
    try {
      ZipEntry e = new ZipEntry(dbPropertiesGenerator.getOutputFileName());
      zos.putNextEntry(e);
      ConfigEvaluationContext ctx = ConfigEvaluationContext.of(sdp);
      dbPropertiesGenerator.generate(ctx, zos, false);
      return zip.getBytes();
    } catch (Exception e) {
      throw new RuntimeException("Unable to generate config file: " +
        dbPropertiesGenerator.getOutputFileName(), e);
    } finally {
      // The stream is closed on every path. A failed close is only logged, so it never replaces
      // the returned bytes or the exception already thrown.
      try {
        zos.close();
      } catch (IOException e) {
        LOG.warn("Unable to close the output stream.", e);
      }
    }
  }

  @Override
  protected void processExited(DbCommand cmd, DbProcess process, ProcessStatus ps) {
    // Reads back the State that setInternalState saved. The anonymous TypeReference keeps the
    // target type for the JSON reader.
    State state = cmd.getInternalStateFromJson(new TypeReference<State>() {});
    int exitCode = ps.getExitCode();
    LOG.info("Command exited with code: " + exitCode);
    // The stderr tail is logged only when the status carries one.
    if (ps.getStderrTail() != null) {
      LOG.info(ps.getStderrTail().toString());
    }

    boolean success = false;
    String msg;
    // Success means exit code 0, the value of getExpectedExitCode. Any other code gets a failure
    // message. For example, exit code 1 or 10 has no case in errorMessage, which returns null, so
    // the failure9 message is used.
    if (exitCode == getExpectedExitCode()) {
      success = true;
      msg = I18n.t("message.command.service.dbConnectionTest.success");
    } else {
      msg = errorMessage(ps, state);
      if (msg == null) {
        msg = I18n.t("error.command.service.dbConnectionTest.failure9");
      }
    }
    // The command is marked FINISHED whether or not the test passed; the boolean carries the
    // outcome.
    cmd.finish(com.wellerix.cmf.model.Enums.CommandState.FINISHED, success, msg);
  }

  /**
   * Convert the exit code of the process into a human readable message. The
   * return value may be null if there is no error message associated with the
   * exit code.
   */
  protected String errorMessage(ProcessStatus ps, State state) {
    String msg = null;
    // Exit codes 2 through 9 map to the keys failure1 through failure8, one below the code. Codes
    // 3 to 6 fill in the role host, the database host or both from the saved state.
    if (ps.getExitCode() == 2) {
      msg = I18n.t("error.command.service.dbConnectionTest.failure1");
    } else if (ps.getExitCode() == 3) {
      msg = I18n.t("error.command.service.dbConnectionTest.failure2",
        state.roleHost);
    } else if (ps.getExitCode() == 4) {
      msg = I18n.t("error.command.service.dbConnectionTest.failure3",
        state.dbHost, state.roleHost);
    } else if (ps.getExitCode() == 5) {
      msg = I18n.t("error.command.service.dbConnectionTest.failure4",
        state.dbHost, state.roleHost);
    } else if (ps.getExitCode() == 6) {
      msg = I18n.t("error.command.service.dbConnectionTest.failure5",
        state.dbHost);
    } else if (ps.getExitCode() == 7) {
      msg = I18n.t("error.command.service.dbConnectionTest.failure6");
    } else if (ps.getExitCode() == 8) {
      msg = I18n.t("error.command.service.dbConnectionTest.failure7");
    } else if (ps.getExitCode() == 9) {
      msg = I18n.t("error.command.service.dbConnectionTest.failure8");
    }

    // When the jdbc url override is used, the host-specific failures get a
    // generic jdbc override error message instead.
    if (state.useJdbcUrlOverride() && (ps.getExitCode() == 4 ||
      ps.getExitCode() == 5 || ps.getExitCode() == 6 || ps.getExitCode() == 3)) {
      // Example: exit code 4 with useOverride true ends with this message, replacing the failure3
      // message built above.
      msg = I18n.t("error.command.service.dbConnectionTest.failureJdbcOverride");
    }
    return msg;
  }

  @Override
  public boolean isInternal() {
    return true;
  }

  @Override
  public CommandPurpose getPurpose() {
    return null;
  }

  @Override
  public boolean hasSensitiveArgs() {
    // This command contains passwords, it is sensitive.
    return true;
  }

  /**
   * Jackson reads and writes the four fields directly, whatever their access, and does not go
   * through getter methods.
   */
  @JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
    fieldVisibility = JsonAutoDetect.Visibility.ANY)
  protected static class State {
    String roleHost;
    String dbHost;
    String jdbcOverride;
    boolean useOverride;

    /**
     * No-argument constructor used when the JSON is read back into a State.
     */
    State() {
    }

    State(String roleHost, String dbHost, String jdbcOverride,
      boolean useOverride) {
      this.roleHost = roleHost;
      this.dbHost = dbHost;
      this.jdbcOverride = jdbcOverride;
      this.useOverride = useOverride;
    }

    boolean useJdbcUrlOverride() {
      return useOverride;
    }

    @Override
    public String toString() {
      // Lists the four fields one per line, using the platform line separator.
      StringBuilder sb = new StringBuilder();
      String lineSeparator = System.getProperty("line.separator");
      sb.append("RoleHost: ").append(roleHost).append(lineSeparator);
      sb.append("DbHost: ").append(dbHost).append(lineSeparator);
      sb.append("JdbcUrlOverride: ").append(jdbcOverride).append(lineSeparator);
      sb.append("UseOverride: ").append(useOverride)
        .append(lineSeparator);
      return sb.toString();
    }
  }

  /**
   * Logger shared by generateDbPropertiesFile and processExited.
   */
  private static final Logger LOG =
    LoggerFactory.getLogger(AbstractDbConnectionTestCommand.class);
}
