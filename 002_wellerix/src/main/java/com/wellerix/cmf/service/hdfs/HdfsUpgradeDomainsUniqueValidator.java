/*
 * Warns when the upgrade-domains block placement policy is set but the DataNode hosts span fewer
 * distinct non-empty upgrade domains than the HDFS replication factor. performValidation returns
 * an empty list for any other policy. Otherwise it gathers the upgrade domain of each DataNode's
 * host into a set, then compares the set's size with the replication factor read from the service,
 * and returns at most one warning that carries no message arguments.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.AbstractParamSpecValidator;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.mgmt.HostParams;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Validator for HDFS upgrade domains. Warning if when upgrade domains config has been deployed,
 * HDFS replication config is greater than how many unique upgrade domains.
 */
public class HdfsUpgradeDomainsUniqueValidator
    extends AbstractParamSpecValidator<HdfsParams.BlockPlacementPolicy> {

  @VisibleForTesting
  static final String WARN_MESSAGE_KEY = "message.hdfsUpgradeDomainsUniqueValidator.warning";

  public HdfsUpgradeDomainsUniqueValidator() {
    super(HdfsParams.BLOCK_PLACEMENT_POLICY,
          true, // applies to new services
          "hdfs_upgrade_domains_unique_validator");
  }

  @Override
  protected Collection<Validation> performValidation(ServiceHandlerRegistry shr,
                                                     ValidationContext context,
                                                     Release serviceVersion,
                                                     Map<String, String> configsMap,
                                                     HdfsParams.BlockPlacementPolicy paramValue)
      throws ParamParseException {
    // No-op if upgrade domains not enabled in config.
    if (!HdfsParams.BlockPlacementPolicy.UPGRADE_DOMAINS.equals(paramValue)) {
      return ImmutableList.of();
    }

    // Check distinct upgrade domains of DataNode roles' hosts and compare with HDFS replication factor.
    DbService service = context.getService();
    Set<DbRole> roles = service.getRolesWithType(HdfsServiceHandler.RoleNames.DATANODE.name());
    // A set, so several DataNodes sharing one upgrade domain count once.
    Set<String> upgradeDomains = Sets.newHashSet();
    for (DbRole r : roles) {
      String upgradeDomain = HostParams.UPGRADE_DOMAIN.extract(r.getHost());
      // Hosts with a null or empty upgrade domain add nothing, so they do not raise the distinct
      // count.
      if (!StringUtils.isEmpty(upgradeDomain)) {
        upgradeDomains.add(upgradeDomain);
      }
    }

    Long replicationFactor = HdfsParams.HDFS_REPLICATION_FACTOR.extract(service);
    // Example: replication factor 3 and five DataNodes spread over domains a and b give 2 < 3, so
    // a warning is returned. With no DataNodes the count is 0, which warns whenever the factor is
    // above 0.
    if (upgradeDomains.size() < replicationFactor) {
      return ImmutableList.of(Validation.warning(
          ValidationContext.of(service),
          MessageWithArgs.of(WARN_MESSAGE_KEY)));
    }

    return ImmutableList.of();
  }
}
