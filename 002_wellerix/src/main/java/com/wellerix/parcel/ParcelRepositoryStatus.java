/*
 * Holds the outcome of one check of a parcel repository: its URL, whether it was reachable, when
 * it was accessed, the HTTP status and the message and remediation text and code, all set once in
 * the constructor and exposed through getters and Jackson. Two nested enums build i18n message
 * keys by appending a suffix to a shared prefix, and each also reports how many format arguments
 * its message takes. A third enum lists the ways a client can authenticate against the repository.
 */
package com.wellerix.parcel;

import com.wellerix.enterprise.I18nKey;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.joda.time.DateTime;

/**
 * Parcel repository status.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.PUBLIC_ONLY)
public class ParcelRepositoryStatus {
  /**
   * Remediation keys extend this prefix, so they sit under the same namespace as the access
   * message keys.
   */
  private static final String ACCESS_MSG_PREFIX = "message.parcel.repoStatus";
  private static final String REMEDIATION_MSG_PREFIX =
      "message.parcel.repoStatus.remediation";

  public enum RepositoryAccessMessageI18nKeys implements I18nKey {

    /**
     * The second argument is the number of format arguments the message expects; only
     * CONNECTION_FAILED and UNKNOWN_ERROR take one.
     */
    MANIFEST_PARSE_ERROR(".manifestParseError", 0 /* number of args */),

    MANIFEST_DOWNLOAD_ERROR(".manifestDownloadError", 0),

    CONNECTION_FAILED(".connectionFailed", 1),

    CONNECTION_TIMEDOUT(".connectionTimedout", 0),

    SUCCESS(".success", 0),

    UNKNOWN_ERROR(".unknownError", 1);

    private final String suffix;
    private final int numArgs;

    private RepositoryAccessMessageI18nKeys(String suffix, int numArgs) {
      this.suffix = suffix;
      this.numArgs = numArgs;
    }

    @Override
    public String getKey() {
      // Concatenates the shared prefix with the suffix: for SUCCESS this gives
      // "message.parcel.repoStatus" + ".success" = "message.parcel.repoStatus.success".
      return ACCESS_MSG_PREFIX + suffix;
    }

    @Override
    public int getNumArgs() {
      return numArgs;
    }
  }

  /**
   * Remediation suggestion code.
   */
  public enum RepositoryRemediationI18nKeys implements I18nKey {

    BAD_URL(".badUrl", 0),

    BAD_URL_AUTH(".urlAuth", 0),

    BAD_LICENSE_AUTH(".licenseAuth", 0),

    BAD_OVERRIDE_AUTH(".overrideAuth", 0),

    NEED_AUTH(".needAuth", 0),

    NEED_AUTH_CLOUDERA_REPO(".needAuthClouderaRepo", 0),

    BAD_REPOSITORY_MANIFEST(".repositoryInvalid", 0),

    UNKNOWN(".unknown", 0);

    private final String suffix;
    private final int numArgs;

    private RepositoryRemediationI18nKeys(String suffix, int numArgs) {
      this.suffix = suffix;
      this.numArgs = numArgs;
    }

    @Override
    public String getKey() {
      // For BAD_URL this yields "message.parcel.repoStatus.remediation.badUrl".
      return REMEDIATION_MSG_PREFIX + suffix;
    }

    @Override
    public int getNumArgs() {
      return numArgs;
    }
  }

  /**
   * Indicates how the client authenticates against the Cloudera parcel
   * repository.
   */
  public enum ParcelRepositoryAuthScheme {

    // No authorization is required.
    NONE,

    // Authorization is only available for the Cloudera repo.
    NONE_CLOUDERA_REPO,

    // A URL link with embedded auth is used for the Cloudera repo.
    URL,

    // Security override was configured.
    OVERRIDE,

    // License is present.
    LICENSE,
  }

  /**
   * The class-level auto-detect admits only public fields, so each private field needs this
   * annotation to be serialized.
   */
  @JsonProperty
  private final String url;

  @JsonProperty
  private final boolean isAccessible;

  @JsonProperty
  private final DateTime lastAccessedTime;

  @JsonProperty
  private final int httpStatusCode;

  @JsonProperty
  private final String message;

  @JsonProperty
  private final String remediationMessage;

  @JsonProperty
  private final String remediationCode;

  public String getUrl() {
    return url;
  }

  public boolean isAccessible() {
    return isAccessible;
  }

  public DateTime getLastAccessedTime() {
    return lastAccessedTime;
  }

  public int getHttpStatusCode() {
    return httpStatusCode;
  }

  public String getMessage() {
    return message;
  }

  public String getRemediationMessage() {
    return remediationMessage;
  }

  public String getRemediationCode() {
    return remediationCode;
  }

  /**
   * Stores every argument as given, with no checks; null strings and a null time stay null.
   */
  public ParcelRepositoryStatus(String url, boolean isAccessible,
      DateTime lastAccessedTime, int httpStatusCode, String errorMessage,
      String remediationMessage, String remediationCode) {
    this.url = url;
    this.isAccessible = isAccessible;
    this.lastAccessedTime = lastAccessedTime;
    this.httpStatusCode = httpStatusCode;
    // The constructor argument errorMessage is what getMessage returns.
    this.message = errorMessage;
    this.remediationMessage = remediationMessage;
    this.remediationCode = remediationCode;
  }
}
