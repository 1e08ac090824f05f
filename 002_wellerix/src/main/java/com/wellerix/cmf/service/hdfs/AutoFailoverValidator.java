/*
 * Checks, at service scope only, that automatic failover is set up consistently for each
 * nameservice of an HDFS service. A single NameNode with auto-failover gets a warning, and a pair
 * with auto-failover on only one side gets an error. An enabled pair needs a failover controller
 * for each NameNode. If any pair is enabled, a ZooKeeper dependency with at least one SERVER role
 * is required, and an enabled run with no findings returns one check result.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractValidator;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.zookeeper.ZooKeeperServiceHandler;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

class AutoFailoverValidator extends AbstractValidator {

  public AutoFailoverValidator() {
    super(true, "auto_failover_validator");
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr,
      ValidationContext context) {
    if (context.getLevel() != Enums.ConfigScope.SERVICE) {
      return ImmutableList.of();
    }

    DbService service = context.getService();
    context = context.detail(ValidationContext.Category.CASTING);

    // Both connector types must be supported; otherwise an IllegalStateException is thrown instead
    // of a validation result.
    Preconditions.checkState(shr.supportsServiceConnector(HdfsConnector.TYPE,
        service));
    Preconditions.checkState(shr.supportsServiceConnector(DfsConnector.TYPE,
        service));

    DfsConnector dfsConnector = shr.createServiceConnector(DfsConnector.TYPE,
        service);
    HdfsConnector hdfsConnector = shr.createServiceConnector(HdfsConnector.TYPE,
        service);

    NameNodeRoleHandler nnRH = hdfsConnector.getNameNodeRoleHandler();

    ImmutableList.Builder<Validation> b = ImmutableList.builder();
    boolean autoFailoverEnabled = false;

    for (String nameservice : dfsConnector.getNameservices()) {
      Set<DbRole> nns = hdfsConnector.getNameNodes(nameservice);
      DbRole firstNN = Iterables.getFirst(nns, null);
      // Auto-failover on a lone NameNode earns only a warning, and the pair checks are skipped for
      // it.
      if (nns.size() == 1 && nnRH.isAutofailoverEnabled(firstNN)) {
        b.add(Validation.warning(context, MessageWithArgs.of(
            "message.autofailoverValidator.nonHaNoAutofailoverEffect",
            firstNN.getDisplayName(), nameservice)));
        continue;
      }
      // Nameservices with no NameNodes or more than two, and lone ones without auto-failover, are
      // skipped.
      if (nns.size() != 2) {
        continue;
      }
      // With exactly two entries, the first and last are the two different NameNodes.
      DbRole secondNN = Iterables.getLast(nns);

      boolean firstEnabled = nnRH.isAutofailoverEnabled(firstNN);
      boolean secondEnabled = nnRH.isAutofailoverEnabled(secondNN);

      if (firstEnabled != secondEnabled) {
        b.add(Validation.error(context, MessageWithArgs.of(
            "message.autofailoverValidator.autofailoverOnOnlyOneNN",
            nameservice)));
      } else if (firstEnabled && secondEnabled) {
        // Any fully enabled pair triggers the ZooKeeper check below, even if it also lacks
        // failover controllers.
        autoFailoverEnabled = true;
        if (nnRH.getFailoverControllerOfNameNode(firstNN) == null) {
          b.add(Validation.error(context, MessageWithArgs.of(
              "message.autofailoverValidator.insufficientFCs",
              firstNN.getDisplayName())));
        }
        if (nnRH.getFailoverControllerOfNameNode(secondNN) == null) {
          b.add(Validation.error(context, MessageWithArgs.of(
              "message.autofailoverValidator.insufficientFCs",
              secondNN.getDisplayName())));
        }
      }
    }

    if (autoFailoverEnabled) {
      // Validate Zookeeper exists and has server roles.
      CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
      DbService zk = DependencyUtils.getDependencyService(
          service, hdfsConnector.getServiceHandler(), shr,
          HdfsParams.ZOOKEEPER, cmfEM);
      // A missing ZooKeeper dependency and one with no SERVER roles produce the same error.
      if (zk == null ||
          zk.getRolesWithType(
              ZooKeeperServiceHandler.RoleNames.SERVER.name()).isEmpty()) {
        b.add(Validation.error(context, MessageWithArgs.of(
            "message.autofailoverValidator.requiresZK")));
      }
    }

    Collection<Validation> cv = b.build();

    // The check result replaces an empty list only when auto-failover is on. With it off
    // everywhere and no warnings, an empty list is returned.
    if (autoFailoverEnabled && cv.isEmpty()) {
      return Collections.singleton(Validation.check(context, MessageWithArgs.of(
          "message.autofailoverValidator.check")));
    }
    return cv;
  }
}
