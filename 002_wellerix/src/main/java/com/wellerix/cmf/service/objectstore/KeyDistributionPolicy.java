package com.wellerix.cmf.service.objectstore;

import com.wellerix.cmf.service.config.EnumParamSpec;

/**
 * Describes the applicable modes of retrieving credential keys for Object Store.
 */
@EnumParamSpec.EnumParamClass(descriptionKeyPrefix = "message.objectstore.key_distribution_policy.")
public enum KeyDistributionPolicy {

  /**
   * Each description key is appended to the class's description key prefix to form the full
   * message key.
   */
  @EnumParamSpec.EnumParamLiteral(descriptionKey = "secure")
  SECURE,
  
  @EnumParamSpec.EnumParamLiteral(descriptionKey = "unsecure")
  UNSECURE
}
