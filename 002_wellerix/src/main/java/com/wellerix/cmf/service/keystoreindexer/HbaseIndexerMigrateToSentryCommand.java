/*
 * A command that moves the HBase indexer from Sentry policy-file authorization to a Sentry service
 * dependency. checkAvailabilityImpl returns null only when no Sentry dependency is set, the policy
 * file option is enabled and its path is non-blank; otherwise it returns the first failing reason.
 * constructWork builds two sequential steps. The first sets the Sentry dependency to the single
 * Sentry service found. The second runs the Sentry config tool's migrate-policy-file on the first
 * indexer role, passing the fully qualified policy file path, the service name and
 * sentry-conf/sentry-site.xml. getFQDfsPath qualifies a bare absolute path with the evaluated
 * default filesystem value.
 */
package com.wellerix.cmf.service.keystoreindexer;

import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CmdWorkCreationException;
import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.ConfirmCommandInfo;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.SetConfigCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.ConfigValueProvider;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.DefaultFsEvaluator;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.upgrade.AbstractMigrationCommand;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

/**
 * HBase indexing migrate to Sentry command. Migrates the HBase indexer
 * to use Sentry service authorization instead of a Sentry policy file.
 */
public class HbaseIndexerMigrateToSentryCommand extends AbstractMigrationCommand<SvcCmdArgs> {
  public static final String COMMAND_NAME = "HbaseIndexerMigrateToSentry";
  protected static final String MSG_KEY_INFIX = "service.keystore_indexer.migrateToSentry";

  /**
   * Localized keys used in the class.
   */
  // CHECKSTYLE:OFF
  static enum I18nKeys implements I18nKey {
    /**
     * Entries built with (1) expect one message argument, such as a parameter or service display
     * name; the rest take none.
     */
    UNAVAILABLE_CDH,
    UNAVAILABLE_ALREADY_USING_DEPENDENCY,
    UNAVAILABLE_POLICY_FILE(1),
    UNAVAILABLE_POLICY_NOT_ENABLED(1),
    MSG_SET_DEPENDENCY,
    MSG_NO_CANDIDATES(1),
    MSG_TOO_MANY_CANDIDATES(1),
    MSG_CONFIRM,
    MSG_WARN;

    private final int argc;

    /**
     * Keys declared without a count take zero arguments.
     */
    I18nKeys() {
      this(0);
    }

    I18nKeys(int argc) {
      this.argc = argc;
    }

    @Override
    public String getKey() {
      // For example, MSG_CONFIRM yields
      // "message.command.service.keystore_indexer.migrateToSentry.msg_confirm".
      return String.format("message.command.%s.%s", MSG_KEY_INFIX, name().toLowerCase());
    }

    @Override
    public int getNumArgs() {
      return argc;
    }
  }

  // CHECKSTYLE:ON

  /**
   * Constructs the command object for the given ServiceDataProvider.
   */
  public HbaseIndexerMigrateToSentryCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_KS_MIGRATE_TO_SENTRY;
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.KS_MIGRATE_TO_SENTRY;
  }

  @Override
  public String getMsgKeyInfix() {
    return MSG_KEY_INFIX;
  }

  /**
   * Availability check.
   */
  @Override
  protected MessageWithArgs checkAvailabilityImpl(DbService service) {
    // Config values are read through a raw provider for CDH5_14_0, the same way constructWork
    // reads them.
    ConfigValueProvider provider =
        getRawConfigValueProvider(service, CdhReleases.CDH5_14_0);
    try {
      // The checks run in order, and the first unmet condition's message is returned.
      if (null != KeystoreIndexerParams.SENTRY_SERVICE.extract(service)) {
        return MessageWithArgs.of(I18nKeys.UNAVAILABLE_ALREADY_USING_DEPENDENCY);
      }

      if (!KeystoreIndexerParams.SENTRY_POLICY_FILE_ENABLED.extract(provider).booleanValue()) {
        return MessageWithArgs.of(I18nKeys.UNAVAILABLE_POLICY_NOT_ENABLED,
            KeystoreIndexerParams.SENTRY_POLICY_FILE_ENABLED.getDisplayName());
      }

      String policyFile = KeystoreIndexerParams.SENTRY_PROVIDER_RESOURCE.extract(provider);
      // Only a non-blank policy file path makes the command available; a blank or null path falls
      // through to UNAVAILABLE_POLICY_FILE.
      if (!StringUtils.isBlank(policyFile)) {
        return null;
      }
    } catch (ParamParseException e) {
      throw new RuntimeException(e);
    }

    return MessageWithArgs.of(I18nKeys.UNAVAILABLE_POLICY_FILE,
        KeystoreIndexerParams.SENTRY_PROVIDER_RESOURCE.getDisplayName());
  }

  @Override
  public DbCommand prepareForRetry(DbCommand cmd, boolean dryRun) {
    return advancedRetry(cmd, dryRun);
  }

  /**
   * The confirmation message.
   */
  @Override
  public ConfirmCommandInfo getConfirmCommandInfo(DbService service, SvcCmdArgs args) {
    // The dialog shows the confirm text together with the warning text.
    return ConfirmCommandInfo.create(I18n.t(I18nKeys.MSG_CONFIRM), I18n.t(I18nKeys.MSG_WARN));
  }

  /**
   * Construct the work that migrates the HBase indexer from sentry-file authorization to
   * sentry-service authorization.
   */
  @Override
  public CmdWork constructWork(DbService service, SvcCmdArgs args) throws CmdNoopException {
    ConfigValueProvider provider =
        getRawConfigValueProvider(service, CdhReleases.CDH5_14_0);
    try {
      List<CmdStep> steps = Lists.newArrayList();

      DbService sentryDep = KeystoreIndexerParams.SENTRY_SERVICE.extract(service);
      String policyFile = KeystoreIndexerParams.SENTRY_PROVIDER_RESOURCE.extract(provider);
      // These restate the availability conditions: a dependency set after the check fails with
      // IllegalStateException, and a null path fails with NullPointerException.
      Preconditions.checkState(sentryDep == null);
      Preconditions.checkNotNull(policyFile);
      // Set the sentry dependency.
      DbService sentry = findSentryCandidate(service);
      // The same MSG_SET_DEPENDENCY message describes both the config work and its step.
      steps.add(CmdStep.of(SetConfigCmdWork.forService(service,
          KeystoreIndexerParams.SENTRY_SERVICE, sentry,
          MessageWithArgs.of(I18nKeys.MSG_SET_DEPENDENCY))
          , MessageWithArgs.of(I18nKeys.MSG_SET_DEPENDENCY)));

      // Invoke the migrate policy file command on the sentry service
      DbRole indexerRole = CommandHelpers.findFirstRoleOfType(service,
          KeystoreIndexerServiceHandler.RoleNames.HBASE_INDEXER.toString());
      // The path must be absolute or already contain a scheme, or getFQDfsPath fails.
      String policyFilePath = getFQDfsPath(policyFile, service);
      steps.add(CmdStep.of(
          new InvokeSentryConfigToolCmdWork(indexerRole.getId(),
          ImmutableList.of("migrate-policy-file",
              policyFilePath,
              service.getName(),
              FilenameUtils.concat("sentry-conf",
                  "sentry-site.xml")))));
      // The steps run in order, so the dependency is set before the policy file is migrated.
      return SeqCmdWork.of(steps);
    } catch (ParamParseException | ConfigGenException e) {
      // Both checked failures are rethrown unchecked.
      throw new RuntimeException(e);
    }
  }

  /**
   * Checks that there is exactly one sentry candidate that could be set as a
   * dependency. Returns a message if there are no candidates or more than one
   * candidate, null otherwise.
   */
  public static MessageWithArgs
      checkSentryCandidates(DbService ksIndexer, CmfEntityManager em) {
    // Counts every SENTRY service the entity manager returns, not only those linked to this
    // indexer. For example, two Sentry services give MSG_TOO_MANY_CANDIDATES.
    List<DbService> allSentry = em.findServicesByType("SENTRY");

    if (allSentry.isEmpty()) {
      return MessageWithArgs.of(I18nKeys.MSG_NO_CANDIDATES,
          ksIndexer.getDisplayName());
    }

    if (allSentry.size() > 1) {
      return MessageWithArgs.of(I18nKeys.MSG_TOO_MANY_CANDIDATES,
          ksIndexer.getDisplayName());
    }

    return null;
  }

  /**
   * Finds the candidate sentry to set as a dependency. Throws an exception if
   * we can't find a unique candidate.
   */
  private DbService findSentryCandidate(DbService service) {
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    MessageWithArgs msg = checkSentryCandidates(service, em);
    if (msg != null) {
      throw new CmdWorkCreationException(msg);
    }

    // This second lookup relies on the check above having found exactly one service; otherwise
    // getOnlyElement throws.
    return Iterables.getOnlyElement(em.findServicesByType("SENTRY"));
  }

  /**
   * Gets the fully qualified dfs path for a hdfs path by getting the default
   * path using the DefaultFsEvaluator.
   *
   * @param absolutePath an absolute dfs path.
   * @return the fully qualified absolute path.
   */
  @VisibleForTesting
  String getFQDfsPath(String absolutePath, DbService service) throws ConfigGenException {
    // A path that already contains "://" is returned unchanged.
    if (absolutePath.contains("://")) {
      return absolutePath;
    }

    // Any other path must start with "/", or an IllegalStateException follows.
    Preconditions.checkState(StringUtils.startsWith(absolutePath, "/"));

    ConfigEvaluationContext ctx = ConfigEvaluationContext.of(sdp, service, null);
    List<EvaluatedConfig> cfglist = new DefaultFsEvaluator().evaluateConfig(ctx);
    // The evaluator must produce exactly one config, or getOnlyElement throws.
    EvaluatedConfig cfg = Iterables.getOnlyElement(cfglist);
    // The default filesystem value is prefixed with no separator added. For a value V, "/a/p.ini"
    // becomes V immediately followed by "/a/p.ini".
    return String.format("%s%s", cfg.getValue(), absolutePath);
  }
}
