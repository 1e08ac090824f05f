/*
 * Emits at most one warning, only when the block placement policy is the upgrade-domains policy
 * and some DataNode hosts have no upgrade domain. performValidation returns an empty list for any
 * other policy. Otherwise it collects the host name of each DataNode whose host has no upgrade
 * domain value, sorts the names, and reports the total count together with at most hostLimit of
 * the names.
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
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * Validator for HDFS upgrade domains. Warns when DataNode hosts have no upgrade domain
 * assigned while the upgrade domains block placement policy is set.
 */
public class HdfsUpgradeDomainsUnassignedValidator
    extends AbstractParamSpecValidator<HdfsParams.BlockPlacementPolicy> {

  @VisibleForTesting
  static final String WARN_MESSAGE_KEY = "message.hdfsUpgradeDomainsUnassignedValidator.warning";

  /**
   * Caps how many host names are written into the message; the count argument still reports the
   * full total.
   */
  @VisibleForTesting
  static final int hostLimit = 10;

  public HdfsUpgradeDomainsUnassignedValidator() {
    super(HdfsParams.BLOCK_PLACEMENT_POLICY,
          true, // applies to new services
          "hdfs_upgrade_domains_unassigned_validator");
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

    // Check DataNode roles' hosts to see if their upgrade domains configs are assigned.
    DbService service = context.getService();
    Set<DbRole> roles = service.getRolesWithType(HdfsServiceHandler.RoleNames.DATANODE.name());
    List<String> unassignedHosts = Lists.newArrayList();
    for (DbRole r : roles) {
      // StringUtils.isEmpty treats null and "" alike, so a host with no value set counts as
      // unassigned. A name is added once per DataNode role, not once per distinct host.
      if (StringUtils.isEmpty(HostParams.UPGRADE_DOMAIN.extract(r.getHost()))) {
        unassignedHosts.add(r.getHost().getName());
      }
    }
    // Sorting makes the shown subset and its order deterministic, so the same cluster always
    // yields the same message text.
    Collections.sort(unassignedHosts);

    if (unassignedHosts.size() > 0) {
      // With 12 unassigned hosts, the first 10 sorted names are joined by ", " and then ", ..." is
      // appended; with exactly 10 there is no ellipsis.
      String hostList = unassignedHosts.stream().limit(hostLimit).collect(Collectors.joining(", "));
      if (unassignedHosts.size() > hostLimit) {
        hostList += ", ...";
      }

      // Message arguments are the full count as a string, then the possibly truncated host list.
      return ImmutableList.of(
          Validation.warning(ValidationContext.of(service),
              MessageWithArgs.of(WARN_MESSAGE_KEY,
              String.valueOf(unassignedHosts.size()), hostList)));
    }

    return ImmutableList.of();
  }
}
