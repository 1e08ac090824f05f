/*
 * Validates the service monitoring role's heap size, producing warnings only because no error
 * message key is supplied. Two host-count tables give heap recommendations for a low and a high
 * group, and getMemoryRecommendation hands both, together with the list of services, to the
 * inherited helper that returns the recommendation. The minimum is zero for every host count.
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

/**
 * Validates the service monitoring daemon's heap size parameter.
 * <p>
 * Only warnings are returned; no error message is configured.
 */
public class FirehoseServiceMonitoringHeapRoleValidator extends AbstractFirehoseServiceMonitoringMemoryValidator {


  /**
   * Ranges are closed at the start and open at the end: 99 hosts maps to 1073741824 bytes and 100
   * hosts to 1610612736 bytes. The table starts at zero, so a negative count has no entry.
   */
  static final ImmutableRangeMap<Long, Long> NUM_HOSTS_TO_HEAP_LOW_GROUP =
    new ImmutableRangeMap.Builder<Long, Long>()
      .put(Range.closedOpen(0L, 100L), 1073741824L)      // 1 GB
      .put(Range.closedOpen(100L, 200L), 1610612736L) // 1.5 GB
      .put(Range.closedOpen(200L, 400L), 1610612736L) // 1.5 GB
      .put(Range.closedOpen(400L, 800L), 2684354560L) // 2.5 GB
      .put(Range.closedOpen(800L, Long.MAX_VALUE), 3758096384L) // 3.5 GB
      .build();
  /**
   * The high group reaches its top value sooner; for example 450 hosts maps to 8589934592 bytes
   * here against 2684354560 bytes in the low group.
   */
  static final ImmutableRangeMap<Long, Long> NUM_HOSTS_TO_HEAP_HIGH_GROUP =
    new ImmutableRangeMap.Builder<Long, Long>()
    .put(Range.closedOpen(0L, 100L), 2147483648L)     // 2 GB
    .put(Range.closedOpen(100L, 200L), 3221225472L)   // 3 GB
    .put(Range.closedOpen(200L, 400L), 3758096384L)   // 3.5 GB
    .put(Range.closedOpen(400L, Long.MAX_VALUE), 8589934592L)   // 8 GB
    .build();

  public FirehoseServiceMonitoringHeapRoleValidator(NumericParamSpec paramSpec) {
    super(paramSpec, "firehose_service_monitor_heap_role_validator");
  }

  @Override
  protected long getMemoryRecommendation(long numberOfHosts, List<DbService> services) {
    return getMemoryRecommendation(numberOfHosts, services,
                                   NUM_HOSTS_TO_HEAP_LOW_GROUP,
                                   NUM_HOSTS_TO_HEAP_HIGH_GROUP);
  }

  @Override
  protected long getDefaultMemoryMinimum(long numberOfHosts) {
    // A minimum of zero sets no lower bound for any host count.
    return 0;
  }

  /**
   * {@inheritDoc}
   * <p>
   * Validates the configured heap size, reporting warnings only.
   */
  @Override
  protected Collection<Validation> performValidation(ServiceHandlerRegistry shr,
                                                     ValidationContext context,
                                                     Release serviceVersion,
                                                     Map<String, String> configsMap,
                                                     Long paramValue)
    throws ParamParseException {

    // Passing null as the error key leaves only the warning message configured.
    return performValidation(context, paramValue, null, "message.mgmt.heap.size.warn");
  }

}
