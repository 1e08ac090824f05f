/*
 * Runs one Hive replication operation as a one-off process on a Hive role: creating, altering,
 * deleting or running a schedule, or querying scheduled queries, executions or replication
 * metrics. Before the process is created, beforeProcessCreation rewrites the policy options for
 * the issuing side. It then merges the client config with an "input.json" zip from
 * getAdditionalConfig, and puts the JDBC URL on the command line and the security settings in the
 * environment. After the process runs, transformWorkOutput stores the real output and returns this
 * object, which then serves as the WorkOutput by delegating to it. update and onFinish read that
 * stored output and the serviceId saved earlier to record the result path, refresh replication
 * metrics while polling, and note the remote and local outcome in the context bag.
 */
package com.wellerix.cmf.service.hive;

import com.wellerix.api.dao.impl.ReplicationManagerDaoHelper;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.ResultFetcherWorkOutput;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.command.flow.WrappedWorkOutput;
import com.wellerix.cmf.command.flow.work.OneOffRoleProcCmdWork;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.config.AutoTLSPasswordParamSpecEvaluator;
import com.wellerix.cmf.service.config.AutoTLSPathParamSpecEvaluator;
import com.wellerix.cmf.service.config.BeelineEvaluator;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.enterprise.config.ZipUtil;
import com.wellerix.enterprise.shared.Hive3ReplicationQuery;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.jetty.util.StringUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves as both the command work and its own WorkOutput. Every WorkOutput method dereferences the
 * output field, so transformWorkOutput must run before getType, getMessage, inWait, onAbort or
 * update is called.
 */
public class Hive3ReplicationCmdWork extends OneOffRoleProcCmdWork implements WorkOutput {
  /**
   * getProcessName appends the suffix to this prefix, so a suffix "create" gives the process name
   * "hive3-create".
   */
  private static final String PROC_NAME_PREFIX = "hive3-";
  /**
   * The source and target prefixes mark policy options that apply to only one side;
   * updateClusterPolicyOptions strips the matching prefix and drops options carrying the other
   * one.
   */
  private static final String sourceOptionsPrefix = "cldrSource.";
  private static final String targetOptionsPrefix = "cldrTarget.";
  private final String processNameSuffix;
  private final Hive3ReplicationCmdArgs args;
  private final MessageWithArgs description;
  /**
   * polling, iterations and sleepInterval are read only for QUERY_REPLICATION_METRICS; a null
   * polling value counts as no polling.
   */
  private Boolean polling;
  private Integer iterations;
  private Integer sleepInterval;

  /**
   * Holds the process output, possibly wrapped by transformWorkOutput; it stays null until that
   * method runs.
   */
  private WorkOutput output;
  /**
   * Set in beforeProcessCreation and required by processResults when polling pushes replication
   * metrics.
   */
  private Long serviceId;

  // This is the key bag for remote command execution result
  public static String REMOTE_PASSED_LOCAL_FAILED = "local-cmd-failed";
  /**
   * onFinish stores one of these two values under the REMOTE_PASSED_LOCAL_FAILED key.
   */
  public static String REMOTE_CMD_PASSED = "replication remote command passed";
  public static String REMOTE_CMD_FAILED = "replication remote command failed";

  // Convert source and target-specific options to policy options
  private void updateClusterPolicyOptions(Map<String, String> policyOptions, String prefix) {
    // The first pass copies only keys with the given prefix, after stripping it. The second pass
    // adds the unprefixed keys without overwriting them, so a side-specific value beats a general
    // one. With the target prefix, {<target>a=1, a=2, <source>b=3, c=4} becomes {a=1, c=4}.
    Map<String, String> options = new HashMap<>();
    for (Map.Entry<String, String> entry : policyOptions.entrySet()) {
      String key = entry.getKey();
      if (key.startsWith(prefix)) {
        String newKey = key.substring(prefix.length());
        // A key that is exactly the prefix leaves an empty name and fails with
        // IllegalArgumentException.
        Preconditions.checkArgument(newKey != null && !newKey.isEmpty());
        options.put(newKey, entry.getValue());
      }
    }
    for (Map.Entry<String, String> entry : policyOptions.entrySet()) {
      String key = entry.getKey();
      if (!key.startsWith(sourceOptionsPrefix) && !key.startsWith(targetOptionsPrefix)) {
        options.putIfAbsent(entry.getKey(), entry.getValue());
      }
    }
    // Replaces the options on the shared args object, so getAdditionalConfig later serializes the
    // rewritten map and not the original one.
    args.setPolicyOptions(options);
  }

  /**
   * Lets the work be rebuilt from JSON with the same seven properties that the of factories pass
   * in.
   */
  @JsonCreator
  public Hive3ReplicationCmdWork(
      @JsonProperty("roleId") Long roleId,
      @JsonProperty("processNameSuffix") String processNameSuffix,
      @JsonProperty("args") Hive3ReplicationCmdArgs args,
      @JsonProperty("description") MessageWithArgs description,
      @JsonProperty("polling") Boolean polling,
      @JsonProperty("iterations") Integer iterations,
      @JsonProperty("sleepInterval") Integer sleepInterval) {
    super(roleId);
    this.processNameSuffix = processNameSuffix;
    this.args = args;
    this.description = description;
    this.polling = polling;
    this.iterations = iterations;
    this.sleepInterval = sleepInterval;
  }

  @Override
  protected void beforeProcessCreation(CmdWorkCtx ctx, DbProcess proc, DbRole role) {

    // Only schedule creation and alteration rewrite options. A non-null source reference means the
    // command runs on the target side, so target-prefixed options are kept; otherwise
    // source-prefixed ones are.
    if (args.getHiveOp() == Hive3ReplicationCmdArgs.HiveReplOperations.ALTER_SCHEDULE || args.getHiveOp() == Hive3ReplicationCmdArgs.HiveReplOperations.CREATE_SCHEDULE) {
      // If source cluster name is specified, then the command is issued from target
      // else, it is issued from source.
      if (args.getSourceRef() != null) {
        this.updateClusterPolicyOptions(args.getPolicyOptions(), targetOptionsPrefix);
      } else {
        this.updateClusterPolicyOptions(args.getPolicyOptions(), sourceOptionsPrefix);
      }
    }

    Map<String, String> env = Maps.newHashMap();
    // The client config is built for the HIVESERVER2 role type with a keytab and gets the env map.
    // getJdbcUrl reads SCM_KERBEROS_PRINCIPAL from env afterwards, so this call must stay before
    // it.
    byte[] clientConfig = CommandUtils.buildClientConfigWithKeytab(ctx.getServiceDataProvider(),
        ctx.getCmfEM(), role.getService(),
        HiveServiceHandler.RoleNames.HIVESERVER2.name(), env, "",
        getAdditionalConfigMap(ctx, role));
    // In this class getAdditionalConfig always returns a zip or throws, so the merge runs. It
    // joins the client config and the "input.json" zip into one configuration buffer.
    byte[] extraConfig = getAdditionalConfig(ctx, role, env);
    if (extraConfig != null) {
      clientConfig = ZipUtil.mergeZipBuffers(Arrays.asList(new byte[][]{clientConfig, extraConfig}));
    }
    DbService service = role.getService();
    // Saved for processResults, which refreshes replication metrics for this service while
    // polling.
    serviceId = service.getId();
    Map<String, String> serviceConfigs = service.getServiceConfigsMap();
    ServiceHandler sh = ctx.getServiceDataProvider().getServiceHandlerRegistry().get(service);
    // Get the user for the process.
    proc.setUser(sh.getProcessUserFromStringMap(serviceConfigs));
    proc.setGroup(sh.getProcessGroupFromStringMap(serviceConfigs));
    RoleHandler rh = sh.getRoleHandler(role.getRoleType());
    String jdbcUrl = getJdbcUrl(ctx.getServiceDataProvider(), ctx.getCmfEM(), rh, role, env);
    // The program gets either "query" or "ddl", "-c" and the JDBC URL from getArguments.
    proc.setProgram("dr/hive3qt.sh");
    proc.setArguments(getArguments(jdbcUrl));
    proc.setConfigurationData(clientConfig);
    proc.setResources(rh.makeResources(role, rh.prepareConfiguration(role)));
    // Repeats the process user in the environment under HIVE3QT_USER.
    env.put("HIVE3QT_USER", sh.getProcessUserFromStringMap(serviceConfigs));
    // env is attached last so that JDBC_SECURITY_CLAUSE added by getJdbcUrl and HIVE3QT_USER are
    // included.
    proc.setEnvironment(env);

  }

  private List<String> getArguments(String jdbcUrl) {
    // The three query operations run in "query" mode and every other operation in "ddl" mode. For
    // example, DELETE_SCHEDULE with URL u yields [ddl, -c, u].
    List<String> cmdLineArgs = Lists.newArrayList();
    if (args.getHiveOp() == Hive3ReplicationCmdArgs.HiveReplOperations.QUERY_SCHEDULED_QUERIES
        || args.getHiveOp() == Hive3ReplicationCmdArgs.HiveReplOperations.QUERY_SCHEDULED_EXECUTIONS
        || args.getHiveOp() == Hive3ReplicationCmdArgs.HiveReplOperations.QUERY_REPLICATION_METRICS
    ) {
      cmdLineArgs.add("query");
    } else {
      cmdLineArgs.add("ddl");
    }
    cmdLineArgs.add("-c");
    cmdLineArgs.add(jdbcUrl);
    return cmdLineArgs;
  }

  private String getJdbcUrl(ServiceDataProvider sdp, CmfEntityManager cmfEM, RoleHandler rh, DbRole role, Map<String, String> env) {
    // The URL comes from the BeelineEvaluator entry named after this role's service, such as
    // "beeline.hs2.jdbc.url.hive_on_tez"; the first entry with that name is used.
    String propName = "beeline.hs2.jdbc.url." + role.getService().getName();
    BeelineEvaluator eval = new BeelineEvaluator();
    ConfigEvaluationContext context = ConfigEvaluationContext.of(sdp, role.getService(), role, rh);

    EvaluatedConfig config = null;
    try {
      for (EvaluatedConfig ec : eval.evaluateConfig(context)) {
        if (ec.getName().equals(propName)) {
          config = ec;
          break;
        }
      }
    } catch (ConfigGenException e) {
      e.printStackTrace();
      throw new RuntimeException(e);
    }

    // Without a matching entry the work fails here with IllegalStateException before the process
    // is configured.
    Preconditions.checkState(config != null, "Expected JDBC URL");
    // The URL is returned unchanged; any SSL and Kerberos settings travel separately in
    // JDBC_SECURITY_CLAUSE.
    String url = config.getValue();
    // Depending on the SSL/Kerberos Security Credentials in env variable, extend the jdbc url for BeeLine
    DbService hiveOnTez = role.getService();
    try {
      StringBuilder sb = new StringBuilder();
      // With HiveServer2 SSL on, the clause gets ssl=true, the trust store path, the store type if
      // set, and the trust store password. Each evaluator must yield exactly one value, because
      // getOnlyElement throws otherwise.
      if (HiveParams.HS2_ENABLE_SSL.extract(hiveOnTez)) {
        sb.append(";ssl=true");
        AutoTLSPathParamSpecEvaluator evalPath = new AutoTLSPathParamSpecEvaluator(HiveParams.HS2_TRUSTSTORE_FILE);
        String sslTrustStore = Iterables.getOnlyElement(evalPath.evaluateConfig(context)).getValue();
        Preconditions.checkState(sslTrustStore != null);
        sb.append(";sslTrustStore=" + sslTrustStore);
        String trustStoreType = ScmHandler.getScmConfigValue(
            ScmParams.KEYSTORE_TYPE, cmfEM.getScmConfigProvider()).getString();
        // A blank store type from the server-wide keystore setting is left out of the clause.
        if (StringUtil.isNotBlank(trustStoreType)) {
          sb.append(";trustStoreType=" + trustStoreType);
        }
        AutoTLSPasswordParamSpecEvaluator evalPassword = new AutoTLSPasswordParamSpecEvaluator(HiveParams.HS2_TRUSTSTORE_PASSWORD);
        String sslTrustStorePassword = Iterables.getOnlyElement(evalPassword.evaluateConfig(context)).getValue();
        Preconditions.checkState(sslTrustStorePassword != null);
        sb.append(";sslTrustStorePassword=" + sslTrustStorePassword);
      }
      String principal = env.get("SCM_KERBEROS_PRINCIPAL");
      // A principal is added only when the environment already holds SCM_KERBEROS_PRINCIPAL.
      if (principal != null) {
        // Prefer the "loadbalancer" principal when the role handler provides one.
        String hiveLbPrincipal = rh.getRequiredPrincipals(
            role, null).get("loadbalancer");
        if (hiveLbPrincipal != null) {
          principal = hiveLbPrincipal;
        }
        sb.append(";principal=" + principal);
      }
      // With neither SSL nor Kerberos the key stays absent. With only Kerberos and principal p,
      // the clause is ";principal=p".
      if (sb.length() > 0) {
        env.put("JDBC_SECURITY_CLAUSE", sb.toString());
      }
    } catch (ParamParseException e) {
      e.printStackTrace();
      LOG.error(e.toString());
      throw new RuntimeException(e);
    } catch (ConfigGenException e) {
      e.printStackTrace();
      LOG.error(e.toString());
      throw new RuntimeException(e);
    }
    return url;
  }

  /**
   * Builds a zip holding "input.json", the serialized replication query for the
   * requested operation.
   *
   * @return the zipped query input
   */
  protected byte[] getAdditionalConfig(CmdWorkCtx ctx, DbRole role, Map<String, String> env) {
    Hive3ReplicationQuery query = new Hive3ReplicationQuery();
    // For creation, a non-null source reference selects the target-side schedule and adds the
    // target database name. The source database, policy name, schedule clause, runAs and options
    // are set for both sides, and the schedule is always created enabled.
    if (args.getHiveOp() == Hive3ReplicationCmdArgs.HiveReplOperations.CREATE_SCHEDULE) {
      query.scheduleArgs = new Hive3ReplicationQuery.ScheduleArgs();

      // Depending on whether the target cluster name or source cluster name is specified,
      // issue command from target or source.
      if (args.getSourceRef() != null) {
        query.operation = Hive3ReplicationQuery.Operation.CREATE_TARGET_SCHEDULE;
        query.scheduleArgs.targetDbName = args.getTargetDbName();
      } else {
        query.operation = Hive3ReplicationQuery.Operation.CREATE_SOURCE_SCHEDULE;
      }
      query.scheduleArgs.sourceDbName = args.getSourceDbName();
      query.scheduleArgs.enabled = true;
      query.scheduleArgs.policyName = args.getPolicyName();
      query.scheduleArgs.schedule = args.getScheduleClause();
      query.scheduleArgs.runAs = args.getRunAs();
      // These are the options already rewritten by updateClusterPolicyOptions, because
      // beforeProcessCreation calls it before building this config.
      query.scheduleArgs.options = args.getPolicyOptions();
    } else if (args.getHiveOp() == Hive3ReplicationCmdArgs.HiveReplOperations.DELETE_SCHEDULE) {
      query.operation = Hive3ReplicationQuery.Operation.DELETE_SCHEDULE;
      query.policyNameArgs = new Hive3ReplicationQuery.PolicyNameArgs();
      query.policyNameArgs.policyName = args.getPolicyName();
    } else if (args.getHiveOp() == Hive3ReplicationCmdArgs.HiveReplOperations.EXECUTE_SCHEDULE){
      query.operation = Hive3ReplicationQuery.Operation.RUN_NOW;
      query.policyNameArgs = new Hive3ReplicationQuery.PolicyNameArgs();
      query.policyNameArgs.policyName = args.getPolicyName();
    } else if (args.getHiveOp() == Hive3ReplicationCmdArgs.HiveReplOperations.ALTER_SCHEDULE) {
      if (args.getHiveUpdateOp() == Hive3ReplicationCmdArgs.HiveReplUpdateOp.UPDATE_STATUS) {
        // FAILED_ADMIN is rejected with IllegalArgumentException; DISABLED maps to a pause and
        // ENABLED to a resume.
        Preconditions.checkArgument(args.getStatus() != Hive3ReplicationCmdArgs.PolicyStatus.FAILED_ADMIN, "Status cannot be set directly to FAILED_ADMIN.");
        if (args.getStatus() == Hive3ReplicationCmdArgs.PolicyStatus.DISABLED) {
          query.operation = Hive3ReplicationQuery.Operation.PAUSE_SCHEDULE;
        } else if (args.getStatus() == Hive3ReplicationCmdArgs.PolicyStatus.ENABLED) {
          query.operation = Hive3ReplicationQuery.Operation.RESUME_SCHEDULE;
        }
      }
      // Each alter sub-operation fills only the schedule field it changes, such as the clause or
      // runAs.
      if (args.getHiveUpdateOp() == Hive3ReplicationCmdArgs.HiveReplUpdateOp.UPDATE_SCHEDULE_CLAUSE) {
        query.operation = Hive3ReplicationQuery.Operation.ALTER_SCHEDULE_CLAUSE;
        query.scheduleArgs = new Hive3ReplicationQuery.ScheduleArgs();
        query.scheduleArgs.schedule = args.getScheduleClause();
      }
      if (args.getHiveUpdateOp() == Hive3ReplicationCmdArgs.HiveReplUpdateOp.UPDATE_RUN_AS) {
        query.operation = Hive3ReplicationQuery.Operation.ALTER_SCHEDULE_RUN_AS;
        query.scheduleArgs = new Hive3ReplicationQuery.ScheduleArgs();
        query.scheduleArgs.runAs = args.getRunAs();
      }
      // Changing options also sends the source database. Like creation, it picks the target-side
      // variant, with the target database name, when a source reference is present.
      if (args.getHiveUpdateOp() == Hive3ReplicationCmdArgs.HiveReplUpdateOp.UPDATE_OPTIONS) {
        query.scheduleArgs = new Hive3ReplicationQuery.ScheduleArgs();
        query.scheduleArgs.options = args.getPolicyOptions();
        query.scheduleArgs.sourceDbName = args.getSourceDbName();
        if (args.getSourceRef() != null) {
          query.operation = Hive3ReplicationQuery.Operation.ALTER_SCHEDULE_TARGET_OPTIONS;
          query.scheduleArgs.targetDbName = args.getTargetDbName();
        } else {
          query.operation = Hive3ReplicationQuery.Operation.ALTER_SCHEDULE_SOURCE_OPTIONS;
        }
      }
      // Every alter sub-operation names the policy it changes.
      query.policyNameArgs = new Hive3ReplicationQuery.PolicyNameArgs();
      query.policyNameArgs.policyName = args.getPolicyName();
    } else if (args.getHiveOp() == Hive3ReplicationCmdArgs.HiveReplOperations.QUERY_SCHEDULED_QUERIES) {
      query.operation = Hive3ReplicationQuery.Operation.SCHEDULED_QUERIES;
      query.scheduledQueryArgs = new Hive3ReplicationQuery.ScheduledQueryArgs();
      query.scheduledQueryArgs.policyName = args.getPolicyName();
      // The enabled filter is set only when the flag is true; null or false leaves it unset.
      if (args.getLimitEnabledPolicies() != null && args.getLimitEnabledPolicies()) {
        query.scheduledQueryArgs.enabled = true;
      }
    } else if (args.getHiveOp() == Hive3ReplicationCmdArgs.HiveReplOperations.QUERY_SCHEDULED_EXECUTIONS) {
      query.operation = Hive3ReplicationQuery.Operation.SCHEDULED_EXECUTIONS;
      query.scheduledExecutionArgs = new Hive3ReplicationQuery.ScheduledExecutionsArgs();
      query.scheduledExecutionArgs.policyName = args.getPolicyName();
      // A count is passed only for limits above 1. A limit of 5 sends count 5, while a limit of 1,
      // 0 or null sends none.
      if ((args.getLimitResults() != null) && (args.getLimitResults() > 1)) {
        query.scheduledExecutionArgs.count = args.getLimitResults();
      }
    } else if (args.getHiveOp() == Hive3ReplicationCmdArgs.HiveReplOperations.QUERY_REPLICATION_METRICS) {
      query.operation = Hive3ReplicationQuery.Operation.REPLICATION_METRICS;
      query.replicationMetricsArgs = new Hive3ReplicationQuery.ReplicationMetricsArgs();
      query.replicationMetricsArgs.policyName = args.getPolicyName();
      if (args.getLimitResults() != null && args.getLimitResults() > 1) {
        query.replicationMetricsArgs.count = args.getLimitResults();
      }
      // A start time is forwarded only when one was given.
      if (args.getLimitStartTime() != null) {
        query.replicationMetricsArgs.startTime = args.getLimitStartTime();
      }
      // Polling needs both iterations and sleepInterval to be positive, or it fails with
      // IllegalArgumentException. The two values are forwarded unchanged, so 10 and 30 arrive as
      // 10 and 30.
      if (polling != null && polling) {
        query.replicationMetricsArgs.polling = Boolean.TRUE;
        Preconditions.checkArgument(iterations != null && iterations > 0);
        Preconditions.checkArgument(sleepInterval != null && sleepInterval > 0);
        query.replicationMetricsArgs.iterations = iterations;
        query.replicationMetricsArgs.sleepInterval = sleepInterval;
      }
    }

    ObjectMapper objectMapper = new ObjectMapper();
    String input = null;
    try {
      // The query object is serialized with a plain ObjectMapper; a serialization failure is
      // rethrown unchecked.
      input = objectMapper.writeValueAsString(query);
    } catch (JsonProcessingException e) {
      e.printStackTrace();
      throw new RuntimeException(e);
    }

    // The zip holds a single "input.json" entry with the JSON written as UTF-8 bytes.
    ZipUtil.ByteBackedZipFile zip = new ZipUtil.ByteBackedZipFile();
    ZipOutputStream zos = zip.getZipOutputStream();
    ZipEntry ze = new ZipEntry("input.json");
    try {
      zos.putNextEntry(ze);
      zos.write(input.getBytes(Charsets.UTF_8));
    } catch (IOException e) {
      e.printStackTrace();
      throw new RuntimeException(e);
    }
    try {
      return zip.getBytes();
    } catch (IOException e) {
      e.printStackTrace();
      throw new RuntimeException(e);
    }

  }

  /**
   * Gets additional configuration for the HIVE3 client; none by default.
   *
   * @return a config data map for the HIVE3 client.
   */
  protected Map<String, Map<String, String>> getAdditionalConfigMap(CmdWorkCtx ctx, DbRole role) {
    // Returning null adds no extra client config; a subclass can override this to supply one.
    return null;
  }

  protected static Long getRole(DbService hive) {
    // Get a commissioned HS2 role.
    String roleType = HiveServiceHandler.RoleNames.HIVESERVER2.name();
    DbRole role = CommandUtils.findTargetRole(hive, roleType);
    // If findTargetRole returns null, this throws NullPointerException with the message "No
    // commissioned HIVESERVER2 roles found"; otherwise it returns the role's id.
    return Preconditions.checkNotNull(role, "No commissioned %s roles found", roleType).getId();
  }

  @Override
  protected RoleState getRoleStateAfterProcess(WorkOutput output, CmdWorkCtx ctx) {
    // the hive3 qt leaves the role in the running state
    return RoleState.RUNNING;
  }

  @Override
  public String getProcessName() {
    return PROC_NAME_PREFIX + processNameSuffix;
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return description;
  }

  @Override
  protected WorkOutput transformWorkOutput(WorkOutput output) {
    // For each of the three query operations, the output gets its own success and failure messages
    // and is wrapped in a fetcher that reads "logs/results.json" from process procId. Other
    // operations keep the raw output.
    if (args.getHiveOp() == Hive3ReplicationCmdArgs.HiveReplOperations.QUERY_SCHEDULED_QUERIES) {
      WrappedWorkOutput wrapper = WorkOutputs.withMessages(
          output,
          MessageWithArgs.of(Hive3ReplicationCommand.I18nKeys.SCHEDULED_QUERIES_SUCCESS.getKey()),
          MessageWithArgs.of(Hive3ReplicationCommand.I18nKeys.SCHEDULED_QUERIES_FAILURE.getKey()));
      this.output = new ResultFetcherWorkOutput(wrapper, procId, "logs/results.json");
    } else if (args.getHiveOp() == Hive3ReplicationCmdArgs.HiveReplOperations.QUERY_SCHEDULED_EXECUTIONS) {
      WrappedWorkOutput wrapper = WorkOutputs.withMessages(
          output,
          MessageWithArgs.of(Hive3ReplicationCommand.I18nKeys.SCHEDULED_EXECUTIONS_SUCCESS.getKey()),
          MessageWithArgs.of(Hive3ReplicationCommand.I18nKeys.SCHEDULED_EXECUTIONS_FAILURE.getKey()));
      this.output = new ResultFetcherWorkOutput(wrapper, procId, "logs/results.json");
    } else if (args.getHiveOp() == Hive3ReplicationCmdArgs.HiveReplOperations.QUERY_REPLICATION_METRICS) {
      WrappedWorkOutput wrapper = WorkOutputs.withMessages(
          output,
          MessageWithArgs.of(Hive3ReplicationCommand.I18nKeys.REPLICATION_METRICS_SUCCESS.getKey()),
          MessageWithArgs.of(Hive3ReplicationCommand.I18nKeys.REPLICATION_METRICS_FAILURE.getKey()));
      this.output = new ResultFetcherWorkOutput(wrapper, procId, "logs/results.json");
    } else {
      this.output = output;
    }
    // Returns this object, not the stored output, so the framework calls the delegating WorkOutput
    // methods below along with update.
    return this;
  }

  @Override
  public void onFinish(WorkOutput workOutput, CmdWorkCtx ctx) {
    // After a successful query, processResults with inFinish true stores the result path under
    // QUERY_RESULTS_KEY. While polling, it also pushes a final metrics update.
    if (null != this.output &&
        this.output.getType() == WorkOutputType.SUCCESS &&
        this.output instanceof ResultFetcherWorkOutput) {
      processResults(ctx, true);
    }


    // this is to handle the case when the hive remote command is succeeded but this local is failed
    if (null != workOutput &&
        ctx.getFromBag(HiveRemoteCmdWork.REMOTE_CMD_RESULT) != null &&
        ctx.getFromBag(HiveRemoteCmdWork.REMOTE_CMD_RESULT).equals("success")) {
      // A successful local output records REMOTE_CMD_PASSED and any other type records
      // REMOTE_CMD_FAILED. Nothing is written unless the bag's remote result equals "success".
      if (workOutput.getType() != WorkOutputType.SUCCESS)
        ctx.putIntoBag(REMOTE_PASSED_LOCAL_FAILED, REMOTE_CMD_FAILED);
      else
        ctx.putIntoBag(REMOTE_PASSED_LOCAL_FAILED, REMOTE_CMD_PASSED);
    }
    // The base class finishes only after the bag entries above are written.
    super.onFinish(workOutput, ctx);
  }


  public boolean hasResults() {
    // Only the three query operations produce a fetcher, and only after transformWorkOutput has
    // run.
    return this.output instanceof ResultFetcherWorkOutput;
  }

  public ResultFetcherWorkOutput getResults() {
    // Call only when hasResults is true; any other non-null output fails the cast.
    return (ResultFetcherWorkOutput)this.output;
  }

  /*
   *  Handles the fetched JSON result file: when finishing, its path is stored
   *  in the context bag; when polling, the replication metrics are updated
   *  from it.
   */
  private void processResults(CmdWorkCtx ctx, boolean inFinish) {
    LOG.debug(String.format("Process results: polling %s, inFinish: %s",  String.valueOf(this.polling), String.valueOf(inFinish)));

    // Does nothing unless polling is on or the work is finishing. It also returns early while the
    // fetcher has no file yet.
    if ((this.polling != null && this.polling) || inFinish) {
      ResultFetcherWorkOutput fetcherWorkOutput = (ResultFetcherWorkOutput) this.output;
      if (fetcherWorkOutput.getFile() == null) {
        LOG.debug("Process results: result file is null");
        return;
      }
      File result = ((ResultFetcherWorkOutput) this.output).getFile();
      if (inFinish) {
        // The absolute path is stored under the literal bag key "QUERY_RESULTS_KEY" for later
        // readers of the context.
        ctx.putIntoBag("QUERY_RESULTS_KEY", result.getAbsolutePath());
        LOG.info("Saved Results :" + result.getAbsolutePath());
      }
      if (this.polling != null && this.polling) {
        // serviceId comes from beforeProcessCreation, so polling before process creation fails
        // this check.
        Preconditions.checkState(this.serviceId != null);
        LOG.debug("ProcessResultFile: " + result.getAbsolutePath() + ", ts: " + new Date(result.lastModified()).toString() + ", size: " + String.valueOf(result.length()));
        // Runs on each polling update and again at finish, reading the current result file each
        // time.
        ReplicationManagerDaoHelper.updateReplicationMetrics(ctx.getCmfEM(), ctx.getServiceDataProvider(), serviceId, result);
      }
    }
    return;
  }

  @Override
  public WorkOutput update(CmdWorkCtx ctx) {
    LOG.debug("Update() in Hive3ReplicationCmdWork.");
    // The delegate is refreshed first so the fetcher can see a newer result file before the
    // metrics are read.
    this.output.update(ctx);

    if (this.polling != null && this.polling) {
      LOG.debug("Call processResults() from Hive3ReplicationCmdWork.update()");
      processResults(ctx, false);
    }

    return this;
  }

  @Override
  public WorkOutputType getType() {
    // This and the next three methods forward to the stored output and throw NullPointerException
    // if transformWorkOutput has not run.
    return this.output.getType();
  }

  @Override
  public MessageWithArgs getMessage() {
    return this.output.getMessage();
  }

  @Override
  public boolean inWait() {
    return this.output.inWait();
  }

  @Override
  public boolean onAbort(CmdWorkCtx ctx) {
    return this.output.onAbort(ctx);
  }

  public static CmdWork of(Long roleId, String processNameSuffix, Hive3ReplicationCmdArgs args, MessageWithArgs description) {
    // Builds a work without polling, so the polling, iterations and sleepInterval fields stay
    // null.
    return of(roleId, processNameSuffix, args, description, null, null, null);
  }

  public static CmdWork of(Long roleId, String processNameSuffix, Hive3ReplicationCmdArgs args, MessageWithArgs description,
                           Boolean polling, Integer iterations, Integer sleepInterval) {
    // Pass polling true only with positive iterations and sleepInterval, which getAdditionalConfig
    // checks for the metrics query.
    return new Hive3ReplicationCmdWork(roleId, processNameSuffix, args, description, polling, iterations, sleepInterval);
  }

  private static final Logger LOG = LoggerFactory.getLogger(Hive3ReplicationCmdWork.class);
}
