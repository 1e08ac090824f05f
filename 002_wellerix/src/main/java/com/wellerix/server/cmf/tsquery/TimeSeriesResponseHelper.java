package com.wellerix.server.cmf.tsquery;

import com.wellerix.cmon.firehose.nozzle.MetricStreamFilterData;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesError;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesMultiQueryResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesSingleQueryResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesStream;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesWarning;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesWarningType;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.server.web.common.charts.include.TimeSeriesResponse;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles merging time-series responses from different nozzles.
 */
public class TimeSeriesResponseHelper {

  /**
   * Unthrottled logger; THROTTLED_LOG below wraps it so repeated warnings are emitted at most
   * about once per 30 minutes.
   */
  protected static final Logger LOG = LoggerFactory.getLogger(TimeSeriesResponseHelper.class);
  protected static final Logger THROTTLED_LOG = new ThrottlingLogger(LOG,
      Duration.standardMinutes(30));

  /**
   * Rejects a null service, but the argument is not kept; the merge methods use only static calls
   * on TimeSeriesQueryService.
   */
  public TimeSeriesResponseHelper(TimeSeriesQueryService tsqService) {
    Preconditions.checkNotNull(tsqService);
  }

  /**
   * Merge Nozzle responses from a single nozzle, with the responses for the same query
   * from all the other responses.
   *
   *
   * This works because the query order returned from the nozzle should be the same
   * as the order in the request.
   */
  public void mergeNozzleResponses(TimeSeriesMultiQueryResponse nozzleResponse,
      List<List<TimeSeriesQueryResponse>> bulkTsqueryResponses) {

    // Add each query's responses from this nozzle, to the listing of existing responses for that query.
    int index = 0;
    // Matching is by position, so every nozzle must return its queries in request order. Query i
    // from every nozzle ends up in bulkTsqueryResponses.get(i).
    for (TimeSeriesQueryResponse bulkQueryResponse : nozzleResponse.getResponses()) {
      List<TimeSeriesQueryResponse> allNozzleResponsesForQuery;
      // The first nozzle to report creates one list per query. A later nozzle that returns more
      // queries than any before it creates the extra lists.
      if (bulkTsqueryResponses.size() <= index) {
        // first nozzle retrieved
        allNozzleResponsesForQuery = Lists.newArrayList();
        bulkTsqueryResponses.add(allNozzleResponsesForQuery);
      } else {
        // A list is never empty once created, because it always gets this nozzle's response, so
        // get(0) below is safe to call. The query text comparison runs only when debug logging is
        // on.
        allNozzleResponsesForQuery = bulkTsqueryResponses.get(index);
        if (LOG.isDebugEnabled()) {
          // Asserts should be enough to guarantee that this is working as expected.
          // TODO: this is a rather expensive comparison, maybe it can be removed or
          // done less often.
          Preconditions.checkState(allNozzleResponsesForQuery.get(0).getTsquery()
              .equals(bulkQueryResponse.getTsquery()));
        }
      }
      // The caller owns bulkTsqueryResponses and may pass it back for each nozzle in turn, so the
      // lists grow across calls.
      allNozzleResponsesForQuery.add(bulkQueryResponse);
      index++;
    }
  }

  /**
   * This is everything needed to translate a TimeSeriesResponse, except for the
   * actual translation of the errors/warnings. Translation is left to the caller.
   */
  private static class PartialQueryResponse {
    /**
     * Query text used as context when errors and warnings are translated into messages.
     */
    final String tsquery;
    final List<TimeSeriesError> errors;
    final List<TimeSeriesWarning> warnings;

    public PartialQueryResponse(String tsquery,
        List<TimeSeriesError> errors, List<TimeSeriesWarning> warnings) {
      Preconditions.checkNotNull(tsquery);
      Preconditions.checkNotNull(errors);
      Preconditions.checkNotNull(warnings);
      this.tsquery = tsquery;
      this.errors = errors;
      this.warnings = warnings;
    }
  }

  /**
   * This class is for ensuring that errors and warnings are not duplicated on
   * output from the TimeSeriesQueryService rest handler.
   */
  private static class ErrorsAndWarnings {
    final List<TimeSeriesError> errors = Lists.newArrayList();
    /**
     * Translated messages already taken, used to drop duplicates. errors holds the matching source
     * objects in first-seen order.
     */
    final Set<String> errorStrings = Sets.newHashSet();

    final List<TimeSeriesWarning> warnings = Lists.newArrayList();
    final Set<String> warningStrings = Sets.newHashSet();
  }

  /**
   * Take all time-series responses for a bulk query, from all the nozzles involved
   * in the query, and merge them to create a final result.
   *
   * <ul>
   *   <li>The implementation for this function is somewhat complicated due to nested
   *   queries. The header query should be from the top-level (so errors and warnings
   *   on that query have to be transferred out to the top-level). However, header
   *   subqueries do return relevant data (in the metrics list), so that information
   *   should be merged into the result each time as well.</li>
   * </ul>
   *
   * @return TimeSeriesResponse for rest output.
   */
  public TimeSeriesResponse
      convertMultiNozzleResponseToServiceResponse(String bulkTsquery,
          List<TimeSeriesQueryResponse> allResponsesForBulkQuery) {

    // The top-level tsquery is the caller's bulk query, not the text a nozzle echoed back.
    TimeSeriesResponse serviceResponse = new TimeSeriesResponse();
    serviceResponse.setTsquery(bulkTsquery);

    // One list per nozzle, one object per query.
    // Used for translating errors and warnings outside of this main loop.
    List<List<PartialQueryResponse>> nozzleQueryResponses = Lists.newArrayList();

    for (TimeSeriesQueryResponse nozzleResponse : allResponsesForBulkQuery) {

      // Store all the queries to which the time-series will be added.
      // Always contains at least one query, the header.
      // Used as part of the interface for TimeSeriesQueryService.convertErrorToTranslatedMessage()
      // and TimeSeriesQueryService.convertWarningToTranslatedMessage().
      List<PartialQueryResponse> queryResponses = Lists.newArrayList();
      // The nozzle-level header goes first so that its errors and warnings reach the top level,
      // even though it has no time series of its own.
      queryResponses.add(new PartialQueryResponse(
              nozzleResponse.getTsquery(),
              nozzleResponse.getErrors(),
              nozzleResponse.getWarnings()));

      for (TimeSeriesSingleQueryResponse singleResponse : nozzleResponse.getResponses()) {
        // Add this query so we can translate errors/warnings later.
        queryResponses.add(new PartialQueryResponse(
                singleResponse.getTsquery(),
                singleResponse.getErrors(),
                singleResponse.getWarnings()));

        // Add all timeseries from this result to the output.
        for (TimeSeriesStream stream : singleResponse.getTimeSeries()) {
          // Streams from every nozzle are appended with no duplicate check. Each stream keeps the
          // rollup that its own sub-query used.
          serviceResponse.getTimeSeries().add(
              TimeSeriesResponse.transformStream(stream,
                  singleResponse.getRollupUsed()));
        }

        // Merge Related queries from this result to the output.
        mergeRelatedQueries(serviceResponse, singleResponse);
        // Merge filter info from this result to the output.
        mergeFilters(serviceResponse, singleResponse);

      }

      // Save all the query responses to do this function later.
      nozzleQueryResponses.add(queryResponses);
    }

    // Make sure that warnings and errors are not duplicated.
    ErrorsAndWarnings errorsAndWarnings =
        mergeAndTranslateErrorsAndWarnings(nozzleQueryResponses);

    // Only the deduplicated translated strings are output. The error and warning objects in
    // errorsAndWarnings are not copied.
    serviceResponse.getErrors().addAll(errorsAndWarnings.errorStrings);
    serviceResponse.getWarnings().addAll(errorsAndWarnings.warningStrings);

    return serviceResponse;
  }

  /**
   * Merge a single avro-level TimeSeriesSingleQueryResponse with the service-level
   * TimeSeriesResponse, corresponding to filter info.
   *
   * NOTE: this function modifies serviceResponse.
   */
  private void mergeFilters(TimeSeriesResponse serviceResponse,
      TimeSeriesSingleQueryResponse singleResponse) {

    Preconditions.checkNotNull(serviceResponse);
    Preconditions.checkNotNull(singleResponse);

    // We always merge responses on each nozzle, even for different queries.
    List<TimeSeriesResponse.StreamFilterData> filtersData =
        serviceResponse.getFiltersData();
    Preconditions.checkNotNull(filtersData);

    // If there is no data yet for filters, initialize the list.
    if (filtersData.isEmpty()) {
      // The first sub-query that has any filter data seeds the list. If it has none, the list
      // stays empty and the next one seeds it.
      for (MetricStreamFilterData filterData : singleResponse.getFiltersData()) {
        filtersData.add(
            new TimeSeriesResponse.StreamFilterData(
                filterData, singleResponse.getRollupUsed()));
      }
    } else {
      // Later responses can only add streams to filters that are already present. New filters are
      // not added.
      mergeFiltersData(filtersData, singleResponse);
    }
  }

  /**
   * Merge (add) the TimeSeriesSingleQueryResponse filters-data into the results data.
   *
   * Input is an input/output parameter!
   */
  private void mergeFiltersData(
      List<TimeSeriesResponse.StreamFilterData> resultFiltersData,
      TimeSeriesSingleQueryResponse singleResponse) {

    Preconditions.checkNotNull(resultFiltersData);
    Preconditions.checkNotNull(singleResponse);

    Map<TimeSeriesResponse.StreamFilter, TimeSeriesResponse.StreamFilterData> filtersDataMap =
        Maps.newHashMap();
    for (TimeSeriesResponse.StreamFilterData filterData : resultFiltersData) {
      // Filters are looked up by StreamFilter, so a match needs an equal StreamFilter built from
      // the same filter.
      filtersDataMap.put(filterData.getStreamFilter(), filterData);
    }

    for (MetricStreamFilterData avroFilterData : singleResponse
        .getFiltersData()) {
      TimeSeriesResponse.StreamFilter filter =
          new TimeSeriesResponse.StreamFilter(avroFilterData.getFilter());
      TimeSeriesResponse.StreamFilterData resultFilterData =
          filtersDataMap.get(filter);
      // A filter not found in the result is logged and its streams are dropped.
      if (null == resultFilterData) {
        // TODO: we should not be logging throttled records when debug logging is enabled
        THROTTLED_LOG.warn("Could not find filter " + avroFilterData.getFilter().toString() +
            " in result set.");
      } else {
        TimeSeriesResponse.StreamFilterData responseFilterData =
            new TimeSeriesResponse.StreamFilterData(avroFilterData,
                singleResponse.getRollupUsed());
        // Both stream lists are appended without removing entries that are already there.
        resultFilterData.getFilteredStreams().addAll(
            responseFilterData.getFilteredStreams());
        resultFilterData.getImpliedMetricStreams().addAll(
            responseFilterData.getImpliedMetricStreams());
      }
    }
  }

  private void mergeRelatedQueries(TimeSeriesResponse serviceResponse,
      TimeSeriesSingleQueryResponse singleResponse) {

    TimeSeriesResponse.RelatedQueries relatedQueries = serviceResponse.getRelatedQueries();
    Preconditions.checkNotNull(relatedQueries);
    // TODO: check for duplicate related queries? We need to see how they are being
    // used, and if multiple nozzles can generate the same relatedQueries for the same
    // original query.
    relatedQueries.getTsqueries().putAll(
        singleResponse.getRelatedQueries().getTsqueries());
  }

  /**
   * Make sure that error and warning strings do not collide. These can collide because
   * the query is duplicated for every nozzle.
   * @param nozzleQueryResponses A query response for each query, for each nozzle.
   */
  private ErrorsAndWarnings mergeAndTranslateErrorsAndWarnings(
      List<List<PartialQueryResponse>> nozzleQueryResponses) {
    Preconditions.checkNotNull(nozzleQueryResponses);

    ErrorsAndWarnings ret = new ErrorsAndWarnings();

    // We really only want to output an unmatched filter warning when all receiving nozzles
    // gave it to us.
    //
    // To do this, we collect all the unmatched filter warnings that we see, across all nozzles.
    // And then we merge those sets, ensuring that we only output these ones.
    //
    // Because we don't calculate these unmatched filter warnings until later, we need a
    // temporary variable to store these in.
    //
    // If an unmatched filter warning does not appear on one or more nozzles, it's not
    // an error, and doesn't need to be collected in this manner.
    Set<String> unmatchedFilterWarnings = Sets.newHashSet();

    // Move all warnings and errors from the sub-queries to the top level query response
    // as we can have sub-queries but we only return one flattened rest response.
    boolean firstNozzle = true;
    for (List<PartialQueryResponse> queryResponses : nozzleQueryResponses) {
      // The unmatched filter warnings from this nozzle.
      List<String> unmatchedFilterWarningsFromThisNozzle = Lists.newArrayList();

      for (PartialQueryResponse queryResponse : queryResponses) {
        for (TimeSeriesError error : queryResponse.errors) {

          // Duplicates are found by comparing translated text, which includes the query. The same
          // error on several nozzles for the same query is output once.
          String errorMessage =
              TimeSeriesQueryService.convertErrorToTranslatedMessage(
                  error, queryResponse.tsquery);

          // If the error is not a dup, add it.
          if (!ret.errorStrings.contains(errorMessage)) {
            ret.errorStrings.add(errorMessage);
            ret.errors.add(error);
          }
        }

        // Merge warning data.
        for (TimeSeriesWarning warning : queryResponse.warnings) {
          String warningMessage =
              TimeSeriesQueryService.convertWarningToTranslatedMessage(warning,
                  queryResponse.tsquery);

          // An unmatched-filter warning is held back per nozzle and added only if every nozzle
          // reported it.
          if (warning.getType().equals(TimeSeriesWarningType.UNMATCHED_FILTER)) {
            // See whole-method comment to explain why we do this.
            unmatchedFilterWarningsFromThisNozzle.add(warningMessage);
          } else if (!ret.warningStrings.contains(warningMessage)) {
            // If the warning is not a dup, add it.
            ret.warningStrings.add(warningMessage);
            ret.warnings.add(warning);
          }
        }
      }

      // The set of unmatched filter warnings on each nozzle should only contain
      // ones that appear on every nozzle.
      if (firstNozzle) {
        // Nozzle A gives {w1, w2} and nozzle B gives {w2}, so only w2 survives. With no nozzles,
        // nothing is added.
        unmatchedFilterWarnings.addAll(unmatchedFilterWarningsFromThisNozzle);
      } else {
        unmatchedFilterWarnings.retainAll(unmatchedFilterWarningsFromThisNozzle);
      }

      firstNozzle = false;
    }

    // Whatever unmatched filter warnings are left can be added to the output.
    for (String unmatchedFilterWarning : unmatchedFilterWarnings) {
      // These strings are never in warningStrings before this point, because unmatched-filter
      // warnings skip the branch above. Each one is rebuilt as a new warning object carrying only
      // the message and the type.
      ret.warningStrings.add(unmatchedFilterWarning);
      ret.warnings.add(TimeSeriesWarning.newBuilder()
          .setMessage(unmatchedFilterWarning)
          .setType(TimeSeriesWarningType.UNMATCHED_FILTER)
          .build());
    }

    return ret;
  }
}
