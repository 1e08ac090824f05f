/*
 * Runs a service-level check that warns when an HA HDFS has any HA-enabled nameservice that does
 * not use a quorum journal. Checks at any other scope return an empty list. The service must
 * support both the DFS and HDFS connectors. The loop stops at the first nameservice that matches,
 * so at most one warning is returned.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.service.AbstractValidator;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.List;

/**
 * Validator to check if an HDFS with a NFS gateway has highly available namenodes.
 */
class HdfsNFSHAValidator extends AbstractValidator {
  @VisibleForTesting
  static final String WARN_MESSAGE_KEY = "message.validator.nfsHaWarn";

  public HdfsNFSHAValidator() {
    super(true, "nfs_ha_validator");
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr,
      ValidationContext context) {
    if (context.getLevel() != Enums.ConfigScope.SERVICE) {
      // Configuration at role or other non-service scopes is never checked.
      return ImmutableList.of();
    }
    DbService service = context.getService();

    Preconditions.checkState(
        shr.supportsServiceConnector(DfsConnector.TYPE, service));
    Preconditions.checkState(
        shr.supportsServiceConnector(HdfsConnector.TYPE, service));

    HdfsConnector hdfsConnector = shr
        .createServiceConnector(HdfsConnector.TYPE, service);
    DfsConnector dfsConnector = shr
        .createServiceConnector(DfsConnector.TYPE, service);
    // If the DFS connector reports no HA, the nameservices are not examined and no warning is
    // given.
    if (dfsConnector.isHA()) {
      List<NameserviceInfo> nsis = hdfsConnector.getNameserviceInfos();
      for (NameserviceInfo nsInfo : nsis) {
        // For example, nameservices where the first has HA with a quorum journal and the second
        // has HA without one give one warning, triggered by the second.
        if (nsInfo.isHAEnabled() && !nsInfo.usesQuorumJournal()) {
          return ImmutableList.of(
              Validation.warning(
                  ValidationContext.of(service),
              MessageWithArgs.of(WARN_MESSAGE_KEY)));
        }
      }
    }
    return ImmutableList.of();
  }
}
