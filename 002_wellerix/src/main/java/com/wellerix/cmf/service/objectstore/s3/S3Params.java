/*
 * Declares the parameters an S3 object-store service carries: which external account it uses, how
 * keys are distributed, and an optional custom endpoint. Each spec couples a template name, an
 * i18n key prefix and version or display settings. The connector reads these when resolving the
 * account and generating configs. SERVICE_PARAMS gathers them for the service handler to merge
 * with proposed parameters.
 */
package com.wellerix.cmf.service.objectstore.s3;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbExternalAccountType;
import com.wellerix.cmf.service.config.EnumParamSpec;
import com.wellerix.cmf.service.config.ExternalAccountParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.objectstore.KeyDistributionPolicy;
import com.wellerix.cmf.service.objectstore.ObjectStoreMetadata;
import com.google.common.collect.ImmutableSet;

import java.util.Arrays;
import java.util.Set;

public class S3Params {

    /**
     * Required, and limited to AWS access-key or IAM-role accounts. Its template name is also the
     * key the connector looks for in an evaluation context to override the stored account name.
     */
    public static final ExternalAccountParamSpec ACCOUNT =
            ExternalAccountParamSpec.builder()
                    .i18nKeyPrefix("config.objectstore.s3.account")
                    .templateName("cloud_account")
                    .required(true)
                    .accountTypes(
                            Arrays.asList(DbExternalAccountType.AWS_ACCESS_KEY_AUTH,
                                    DbExternalAccountType.AWS_IAM_ROLES_AUTH))
                    .build();


    // By default we use secure - Kerberos support.
    public static final EnumParamSpec<KeyDistributionPolicy> KEY_DISTRIBUTION =
            EnumParamSpec.builder(KeyDistributionPolicy.class)
                    .i18nKeyPrefix("config.objectstore.s3.key_distribution_policy")
                    .templateName("key_distribution_policy")
                    .supportedVersions(
                            ObjectStoreMetadata.CONNECTOR_MODE_SUPPORTED)
                    .required(true)
                    .defaultValue(KeyDistributionPolicy.SECURE)
                    .displayGroupKey("config.common.security.display_group")
                    .build();


    /**
     * Optional. supportedVersions ties it to the fs.s3a.endpoint property for the versions in
     * SERVICE_VERSIONS_SINCE_CDH5_10_0, and the connector's ParamSpecEvaluator emits that property
     * when a value is set.
     */
    public static final StringParamSpec ENDPOINT =
            StringParamSpec.builder()
                    .i18nKeyPrefix("config.objectstore.s3.endpoint")
                    .templateName("s3_endpoint")
                    .supportedVersions("fs.s3a.endpoint",
                            Constants.SERVICE_VERSIONS_SINCE_CDH5_10_0)
                    .displayGroupKey("config.common.advanced.display_group")
                    .build();

    /**
     * All three specs in one immutable set. The handler unions it with proposed specs, so each of
     * these is always part of the service's parameters.
     */
    public static final Set<ParamSpec<?>> SERVICE_PARAMS =
            ImmutableSet.of(
                    ACCOUNT,
                    KEY_DISTRIBUTION,
                    ENDPOINT
            );

}
