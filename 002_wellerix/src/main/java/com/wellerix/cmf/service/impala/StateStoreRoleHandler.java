/*
 * Configures the Impala state store daemon role: it expects a single instance and supplies the
 * role's command-line arguments, glog environment variables, log file naming, web UI port,
 * certificate parameter and the config files written for it. The second argument names the flag
 * file that the gflag generator writes under impala-conf, so the two must stay in step. Parameter
 * specs and file generators are merged with whatever the caller proposes as set unions.
 */
package com.wellerix.cmf.service.impala;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.GenericConfigEvaluator;
import com.wellerix.cmf.service.config.GflagConfigFileGenerator;
import com.wellerix.cmf.service.config.HtPasswordFileEvaluator;
import com.wellerix.cmf.service.config.KerberosKeytabGenerator;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.TextConfigFileGenerator;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * StateStore implementation of the RoleHandler.
 */
public class StateStoreRoleHandler extends BaseImpalaRoleHandler {

  /**
   * Serves both as a daemon argument and as the file name inside impala-conf written by the gflag
   * generator, so changing it alters both at once.
   */
  private static final String STATE_STORE_FLAG_FILE = "state_store_flags";

  public static final String STATE_STORE_LOG_FILE_PREFIX = "statestored";

  StateStoreRoleHandler(ImpalaServiceHandler impalaServiceHandler,
                        ServiceDataProvider sdp) {
    super(impalaServiceHandler, sdp);
    // An equal minimum and maximum of 1 means exactly one state store role is expected per
    // service.
    this.minInstanceCount = 1;
    this.maxInstanceCount = 1;
  }

  @Override
  protected List<Validator> getAdditionalValidators() {
    // The inherited list is appended to in place, so super must return a mutable list.
    List<Validator> validators = super.getAdditionalValidators();
    validators.add(new ImpalaWebserverHtpasswdValidator());
    return validators;
  }

  @Override
  public Enum<?> getRoleTypeEnum() {
    return ImpalaServiceHandler.RoleNames.STATESTORE;
  }

  @Override
  protected List<String> getArguments(DbRole role) {
    // The role is ignored, so every state store gets the same two arguments, the second naming the
    // flag file produced in getConfigFileGenerators.
    return ImmutableList.of("statestore",
        STATE_STORE_FLAG_FILE);
  }

  @Override
  public PortNumberParamSpec getWebUIHttpPortParam() {
    return ImpalaParams.STATESTORE_HTTP_PORT;
  }

  @Override
  public String getLogFileName(DbRole role) {
    return STATE_STORE_LOG_FILE_PREFIX + ".INFO";
  }

  @Override
  public String getLogFileNameSearchPattern(DbRole role) {
    // As a regex this needs the prefix, a dot, any text, then ".INFO." and at least one more
    // character, so "statestored.x.INFO.1" matches but the plain "statestored.INFO" returned above
    // does not.
    return STATE_STORE_LOG_FILE_PREFIX + "\\..*\\.INFO\\..";
  }

  @Override
  public boolean isLogFileBelongsToRole(DbRole role, String logFileName) {
    // A null name fails fast with NullPointerException; otherwise any name starting with the
    // prefix counts, covering both the plain and the searched forms.
    Preconditions.checkNotNull(logFileName);
    return logFileName.startsWith(STATE_STORE_LOG_FILE_PREFIX);
  }

  @Override
  protected Map<String, String> getEnvironmentForConcreteRole(
      DbRole role, Map<String, Object> configData) {

    Map<String, String> env = Maps.newHashMap();

    String logBufferLevel =
        ImpalaParams.STATESTORE_LOG_BUF_LEVEL.extractToConfigFileString(
            configData);
    env.put("GLOG_logbuflevel", logBufferLevel);

    String logLevel = ImpalaParams.STATESTORE_LOG_THRESHOLD.extract(configData);
    // The log4j-style threshold is translated through the inherited level map; a level with no
    // entry yields null, which HashMap stores as the value.
    env.put("GLOG_minloglevel", log4jLevelToGlogLevel.get(logLevel));

    String verboseLogLevel =
        ImpalaParams.STATESTORE_VERBOSE_LOG_LEVEL.extractToConfigFileString(configData);
    env.put("GLOG_v", verboseLogLevel);

    String maxLogSize =
        ImpalaParams.STATESTORE_MAX_LOG_SIZE.extractToConfigFileString(configData);
    env.put("GLOG_max_log_size", maxLogSize);

    // Unboxed by the if below, so extract must not return null here.
    Boolean enableCoreDump = ImpalaParams.IMPALA_ENABLE_CORE_DUMP.extract(configData);
    if (enableCoreDump) {
      env.put("ENABLE_CORE_DUMPS", "true");
      // The dump directory is exported only when core dumps are turned on.
      env.put("CORE_DUMP_DIR",
          ImpalaParams.STATESTORE_CORE_DUMP_DIR.extractToConfigFileString(configData));
    }

    return env;
  }

  @Override
  protected boolean showStatusLink(Map<String, Object> configData) {
    return ImpalaParams.STATESTORE_ENABLE_WEB_SERVER.extract(configData);
  }

  @Override
  protected Set<ParamSpec<?>> getDaemonParamSpecs(
    ImmutableSet<ParamSpec<?>> proposed) {
    // Sets.union gives an unmodifiable view, and a spec present in both sets appears once.
    return Sets.union(ImpalaParams.STATESTORE_PARAMS, proposed);
  }

  @Override
  public PathParamSpec getCertLocationParam(DbRole role) {
    return ImpalaParams.STATESTORE_WEBSERVER_SSL_CERT;
  }

  @Override
  protected Set<ConfigFileGenerator> getConfigFileGenerators(
    ImmutableSet<ConfigFileGenerator> proposed) {

    Set<ConfigFileGenerator> cfgs = Sets.newHashSet();
    cfgs.add(new TextConfigFileGenerator(
      ImpalaConfigFileDefinitions.IMPALAD_LOG_WHITELIST, "log-whitelist.json"));
    // STATESTORE_EVALUATORS come first, then the SV evaluators, and all feed a generator writing
    // impala-conf/state_store_flags, the file passed in getArguments.
    List<GenericConfigEvaluator> evals = Lists.newArrayList();
    evals.addAll(ImpalaConfigFileDefinitions.STATESTORE_EVALUATORS);
    evals.addAll(ImpalaConfigFileDefinitions.STATESTORE_SV_EVALUATORS);
    // create flags to go in "state_store_flags" file
    cfgs.add(new GflagConfigFileGenerator(evals, String.format("%s/%s",
      "impala-conf", STATE_STORE_FLAG_FILE)));
    cfgs.add(new KerberosKeytabGenerator("impala.keytab"));

    HtPasswordFileEvaluator htPasswdEval = new HtPasswordFileEvaluator(
      ImpalaParams.STATESTORE_WEBSERVER_HTPASSWORD_USER,
      ImpalaParams.STATESTORE_WEBSERVER_HTPASSWORD_PASSWD);
    // Writes the htpasswd file from the state store web server user and password params;
    // HTPASSWORD_FILE is inherited.
    cfgs.add(new TextConfigFileGenerator(htPasswdEval, HTPASSWORD_FILE));

    // Returns a view over both sets, so a generator equal to one already in cfgs is not repeated.
    return Sets.union(cfgs, proposed);
  }
}
