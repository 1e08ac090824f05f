/*
 * Builds the work for a global S3Guard prune. The single argument names an AWS external account
 * with S3Guard enabled. The command then pools the live hosts of every cluster at or above SINCE
 * whose object store connector uses that same account. It picks one host at random and returns one
 * sequential step that runs the host command "HostS3GuardPrune" there with the original args.
 * Every validation or lookup failure surfaces as a CmdWorkCreationException carrying one of the
 * I18nKeys messages. createRandomizer is the only source of randomness, so tests can override it
 * to make the host choice deterministic.
 */
package com.wellerix.cmf.externalAccounts;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CmdWorkCreationException;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.ExecHostCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbExternalAccount;
import com.wellerix.cmf.model.DbExternalAccountType;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbNull;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractGlobalCmdWorkCommand;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.Enums;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.objectstore.ObjectStoreConnector;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.cmf.wizard.service.ClusterHelper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.Random;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Global command that runs an S3Guard prune for an AWS external account on a
 * healthy host of a cluster whose object store connector uses that account.
 */
public class S3GuardPruneCommand
    extends AbstractGlobalCmdWorkCommand<CmdArgs> {

  private static final Logger LOG =
          LoggerFactory.getLogger(S3GuardPruneCommand.class);

  public static final String COMMAND_NAME = "S3GuardPrune";
  public static final Release SINCE = CdhReleases.CDH5_11_0;
  /**
   * Checked against the account found on a cluster's connector. validateArgs checks the same two
   * types inline on the requested account.
   */
  public static final List<DbExternalAccountType> SUPPORTED_ACCOUNT_TYPES =
          ImmutableList.of(
                  DbExternalAccountType.AWS_ACCESS_KEY_AUTH,
                  DbExternalAccountType.AWS_IAM_ROLES_AUTH);

  /**
   * getKey derives the message key from the lowercased constant name, so INVALID_ARGS maps to
   * "message.command.externalAccounts.s3guard.prune.invalid_args". argc is how many message
   * arguments the key expects.
   */
  @VisibleForTesting
  enum I18nKeys implements I18nKey {
    /**
     * Takes one argument: the message of the exception that validateArgs wrapped.
     */
    COMMAND_VALIDATION_FAILED(1),

    INVALID_ARGS(0),
    INVALID_CONFIGURATION(0),
    INVALID_CREDENTIAL(0),
    S3GUARD_NOT_ENABLED(0);

    private final int argc;

    private I18nKeys(int argc) {
      this.argc = argc;
    }

    @Override
    public String getKey() {
      return String.format(
              "message.command.externalAccounts.s3guard.prune.%s", name().toLowerCase()
      );
    }

    @Override
    public int getNumArgs() {
      return argc;
    }
  }

  public S3GuardPruneCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  /**
   * Validation runs before the host search, so a bad argument is reported even when no cluster
   * could run the prune. Finding no host is also an error rather than an empty work.
   */
  @Override
  public CmdWork constructWork(DbNull target, CmdArgs args) throws CmdNoopException {
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    DbExternalAccount account = validateArgs(em, args);

    // Holds at most one step, because only one randomly chosen host performs the prune.
    List<CmdStep> steps = Lists.newLinkedList();
    DbHost targetHost = findSuitableHost(em, account);
    if (targetHost != null) {
      ExecHostCmdWork hostCmdWork =
              ExecHostCmdWork.of(targetHost, "HostS3GuardPrune", args);
      steps.add(CmdStep.of(hostCmdWork));
    } else {
      throw new CmdWorkCreationException(
              MessageWithArgs.of(I18nKeys.INVALID_CONFIGURATION)
      );
    }
    return SeqCmdWork.of(steps);
  }

  /**
   * The checks run in a fixed order: exactly one argument, a non-blank name, an existing account,
   * a supported AWS type, then S3Guard enabled. The first check that fails decides the message.
   * Parameter parsing and argument errors are rewrapped as COMMAND_VALIDATION_FAILED with the
   * cause's message.
   */
  private DbExternalAccount validateArgs(CmfEntityManager em, CmdArgs args) {
    try {
      Preconditions.checkNotNull(args.getArgs());
      List<String> arguments = args.getArgs();
      if (arguments.size() != 1) {
        throw new CmdWorkCreationException(
                MessageWithArgs.of(I18nKeys.INVALID_ARGS));
      }

      String extAccountName = arguments.get(0);
      if (StringUtils.isBlank(extAccountName)) {
        throw new CmdWorkCreationException(
                MessageWithArgs.of(I18nKeys.INVALID_CREDENTIAL)
        );
      }

      // Lookup by name takes precedence. The display name is tried only when no account has that
      // exact name.
      DbExternalAccount externalAccount =
              em.findExternalAccountByName(extAccountName);
      if (externalAccount == null) {
        externalAccount = em.findExternalAccountByDisplayName(extAccountName);
      }
      if (externalAccount == null) {
        throw new CmdWorkCreationException(
                MessageWithArgs.of(I18nKeys.INVALID_CREDENTIAL));
      }

      DbExternalAccountType type = externalAccount.getType();
      if (!type.equals(DbExternalAccountType.AWS_ACCESS_KEY_AUTH) &&
              !type.equals(DbExternalAccountType.AWS_IAM_ROLES_AUTH)) {
        throw new CmdWorkCreationException(
                MessageWithArgs.of(I18nKeys.INVALID_CREDENTIAL));
      }

      // Reading the enabled flag can throw ParamParseException, which the catch below converts
      // into a validation failure.
      if (!S3GuardParams.ENABLED.extract(externalAccount)) {
        throw new CmdWorkCreationException(
                MessageWithArgs.of(I18nKeys.S3GUARD_NOT_ENABLED));
      }
      return externalAccount;
    } catch (IllegalArgumentException e) {
      throw new CmdWorkCreationException(
              MessageWithArgs.of(I18nKeys.COMMAND_VALIDATION_FAILED, e.getMessage()));
    } catch (ParamParseException e) {
      throw new CmdWorkCreationException(
              MessageWithArgs.of(I18nKeys.COMMAND_VALIDATION_FAILED, e.getMessage()));
    }
  }

  /**
   * Hosts from all qualifying clusters go into one pool, so a cluster with more live hosts is
   * proportionally more likely to be chosen. Returns null when the pool is empty.
   */
  private DbHost findSuitableHost(CmfEntityManager em, final DbExternalAccount account) {
    DbHost targetHost = null;

    final List<DbHost> filteredHosts = Lists.newArrayList();
    for (DbCluster cluster : em.findAllClusters()) {
      // The version check comes first, so the costlier dependency-chain lookup only runs for
      // clusters at or above SINCE.
      if (cluster.getCdhVersion().atLeast(SINCE) && hasValidS3Connector(em, account, cluster)) {
        Collection<DbHost> filtered = Collections2.filter(cluster.getHosts(),
                new Predicate<DbHost>() {
          @Override
          public boolean apply(@Nullable DbHost host) {
            // Keeps only hosts that are non-null, commissioned and reporting GOOD health.
            return !isHostDead(host);
          }
        });
        filteredHosts.addAll(filtered);
      }
    }

    if (filteredHosts.size() > 0) {
      Random randomizer = createRandomizer(System.currentTimeMillis());
      // nextInt(n) returns a value from 0 to n-1, so with 3 pooled hosts the index is 0, 1 or 2.
      // The seed is the current time, so repeated runs usually pick different hosts.
      targetHost = filteredHosts.get(randomizer.nextInt(filteredHosts.size()));

      // A host may have no cluster, in which case the log shows "null" for the cluster name.
      String targetClusterName = (targetHost.getCluster() != null) ?
              targetHost.getCluster().getName() : null;
      LOG.info(String.format("Using host '%s' from cluster '%s' to perform S3Guard Prune.",
              targetHost.getName(), targetClusterName));
    } else {
      LOG.info("No suitable host was found in the cluster(s) to perform S3Guard Prune.");
    }
    return targetHost;
  }

  /**
   * Only the first HDFS service of the cluster is consulted. A cluster without HDFS never
   * qualifies. The connector must exist, carry an account of a supported type, and that account
   * must equal the requested one.
   */
  private boolean hasValidS3Connector(CmfEntityManager em,
                                      DbExternalAccount account,
                                      DbCluster cluster) {
    DbService hdfs = ClusterHelper.getFirstHdfsServiceInCluster(em, cluster);
    if (hdfs != null) {
      // look up the object store connector from the HDFS dependency chain
      ObjectStoreConnector s3Connector = DependencyUtils.createDependencyConnectorFromChain(
              hdfs,
              sdp.getServiceHandlerRegistry(),
              em,
              ObjectStoreConnector.CONNECTOR_TYPE
      );
      return s3Connector != null &&
              s3Connector.getAccount() != null &&
              SUPPORTED_ACCOUNT_TYPES.contains(s3Connector.getAccount().getType()) &&
              account.equals(s3Connector.getAccount());
    }
    return false;
  }

  /**
   * Both a null host and a decommissioned host count as dead. For a commissioned host, any health
   * other than GOOD also counts as dead.
   */
  private boolean isHostDead(DbHost host) {
    if (null != host && host.isCommissioned()) {
      ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
      Enums.ScmHealth health = shr.getHostHandler().health(host);
      return !health.equals(Enums.ScmHealth.GOOD);
    }
    return true;
  }

  @Override
  protected String getMsgKeyInfix() {
    return "externalAccounts.s3guard.prune";
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public String getPublicName() {
    return getName();
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_EXTERNAL_ACCOUNT_S3GUARD_PRUNE;
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.EXTERNAL_ACCOUNT_S3GUARD_PRUNE;
  }

  /**
   * Always true. Whether the command can actually run is decided only when constructWork validates
   * the arguments and searches for a host.
   */
  @Override
  public boolean isAvailable(DbNull target) {
    return true;
  }

  /**
   * Tests can override this to return a Random with a fixed seed, which pins the host picked in
   * findSuitableHost.
   */
  @VisibleForTesting
  public Random createRandomizer(long seed) {
    return new Random(seed);
  }
}
