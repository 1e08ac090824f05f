package com.wellerix.server.web.cmf.impala;

/**
 * Class used for Impala profiles JSON responses.
 */
public class ImpalaGetProfileResponse {
  private String error;
  private String profile;

  /**
   * Creates a new empty response.
   */
  private ImpalaGetProfileResponse() {
  }

  /**
   * Creates a response which reports an error.
   */
  static public ImpalaGetProfileResponse createErrorResponse(String error) {
    ImpalaGetProfileResponse ret = new ImpalaGetProfileResponse();
    ret.error = error;
    // Explicitly null so the JSON shows no profile next to an error.
    ret.profile = null;
    return ret;
  }

  /**
   * Creates a response which was successful.
   */
  static public ImpalaGetProfileResponse createSuccessResponse(String profile) {
    ImpalaGetProfileResponse ret = new ImpalaGetProfileResponse();
    ret.profile = profile;
    ret.error = null;
    return ret;
  }

  /**
   * Contains a (non-localized) error message, or null if this is a success.
   */
  public String getError() {
    return error;
  }

  /**
   * Contains the profile, or null if this is an error.
   */
  public String getProfile() {
    return profile;
  }
}
