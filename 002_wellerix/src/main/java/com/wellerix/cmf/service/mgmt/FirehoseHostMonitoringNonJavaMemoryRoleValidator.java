package com.wellerix.cmf.service.mgmt;

import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.version.Release;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.Range;

import java.util.Collection;
import java.util.Map;

/**
 * Validates the host monitoring daemon's non-java memory parameter.
 * <p>
 * Two conditions that require warnings or errors to be returned:
 * <ul>
 * <li> an error if the memory limit is too small
 * <li> a warning if beyond a mgr service determined threshold of resident memory usage
 * </ul>
 */
public class FirehoseHostMonitoringNonJavaMemoryRoleValidator extends
  AbstractFirehoseHostMonitoringMemoryValidator {


  /**
   * Recommended non-Java memory by host count: fewer than 200 hosts maps to 2147483648 bytes (2
   * GB), 200 or more to 6442450944 bytes (6 GB). The ranges are closed-open, so 199 hosts gets 2
   * GB and 200 gets 6 GB.
   */
  static final ImmutableRangeMap<Long, Long> NUM_HOSTS_TO_NON_JAVA_MEMORY =
    new ImmutableRangeMap.Builder<Long, Long>()
      .put(Range.closedOpen(0L, 200L), 2147483648L)
      .put(Range.closedOpen(200L, Long.MAX_VALUE), 6442450944L)
      .build();

  public FirehoseHostMonitoringNonJavaMemoryRoleValidator(NumericParamSpec paramSpec) {
    super(paramSpec,"firehose_host_monitor_non_java_memory_role_validator");
  }

  @Override
  protected long getMemoryRecommendation(long numberOfHosts) {
    // Any non-negative count falls in a range, but a negative count matches none; the lookup then
    // returns null and unboxing it throws.
    return NUM_HOSTS_TO_NON_JAVA_MEMORY.get(numberOfHosts);
  }

  @Override
  protected long getDefaultMemoryMinimum(long numberOfHosts) {
    // The minimum comes from the shared cluster-size tiers in the role handler, not from the table
    // above, so its thresholds (10, 100 and 500 hosts) differ from the 200-host split here.
    return FirehoseServerRoleHandler.getDefaultNonJavaMemoryMinimum(numberOfHosts);
  }

  /**
   * {@inheritDoc}
   * <p>
   * Validates the configured non-Java memory, reporting both errors and
   * warnings.
   */
  @Override
  protected Collection<Validation> performValidation(ServiceHandlerRegistry shr,
                                                     ValidationContext context,
                                                     Release serviceVersion,
                                                     Map<String, String> configsMap,
                                                     Long paramValue)
    throws ParamParseException {

    // Both message keys are passed, so this validator can report an error for a value under the
    // minimum and a warning for one under the recommendation.
    return performValidation(context, paramValue,
                      "message.mgmt.non.java.memory.size.error",
                      "message.mgmt.non.java.memory.size.warn");

  }
}
