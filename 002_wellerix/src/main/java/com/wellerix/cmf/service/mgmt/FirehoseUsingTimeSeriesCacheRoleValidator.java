/*
 * Sizes the time series cache from the retention period being validated, the number of known hosts
 * and a per-host, per-minute byte rate. It then compares that size with the heap parameter given
 * to the constructor. performValidation returns exactly one validation: an error if the heap
 * cannot hold the cache, a warning if it holds the cache but not the cache plus a fixed overhead,
 * and a success check otherwise.
 */
package com.wellerix.cmf.service.mgmt;

import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.AbstractParamSpecValidator;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Checks that the configured heap size is large enough for the time series cache
 * implied by the configured retention period and the number of hosts.
 * @see FirehoseServerRoleHandler#TIME_SERIES_CACHE_BYTES_PER_HOST_PER_MINUTE
 */
public class FirehoseUsingTimeSeriesCacheRoleValidator extends
    AbstractParamSpecValidator<Long> {

  // Heap size parameter compared against the cache size.
  private final NumericParamSpec heapSizeParamSpec;
  /**
   * These are message keys, and they are translated through I18n.t at the point of use.
   */
  static final String MESSAGE_HEAP_TOO_SMALL_ERROR =
      "message.mgmt.timeSeriescache.retentionPeriodValidator.heapTooSmall.error";
  static final String MESSAGE_HEAP_TOO_SMALL_WARNING =
      "message.mgmt.timeSeriescache.retentionPeriodValidator.heapTooSmall.warn";
  static final String MESSAGE_SUCCESS =
      "message.mgmt.timeSeriescache.retentionPeriodValidator.validationSuccess";

  public FirehoseUsingTimeSeriesCacheRoleValidator(NumericParamSpec heapSizeParamSpec) {
    super(MgmtParams.TIME_SERIES_CACHE_RETENTION_PERIOD_MINUTES);
    // The heap spec is required up front, so a null value fails at construction rather than during
    // validation.
    Preconditions.checkNotNull(heapSizeParamSpec);
    this.heapSizeParamSpec = heapSizeParamSpec;
  }

  @Override
  protected Collection<Validation> performValidation(
      ServiceHandlerRegistry shr,
      ValidationContext context,
      long serviceVersion,
      Map<String, String> configsMap,
      Long tsMinutesLimitValue)
    throws ParamParseException {

    // A null retention period fails here with a NullPointerException instead of producing a
    // validation.
    Preconditions.checkNotNull(tsMinutesLimitValue);
    long numberOfHosts = getNumberOfHosts();
    // The cache size is hosts × bytes per host per minute × retention minutes, so it grows
    // linearly with both the host count and the retention period.
    long cacheSizeBytes = (long)(numberOfHosts * FirehoseServerRoleHandler.TIME_SERIES_CACHE_BYTES_PER_HOST_PER_MINUTE * tsMinutesLimitValue);
    // Overhead is 1GB for clusters of 100 or more hosts and 100MB otherwise.
    long overhead = (numberOfHosts >= 100) ? 1073741824L : 104857600L;
    // For example, with 150 hosts the overhead is 1073741824. A cache of 2000000000 bytes then
    // needs 3073741824 bytes of heap.
    long recommendedMinHeapSize = cacheSizeBytes + overhead;
    long actualConfiguredHeapSize = heapSizeParamSpec.extractFromStringMap(configsMap);
    Validation v;
    // Continuing the example, a heap of 2500000000 passes this error test because it exceeds the
    // cache size. It falls below 3073741824, though, so the next branch gives a warning.
    if (cacheSizeBytes > actualConfiguredHeapSize) {
      v = Validation.error(context,
          I18n.t(MESSAGE_HEAP_TOO_SMALL_ERROR,
              Long.toString(tsMinutesLimitValue),
              Long.toString(cacheSizeBytes),
              Long.toString(actualConfiguredHeapSize)));
    } else if (actualConfiguredHeapSize < recommendedMinHeapSize) {
      v = Validation.warning(context,
          I18n.t(MESSAGE_HEAP_TOO_SMALL_WARNING,
              Long.toString(tsMinutesLimitValue),
              Long.toString(recommendedMinHeapSize),
              Long.toString(actualConfiguredHeapSize)));
    } else {
      v = buildSuccessValidation(context, tsMinutesLimitValue);
    }
    return Collections.singleton(v);
  }


  private Validation buildSuccessValidation(ValidationContext context, Long tsLimitValue) {
    Validation v = Validation.check(context,
        I18n.t(MESSAGE_SUCCESS, Long.toString(tsLimitValue)));
    return v;
  }

  /** Returns the number of hosts known to the entity manager. */
  private long getNumberOfHosts() {
    CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
    // Every host returned by findAllHosts counts toward the estimate.
    return cmfEM.findAllHosts().size();
  }
}
