/*
 * Merges query responses from several nozzles into one. mergeResponses clones the first response,
 * then folds each later one into that clone, pairing single query responses by position. It
 * appends their errors, warnings, time series and filter streams and combines related queries.
 * When there is more than one response, unmatched-filter warnings are then thinned so that only
 * messages occurring as many times as there are responses survive, once each. Messages are kept as
 * they arrive, with no translation.
 */
package com.wellerix.server.cmf.tsquery;

import com.wellerix.cmf.protocol.firehose.nozzle.util.AvroTimeSeriesQueryUtil;
import com.wellerix.cmon.firehose.nozzle.MetricStreamFilter;
import com.wellerix.cmon.firehose.nozzle.MetricStreamFilterData;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesRelatedQueries;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesSingleQueryResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesWarning;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesWarningType;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeSeriesQueryResponseHelper {
  protected final static Logger LOG =
      LoggerFactory.getLogger(TimeSeriesQueryResponseHelper.class);
  /**
   * Filter mismatches are logged through this logger, which wraps LOG with a 30-minute duration.
   */
  protected final static Logger THROTTLED_LOG = new ThrottlingLogger(LOG,
      Duration.standardMinutes(30));

  /**
   * The service argument is only null-checked and is not kept.
   */
  public TimeSeriesQueryResponseHelper(TimeSeriesQueryService unused) {
    Preconditions.checkNotNull(unused);
  }

  /**
   * Merges the responses from each of the nozzle requests into one. Errors, warnings, time
   * series, related queries and filter data are combined, and an unmatched-filter warning is
   * kept only if it was reported as many times as there are responses.
   */
  public TimeSeriesQueryResponse mergeResponses(List<TimeSeriesQueryResponse> responses) {
    // A null list throws NullPointerException here, and an empty one throws
    // IndexOutOfBoundsException.
    TimeSeriesQueryResponse firstResponse = responses.get(0);
    TimeSeriesQueryResponse result = clone(firstResponse);

    int numResponses = responses.size();

    // A single response skips the unmatched-filter pass, so its warnings come back exactly as
    // copied.
    if (numResponses == 1) {
      return result;
    }

    List<TimeSeriesQueryResponse> remainingResponses = responses.subList(1, responses.size());
    for (TimeSeriesQueryResponse response : remainingResponses) {
      merge(result, response);
    }

    // Filtering runs after all merges so the counts cover every response. With 3 responses, a
    // message seen three times is kept once, and one seen twice is dropped.
    filterUnmatchedFilterWarnings(result, numResponses);

    return result;
  }

  private TimeSeriesQueryResponse clone(TimeSeriesQueryResponse response) {
    TimeSeriesQueryResponse result = new TimeSeriesQueryResponse();
    result.setTsquery(response.getTsquery());
    // Errors and warnings are copied into new lists so merge can append to them without changing
    // the first response's lists.
    result.setErrors(Lists.newArrayList(response.getErrors()));
    result.setWarnings(Lists.newArrayList(response.getWarnings()));
    result.setResponses(Lists.<TimeSeriesSingleQueryResponse>newArrayList());
    List<TimeSeriesSingleQueryResponse> singleResults = result.getResponses();
    List<TimeSeriesSingleQueryResponse> singleResponses = response.getResponses();
    for (TimeSeriesSingleQueryResponse singleResponse : singleResponses) {
      TimeSeriesSingleQueryResponse singleResult = AvroTimeSeriesQueryUtil.clone(singleResponse);
      singleResults.add(singleResult);
    }

    return result;
  }

  private void merge(TimeSeriesQueryResponse result, TimeSeriesQueryResponse response) {
    result.getErrors().addAll(response.getErrors());
    result.getWarnings().addAll(response.getWarnings());
    List<TimeSeriesSingleQueryResponse> singleResults = result.getResponses();
    List<TimeSeriesSingleQueryResponse> singleResponses = response.getResponses();
    int numSingleResponses = singleResponses.size();
    // The loop runs over the later response's count. A shorter result list makes get throw, and
    // any extra result entries are left as they are.
    for (int i = 0; i < numSingleResponses; i++) {
      TimeSeriesSingleQueryResponse singleResult = singleResults.get(i);
      TimeSeriesSingleQueryResponse singleResponse = singleResponses.get(i);
      merge(singleResult, singleResponse);
    }
  }

  private void merge(TimeSeriesSingleQueryResponse singleResult,
                     TimeSeriesSingleQueryResponse singleResponse) {
    singleResult.getErrors().addAll(singleResponse.getErrors());
    singleResult.getWarnings().addAll(singleResponse.getWarnings());
    singleResult.getTimeSeries().addAll(singleResponse.getTimeSeries());
    mergeRelatedQueries(singleResult.getRelatedQueries(), singleResponse.getRelatedQueries());
    mergeFiltersData(singleResult.getFiltersData(), singleResponse.getFiltersData());
  }

  private void mergeFiltersData(List<MetricStreamFilterData> resultFiltersData,
      List<MetricStreamFilterData> responseFiltersData) {

    // Result filter data is indexed by filter. If two entries share a filter, the later one is the
    // one merged into.
    Map<MetricStreamFilter, MetricStreamFilterData> filtersMap = Maps.newHashMap();
    for (MetricStreamFilterData filterData : resultFiltersData) {
      filtersMap.put(filterData.getFilter(), filterData);
    }

    for (MetricStreamFilterData filterData : responseFiltersData) {
      if (!filtersMap.containsKey(filterData.getFilter())) {
        // Response data for a filter the result lacks is logged and dropped, not added.
        THROTTLED_LOG.warn("Could not find filter " + filterData.getFilter().toString()
            + " in result set.");
        continue;
      }

      mergeFilterData(filtersMap.get(filterData.getFilter()), filterData);
    }
  }

  private void mergeFilterData(MetricStreamFilterData resultFilterData,
      MetricStreamFilterData responseFilterData) {
    // Streams are appended as they are, so repeats across responses are kept.
    resultFilterData.getFilteredStreams().addAll(responseFilterData.getFilteredStreams());
    resultFilterData.getImpliedMetricStreams().addAll(responseFilterData.getImpliedMetricStreams());
  }

  private void mergeRelatedQueries(TimeSeriesRelatedQueries resultRelatedQueries,
                                   TimeSeriesRelatedQueries responseRelatedQueries) {
    // Response entries win on equal keys: result {a:1} and response {a:2, b:3} give {a:2, b:3}.
    Map<String, String> resultTsqueries = Maps.newHashMap(resultRelatedQueries.getTsqueries());
    resultTsqueries.putAll(responseRelatedQueries.getTsqueries());
    // Clearing and refilling updates the result's own map object rather than replacing it.
    resultRelatedQueries.getTsqueries().clear();
    resultRelatedQueries.getTsqueries().putAll(resultTsqueries);
  }

  /**
   * Filter warnings that refer to unmatched filters (due to a subquery with a filter not matching
   * anything), both in the top-level warnings and in the warnings of each single response. Such a
   * warning is kept only if the same message occurs count times. The counting starts from scratch
   * on every merge.
   */
  private void filterUnmatchedFilterWarnings(TimeSeriesQueryResponse response, int count) {
    // Both the top-level warnings and those of each single response are filtered with the same
    // count.
    response.setWarnings(filterUnmatchedFilterWarnings(response.getWarnings(), count));
    for (TimeSeriesSingleQueryResponse singleResponse : response.getResponses()) {
      singleResponse.setWarnings(filterUnmatchedFilterWarnings(singleResponse.getWarnings(), count));
    }
  }

  private List<TimeSeriesWarning> filterUnmatchedFilterWarnings(List<TimeSeriesWarning> warnings,
                                                                        int threshold) {
    List<TimeSeriesWarning> result = Lists.newArrayList();

    Map<String, Integer> warningCounts = Maps.newHashMap();
    for (TimeSeriesWarning warning : warnings) {
      // Warnings of other types pass straight through in their original order.
      if (!warning.getType().equals(TimeSeriesWarningType.UNMATCHED_FILTER)) {
        result.add(warning);
        continue;
      }

      String message = warning.getMessage();
      // The first sighting only records a count of 1 and is not added. A warning is added when its
      // count reaches the threshold exactly, so later sightings add no copies.
      if (warningCounts.get(message) == null) {
        warningCounts.put(message, 1);
      } else {
        int newCount = warningCounts.get(message) + 1;
        warningCounts.put(message, newCount);

        if (newCount == threshold) {
          result.add(warning);
        }
      }
    }

    return result;
  }
}
