package com.wellerix.cmf.service.objectstore;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.version.Release;
import com.google.common.collect.Range;

/**
 * Metadata for Object Store support.
 */
public final class ObjectStoreMetadata {

  /**
   * Connectors attach these tags to account configs, and the client evaluator selects configs by
   * them, so the two sides must agree on them.
   */
  public interface Tags {
    /**
     * Properties containing the credentials for the Object Store account
     */
    String CREDENTIALS = "object_store_credentials";

    /**
     * Properties that should be included in the secure key distribution mode.
     */
    String SECURE_MODE = "object_store_secure_mode";

    /**
     * Properties that should be included in the unsecure key distribution mode.
     */
    String UNSECURE_MODE = "object_store_unsecure_mode";
  }

  /**
   * Name of the account template used for the object store account.
   */
  public static final String ACCOUNT_TEMPLATE_NAME = "cloud_account";

  /**
   * Tracks the range of versions that Object Store service supports.
   */
  public static final Range<Release> OBJECT_STORE_SUPPORTED =
      Constants.SERVICE_VERSIONS_SINCE_CDH5_10_0;

  /**
   * Range of supported versions for connector-mode.
   */
  public static final Range<Release> CONNECTOR_MODE_SUPPORTED =
      Constants.SERVICE_VERSIONS_SINCE_CDH5_11_0;
}
