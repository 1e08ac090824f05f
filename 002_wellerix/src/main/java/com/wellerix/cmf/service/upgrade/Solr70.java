/*
 * Solr upgrade handler registered for 7.0.0 that performs a pre-upgrade check, removes Sentry
 * configs after the version change and lists the post-upgrade commands. Its validation raises an
 * error only when there is no Solr server to run the upgrade and no stored service version,
 * without the Sentry policy-file check that the 6.0.0 handler adds. After the version change, the
 * base conversion runs first. The five Sentry-related Solr configs are then deleted for every role
 * type. The post-upgrade sequence is SolrReinitializeState followed by SolrBootstrapConfig, with
 * no Sentry privilege migration.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationCollection;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.solr.SolrParams;
import com.wellerix.cmf.service.solr.SolrServiceHandler;
import com.wellerix.cmf.service.solr.components.SolrCommandHelpers;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.OperationsManager;
import com.google.common.collect.ImmutableList;

import java.util.List;

@RegisteredVersion("7.0.0")
public class Solr70 extends AbstractUpgradeHandler {
  /**
   * Used in convertPostVersionChange to obtain the operations manager that deletes the configs.
   */
  private final ServiceDataProvider sdp;

  public static enum I18nKeys implements I18nKey {
    MISSING_SOLR_MIGRATION(0);

    private final int argc;

    I18nKeys(int argc) {
      this.argc = argc;
    }

    @Override
    public String getKey() {
      // The "solr70" segment keeps these keys separate from the 6.0.0 handler's keys;
      // MISSING_SOLR_MIGRATION maps to
      // "message.cluster.upgrade.solr.solr70.missing_solr_migration".
      return String.format("message.cluster.upgrade.solr.solr70.%s", name().toLowerCase());
    }

    @Override
    public int getNumArgs() {
      return argc;
    }
  }

  public Solr70(ServiceDataProvider sdp) {
    super("SOLR");
    this.sdp = sdp;
  }

  @Override
  protected boolean hasSingleDbToBackup() {
    // Returns true for every service this handler processes.
    return true;
  }

  @Override
  public ValidationCollection getPreUpgradeValidations(DbService service, CmfEntityManager em) {
    ValidationCollection collection = new ValidationCollection();
    ImmutableList.Builder<Validation> upgradeCmdValidationsBuilder = new ImmutableList.Builder<>();
    // Fail when there is no Solr server to run the upgrade and no stored service version
    if ((SolrCommandHelpers.findSolrServerForUpgrade(service) == null) &&
      (service.getServiceVersionForDb()) == null) {
      upgradeCmdValidationsBuilder.add(Validation.error(ValidationContext.of(service), MessageWithArgs.of(I18nKeys.MISSING_SOLR_MIGRATION)));
    }
    // The list is added even when it is empty, so the collection always holds this validation
    // group.
    collection.add(upgradeCmdValidationsBuilder.build());
    return collection;
  }

  @Override
  public void convertPostVersionChange(CmfEntityManager em, DbService service) {
    // Calling the base conversion first keeps its behavior in place before the Sentry-specific
    // deletions run.
    super.convertPostVersionChange(em, service);
    OperationsManager om = sdp.getOperationsManager();

    // Remove the Sentry-related configs for every Solr role type
    for (SolrServiceHandler.RoleNames role : SolrServiceHandler.RoleNames.values()) {
      // All five Sentry params are deleted once per role type in RoleNames, so no Solr role type
      // keeps a Sentry setting.
      om.deleteConfigIfFound(em, service, SolrParams.SENTRY_ENABLED, role);
      om.deleteConfigIfFound(em, service, SolrParams.SENTRY_PROVIDER, role);
      om.deleteConfigIfFound(em, service, SolrParams.SENTRY_PROVIDER_RESOURCE, role);
      om.deleteConfigIfFound(em, service, SolrParams.SENTRY_SERVICE, role);
      om.deleteConfigIfFound(em, service, SolrParams.SOLR_SENTRY_SAFETY_VALVE, role);
    }
  }

  @Override
  public List<String> getPreUpgradeCheckCommandNames(DbService service) {
    return ImmutableList.<String>of("SolrValidateMetadata");
  }

  @Override
  public List<String> getPostUpgradeCommandNames(CmfEntityManager em, DbService service, boolean isServiceUpgradeRolling) {
    sdp.getServiceHandlerRegistry();
    ImmutableList.Builder<String> builder = ImmutableList.builder();

    // Unlike the 6.0.0 handler, no SolrMigrateSentryPrivileges step is added, so the list is
    // always these two commands in this order.
    builder.add("SolrReinitializeState");

    builder.add("SolrBootstrapConfig");

    return builder.build();
  }
}
