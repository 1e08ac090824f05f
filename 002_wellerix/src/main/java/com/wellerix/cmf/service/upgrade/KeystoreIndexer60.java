/*
 * Upgrade handler for KS_INDEXER services moving to 6.0.0 that prepares a migration to Sentry when
 * the service uses a Sentry policy file. Before the upgrade it validates the Sentry candidates and
 * asks the user to confirm migrating to the single Sentry service. During convertConfigs it
 * records the policy-based flag in the upgrade session. After the upgrade it schedules
 * HbaseIndexerMigrateToSentry only when that stored flag is true.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationCollection;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.keystoreindexer.HbaseIndexerMigrateToSentryCommand;
import com.wellerix.cmf.service.keystoreindexer.KeystoreIndexerParams;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

@RegisteredVersion("6.0.0")
public class KeystoreIndexer60 extends AbstractUpgradeHandler {

  // Prefix of the i18n keys for confirmation messages.
  private static final String PREFIX = "message.command.service.keystore_indexer.upgrade.confirm.migrateToSentry";

  // Key to refer to isPolicyBased in the UpgradeStateManager.
  private static final String POLICY_BASED_KEY = "KeystoreIndexer60.isPolicyBased";

  private final ServiceDataProvider sdp;

  /**
   * Keys are PREFIX plus the lower-case constant name, so TITLE resolves to PREFIX + ".title".
   * Both constants take one argument: the indexer's display name for TITLE and the Sentry
   * service's display name for LABEL.
   */
  enum I18nKeys implements I18nKey {

    TITLE(1),
    LABEL(1);

    private final int argc;

    I18nKeys() {
      this(0);
    }

    I18nKeys(int argc) {
      this.argc = argc;
    }

    @Override
    public String getKey() {
      return String.format("%s.%s", PREFIX, name().toLowerCase());
    }

    @Override
    public int getNumArgs() {
      return argc;
    }

  }

  protected KeystoreIndexer60(ServiceDataProvider sdp) {
    super("KS_INDEXER");
    this.sdp = sdp;
  }

  @Override
  public void convertConfigs(CmfEntityManager em, DbService service) {
    UpgradeStateManager usm = sdp.getUpgradeHandlerRegistry().getUpgradeStateManager();
    // The flag is stored as the text "true" or "false" so that getPostUpgradeCommandNames decides
    // from the value captured here instead of reading the service again.
    usm.getSession().putValue(POLICY_BASED_KEY, Boolean.toString(isPolicyBased(service)));
  }

  @Override
  public ValidationCollection getPreUpgradeValidations(DbService service, CmfEntityManager em) {
    ValidationCollection validations = new ValidationCollection();
    if (isPolicyBased(service)) {
      // A null message means the Sentry candidate check passed; any message becomes an error
      // validation attached to this service.
      MessageWithArgs msg = HbaseIndexerMigrateToSentryCommand.checkSentryCandidates(service, em);
      if (msg != null) {
        validations.add(Validation.error(ValidationContext.of(service), msg));
      }
    }
    return validations;
  }

  @Override
  public List<ConfirmInfo> getConfirmations(DbService service) {
    // No entity manager is passed in, so the thread's current one is used, and it searches for
    // SENTRY services across all clusters.
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    List<DbService> allSentry = em.findServicesByType("SENTRY");

    if (isPolicyBased(service)) {
      // A policy-based service needs exactly one Sentry service; none or several make checkState
      // throw IllegalStateException.
      Preconditions.checkState(allSentry.size() == 1);
      DbService sentry = allSentry.get(0);

      return ImmutableList.of(new ConfirmInfo(I18n.t(I18nKeys.TITLE, service.getDisplayName()),
          I18n.t(I18nKeys.LABEL, sentry.getDisplayName())));
    }
    return ImmutableList.of();
  }

  @Override
  public List<String> getPostUpgradeCommandNames(
      CmfEntityManager em, DbService service, boolean isServiceUpgradeRolling) {
    UpgradeStateManager usm = sdp.getUpgradeHandlerRegistry().getUpgradeStateManager();
    Boolean policyBased = usm.getSession().getBoolean(POLICY_BASED_KEY);
    // A missing session value gives null, which is treated the same as false, so no migration
    // command is scheduled.
    if (Boolean.TRUE.equals(policyBased)) {
      return ImmutableList.of("HbaseIndexerMigrateToSentry");
    }
    return ImmutableList.of();
  }

  private boolean isPolicyBased(DbService service) {
    try {
      // extract runs only when the param supports the service's version, so older versions count
      // as not policy based; parse failures are rethrown unchecked.
      return KeystoreIndexerParams.SENTRY_POLICY_FILE_ENABLED.supportsVersion(service.getServiceVersion()) &&
          KeystoreIndexerParams.SENTRY_POLICY_FILE_ENABLED.extract(service);
    } catch (ParamParseException e) {
      throw new RuntimeException(e);
    }
  }
}
