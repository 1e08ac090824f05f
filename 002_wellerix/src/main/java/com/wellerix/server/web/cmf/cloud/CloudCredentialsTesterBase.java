/*
 * Tests a pair of cloud credentials and returns a result carrying a localized message and a
 * success or error status. The public testCredentials method rejects an empty access id or secret
 * key by itself, before any subclass code runs. It passes all other pairs to the abstract
 * credentialsValid and logs the outcome at debug level.
 */
package com.wellerix.server.web.cmf.cloud;

import com.wellerix.server.web.common.I18n;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CloudCredentialsTesterBase {
  protected static final Logger LOG = LoggerFactory
      .getLogger(CloudCredentialsTesterBase.class);

  /**
   * Each constant's text comes from I18n.t when the enum is initialized, so the message is fixed
   * once for the life of the class.
   */
  protected enum CredentialsTestResult {
    SUCCESS(true, I18n.t("message.addCloudHostsWizard.credentialsTest.success")),
    UNKNOWN_ERROR(false, I18n.t("message.addCloudHostsWizard.credentialsTest.unknownError")),
    AUTHORIZATION_FAILED(false, I18n.t("message.addCloudHostsWizard.credentialsTest.authorizationFailed")),
    CREDENTIALS_EMPTY(false, I18n.t("message.addCloudHostsWizard.credentialsTest.emptyCredentials"));

    private final boolean isSuccess;
    private final String text;

    private CredentialsTestResult(boolean isSuccess, String text) {
      this.isSuccess = isSuccess;
      this.text = text;
    }

    String getText() {
      return this.text;
    }

    /**
     * Reduces the result to the string "success" or "error"; only SUCCESS has isSuccess set to
     * true.
     */
    String getStatus() {
      return isSuccess ? "success" : "error";
    }
  }

  /**
   * Both arguments must be non-null, because isEmpty() is called on them directly; if either is
   * empty, the subclass check is skipped.
   */
  public CredentialsTestResult testCredentials(String accessId, String secretKey) {
    if (accessId.isEmpty() || secretKey.isEmpty()) {
      return CredentialsTestResult.CREDENTIALS_EMPTY;
    }

    CredentialsTestResult result = credentialsValid(accessId, secretKey);
    LOG.debug("Credentials test result: {}",
        String.format("status: %s, text: %s", result.getStatus(), result.getText()));
    return result;
  }

  /**
   * Called only with two non-empty strings; it must return a non-null result, because getStatus()
   * is called on it straight away for logging.
   */
  protected abstract CredentialsTestResult credentialsValid(String accessId, String secretKey);
}
