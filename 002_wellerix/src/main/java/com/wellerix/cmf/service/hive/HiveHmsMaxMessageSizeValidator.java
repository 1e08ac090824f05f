/*
 * Checks the Hive metastore maximum message size against two limits: Integer.MAX_VALUE and one
 * tenth of the metastore Java heap size. A value above Integer.MAX_VALUE yields one error; a value
 * below both limits yields one warning carrying a recommended value; anything else yields an empty
 * list. Both values are read from the same config map for the service version.
 */
package com.wellerix.cmf.service.hive;

import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.AbstractParamSpecValidator;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Hive Metastore Maximum Message Size Validator is used to check
 * the max message size compared to Java Heap size setting.
 */
public class HiveHmsMaxMessageSizeValidator
    extends AbstractParamSpecValidator<Long> {

  @VisibleForTesting
  static final String MAX_MESSAGE_SIZE_ALLOWED =
      "message.hive.hmsMaxMessageSizeValidator.maxMessageSizeAllowed";

  @VisibleForTesting
  static final String MAX_MESSAGE_SIZE_LESS_THAN_IDEAL =
      "message.hive.hmsMaxMessageSizeValidator.maxMessageSizeLessThanIdeal";

  /**
   * Boxed copy of Integer.MAX_VALUE (2147483647), used both for the Long comparison and as a
   * message argument.
   */
  @VisibleForTesting
  static final Long INTEGER_MAX_IN_LONG = new Long(Integer.MAX_VALUE);

  protected HiveHmsMaxMessageSizeValidator() {
    super(HiveParams.HIVE_METASTORE_MAX_MESSAGE_SIZE, true,
        "hive_hms_max_message_size_validator");
  }

  @Override
  protected Collection<Validation> performValidation(ServiceHandlerRegistry shr,
      ValidationContext context,
      Release serviceVersion,
      Map<String, String> configsMap,
      Long paramValue) throws ParamParseException {

    List<Validation> validationList = Lists.newArrayList();

    // The value compared is re-read from configsMap for serviceVersion.
    Long maxMessageSizeValue = HiveParams.HIVE_METASTORE_MAX_MESSAGE_SIZE
        .extractFromStringMap(configsMap, serviceVersion);

    // Use 10% of the max heap size as the ideal maximum HMS message size.
    Long computedJavaHeapSize =
        HiveParams.HIVE_METASTORE_JAVA_HEAPSIZE
            .extractFromStringMap(configsMap, serviceVersion) / 10L;

    // Compares max message size with 10% of the heap size
    int heapSizeResult = maxMessageSizeValue
        .compareTo(computedJavaHeapSize);

    // Checks if max message size is larger than Integer.MAX_VALUE
    int integerMaxResult = maxMessageSizeValue
        .compareTo(INTEGER_MAX_IN_LONG);

    // error above Integer.MAX_VALUE
    if (integerMaxResult > 0) {
      // The error names the parameter and the 2147483647 limit.
      validationList.add(Validation.error(context,
          MessageWithArgs.of(
              MAX_MESSAGE_SIZE_ALLOWED,
              HiveParams.HIVE_METASTORE_MAX_MESSAGE_SIZE
                  .getDisplayName(),
              INTEGER_MAX_IN_LONG.toString())));
    } else if (integerMaxResult < 0 && heapSizeResult < 0) {
      // warning when below computedJavaHeapSize
      Long recommendedValue = Math.min(computedJavaHeapSize, Integer.MAX_VALUE);
      // Example: heap 4294967296 gives 429496729 after truncating division; a size of 104857600 is
      // below both limits, so the warning recommends min(429496729, 2147483647) = 429496729. With
      // heap 34359738368, heap/10 is 3435973836, so the recommendation is capped at 2147483647.
      validationList.add(Validation.warning(context,
          MessageWithArgs.of(
              MAX_MESSAGE_SIZE_LESS_THAN_IDEAL,
              HiveParams.HIVE_METASTORE_MAX_MESSAGE_SIZE
                  .getDisplayName(),
              maxMessageSizeValue.toString(),
              HiveParams.HIVE_METASTORE_JAVA_HEAPSIZE
                  .getDisplayName(),
              INTEGER_MAX_IN_LONG.toString(),
              recommendedValue.toString())));
    }
    // Holds at most one entry: an error, a warning, or none.
    return validationList;
  }
}
