/*
 * Defines the exclusive, non-internal command that resets ZooKeeper ACLs on YARN's leader-election
 * and state-store znodes. constructWork evaluates the ResourceManager's ZooKeeper auth and quorum
 * settings through config evaluators and requires each to yield exactly one non-empty value. It
 * strips the digest prefix from the auth value. It then hands the quorum, the auth and the
 * comma-joined znode list to YarnZkClientCmdWork.resetAcls, wrapped in a one-step sequence.
 * Evaluation and format problems surface as CmdWorkCreationException carrying one of the I18nKeys
 * messages, and the display name, help, success and failure texts use the same key set.
 */
package com.wellerix.cmf.service.yarn;

import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CmdWorkCreationException;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.AbstractServiceCmdWorkCommand;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.AbstractConfigEvaluator;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.config.ZKFCAuthEvaluator;
import com.wellerix.cmf.service.config.ZKQuorumPeersEvaluator;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YarnZkResetAclsCommand extends AbstractServiceCmdWorkCommand<SvcCmdArgs> {

  /**
   * Formatted with a human label first and the YARN property name second.
   */
  private static final String CONF_VALUE_ERROR_MSG_TEMPLATE =
      "%s should not be empty! YARN RM config property: %s. Please enable "
        + "debug logs to check details about the value extracted!";

  private static Logger LOG = LoggerFactory.getLogger(YarnZkResetAclsCommand.class);

  public static final String COMMAND_NAME = "YarnZkAclResetCommand";
  public static final String PROCESS_NAME = "YarnZkAclResetProcess";
  /**
   * Joined with commas for the script as "/yarn-leader-election,/rmstore", and rendered by
   * ZNODES_ARR_STR as "[/yarn-leader-election, /rmstore]" for the success and failure messages.
   */
  private static final ImmutableList<String> ZNODES
      = ImmutableList.of("/yarn-leader-election", "/rmstore");
  private static final String ZNODES_ARR_STR = Arrays.toString(ZNODES.toArray());
  private static final String ZK_AUTH_DIGEST_PREFIX = "digest:";
  private final YarnServiceHandler sh;

  /**
   * Each key records how many message arguments it expects. For example,
   * EXPECTED_VALUE_STARTING_WITH is given the prefix, the property name and a placeholder, which
   * matches its count of 3.
   */
  public enum I18nKeys implements I18nKey {
    DISPLAY_NAME("message.command.service.yarn.resetAcl.name", 0),
    FAILURE("message.command.service.yarn.resetAcl.failure", 2),
    SUCCESS("message.command.service.yarn.resetAcl.success", 2),
    HELP("message.command.service.yarn.resetAcl.help", 0),
    EVALUATION_ERROR("message.command.service.yarn.resetAcl.evaluationError", 2),
    EXPECTED_VALUE_STARTING_WITH("message.command.service.yarn.resetAcl.expectedValueStartingWith",
        3),
    EXPECTED_ONE_VALUE("message.command.service.yarn.resetAcl.expectedOnlyOneValue",
        2);

    private String key;
    private int argc;

    I18nKeys(String key, int argc) {
      this.key = key;
      this.argc = argc;
    }

    @Override
    public String getKey() {
      return key;
    }

    @Override
    public int getNumArgs() {
      return argc;
    }
  }

  public YarnZkResetAclsCommand(YarnServiceHandler sh, ServiceDataProvider sdp) {
    super(sdp);
    this.sh = sh;
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_YARN_RESET_ACLS;
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.YARN_RESET_ACLS;
  }

  @Override
  public boolean isInternal() {
    return false;
  }

  @Override
  public CmdWork constructWork(DbService service, SvcCmdArgs args) throws CmdNoopException {

    String zkAuth = extractZKAuthConfig(sdp, service);
    String zkQuorum = extractZKQuorumConfigValues(sdp, service);

    Preconditions.checkArgument(StringUtils.isNotEmpty(zkQuorum),
        String.format(CONF_VALUE_ERROR_MSG_TEMPLATE,
        "ZK Quorum", "yarn.resourcemanager.zk-address"));
    Preconditions.checkArgument(StringUtils.isNotEmpty(zkAuth),
        String.format(CONF_VALUE_ERROR_MSG_TEMPLATE,
        "ZK Auth", "yarn.resourcemanager.zk-auth"));

    CmdWork cmdWork = YarnZkClientCmdWork.resetAcls(service, PROCESS_NAME,
        SvcCmdArgs.of(zkQuorum, zkAuth, String.join(",", ZNODES)));

    return SeqCmdWork.of(cmdWork);
  }

  /**
   * Results are filtered to entries named yarn.resourcemanager.zk-auth before the exactly-one
   * check, so any other entries the evaluator returns do not count against it.
   */
  private String extractZKAuthConfig(ServiceDataProvider sdp, DbService service) {
    String propertyName = "yarn.resourcemanager.zk-auth";
    ZKFCAuthEvaluator evaluator = new ZKFCAuthEvaluator(YarnParams.ZK_AUTHORIZATION_SECRET_KEY,
        "YARN", "yarn.resourcemanager.zk-auth",
        "yarn.resourcemanager.zk-acl",
        "yarn",
        false, null
    );
    List<EvaluatedConfig> configs = evaluateConfig(sdp, service, evaluator,
        "yarn.resourcemanager.zk-auth");
    List<EvaluatedConfig> filteredConfigs =
        configs.stream().filter(c -> c.getName().equals("yarn.resourcemanager.zk-auth"))
            .collect(Collectors.toList());
    String authConfigValue = getValueFromEvaluatedConfigs(filteredConfigs, evaluator,
        "yarn.resourcemanager.zk-auth");
    LOG.debug("Extracted config value for YARN RM config {} (value not logged)",
        "yarn.resourcemanager.zk-auth");
    // For a value such as digest:abc, the split gives ["", "abc"], so parts[1] is the text after
    // the prefix. A second occurrence of the prefix gives three parts and a bare prefix gives
    // fewer than two. The check below rejects both cases, along with any value that does not start
    // with the prefix.
    String[] parts = authConfigValue.split(ZK_AUTH_DIGEST_PREFIX);

    // The failure message leaves the auth value out of its arguments.
    if (!authConfigValue.startsWith(ZK_AUTH_DIGEST_PREFIX) || !(parts.length == 2)) {
      throw new CmdWorkCreationException(MessageWithArgs
          .of(I18nKeys.EXPECTED_VALUE_STARTING_WITH, ZK_AUTH_DIGEST_PREFIX,
          "yarn.resourcemanager.zk-auth", "(value not shown)"));
    }

    authConfigValue = parts[1];
    LOG.debug("Extracted raw value (not logged) for YARN RM config {}",
        "yarn.resourcemanager.zk-auth");

    return authConfigValue;
  }

  /**
   * Unlike the auth path, the results are not filtered by name, so the evaluator must return
   * exactly one entry in total.
   */
  private String extractZKQuorumConfigValues(ServiceDataProvider sdp, DbService service) {
    String propertyName = "yarn.resourcemanager.zk-address";
    ZKQuorumPeersEvaluator evaluator =
        new ZKQuorumPeersEvaluator("yarn.resourcemanager.zk-address");
    List<EvaluatedConfig> configs = evaluateConfig(sdp, service, evaluator,
        "yarn.resourcemanager.zk-address");
    String zkQuorum =
        getValueFromEvaluatedConfigs(configs, evaluator, "yarn.resourcemanager.zk-address");
    LOG.debug("Extracted YARN RM ZK quorum config value: {}", zkQuorum);
    return zkQuorum;
  }

  /**
   * Builds the context with null as its third argument. A ConfigGenException is logged with its
   * cause and then turned into CmdWorkCreationException, carrying the evaluator's simple class
   * name and the service display name to fill EVALUATION_ERROR's two arguments.
   */
  private List<EvaluatedConfig> evaluateConfig(ServiceDataProvider sdp,
                                               DbService service,
                                               AbstractConfigEvaluator evaluator,
                                               String propertyName) {
    List<EvaluatedConfig> config;
    try {
      config = evaluator.evaluateConfig(ConfigEvaluationContext.of(sdp, service, null));
    } catch (ConfigGenException e) {
      LOG.error(String.format("Error while evaluating %s", evaluator.getClass().getSimpleName()),
          e);
      throw new CmdWorkCreationException(MessageWithArgs.of(I18nKeys.EVALUATION_ERROR,
          evaluator.getClass().getSimpleName(), service.getDisplayName()));
    }
    // At debug level this logs the names of the evaluated entries, not their values.
    LOG.debug("Evaluated config names for YARN RM config {}: {}", propertyName,
        config.stream().map(EvaluatedConfig::getName).collect(Collectors.toList()));
    return config;
  }

  /**
   * Accepts only a list of exactly one entry. An empty list or one with several entries is logged
   * by name and then rejected with EXPECTED_ONE_VALUE, which carries the property and the
   * evaluator class.
   */
  private String getValueFromEvaluatedConfigs(List<EvaluatedConfig> configs,
                                              AbstractConfigEvaluator evaluator,
                                              String propertyName) {
    if (configs.size() != 1) {
      Map<String, String> values =
          configs.stream().collect(Collectors.toMap(EvaluatedConfig::getName,
              EvaluatedConfig::getValue));
      LOG.error("Error when reading evaluated values of {}. Dumping evaluated "
              + "configs: {}", evaluator.getClass().getSimpleName(), values);
      throw new CmdWorkCreationException(MessageWithArgs.of(I18nKeys.EXPECTED_ONE_VALUE,
          propertyName, evaluator.getClass().getSimpleName()));
    }

    return configs.get(0).getValue();
  }

  @Override
  protected String getMsgKeyInfix() {
    return "service.yarn.resetAcl";
  }

  @Override
  protected boolean isExclusive() {
    // We don't want another command kicked off while this one is running.
    return true;
  }

  @Override
  public boolean isAvailable(DbService target) {
    return true;
  }

  @Override
  protected List<String> getFailureMsgArgs(DbService target, SvcCmdArgs args) {
    // Two arguments, matching the argument count of 2 declared by FAILURE and SUCCESS: the
    // bracketed znode list and the service name.
    return ImmutableList.of(ZNODES_ARR_STR, target.getDisplayName());
  }

  @Override
  protected List<String> getSuccessMsgArgs(DbService target, SvcCmdArgs args) {
    return ImmutableList.of(ZNODES_ARR_STR, target.getDisplayName());
  }

  @Override
  public String getDisplayName() {
    // Translates the raw key string directly, without building a MessageWithArgs.
    return I18n.t(I18nKeys.DISPLAY_NAME.key);
  }

  @Override
  public String getHelp() {
    return I18n.t(I18nKeys.HELP.key);
  }

  @Override
  public long getTimeoutInSeconds(DbCommand command) {
    return 0;
  }

  @Override
  public DbCommand prepareForRetry(DbCommand cmd, boolean dryRun) {
    return advancedRetry(cmd, dryRun);
  }
}
