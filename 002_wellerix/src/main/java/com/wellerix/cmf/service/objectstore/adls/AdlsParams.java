/*
 * Declares the parameters that the ADLS service exposes: the linked cloud account, the key
 * distribution policy and the Hue browser setting. SERVICE_PARAMS gathers all three so the handler
 * can merge them into its parameter specs.
 */
package com.wellerix.cmf.service.objectstore.adls;

import com.wellerix.cmf.model.DbExternalAccountType;
import com.wellerix.cmf.service.config.EnumParamSpec;
import com.wellerix.cmf.service.config.ExternalAccountParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.objectstore.KeyDistributionPolicy;
import com.google.common.collect.ImmutableSet;

import java.util.Arrays;
import java.util.Set;

/**
 * Parameters for the ADLS Service
 */
public class AdlsParams {
  /**
   * Required reference to an external account, limited to the service-principal type. Its template
   * name, cloud_account, is also the context key the connector checks first.
   */
  public static final ExternalAccountParamSpec ACCOUNT =
      ((ExternalAccountParamSpec.Builder) ((ExternalAccountParamSpec.Builder) ((ExternalAccountParamSpec.Builder) ExternalAccountParamSpec.builder().i18nKeyPrefix("config.objectstore.adls.account")).templateName("cloud_account")).required(true)).accountTypes(Arrays.asList(DbExternalAccountType.ADLS_AD_SVC_PRINC_AUTH)).build();

  /**
   * Defaults to SECURE. With the default, the security validator requires Kerberos, and a
   * service-principal account needs the security service.
   */
  public static final EnumParamSpec<KeyDistributionPolicy> KEY_DISTRIBUTION =
      ((EnumParamSpec.Builder) ((EnumParamSpec.Builder) ((EnumParamSpec.Builder) ((EnumParamSpec.Builder) EnumParamSpec.builder(KeyDistributionPolicy.class).i18nKeyPrefix("config.objectstore.adls.key_distribution_policy")).templateName("key_distribution_policy")).required(true)).defaultValue(KeyDistributionPolicy.SECURE)).build();

  /**
   * Not marked required here. The handler instead adds a warn-only validator for it when Hue
   * depends on the service.
   */
  public static final StringParamSpec HUE_BROWSER_DLS =
      ((StringParamSpec.Builder) ((StringParamSpec.Builder) StringParamSpec.builder().i18nKeyPrefix("config.objectstore.adls.hue_browser_dls")).templateName("hue_browser_dls")).build();

  /**
   * Immutable set of all three specs, combined with the handler's proposed specs by set union.
   */
  public static final Set<ParamSpec<?>> SERVICE_PARAMS = ImmutableSet.<ParamSpec<?>>of(ACCOUNT,
      KEY_DISTRIBUTION, HUE_BROWSER_DLS);
}
