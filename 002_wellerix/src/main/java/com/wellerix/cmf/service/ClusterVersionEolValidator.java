package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.Enums.ConfigScope;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Link;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collection;

/**
 * Warns if the cluster is running on an unsupported CDH version (CDH major version less than or equal
 * to {@link ClusterVersionEolValidator#LATEST_UNSUPPORTED_CDH_VERSION_MAJOR})
 */
public class ClusterVersionEolValidator extends AbstractValidator {

  // Long that represents the latest unsupported CDH version's major version,
  // (unsupported means it is the major-version of any CDH release that has reached end-of-maintenance)
  private static final Long LATEST_UNSUPPORTED_CDH_VERSION_MAJOR = CdhReleases.CDH4_0_0.major();

  /**
   * Used only as text in the warning. Which clusters get warned depends solely on
   * LATEST_UNSUPPORTED_CDH_VERSION_MAJOR.
   */
  private static final Release MINIMUM_SUPPORTED_CDH_VERSION = CdhReleases.CDH5_0_0;

  // The URL of the "Support and Life Cycle Policies" page
  public static final String SUPPORT_AND_LIFECYCLE_POLICY_URL = CmfPath.Help.generateTinyUrl(
          "unsupported-cdh-versions");

  @VisibleForTesting
  static final String WARNING_MSG_KEY = "message.clusterVersionEolValidator.warning";

  public ClusterVersionEolValidator() {
    super(true, "cluster_version_eol_validator");
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr, ValidationContext context) {
    // Only cluster-scope contexts are accepted; any other scope throws IllegalStateException.
    Preconditions.checkState(context.getLevel() == ConfigScope.CLUSTER);
    Collection<Validation> validations = Lists.newArrayList();
    DbCluster cluster = context.getCluster();
    Release clusterCdhVersion = cluster.getCdhVersion();
    // A cluster with no CDH version never gets a warning. Only the major version is compared, so
    // 4.7.1 warns and 5.0.0 does not.
    if (clusterCdhVersion != null
            && clusterCdhVersion.major() <= LATEST_UNSUPPORTED_CDH_VERSION_MAJOR) {
      validations.add(Validation.warning(context,
              MessageWithArgs.of(
                      WARNING_MSG_KEY,
                      clusterCdhVersion.toString(),
                      MINIMUM_SUPPORTED_CDH_VERSION.toString()),
                      new Link(I18n.t("message.supportLifeCyclePolicy.action"), SUPPORT_AND_LIFECYCLE_POLICY_URL)));
    }
    return validations;
  }
}
