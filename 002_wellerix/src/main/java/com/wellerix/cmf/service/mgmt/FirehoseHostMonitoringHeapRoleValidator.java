/*
 * Recommends a host monitor heap from the number of monitored hosts with a closed-open range table
 * and applies no minimum. The comparison against the configured value and the heap size warning
 * are left to the base class's performValidation.
 */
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

public class FirehoseHostMonitoringHeapRoleValidator extends AbstractFirehoseHostMonitoringMemoryValidator {

  // Recommended heap based upon the number of hosts monitored.
  static final ImmutableRangeMap<Long, Long> NUM_HOSTS_TO_HEAP =
      new ImmutableRangeMap.Builder<Long, Long>()
      .put(Range.closedOpen(0L, 200L), 1024L*1024*1024)
      .put(Range.closedOpen(200L, 800L), 2*1024L*1024*1024)
      .put(Range.closedOpen(800L, Long.MAX_VALUE), 3*1024L*1024*1024)
      .build();

  public FirehoseHostMonitoringHeapRoleValidator(NumericParamSpec paramSpec) {
    super(paramSpec, "firehose_host_monitor_heap_role_validator");
  }

  @Override
  protected long getMemoryRecommendation(long numberOfHosts) {
    // Ranges are closed-open: 199 hosts gives 1 GiB, 200 gives 2 GiB, and 800 or more gives 3 GiB.
    return NUM_HOSTS_TO_HEAP.get(numberOfHosts);
  }

  @Override
  protected long getDefaultMemoryMinimum(long numberOfHosts) {
    // Heap has no minimum that depends on host count.
    return 0;
  }

  @Override
  protected Collection<Validation> performValidation(ServiceHandlerRegistry shr,
        ValidationContext context,
        Release serviceVersion,
        Map<String, String> configsMap,
        Long paramValue) throws ParamParseException {

    // shr, serviceVersion and configsMap are unused; the value, a null third argument and the heap
    // warning message key go to the base overload.
    return performValidation(context, paramValue, null, "message.mgmt.heap.size.warn");
  }

}
