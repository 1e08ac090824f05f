/*
 * Solr upgrade handler registered for 6.0.0 that supplies pre-upgrade validations, a pre-upgrade
 * check command and the post-upgrade command sequence. The validations combine the Sentry
 * policy-file check from UpgradeUtils with an error that is raised when there is no Solr server to
 * run the upgrade and no stored service version. After the upgrade, SolrMigrateSentryPrivileges
 * runs first, and only when a Sentry dependency is resolved. SolrReinitializeState and
 * SolrBootstrapConfig follow in that order.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationCollection;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.solr.SolrParams;
import com.wellerix.cmf.service.solr.components.SolrCommandHelpers;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;

import java.util.List;

/** Upgrade SOLR to 6. */
@RegisteredVersion("6.0.0")
public class Solr60 extends AbstractUpgradeHandler {
  /**
   * Used only to obtain the service handler registry for resolving the Sentry dependency.
   */
  private ServiceDataProvider sdp;

  @VisibleForTesting
  enum I18nKeys implements I18nKey {
    MISSING_SOLR_MIGRATION(0);

    private final int argc;

    I18nKeys(int argc) {
      this.argc = argc;
    }

    @Override
    public String getKey() {
      // The key is built from the constant's lower-cased name, so MISSING_SOLR_MIGRATION maps to
      // "message.cluster.upgrade.solr.missing_solr_migration".
      return String.format("message.cluster.upgrade.solr.%s", name().toLowerCase());
    }

    @Override
    public int getNumArgs() {
      return argc;
    }
  }

  public Solr60(ServiceDataProvider sdp) {
    super("SOLR");
    this.sdp = sdp;
  }

  @Override
  public ValidationCollection getPreUpgradeValidations(DbService service, CmfEntityManager em) {
    ValidationCollection collection = new ValidationCollection();
    // The Sentry policy-file check is added before the migration check, using the SENTRY_ENABLED
    // param to look at this service.
    collection.add(UpgradeUtils.validateSentryPolicyFileAuthorization(service, SolrParams.SENTRY_ENABLED));

    ImmutableList.Builder<Validation> upgradeCmdValidationsBuilder = new ImmutableList.Builder<>();
    // Fail when there is no Solr server to run the upgrade and no stored service version
    if ((SolrCommandHelpers.findSolrServerForUpgrade(service) == null) &&
      (service.getServiceVersionForDb()) == null) {
      upgradeCmdValidationsBuilder.add(Validation.error(ValidationContext.of(service), MessageWithArgs.of(I18nKeys.MISSING_SOLR_MIGRATION)));
    }
    // The list is added even when it is empty, so the collection always holds both validation
    // groups.
    collection.add(upgradeCmdValidationsBuilder.build());
    return collection;
  }

  @Override
  public List<String> getPreUpgradeCheckCommandNames(DbService service) {
    return ImmutableList.<String>of("SolrValidateMetadata");
  }

  @Override
  public List<String> getPostUpgradeCommandNames(CmfEntityManager em, DbService service, boolean isServiceUpgradeRolling) {
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    ImmutableList.Builder<String> builder = ImmutableList.builder();

    // Only migrate Sentry privileges if Sentry is present
    DbService sentry = DependencyUtils.getDependencyService(
        service,
        shr.get(service),
        shr,
        SolrParams.SENTRY_SERVICE,
        em);

    // The Sentry dependency is resolved through SENTRY_SERVICE; when it is null, the privilege
    // migration command is left out and the list starts with SolrReinitializeState.
    if (sentry != null) {
      builder.add("SolrMigrateSentryPrivileges");
    }

    builder.add("SolrReinitializeState");

    builder.add("SolrBootstrapConfig");

    return builder.build();
  }
}
