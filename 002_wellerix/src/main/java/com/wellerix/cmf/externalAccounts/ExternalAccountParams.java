/*
 * Holds, as constants, the config specs that the external account type handlers pass to their base
 * class. Each spec is built with a template name, an i18n key prefix, required set to true and the
 * one shared authority. The secret key, client key and private key are PasswordParamSpecs; the
 * rest are StringParamSpecs.
 */
package com.wellerix.cmf.externalAccounts;

import com.wellerix.cmf.service.config.PasswordParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;

/**
 * The configs of external accounts, one set per account type. Keys and secrets that let a holder
 * act as the account are sensitive.
 */
public class ExternalAccountParams {
  /** Who may change an external account's configs, as for the other external account configs. */
  private static final String AUTHORITY = "AUTH_EXTERNAL_ACCOUNT_CONFIG";

  /**
   * Listed with AWS_SECRET_KEY in AwsAccessKeyAuthorizationHandler.PARAMS. It is the one spec here
   * built with sensitive(true).
   */
  public static final StringParamSpec AWS_ACCESS_KEY = StringParamSpec.builder()
      .templateName("aws_access_key")
      .i18nKeyPrefix("config.externalAccount.awsAccessKey")
      .required(true)
      .sensitive(true)
      .authority(AUTHORITY)
      .build();

  public static final PasswordParamSpec AWS_SECRET_KEY = PasswordParamSpec.builder()
      .templateName("aws_secret_key")
      .i18nKeyPrefix("config.externalAccount.awsSecretKey")
      .required(true)
      .authority(AUTHORITY)
      .build();

  /**
   * The three ADLS specs together form AdlsAdSvcPrincAuthorizationHandler.PARAMS, and each is
   * built as required.
   */
  public static final StringParamSpec ADLS_CLIENT_ID = StringParamSpec.builder()
      .templateName("adls_client_id")
      .i18nKeyPrefix("config.externalAccount.adlsClientId")
      .required(true)
      .authority(AUTHORITY)
      .build();

  public static final PasswordParamSpec ADLS_CLIENT_KEY = PasswordParamSpec.builder()
      .templateName("adls_client_key")
      .i18nKeyPrefix("config.externalAccount.adlsClientKey")
      .required(true)
      .authority(AUTHORITY)
      .build();

  public static final StringParamSpec ADLS_TENANT_ID = StringParamSpec.builder()
      .templateName("adls_tenant_id")
      .i18nKeyPrefix("config.externalAccount.adlsTenantId")
      .required(true)
      .authority(AUTHORITY)
      .build();

  public static final StringParamSpec ALTUS_ACCESS_KEY_ID = StringParamSpec.builder()
      .templateName("altus_access_key_id")
      .i18nKeyPrefix("config.externalAccount.altusAccessKeyId")
      .required(true)
      .authority(AUTHORITY)
      .build();

  public static final PasswordParamSpec ALTUS_PRIVATE_KEY = PasswordParamSpec.builder()
      .templateName("altus_private_key")
      .i18nKeyPrefix("config.externalAccount.altusPrivateKey")
      .required(true)
      .authority(AUTHORITY)
      .build();

  /**
   * Private, so the class serves only as a holder of these constants.
   */
  private ExternalAccountParams() {
  }
}
