/*
 * Runs as a role-level check in three layers. validate filters on scope and wraps the result,
 * findProblem walks the checks in a fixed order and returns the first message it meets, and
 * isPrivateKey tests the key text of the named external account. The checks read the global
 * ScmParamTrackerStore through sdp, the role's own settings and the current thread's
 * CmfEntityManager, so the only state the class keeps is sdp. A ParamParseException anywhere in
 * the checks ends the run with no report.
 */
package com.wellerix.cmf.service.mgmt;

import com.wellerix.cmf.externalAccounts.ExternalAccountParams;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbExternalAccount;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractValidator;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;

/**
 * Checks what the Telemetry Publisher needs to send data: telemetry switched on, query
 * redaction both in each cluster's HDFS and in the publisher itself, and, when data goes to Altus
 * (Sigma), an Altus account with a usable private key. Reports the first problem found as an
 * error, and nothing when all is well.
 */
public class TelemetryPublisherConfigValidator extends AbstractValidator {

  /** Key algorithms an Altus private key (PKCS#8, PEM) may use. */
  private static final String[] KEY_ALGORITHMS = {"RSA", "EC", "Ed25519"};

  private final ServiceDataProvider sdp;

  public TelemetryPublisherConfigValidator(ServiceDataProvider sdp) {
    super(false, "telemetrypublisher_config_validator");
    this.sdp = sdp;
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr, ValidationContext context) {
    if (context.getLevel() != Enums.ConfigScope.ROLE) {
      return Collections.emptyList();
    }
    MessageWithArgs problem;
    try {
      problem = findProblem(context.getRole());
    } catch (ParamParseException e) {
      return Collections.emptyList();
    }
    return problem == null ? Collections.<Validation>emptyList()
        : ImmutableList.of(Validation.error(context, problem));
  }

  private MessageWithArgs findProblem(DbRole role) throws ParamParseException {
    ScmParamTrackerStore scmParams = sdp.getScmParamTrackerStore();
    // Only an explicit FALSE stops here; an unset (null) switch counts as on.
    if (Boolean.FALSE.equals(scmParams.get(ScmParams.ENABLE_MASTER_TELEMETRY))) {
      return MessageWithArgs.of("message.masterTelemetryDisabled.error");
    }
    CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
    // The FALSE test is negated, so null and TRUE both count as redacting and only an explicit
    // false fails the check at the publisher.
    boolean publisherRedacts =
        !Boolean.FALSE.equals(MgmtParams.TELEMETRYPUBLISHER_LOG_QUERY_REDACTION.extract(role));
    // The publisher check sits inside the HDFS loop, so it is reported only when some cluster has
    // an HDFS service, and it names the first such cluster; with no HDFS anywhere neither
    // redaction check fires. Example: cluster A without HDFS, cluster B with HDFS redaction on and
    // the publisher off gives the error naming B.
    for (DbCluster cluster : cmfEM.findAllClusters()) {
      for (DbService hdfs : cmfEM.findServicesInClusterByType(cluster, "HDFS")) {
        if (Boolean.FALSE.equals(SecurityParams.REDACTION_POLICY_ENABLED.extract(hdfs))) {
          return MessageWithArgs.of("message.hdfsRedactionDisabled.error",
              cluster.getDisplayName());
        }
        if (!publisherRedacts) {
          return MessageWithArgs.of("message.telemetryRedactionDisabled.error",
              cluster.getDisplayName());
        }
      }
    }
    // This is the opposite test to the master switch: the account checks run only when the flag is
    // explicitly TRUE, so null skips them.
    if (!Boolean.TRUE.equals(scmParams.get(ScmParams.ENABLE_SIGMA_TELEMETRY))) {
      return null;
    }
    String accountName = scmParams.get(ScmParams.TELEMETRY_ALTUS_ACCOUNT);
    // Null and empty names get different messages. Null gives the data-collection error, while ""
    // skips the lookup and is reported as an account not found, with an empty name.
    if (accountName == null) {
      return MessageWithArgs.of("message.altusDataCollectionValidator.error");
    }
    DbExternalAccount account = accountName.isEmpty() ? null
        : cmfEM.findExternalAccountByName(accountName);
    if (account == null) {
      return MessageWithArgs.of("message.altusExternalAccountValidator.error", accountName);
    }
    if (!isPrivateKey(ExternalAccountParams.ALTUS_PRIVATE_KEY.extract(account))) {
      return MessageWithArgs.of("message.altusPrivateKeyValidator.error", accountName);
    }
    return null;
  }

  /** Whether the text is a PEM encoded PKCS#8 private key that one of the algorithms reads. */
  private static boolean isPrivateKey(String pem) {
    if (Strings.isNullOrEmpty(pem)) {
      return false;
    }
    // The first replace turns the two characters backslash and n into a real newline, for keys
    // stored on one line. Then the BEGIN/END lines of any PRIVATE KEY label are cut and all
    // whitespace is removed, leaving bare Base64.
    String body = pem.replace("\\n", "\n")
        .replaceAll("-----(BEGIN|END) [A-Z ]*PRIVATE KEY-----", "")
        .replaceAll("\\s", "");
    byte[] der;
    try {
      // The basic decoder rejects any character outside the Base64 alphabet, line breaks included,
      // which is why whitespace was stripped first.
      der = Base64.getDecoder().decode(body);
    } catch (IllegalArgumentException e) {
      return false;
    }
    // Any algorithm that parses the bytes makes the answer true. An algorithm the runtime lacks
    // throws from getInstance and is caught like a parse failure.
    for (String algorithm : KEY_ALGORITHMS) {
      try {
        KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(der));
        return true;
      } catch (Exception e) {
        // Not a key of this algorithm; try the next.
      }
    }
    return false;
  }
}
