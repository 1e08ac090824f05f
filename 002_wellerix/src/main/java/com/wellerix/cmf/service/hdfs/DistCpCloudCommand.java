/*
 * Builds the argument list for a distcp run between HDFS and a cloud account, where exactly one
 * side is a named external account. DistCpCloudCommandArgs adds the account names to the plain
 * distcp arguments. It works out from which name is set whether the cloud is the source or the
 * target. After confirming the account exists, it puts cloud flags in front of the parent's
 * arguments. convertToCloudArgs turns existing plain arguments into cloud arguments by copying
 * their fields.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.api.model.ApiHdfsCloudReplicationArguments;
import com.wellerix.cmf.model.DbExternalAccount;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.server.web.common.I18n;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * DistCpCloudCommand implements distcp command for HDFS to S3,HDFS to ADLS.
 * DistCpCloudCommandArgs contains arguments specific to the command.
 */
public class DistCpCloudCommand extends DistCpCommand {
  protected DistCpCloudCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  /**
   * Provides command line arguments specific to DistCpCloudCommand.
   */
  public static class DistCpCloudCommandArgs
      extends DistCpCommand.DistCpCommandArgs {
    public String sourceAccount;
    public String destinationAccount;
    /**
     * Emitted as -cloudRootPath only when the cloud account is the source; convertToCloudArgs
     * never sets it, so converted arguments leave it null.
     */
    public String cloudRootPath;

    // Required by JSON serialization
    public DistCpCloudCommandArgs() {
      super();
    }

    public DistCpCloudCommandArgs(ApiHdfsCloudReplicationArguments args,
                                  DbService hdfs) {
      super(args, hdfs);

      // Exactly one of the two account names must be non-empty: both set or both empty throws
      // IllegalStateException, so isAccountSource and isAccountTarget cannot both be true.
      Preconditions
          .checkState(StringUtils.isEmpty(args.getSourceAccount()) ^
                  StringUtils.isEmpty(args.getDestinationAccount()));

      sourceAccount = args.getSourceAccount();
      destinationAccount = args.getDestinationAccount();
    }

    @Override
    List<String> toCommandArguments(
        String finalLogPath,
        String sourceConfDir,
        String sourcePrincipal,
        String sourceTktCache,
        String inputListingFile,
        String exclusionFilterFile,
        boolean skipOwnershipCheck,
        String stagingDirPath,
        boolean skipDefaultJobStagingDir) {

      List<String> ret = new ArrayList<>();

      // Any scheduler pool property goes first in the list, ahead of the cloud flags and the
      // parent's arguments.
      addSchedulerPoolProperty(ret);

      // ignore OWNER and staging directory check in case of account target
      if (isAccountTarget()) {
        // These parameters are local, so the override only affects this call: a target account
        // always runs with the ownership check skipped and skipDefaultJobStagingDir false.
        skipOwnershipCheck = true;
        skipDefaultJobStagingDir = false;
      }
      // Cleared after ret has taken the pool property, so the parent call below sees null; the
      // write goes to the args object itself, not to a copy.
      mrSchedulerPoolNameProperty = null;

      List<String> commonParams =
          super.toCommandArguments(finalLogPath, sourceConfDir, sourcePrincipal,
              sourceTktCache, inputListingFile, exclusionFilterFile,
              skipOwnershipCheck, stagingDirPath, skipDefaultJobStagingDir);

      // Runs after the parent arguments are built and before any cloud flag is added; a missing
      // account aborts with IllegalArgumentException and nothing is returned.
      ensureExternalAccountPresent();

      ret.add("-cloud");
      // Example: destinationAccount "backup" gives [pool property if any, -cloud, target, parent
      // args]; sourceAccount with cloudRootPath "/root" gives [..., -cloud, source,
      // -cloudRootPath, /root, parent args].
      ret.add(isAccountSource() ? "source" : "target");

      if (cloudRootPath != null && isAccountSource()) {
        ret.add("-cloudRootPath");
        ret.add(cloudRootPath);
      }

      ret.addAll(commonParams);

      return ret;
    }

    /**
     * Looks the account up through the current entity manager, using destinationAccount when it is
     * non-blank and otherwise sourceAccount. The method returns true or throws, never false.
     */
    @VisibleForTesting
    boolean ensureExternalAccountPresent() {
      CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();

      String accountName = StringUtils.isNotBlank(destinationAccount) ?
          destinationAccount : sourceAccount;

      DbExternalAccount account = em.findExternalAccountByName(accountName);

      if (account == null) {
        throw new IllegalArgumentException(I18n
            .t(I18nKeys.CLOUD_ACCOUNT_NOT_CONFIGURED,
                accountName));
      }
      return true;
    }

    @Override
    public boolean equals(Object obj) {
      // getClass rather than instanceof, so plain DistCpCommandArgs never equals cloud arguments
      // even when the shared fields match; the parent's fields must also be equal.
      if (obj == null || getClass() != obj.getClass()) {
        return false;
      }
      final DistCpCloudCommandArgs that = (DistCpCloudCommandArgs) obj;
      return super.equals(obj) &&
          Objects.equal(sourceAccount, that.sourceAccount) &&
          Objects.equal(destinationAccount, that.destinationAccount);
    }

    @Override
    public int hashCode() {
      // Combines the parent hash with the same two account names that equals compares.
      return Objects.hashCode(super.hashCode(), sourceAccount,
          destinationAccount);
    }

    @Override
    protected MoreObjects.ToStringHelper toStringHelper() {
      // Only the account name that is set gets added, with sourceAccount checked first.
      if (StringUtils.isNotBlank(sourceAccount)) {
        return super.toStringHelper()
            .add("sourceAccount", sourceAccount);
      } else if (StringUtils.isNotBlank(destinationAccount)) {
        return super.toStringHelper()
            .add("destinationAccount", destinationAccount);
      }
      // checkState(false) always throws IllegalStateException, so the return below is never
      // reached.
      Preconditions.checkState(false,
          "Both sourceAccount and destinationAccount are null in "
              + "DistCpCloudCommandArgs");
      return null;
    }

    @Override
    public boolean supportsCloud() {
      return true;
    }

    @JsonIgnore
    public boolean isAccountTarget() {
      // JsonIgnore keeps these derived flags out of the JSON form.
      return StringUtils.isNotBlank(destinationAccount);
    }

    @JsonIgnore
    public boolean isAccountSource() {
      return StringUtils.isNotBlank(sourceAccount);
    }
  }

  /**
   * Each listed field is copied by plain assignment, so mutable field values are shared with other
   * rather than duplicated. Unlisted fields, cloudRootPath included, keep their defaults. The
   * one-account check of the other constructor is not run, so callers must pass exactly one
   * non-empty account name.
   */
  public static DistCpCloudCommandArgs convertToCloudArgs(
      DistCpCommandArgs other,
      String sourceAccount,
      String destinationAccount) {
    DistCpCloudCommandArgs cloudCommandArgs = new DistCpCloudCommandArgs();
    cloudCommandArgs.mapreduceServiceName = other.mapreduceServiceName;

    cloudCommandArgs.sourcePeer = other.sourcePeer;
    cloudCommandArgs.sourceCluster = other.sourceCluster;
    cloudCommandArgs.sourceService = other.sourceService;
    cloudCommandArgs.sourcePaths = other.sourcePaths;
    cloudCommandArgs.destinationPath = other.destinationPath;
    cloudCommandArgs.atomic = other.atomic;
    cloudCommandArgs.bandwidth = other.bandwidth;
    cloudCommandArgs.delete = other.delete;
    cloudCommandArgs.skipTrash = other.skipTrash;
    cloudCommandArgs.ignoreFailures = other.ignoreFailures;
    cloudCommandArgs.numConcurrentMaps = other.numConcurrentMaps;
    cloudCommandArgs.overwrite = other.overwrite;
    cloudCommandArgs.preserve = other.preserve;
    cloudCommandArgs.skipCrcCheck = other.skipCrcCheck;
    cloudCommandArgs.update = other.update;
    cloudCommandArgs.dryRun = other.dryRun;
    cloudCommandArgs.proxyUser = other.proxyUser;
    cloudCommandArgs.log = other.log;
    cloudCommandArgs.rebase = other.rebase;
    cloudCommandArgs.poolName = other.poolName;
    cloudCommandArgs.strategy = other.strategy;
    cloudCommandArgs.exclusionFilters = other.exclusionFilters;
    cloudCommandArgs.sourceAccount = sourceAccount;
    cloudCommandArgs.destinationAccount = destinationAccount;

    return cloudCommandArgs;
  }
}
