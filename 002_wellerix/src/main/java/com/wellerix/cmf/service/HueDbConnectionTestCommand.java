/*
 * Checks that Hue can reach a database by running hue.sh with the is_db_alive argument as a
 * process on a host. makeProcess sets the process's parcels, user and group from the cluster's Hue
 * handler. It then turns the connection arguments into Hue database properties and writes them
 * into a generated hue.ini. The ini passes through a credential provider transform keyed by a
 * fresh random password, and that same password is placed in the process environment. errorMessage
 * gives a dedicated message for exit code 10 and defers to the parent otherwise.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.protocol.ProcessStatus;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigEvaluator;
import com.wellerix.cmf.service.config.ConfigFile;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.cmf.service.config.ConfigSectionEvaluatorImpl;
import com.wellerix.cmf.service.config.DatabaseParamSpecs;
import com.wellerix.cmf.service.config.HardcodedConfigEvaluator;
import com.wellerix.cmf.service.config.INIConfigFileGenerator;
import com.wellerix.cmf.service.config.SkippedConfigGenerationException;
import com.wellerix.cmf.service.config.transform.CredentialProviderConfigTransform;
import com.wellerix.cmf.service.hue.HueParams;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.crypto.RandomUtils;
import com.wellerix.parcel.ParcelHelpers;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command to test db connection in Hue.
 */
public class HueDbConnectionTestCommand extends AbstractDbConnectionTestCommand {
  private static final ConfigLocator LOCATOR = ConfigLocator.getConfigLocator("HUE");
  private static final Logger LOG =
    LoggerFactory.getLogger(HueDbConnectionTestCommand.class);

  public static final String COMMAND_NAME = "HueTestDatabaseConnection";
  /**
   * Used only when the database host argument carries no port of its own.
   */
  static final String DEFAULT_MYSQL_PORT = "3306";
  static final String DEFAULT_POSTGRES_PORT = "5432";
  static final String DEFAULT_ORACLE_PORT = "1521";
  private static final String HUE_PROGRAM = "hue/hue.sh";
  private static final String HUE_INI_FILE = "hue.ini";
  private static final String HUE_TEST_DB_ARGUMENT = "is_db_alive";
  private static final String COLON_SEPARATOR = ":";
  /**
   * Exit code from the test process that errorMessage maps to its own message.
   */
  private static final int ORACLE_CLIENT_LIBRARIES_NOT_FOUND = 10;

  public HueDbConnectionTestCommand(HostHandler hostHandler,
      ServiceDataProvider sdp) {
    super(hostHandler, sdp);
  }

  @Override
  public DbProcess makeProcess(DbHost host, CmdArgs arg) {
    List<String> args = arg.getArgs();
    DbProcess process = new DbProcess(getProcessName());

    // Set up basic process properties.
    DbCluster cluster = host.getCluster();
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();

    // The Hue handler of the host's cluster supplies parcel tags, user, group and version for the
    // process.
    ServiceHandler hueSh = shr.get("HUE", cluster);
    // Group and user are derived from an empty config map rather than from any role's settings.
    Map<String, String> emptyConfigData = Collections.emptyMap();
    process.setParcelTags(ParcelHelpers.getActiveReleases(host),
      hueSh.getRequiredParcelTags(), hueSh.getOptionalParcelTags());
    process.setGroup(hueSh.getProcessGroupFromStringMap(emptyConfigData));
    process.setUser(hueSh.getProcessUserFromStringMap(emptyConfigData));
    process.setProgram(HUE_PROGRAM);
    process.setArguments(Collections.singletonList(HUE_TEST_DB_ARGUMENT));
    process.setResources(Collections.emptyList());
    process.setStatusLinks(Collections.<String, String>emptyMap());

    // Generate a hue.ini holding the database settings; the password goes
    // through a credential provider protected by a random JCEKS password.
    Map<String, String> params = parseArguments(host, args);
    // A new password is drawn for every process, and the same value goes to both the ini transform
    // and the environment below.
    String jceksPassword = RandomUtils.getRandomPassword(128);
    process.setConfigurationData(generateIniPropertiesFile(host, params, jceksPassword));

    // The JCEKS password is handed to the process through its environment.
    Map<String, String> env = Maps.newHashMap();
    env.put("HADOOP_CREDSTORE_PASSWORD", jceksPassword);
    // Passes the Hue service version to the process.
    env.put("CDH_VERSION", hueSh.getServiceVersion().toString());
    process.setEnvironment(env);
    return process;
  }

  @Override
  protected Map<String, String> parseArguments(DbHost host, List<String> args) {
    // Exactly ARGS_COUNT arguments are required; any other count throws IllegalArgumentException.
    Preconditions.checkArgument(args.size() == ARGS_COUNT);
    Map<String, String> props = Maps.newHashMap();
    Release cdhVersion = host.getCluster().getCdhVersion();
    String engine = args.get(DB_TYPE);
    String hostName = args.get(DB_HOST);
    String port = null;
    // The PostgreSQL type is written as the engine "postgres"; the port lookups below still test
    // the unmapped type string.
    if (args.get(DB_TYPE).equals(DatabaseParamSpecs.DBType.POSTGRESQL.getConfigName())) {
      engine = "postgres";
    }
    // "dbhost:5433" gives host dbhost and port 5433. "a:b:c" splits into three parts and "dbhost:"
    // into one, so both leave the port null and throw below, even for a type that has a default
    // port.
    if (args.get(DB_HOST).contains(COLON_SEPARATOR)) {
      String[] splits = args.get(DB_HOST).split(COLON_SEPARATOR);
      if (splits.length == 2) {
        hostName = splits[0];
        port = splits[1];
      }
    } else if (args.get(DB_TYPE).equals(DatabaseParamSpecs.DBType.MYSQL.getConfigName())) {
      port = DEFAULT_MYSQL_PORT;
    } else if (args.get(DB_TYPE).equals(DatabaseParamSpecs.DBType.POSTGRESQL.getConfigName())) {
      port = DEFAULT_POSTGRES_PORT;
    } else if (args.get(DB_TYPE).equals(DatabaseParamSpecs.DBType.ORACLE.getConfigName())) {
      port = DEFAULT_ORACLE_PORT;
    }
    if (port == null) {
      throw new RuntimeException("Port is not specified correctly in Database Host Name.");
    }
    // Property names depend on the cluster's CDH release, so the same argument may map to
    // different keys.
    props.put(HueParams.DATABASE_HOST.getPropertyName(cdhVersion), hostName);
    props.put(HueParams.DATABASE_PORT.getPropertyName(cdhVersion), port);
    props.put(HueParams.DATABASE_TYPE.getPropertyName(cdhVersion), engine);
    props.put(HueParams.DATABASE_NAME.getPropertyName(cdhVersion),
        args.get(DB_NAME));
    props.put(HueParams.DATABASE_USER.getPropertyName(cdhVersion),
        args.get(DB_USER));
    props.put(HueParams.DATABASE_PASSWORD.getPropertyName(cdhVersion),
        args.get(DB_PASSWORD));
    return props;
  }

  private byte[] generateIniPropertiesFile(DbHost host, Map<String, String> params,
      String jceksPassword) {
    DbCluster cluster = host.getCluster();
    Release cdhVersion = host.getCluster().getCdhVersion();
    List<ConfigEvaluator> databaseSectionEvaluators = Lists.newArrayList();
    for (Map.Entry<String, String> entry : params.entrySet()) {
      HardcodedConfigEvaluator evaluator;
      // Only the password evaluator gets an alternate script name from HueParams; the others carry
      // just the plain value.
      if (entry.getKey().equals(HueParams.DATABASE_PASSWORD.getPropertyName(cdhVersion))) {
        evaluator = HardcodedConfigEvaluator.builder()
            .propertyName(entry.getKey()).value(entry.getValue())
            .alternateScriptName(HueParams.DATABASE_PASSWORD.getAlternateScriptName(cdhVersion))
            .build();
      } else {
        evaluator = HardcodedConfigEvaluator.builder()
            .propertyName(entry.getKey()).value(entry.getValue()).build();
      }
      databaseSectionEvaluators.add(evaluator);
    }

    // Placeholder desktop section holding only an unused key.
    List<ConfigEvaluator> desktopSectionEvaluators = ImmutableList.of(
        HardcodedConfigEvaluator.builder()
          .propertyName("test_db_unused_key").value("test_db_unused_value")
          .build());

    // The ini holds the placeholder desktop section followed by the database section.
    INIConfigFileGenerator iniCfg = new INIConfigFileGenerator(HUE_INI_FILE,
        ImmutableList.of(
            ConfigSectionEvaluatorImpl.of("desktop", desktopSectionEvaluators),
            ConfigSectionEvaluatorImpl.of("[database]", databaseSectionEvaluators)));

    try {
      ConfigEvaluationContext ctx = ConfigEvaluationContext.of(sdp, cluster, null);
      ConfigFile configFile = iniCfg.generateConfigFile(ctx);
      // The generated file is not returned directly; it goes through the credential transform
      // first.
      return transformConfigFile(configFile, iniCfg, jceksPassword);
    } catch (ConfigGenException e) {
      throw new RuntimeException("Unable to generate config file: " + iniCfg.getOutputFileName(),
        e);
    } catch (SkippedConfigGenerationException cfge) {
      throw new RuntimeException("Unable to generate config file: " + iniCfg.getOutputFileName(),
        cfge);
    }
  }

  private byte[] transformConfigFile(ConfigFile configFile, INIConfigFileGenerator iniCfg,
      String jceksPassword) throws ConfigGenException {
    // The transform works on a map from file to generator, here with a single entry.
    Map<ConfigFile, ConfigFileGenerator> file2gen = Maps.newHashMap();
    file2gen.put(configFile, iniCfg);
    // This is the same random value that makeProcess sets as HADOOP_CREDSTORE_PASSWORD.
    CredentialProviderConfigTransform cpct = new CredentialProviderConfigTransform(jceksPassword);
    cpct.transform(null, file2gen);
    return HandlerUtil.emitConfigFiles(file2gen, false);
  }

  @Override
  protected String errorMessage(ProcessStatus ps, State state) {
    // Exit code 10 gets a message naming the role's host; every other code keeps the parent's
    // message.
    if (ps.getExitCode().intValue() == ORACLE_CLIENT_LIBRARIES_NOT_FOUND) {
      return I18n.t("error.command.service.dbConnectionTest.failure10", state.roleHost);
    }

    return super.errorMessage(ps, state);
  }

  @Override
  public ConfigLocator getConfigLocator() {
    return LOCATOR;
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_TEST_DB_CONNECTION;
  }
}
