package com.wellerix.cmf.service.hadoopcommon;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.SpecialFileInfo;
import com.wellerix.cmf.service.GenerateClientConfigsCmdWork;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.CommonParamSpecs;
import com.wellerix.cmf.service.config.CoreConfigFileDefinitions;
import com.wellerix.cmf.service.config.ParagraphParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.PasswordParamSpec;
import com.wellerix.cmf.service.config.StringEnumParamSpec;
import com.wellerix.cmf.service.config.StringListParamSpec;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.service.zookeeper.ZooKeeperParams;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.common.KerberosAuthentication;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Common helper methods, constants, etc. related to Apache Hadoop services.
 *
 */
public class HadoopCommonHelpers {

  /**
   * The user name which owns all services. TODO: ideally this is defined in a
   * single place.
   */
  public static final String ROOT_USER = "root";

  /**
   * The group name which owns all services.
   */
  public static final String ROOT_GROUP = "root";

  /**
   * The group name which owns all hadoop services and configuration.
   */
  public static final String HADOOP_GROUP = "hadoop";

  /**
   * Log file format for pull based solution.
   */
  public static final String LOG_FILE_FORMAT = "hadoop-cmf-%s-%s-%s.log.out";

  /**
   * Path params to enable EventCatcher.
   */
  public static final String EVENT_CATCHER_APPENDER_PROPERTY = "-Dhadoop.event.appender=,EventCatcher";

  /**
   * Path params to enable security-related logging.
   */
  public static final String SECURITY_APPENDER_PROPERTY = "-Dhadoop.security.logger=INFO,RFAS";

  /**
   * Param name that provides oom script to run.
   */
  public static final String SIGKILL_ON_OUTOFMEMORY_OPTION = "-XX:OnOutOfMemoryError";

  /**
   * The name of the environment variable, used for principal, in a role's
   * environment.
   * <p>
   * XXX: when Hadoop handlers' constant definitions are consolidated into a
   * single, shared place, move this there.
   * </p>
   */
  public static final String SCM_KERBEROS_PRINCIPAL = "SCM_KERBEROS_PRINCIPAL";

  /**
   * Add env keys/values from role group config data to a map. Example keys:
   * HADOOP_* environment variables.
   *
   * @param env Map to put HADOOP_* keys in.
   * @param role The role to create command for.
   * @param logDirParamSpec Param for log parameter.
   * @param configData The config data to extract configuration from.
   */
  public static void addLogEnvironments(ServiceHandlerRegistry shr, Map<String, String> env,
      DbRole role, ParamSpec<String> logDirParamSpec, Map<String, Object> configData) {
    RoleHandler rh = shr.getRoleHandler(role);

    // Set Logging related env
    StringEnumParamSpec logThreshPS = (StringEnumParamSpec) rh.getConfigSpec().getParam(
        "log_threshold");
    String logThreshold = logThreshPS.extract(configData);
    env.put("HADOOP_LOG_DIR", logDirParamSpec.extract(configData));
    env.put("HADOOP_LOGFILE", rh.getLogFileName(role));
    // The threshold comes from the role's log_threshold param. Example: "WARN" gives "WARN,RFA".
    // This throws if the role's config spec lacks that param, and a ClassCastException occurs if
    // it is not a string enum.
    env.put("HADOOP_ROOT_LOGGER", String.format("%s,%s", logThreshold,
        "RFA"));

    env.put("HADOOP_AUDIT_LOGGER", "INFO,RFAAUDIT");
    env.put("HADOOP_SECURITY_LOGGER", "INFO,RFAS");
  }

  /**
   * Create a configuration snippet for zookeeper principal, if necessary.
   */
  public static String makeZkKerberosPrincipalOpt(Map<String, Object> configData, RoleHandler rh,
      DbRole role, DbService service, ServiceDataProvider sdp) {
    String zkPrinc = getZkKerberosPrincipal(configData, rh, role, service, sdp);
    if (zkPrinc != null) {
      return "-Dzookeeper.sasl.client.username=" + zkPrinc;
    } else {
      // Returns an empty string rather than null, so callers can concatenate the result directly.
      return "";
    }
  }

  /**
   * Return the name of the zookeeper kerberos principal this role requires, or
   * null if zookeeper should not be specified in this role's java opts.
   * <p>
   * TODO: if the ZooKeeper service does not require authentication, we could
   * try to read the ZooKeeper config and see if authentication is required. We
   * can't rely on the ZOOKEEPER service's configuration yet as it could be out
   * of date.
   * </p>
   *
   */
  public static String getZkKerberosPrincipal(Map<String, Object> configData, RoleHandler rh,
      DbRole role, DbService service, ServiceDataProvider sdp) {
    CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    // A null role means a service-level config such as a client config, so the service handler
    // decides whether credentials are needed; otherwise the role handler decides and rh must be
    // non-null.
    boolean getZkPrinc =
        role == null ? shr.get(service).requiresCredentials(cmfEM, service) : rh
            .requiresCredentials(cmfEM, role);

    if (getZkPrinc) {
      // Find the ZooKeeper service in the dependency chain.
      DbService zk = sdp.getConfigHelper().getDependencyTypeFromChain(service, cmfEM, "ZOOKEEPER");
      // Returns null when no ZooKeeper service is found in the dependency chain.
      if (zk != null) {
        String zkPrinc = shr.get(zk).getKerberosPrincipalName(zk);

        // If ZK is not configured with a default principal, then use its
        // configured principal. Otherwise, leave our zookeeper principal
        // unspecified.
        if (!ZooKeeperParams.ZOOKEEPER_KERBEROS_PRINC.getDefaultValue(
            zk.getServiceVersion()).equals(zkPrinc)) {
          return zkPrinc;
        }
      }
    }
    return null;
  }

  /**
   * Create java opt snippet for heap size, msc additional args, and diagnostic
   * outputs.
   *
   * @param heapSizeParam The param for the heap size in bytes.
   * @param directMemoryParam the param for direct memory size in bytes.
   * @param additionalParam String param for additional java opts.
   * @param catchEventsParam Whether to write logs to EventCatcher.
   * @param addSecurityLogger Whether to add the logger for security-related
   *          messages.
   * @param heapDumpPath Path to dump heap, or null to not dump on OOM error.
   * @param configData The config values for this role.
   * @param rh Role handler of role to create java opts for.
   * @param role Role to create java opts for.
   * @param service Role's service.
   * @param sdp Our service data provider.
   * @return The java opts string.
   */
  public static String makeJavaOpts(ParamSpec<Long> heapSizeParam,
      ParamSpec<Long> directMemoryParam, ParamSpec<String> additionalParam,
      BooleanParamSpec catchEventsParam, boolean addSecurityLogger, String heapDumpPath,
      Map<String, Object> configData, RoleHandler rh, DbRole role, DbService service,
      ServiceDataProvider sdp) {
    // Defaults includeZkPric to true, so the ZooKeeper principal check runs.
    return makeJavaOpts(heapSizeParam, directMemoryParam, additionalParam, catchEventsParam,
        addSecurityLogger, heapDumpPath, configData, rh, role, service, sdp, true);
  }

  public static String makeJavaOpts(ParamSpec<Long> heapSizeParam,
      ParamSpec<Long> directMemoryParam, ParamSpec<String> additionalParam,
      BooleanParamSpec catchEventsParam, boolean addSecurityLogger, String heapDumpPath,
      Map<String, Object> configData, RoleHandler rh, DbRole role, DbService service,
      ServiceDataProvider sdp, boolean includeZkPric) {
    // Defaults setXms to true, so both -Xms and -Xmx are set.
    return makeJavaOpts(heapSizeParam, directMemoryParam, additionalParam, catchEventsParam,
        addSecurityLogger, heapDumpPath, configData, rh, role, service, sdp, includeZkPric, true);
  }

  /**
   * Create java opt snippet for heap size, msc additional args, and diagnostic
   * outputs.
   *
   * @param heapSizeParam The param for the heap size in bytes.
   * @param directMemoryParam the param for direct memory size in bytes.
   * @param additionalParam String param for additional java opts.
   * @param catchEventsParam Whether to write logs to EventCatcher.
   * @param addSecurityLogger Whether to add the logger for security-related
   *          messages.
   * @param heapDumpPath Path to dump heap, or null to not dump on OOM error.
   * @param configData The config values for this role.
   * @param rh Role handler of role to create java opts for.
   * @param role Role to create java opts for.
   * @param service Role's service.
   * @param sdp Our service data provider.
   * @param includeZkPric Check zookeeper principal.
   * @param setXms Set initial heap size. Set false for Client-role.
   * @return The java opts string.
   */
  public static String makeJavaOpts(ParamSpec<Long> heapSizeParam,
      ParamSpec<Long> directMemoryParam, ParamSpec<String> additionalParam,
      BooleanParamSpec catchEventsParam, boolean addSecurityLogger, String heapDumpPath,
      Map<String, Object> configData, RoleHandler rh, DbRole role, DbService service,
      ServiceDataProvider sdp, boolean includeZkPric, boolean setXms) {

    List<String> options = Lists.newArrayList();
    if (heapSizeParam != null) {
      long heapSize = heapSizeParam.extract(configData);
      if (setXms) {
        // Setting Xms equal to Xmx pre-allocates the full heap. Example: 1073741824 gives
        // "-Xms1073741824 -Xmx1073741824".
        options.add(String.format("-Xms%d -Xmx%d", heapSize, heapSize));
      } else {
        options.add(String.format("-Xmx%d", heapSize));
      }
    }
    if (directMemoryParam != null) {
      // Direct memory is optional; a null value leaves the JVM default in place.
      Long directMem = directMemoryParam.extract(configData);
      if (directMem != null) {
        options.add(String.format("-XX:MaxDirectMemorySize=%d", directMem));
      }
    }
    if (additionalParam != null) {
      String additionalEntry = additionalParam.extract(configData);
      if (additionalEntry != null) {
        // The user-supplied opts come after the heap flags. For HotSpot the later duplicate flag
        // wins, so a -Xmx given here overrides the computed one.
        options.add(additionalEntry);
      }
    }
    if (catchEventsParam != null && catchEventsParam.extract(configData)) {
      options.add(EVENT_CATCHER_APPENDER_PROPERTY);
    }
    if (addSecurityLogger) {
      options.add(SECURITY_APPENDER_PROPERTY);
    }
    if (heapDumpPath != null) {
      options.add(String.format("-XX:+HeapDumpOnOutOfMemoryError -XX:HeapDumpPath=%s",
          heapDumpPath));
    }

    // Add out of memory option if oom is enabled and the role has a kill script.
    Boolean oomSigkillEnabled = CommonParamSpecs.oomSigKillEnabled().build().extract(configData);
    if (oomSigkillEnabled != null && oomSigkillEnabled) {
      String script = rh.getKillScriptPath();
      if (script != null) {
        options.add(String.format("%s=%s", SIGKILL_ON_OUTOFMEMORY_OPTION, script));
      }
    }

    if (includeZkPric) {
      String zkKrbPrincipalOpt = makeZkKerberosPrincipalOpt(configData, rh, role, service, sdp);
      // An empty result from the ZooKeeper principal lookup is skipped so the join does not
      // produce a double space.
      if (zkKrbPrincipalOpt != null && !zkKrbPrincipalOpt.isEmpty()) {
        options.add(zkKrbPrincipalOpt);
      }
    }

    // Joining with a space; an empty options list gives "".
    String baseJavaOpts = Joiner.on(' ').join(options);
    String extraJavaOpts = sdp.getScmParamTrackerStore().get(ScmParams.EXTRA_JVM_OPTS);
    if (StringUtils.isNotBlank(extraJavaOpts)) {
      // Global extra JVM opts are appended last, so they override any earlier conflicting flag.
      // With empty base opts the result begins with a space.
      return String.format("%s %s", baseJavaOpts, extraJavaOpts);
    } else {
      return baseJavaOpts;
    }
  }

  /**
   * Create java opt snippet for heap size, msc additional args, and diagnostic
   * outputs.
   *
   * @param heapSizeParam The param for the heap size in bytes.
   * @param additionalParam String param for additional java opts.
   * @param catchEventsParam Whether to write logs to EventCatcher.
   * @param addSecurityLogger Whether to add the logger for security-related
   *          messages.
   * @param heapDumpPath Path to dump heap, or null to not dump on OOM error.
   * @param configData The config values for this role.
   * @param rh Role handler of role to create java opts for.
   * @param role Role to create java opts for.
   * @param service Role's service.
   * @param sdp Our service data provider.
   * @return The java opts string.
   */
  public static String makeJavaOpts(ParamSpec<Long> heapSizeParam,
      ParamSpec<String> additionalParam, BooleanParamSpec catchEventsParam,
      boolean addSecurityLogger, String heapDumpPath, Map<String, Object> configData,
      RoleHandler rh, DbRole role, DbService service, ServiceDataProvider sdp) {
    return makeJavaOpts(heapSizeParam, null, additionalParam, catchEventsParam, addSecurityLogger,
        heapDumpPath, configData, rh, role, service, sdp);
  }

  /**
   * Make a JavaOpts configuration snippet including the heap dump logic. Do not
   * add EventCatcher appender property.
   */
  public static String makeJavaOpts(ParamSpec<Long> heapSizeParam,
      ParamSpec<String> additionalParam, String heapDumpPath, Map<String, Object> configData,
      RoleHandler rh, DbRole role, DbService service, ServiceDataProvider sdp) {
    // No direct memory, no EventCatcher and no security logger; the ZooKeeper principal and Xms
    // are still included through the delegating overloads.
    return makeJavaOpts(heapSizeParam, null, additionalParam, null, false, heapDumpPath,
        configData, rh, role, service, sdp);
  }

  /**
   * Make the "auth to local rules" parameter value.
   *
   * @param service The service to create the rules for.
   * @param rulesPS The PS for the rules entry.
   * @param realmsPS The PS for the list of realms to support.
   * @param autoSetMarker The automatically set marker to use, or null.
   * @param separator The string to use to delimit all rules.
   * @return The parameter value.
   */
  public static String makeAuthToLocalRules(DbService service, ParagraphParamSpec rulesPS,
      StringListParamSpec realmsPS, String autoSetMarker, String separator) {
    List<String> rules = makeAuthToLocalRulesList(service, rulesPS, realmsPS, null, autoSetMarker,
        null, false);
    return StringUtils.join(rules, separator);
  }

  /**
   * Make the "auth to local rules" parameter value, delimited using newlines.
   *
   * @param service The service to create the rules for.
   * @param rulesPS The PS for the rules entry.
   * @param realmsPS The PS for the list of realms to support.
   * @param autoSetMarker The automatically set marker to use, or null.
   * @return The parameter value.
   */
  public static String makeAuthToLocalRules(DbService service, ParagraphParamSpec rulesPS,
      StringListParamSpec realmsPS, String autoSetMarker) {
    return makeAuthToLocalRules(service, rulesPS, realmsPS, autoSetMarker, "\n");
  }

  /**
   * Make the "auth to local rules" parameter list.
   *
   * @param service The service to create the rules for.
   * @param rulesPS The PS for the rules entry.
   * @param realmsPS The PS for the list of realms to support.
   * @param serviceRealm Service realm, or null.
   * @param autoSetMarker The automatically set marker to use, or null.
   * @param principals Map of principals short-names to full-names.
   * @param makeDefaultRules Whether to replace the auto set marker with
   *          generated rules.
   * @return List of settings for the parameter.
   */
  public static List<String> makeAuthToLocalRulesList(DbService service, ParagraphParamSpec rulesPS,
      StringListParamSpec realmsPS, String serviceRealm, String autoSetMarker,
      Map<String, String> principals, boolean makeDefaultRules) {
    // Order matters: user rules first, then realm escape rules, then any generated rules, then
    // DEFAULT last.
    List<String> rules = Lists.newArrayList();
    // first %d - Degree of mapping
    // %s - Escaped realm name
    String ruleFormat = "RULE:[%d:$1@$0](.*@%s$)s/@%s$//"; // rule number, rule,
                                                            // sed command.
    String defaultRule = "DEFAULT"; // RULE: DEFAULT should be used in the end

    try {
      Map<String, String> serviceCfgs = service.getServiceConfigsMap();
      Release serviceVersion = service.getServiceVersion();
      // apply the user-provided rules first
      String extra = rulesPS.extractFromStringMap(serviceCfgs, serviceVersion);
      if (extra != null) {
        // Splitting on any of CR or LF handles both Unix and Windows line endings;
        // StringUtils.split drops empty tokens, so blank lines add no rules.
        for (String rule : StringUtils.split(extra, "\r\n")) {
          rules.add(rule);
        }
      }
      // add escape rules for configured realms, to make a path through clustered
      // rules if there is one
      List<String> realms = realmsPS.extractFromStringMap(serviceCfgs, serviceVersion);
      if (realms != null) {
        for (String r : realms) {
          // The realm is quoted so dots and other regex metacharacters in realm names match
          // literally inside the rule's pattern and sed expression.
          String er = Pattern.quote(r);
          // Two rules per realm cover one-component principals like user@REALM ([1]) and
          // two-component ones like user/host@REALM ([2]), each stripping the realm suffix.
          for (int i : ImmutableList.of(1, 2)) {
            rules.add(String.format(ruleFormat, i, er, er));
          }
        }
      }

      // Both branches run before DEFAULT is appended, so generated rules always come before
      // DEFAULT, which must stay last.
      if (makeDefaultRules) {
        // Add Rules for Ranger
        rules = replaceAutoSetMarker(rules, serviceRealm, autoSetMarker, principals);
      } else {
        // Only the first occurrence of the marker is removed; with makeDefaultRules false the
        // marker never reaches the output as a literal rule.
        rules.remove(autoSetMarker);
      }
    } catch (ParamParseException e) {
      // This should never happen.
      throw new RuntimeException(e);
    }

    // Add Rule for Default.
    rules.add(defaultRule);
    return rules;
  }

  /**
   * Make the "auth to local rules" parameter value for RANGER service.
   *
   * @param service The service to create the rules for.
   * @param rulesPS The PS for the rules entry.
   * @param realmsPS The PS for the list of realms to support.
   * @param autoSetMarker The automatically set marker to use, or null.
   * @param separator The string to use to delimit all rules.
   * @param serviceRealm Service realm, or null.
   * @param principals Map of principals short-names to full-names.
   * @return The parameter value.
   */
  public static String makeAuthToLocalRulesRanger(DbService service, ParagraphParamSpec rulesPS,
      StringListParamSpec realmsPS, String serviceRealm, String autoSetMarker, String separator,
      Map<String, String> principals) {
    List<String> rulesList =
        makeAuthToLocalRulesList(service, rulesPS, realmsPS, serviceRealm, autoSetMarker,
            principals, true);
    String rules = StringUtils.join(rulesList, separator);
    return rules;
  }

  /**
   * Make the "auth to local rules" parameter list for RANGER Service.
   *
   * @param serviceRealm Service realm, or null.
   * @param principals Map of principals short-names to full-names.
   * @return List of settings for the parameter.
   */
  public static List<String> makeAuthToLocalRulesRanger(String serviceRealm,
      Map<String, String> principals) {
    List<String> rules = Lists.newArrayList();
    // principals must be non-null here, or this throws NullPointerException.
    for (String userName : principals.keySet()) {
      rules.add(String.format("RULE:[2:$1@$0](%1$s@%2$s)s/(.*)@%2$s/%3$s/", principals
          .get(userName), serviceRealm, userName));
    }
    return rules;
  }

  /**
   * Replaces the place-holder ' autoSetMarker' in the configuration with the
   * auto-generated rules created for Apache Ranger.
   *
   * @param rulesList List of auth-to-local rules.
   * @param autoSetMarker The automatically set marker to use, or null.
   * @param serviceRealm Service realm, or null.
   * @param principals Map of principals short-names to full-names.
   * @return List of settings for the parameter.
   */
  public static List<String> replaceAutoSetMarker(List<String> rulesList, String serviceRealm,
      String autoSetMarker, Map<String, String> principals) {
    // Search auto set marker in rules.
    int defaultRuleIndex = rulesList.indexOf(autoSetMarker);
    // When the marker is absent the list comes back unchanged and no generated rules are added.
    if (defaultRuleIndex != -1) {
      // Remove autoSetMarker if present.
      rulesList.remove(autoSetMarker);
      // Generate override rules to replace auto set marker.
      List<String> defaultRulesList = makeAuthToLocalRulesRanger(serviceRealm, principals);
      // Add each rule at autoset marker position.
      for (String rule : defaultRulesList) {
        // Inserting at a growing index keeps the generated rules in map iteration order and places
        // them exactly where the marker stood, ahead of any rules that followed it. Example: [a,
        // MARKER, b] with two principals becomes [a, r1, r2, b].
        rulesList.add(defaultRuleIndex, rule);
        defaultRuleIndex++;
      }
    }
    return rulesList;
  }

  /**
   * Helper method which determines the metric_collection_period.
   *
   * @param serviceProvider Provider used to get the MGMT service handler.
   * @param role DbRole.
   * @return the metric collection period of the MGMT service.
   */
  public static Integer getMonitoringCollectInterval(ServiceDataProvider serviceProvider,
      DbRole role) {
    MgmtServiceHandler mgmtServiceHandler =
        serviceProvider.getServiceHandlerRegistry().getMgmtHandler();
    CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
    return mgmtServiceHandler.getMetricCollectionPeriod(cmfEM);
  }

  /**
   * Sets the respective environment variable for a principal for that role, if
   * the role's service requires credentials. The principal being set will be
   * KERBEROS_ROLE_PRINCIPAL.
   *
   * @see #addKerberosEnvironments(RoleHandler, DbRole, Map, String)
   */
  public static void addKerberosEnvironments(RoleHandler roleHandler, DbRole role,
      Map<String, String> env) {
    addKerberosEnvironments(roleHandler, role, env, KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL);
  }

  /**
   * Sets the respective environment variable for a principal for that role. See
   * {@link #addKerberosEnvironments(RoleHandler, DbRole, Map)} for more details.
   *
   * The principal being set is <code>princType</code>.
   *
   */
  public static void addKerberosEnvironments(RoleHandler roleHandler, DbRole role,
      Map<String, String> env, String princType) {
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    // The check uses the service's credentials requirement, not the role's, so it applies to all
    // roles of a service.
    if (roleHandler.getServiceHandler().requiresCredentials(em, role.getService())) {
      String rolePrincipal =
          roleHandler.getRequiredPrincipals(role, null).get(princType);
      env.put(SCM_KERBEROS_PRINCIPAL, rolePrincipal);
    }
  }

  /**
   * Sets the service's root logger environment variable to log to the console,
   * keeping any existing logging threshold.
   */
  public static void setConsoleRootLogger(ServiceDataProvider sdp, Map<String, String> env,
      DbRole role) {
    ServiceHandler sh = sdp.getServiceHandlerRegistry().get(role.getService());
    String rootLogger = sh.getRootLoggerEnvName();
    // Services without a root-logger variable are left untouched.
    if (rootLogger == null) {
      return;
    }
    String existingRootLogger = env.get(rootLogger);
    // Only the threshold part before the first comma of an existing value is kept and its
    // appenders are replaced. Example: "DEBUG,RFA" becomes "DEBUG,console", and an unset value
    // becomes "INFO,console".
    String
        loggingThreshold =
        existingRootLogger == null ? "INFO" : existingRootLogger
            .split(",")[0];
    env.put(rootLogger, String.format("%s,%s", loggingThreshold,
        "console"));
  }

  /**
   * Generate the digest key used by ZooKeeper and other clients to authorize.
   * <br/>
   * See DigestAuthenticationProvider#generateDigest in the ZooKeeper jar.
   *
   * @param idPassword The "id:password" string.
   * @return The SHA1+base64 encoded version of the password for further
   *         authentication.
   * @throws UnsupportedEncodingException
   * @throws NoSuchAlgorithmException
   */
  public static String generateZKDigestAuthKey(String idPassword) throws NoSuchAlgorithmException,
      UnsupportedEncodingException {
    String[] parts = idPassword.split(":", 2);
    // Input without any colon fails here with IllegalArgumentException before any digest is
    // computed.
    Preconditions.checkArgument(parts.length == 2);
    // SHA-1 over the whole "id:password" string, not just the password, then base64 with line
    // breaks stripped, so the result is "id:<base64>". Example: "bob:pw" yields "bob:" followed by
    // the 28-character base64 of the 20-byte digest. The split only checks that a colon exists; a
    // password containing further colons stays intact because the limit is 2.
    byte[] digest = MessageDigest.getInstance("SHA1").digest(idPassword.getBytes("UTF-8"));
    return parts[0] + ":" + Base64.encodeBase64String(digest).replaceAll("\r\n", "");
  }

  /**
   * Generates a random key for a secret key param (using the name defined by
   * <code>secretKeyPS</code>) if it's not already set.
   *
   * @param service The service the parameter should be set on.
   * @param om operations manager used for setting a DB parameter
   * @param secretKeyPS param spec for the secret key
   * @throws ParamParseException
   */
  public static void generateSecretKeyIfNull(CmfEntityManager em, OperationsManager om,
      DbService service, PasswordParamSpec secretKeyPS) throws ParamParseException {
    String currentValue =
        secretKeyPS.extractFromStringMap(service.getServiceConfigsMap(), service.getServiceVersion());
    if (currentValue != null) {
      return;
    }
    om.setConfig(em, secretKeyPS,
        RandomStringUtils.random(30, 0, 0, true, true, null, new SecureRandom()), service, null,
        null, null, null);
  }

  /**
   * Adds the 'HTTP' principal if the service is configured to use secure Web UI.
   *
   * @param role DbRole.
   * @param input Map of principals to add to.
   */
  public static void addHttpPrincForSecureWebUI(DbRole role, Map<String, String> input) {
    try {
      // Boolean.TRUE.equals treats null or unset as false; a parse failure is ignored and leaves
      // the map unchanged.
      if (Boolean.TRUE.equals(SecurityParams.SECURE_WEB_UI.extractFromStringMap(
          role.getService().getServiceConfigsMap(), role.getService().getServiceVersion()))) {
        input.put(KerberosAuthentication.KERBEROS_HTTP_PRINCIPAL, "HTTP");
      }
    } catch (ParamParseException e) {
      // No action required.
    }
  }

  /**
   * Returns the special file infos for the topology map and topology script
   * files in the service's config directory.
   *
   * @param scmParamTrackerStore to track 'scm-params'
   * @param service the service to get the {@link SpecialFileInfo}s for
   * @param serviceHandler for getting the config directory and process group
   * @param configData the role config data
   * @return {@link SpecialFileInfo}s for topology
   */
  public static List<SpecialFileInfo> getTopologySpecialFileInfos(ScmParamTrackerStore
      scmParamTrackerStore, DbService service, ServiceHandler serviceHandler, Map<String,
      Object> configData) {
    String confDir = GenerateClientConfigsCmdWork.getFullConfDir(serviceHandler, service);
    String user = "root";
    String
        group =
        serviceHandler.getProcessGroupParamSpec().extract(configData);

    SpecialFileInfo topoMap = new SpecialFileInfo();
    topoMap.setName(CoreConfigFileDefinitions.TOPOLOGY_MAP_CFG.getOutputFileName());
    topoMap.setUser(user);
    topoMap.setGroup(group);
    topoMap.setDeployDir(confDir);
    // The map file gets 0644, which is world-readable but not executable. The script gets 0755
    // because it is run as an executable; both files are owned by root with the service's process
    // group.
    topoMap.setPermissions(0644);

    SpecialFileInfo topoScript = new SpecialFileInfo();
    topoScript.setName(CoreConfigFileDefinitions.TOPOLOGY_SCRIPT_CFG.getOutputFileName());
    topoScript.setUser(user);
    topoScript.setGroup(group);
    topoScript.setDeployDir(confDir);
    topoScript.setPermissions(0755);

    // The returned list is immutable, so callers cannot add to it.
    return ImmutableList.of(topoMap, topoScript);
  }

  /**
   * Helper method to add the truststore location and password java opts.
   * <p>
   * If truststore location is empty, will add no options.
   *
   * @param sb Where to add the options.
   * @param trustStore The path to truststore.
   * @param trustStorePass Password for truststore.
   */
  public static void addTrustStoreParams(StringBuilder sb, String trustStore, String trustStorePass) {
    if (trustStore != null && !trustStore.isEmpty()) {
      // Each option starts with a leading space so it can be appended to existing opts. The
      // password is added only together with a non-empty truststore path.
      sb.append(" -Djavax.net.ssl.trustStore=").append(trustStore);
      if (trustStorePass != null && !trustStorePass.isEmpty()) {
        sb.append(" -Djavax.net.ssl.trustStorePassword=").append(trustStorePass);
      }
    }
  }

}
