/*
 * Holds the Hadoop configuration keys and fixed values that the ADLS connector writes, so that
 * both the Gen1 (fs.adl) and Gen2 (fs.azure) filesystem clients get OAuth client-credential
 * settings from one external account.
 */
package com.wellerix.cmf.service.objectstore.adls;

/**
 * Configuration constants for the ADLS connector.
 */
public class AdlsConstants {
  /**
   * Configuration constants for the Generation 1 interface.
   */
  public static final String GEN1_PROVIDER_TYPE_PROPERTY =
      "fs.adl.oauth2.access.token.provider.type";
  /**
   * The connector fills the Gen1 client ID and key from the account's client ID and key parameters
   * through its mapping table.
   */
  public static final String GEN1_CLIENT_ID_PROPERTY =
      "fs.adl.oauth2.client.id";
  public static final String GEN1_CLIENT_KEY_PROPERTY =
      "fs.adl.oauth2.credential";
  public static final String GEN1_REFRESH_URL_PROPERTY =
      "fs.adl.oauth2.refresh.url";

  /**
   * Configuration constants for the Generation 2 interface.
   */
  public static final String GEN2_AUTH_TYPE_PROPERTY =
      "fs.azure.account.auth.type";
  public static final String GEN2_PROVIDER_TYPE_PROPERTY =
      "fs.azure.account.oauth.provider.type";
  /**
   * The Gen2 client ID and secret keys get the same account values as their Gen1 counterparts.
   */
  public static final String GEN2_CLIENT_ID_PROPERTY =
      "fs.azure.account.oauth2.client.id";
  public static final String GEN2_CLIENT_KEY_PROPERTY =
      "fs.azure.account.oauth2.client.secret";
  public static final String GEN2_REFRESH_URL_PROPERTY =
      "fs.azure.account.oauth2.client.endpoint";

  /**
   * Constant values specific to the Generation 2 interface.
   */
  public static final String GEN2_OAUTH = "OAuth";
  public static final String GEN2_OAUTH_CLIENT_CREDS =
      "org.apache.hadoop.fs.azurebfs.oauth2.ClientCredsTokenProvider";
  /**
   * The single %s is replaced by the account's tenant ID, and the resulting token endpoint is
   * written under both refresh URL keys.
   */
  public static final String REFRESH_URL_FORMAT =
      "https://login.microsoftonline.com/%s/oauth2/token";

  /**
   * The private constructor blocks instantiation, because the class only holds constants.
   */
  private AdlsConstants() {
  }
}
