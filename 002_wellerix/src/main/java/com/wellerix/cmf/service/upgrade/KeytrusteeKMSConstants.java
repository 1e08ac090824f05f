/*
 * Holds config key names shared by the Key Trustee KMS upgrade helpers. KMS_ACL_NAME is skipped
 * when role configs are saved. SERVICE_LEVEL_ZK_CONFIG lists the three service keys that are
 * resolved to effective values when not set explicitly.
 */
package com.wellerix.cmf.service.upgrade;

import com.google.common.collect.ImmutableList;

/**
 * Constants used by Key Trustee KMS upgrade / downgrade actions
 */
public class KeytrusteeKMSConstants {
  public static final String KMS_ACL_NAME = "kms-acls.xml_role_safety_valve";

  public static final String KMS_BLACKLIST_USERS = "kms_blacklist_users";

  public static final String ZOOKEEPER_AUTH_CONFIG = "hadoop_kms_authentication_signer_secret_provider_zookeeper_auth_type";

  public static final String ZOOKEEPER_SERVICE = "zookeeper_service";

  public static final ImmutableList<String> SERVICE_LEVEL_ZK_CONFIG = ImmutableList.of("hadoop_kms_authentication_type",
      "hadoop_kms_authentication_signer_secret_provider_zookeeper_path",
      "hadoop_kms_authentication_signer_secret_provider_zookeeper_auth_type");
}
