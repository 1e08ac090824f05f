/*
 * Validates the configured non-Java memory size of the service monitoring firehose role using the
 * shared memory validator base class. Two range tables, a lower one and a higher one, map a host
 * count to a recommended byte size, and both go to the inherited recommendation overload along
 * with the services. The default minimum comes from the firehose role handler, and validation
 * reuses the base logic with this parameter's own error and warning message keys.
 */
package com.wellerix.cmf.service.mgmt;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.version.Release;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.Range;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class FirehoseServiceMonitoringNonJavaMemoryRoleValidator
    extends AbstractFirehoseServiceMonitoringMemoryValidator {

  /**
   * High and low memories for the different group sizes.
   */
  static final ImmutableRangeMap<Long, Long> NUM_HOSTS_TO_NON_JAVA_MEMORY_LOW_GROUP =
      new ImmutableRangeMap.Builder<Long, Long>()
          .put(Range.closedOpen(0L, 200L), 6442450944L) // 6 GiB
          .put(Range.closedOpen(200L, Long.MAX_VALUE), 12884901888L) // 12 GiB
          .build();
  /**
   * Keyed by host count with closed-open ranges like the low table, but its step sits at 400
   * rather than 200 hosts. For example, 150 hosts yields 12 GiB here against 6 GiB in the low
   * table, and 400 hosts yields 20 GiB against 12 GiB. A negative count or exactly Long.MAX_VALUE
   * falls in no range of either table.
   */
  static final ImmutableRangeMap<Long, Long> NUM_HOSTS_TO_NON_JAVA_MEMORY_HIGH_GROUP =
      new ImmutableRangeMap.Builder<Long, Long>()
          .put(Range.closedOpen(0L, 400L), 12884901888L) // 12 GiB
          .put(Range.closedOpen(400L, Long.MAX_VALUE), 21474836480L) // 20 GiB
          .build();

  public FirehoseServiceMonitoringNonJavaMemoryRoleValidator(
      NumericParamSpec paramSpec) {

    super(paramSpec, "firehose_service_monitor_non_java_memory_role_validator");
  }

  @Override
  protected long getMemoryRecommendation(long numberOfHosts,
      List<DbService> services) {
    return getMemoryRecommendation(numberOfHosts, services,
        NUM_HOSTS_TO_NON_JAVA_MEMORY_LOW_GROUP,
        NUM_HOSTS_TO_NON_JAVA_MEMORY_HIGH_GROUP);
  }

  @Override
  protected long getDefaultMemoryMinimum(long numberOfHosts) {
    return FirehoseServerRoleHandler.getDefaultNonJavaMemoryMinimum(numberOfHosts);
  }

  @Override
  protected Collection<Validation> performValidation(ServiceHandlerRegistry shr,
      ValidationContext context, @SuppressWarnings("unused") Release serviceVersion,
      @SuppressWarnings("unused") Map<String, String> configsMap, Long paramValue)
      throws ParamParseException {
    // Service version and config map are ignored; only the context and the parsed value reach the
    // shared check.
    return performValidation(context, paramValue,
        "message.mgmt.non.java.memory.size.error",
        "message.mgmt.non.java.memory.size.warn");
  }
}
