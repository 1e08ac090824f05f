/*
 * Combines several histogram responses into one whose errors and warnings are user-facing
 * translated strings. mergeResponses clones the first response, translating every message on the
 * way, then folds each later response into that clone level by level: whole response, each bulk
 * query response, each single query response, all matched by position. Sizes must agree at the top
 * two levels, or Preconditions throws. At the single-query level histograms and translated errors
 * are appended. An unmatched-filter warning survives only while every later response reports the
 * same message.
 */
package com.wellerix.server.cmf.tsquery;

import com.wellerix.cmon.firehose.nozzle.AvroHistogramsResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesBulkQueryHistogramsResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesError;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesHistogramsResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesSingleQueryHistogramsResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesWarning;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesWarningType;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;

public class TimeSeriesHistogramsResponseHelper {
  /**
   * Merges the given responses into one.
   *
   * @see TimeSeriesQueryResponseHelper#mergeResponses
   *
   * Unlike that method, the errors and warnings are all translated to user-facing strings.
   */
  public TimeSeriesHistogramsResponse mergeResponses(List<TimeSeriesHistogramsResponse>
      responses) {
    // A null or empty list throws at once; a single element yields just its translated clone.
    Preconditions.checkNotNull(responses);
    Preconditions.checkArgument(responses.size() > 0);
    TimeSeriesHistogramsResponse firstResponse = responses.get(0);
    // Merges write into the clone's fresh lists, so the input responses' lists are left unchanged.
    TimeSeriesHistogramsResponse result = clone(firstResponse);
    List<TimeSeriesHistogramsResponse> remainingResponses = responses.subList(1, responses.size());
    for (TimeSeriesHistogramsResponse response : remainingResponses) {
      merge(result, response);
    }
    return result;
  }

  private TimeSeriesHistogramsResponse clone(TimeSeriesHistogramsResponse response) {
    Preconditions.checkNotNull(response);
    TimeSeriesHistogramsResponse result = new TimeSeriesHistogramsResponse();
    List<TimeSeriesBulkQueryHistogramsResponse> bulkList = Lists.newArrayList();
    for (TimeSeriesBulkQueryHistogramsResponse bulkResponse : response.getBulkQueryResponses()) {
      bulkList.add(clone(bulkResponse));
    }

    result.setBulkQueryResponses(bulkList);
    return result;
  }

  private TimeSeriesHistogramsResponse merge(TimeSeriesHistogramsResponse result,
                                       TimeSeriesHistogramsResponse response) {
    Preconditions.checkNotNull(result);
    Preconditions.checkNotNull(response);
    // Bulk responses are paired by index, so every input must hold the same number of them.
    Preconditions.checkArgument(result.getBulkQueryResponses().size() ==
        response.getBulkQueryResponses().size());

    for (int i = 0; i < response.getBulkQueryResponses().size(); i++) {
      TimeSeriesBulkQueryHistogramsResponse singleResult = result.getBulkQueryResponses().get(i);
      TimeSeriesBulkQueryHistogramsResponse singleResponse = response.getBulkQueryResponses().get(i);
      merge(singleResult, singleResponse);
    }

    return result;
  }

  private TimeSeriesBulkQueryHistogramsResponse clone(TimeSeriesBulkQueryHistogramsResponse response) {
    Preconditions.checkNotNull(response);
    TimeSeriesBulkQueryHistogramsResponse result = new TimeSeriesBulkQueryHistogramsResponse();
    result.setTsQuery(response.getTsQuery());
    // Messages are translated here with the bulk query string, so the clone holds display text
    // rather than the raw messages.
    result.setErrors(copyAndTranslateErrors(response.getErrors(), response.getTsQuery()));
    result.setWarnings(copyAndTranslateWarnings(response.getWarnings(), response.getTsQuery()));

    // The list is set before the loop because the loop adds to it through
    // getSingleQueryResponses().
    result.setSingleQueryResponses(Lists.<TimeSeriesSingleQueryHistogramsResponse>newArrayList());
    List<TimeSeriesSingleQueryHistogramsResponse> singleResults = result.getSingleQueryResponses();
    List<TimeSeriesSingleQueryHistogramsResponse> singleResponses = response.getSingleQueryResponses();
    for (TimeSeriesSingleQueryHistogramsResponse singleResponse : singleResponses) {
      TimeSeriesSingleQueryHistogramsResponse singleResult = clone(singleResponse);
      singleResults.add(singleResult);
    }

    return result;
  }

  private void merge(TimeSeriesBulkQueryHistogramsResponse result,
                     TimeSeriesBulkQueryHistogramsResponse response) {
    Preconditions.checkNotNull(result);
    Preconditions.checkNotNull(response);
    Preconditions.checkArgument(result.getSingleQueryResponses().size() ==
        response.getSingleQueryResponses().size());

    // At this level translated errors and warnings are simply appended, with no unmatched-filter
    // pass, so repeats across responses remain.
    result.getErrors().addAll(copyAndTranslateErrors(response.getErrors(), response.getTsQuery()));
    result.getWarnings().addAll(copyAndTranslateWarnings(response.getWarnings(), response.getTsQuery()));

    List<TimeSeriesSingleQueryHistogramsResponse> singleResults = result.getSingleQueryResponses();
    List<TimeSeriesSingleQueryHistogramsResponse> singleResponses = response.getSingleQueryResponses();
    // The single responses are paired by position; their counts were checked to be equal above.
    for (int i = 0; i < singleResponses.size(); i++) {
      TimeSeriesSingleQueryHistogramsResponse singleResult = singleResults.get(i);
      TimeSeriesSingleQueryHistogramsResponse singleResponse = singleResponses.get(i);
      merge(singleResult, singleResponse);
    }
  }

  private TimeSeriesSingleQueryHistogramsResponse clone(TimeSeriesSingleQueryHistogramsResponse response) {
    Preconditions.checkNotNull(response);
    TimeSeriesSingleQueryHistogramsResponse result = new TimeSeriesSingleQueryHistogramsResponse();
    result.setTsQuery(response.getTsQuery());
    result.setStreamTsQuery(response.getStreamTsQuery());
    result.setErrors(copyAndTranslateErrors(response.getErrors(), response.getTsQuery()));
    result.setWarnings(copyAndTranslateWarnings(response.getWarnings(), response.getTsQuery()));

    // The histogram list is copied so that appending to it in merge does not change the input's
    // list.
    result.setHistograms(AvroHistogramsResponse.newBuilder()
        .setHistograms(Lists.newArrayList(response.getHistograms().getHistograms())).build());

    return result;
  }

  @SuppressWarnings("null")
  private void merge(TimeSeriesSingleQueryHistogramsResponse singleResult,
                     TimeSeriesSingleQueryHistogramsResponse singleResponse) {
    Preconditions.checkNotNull(singleResult);
    Preconditions.checkNotNull(singleResponse);

    // Keep an unmatched-filter warning only if the new response reports it as well.
    Iterator<TimeSeriesWarning> it = singleResult.getWarnings().iterator();
    while (it.hasNext()) {
      TimeSeriesWarning warning = it.next();
      if (!warning.getType().equals(TimeSeriesWarningType.UNMATCHED_FILTER)) {
        continue;
      }

      boolean found = false;
      for (TimeSeriesWarning newWarning : singleResponse.getWarnings()) {
        // The result's warnings were translated when cloned, so each new warning is translated
        // with the response's query string before comparing. A new warning of any type with an
        // equal message counts as a match.
        String newWarnings = TimeSeriesQueryService.convertWarningToTranslatedMessage(newWarning, singleResponse.getTsQuery());
        if (warning.getMessage().equals(newWarnings)) {
          found = true;
          break;
        }
      }

      if (!found) {
        // Removing through the iterator avoids a ConcurrentModificationException while the list is
        // walked.
        it.remove();
      }
    }

    // New unmatched-filter warnings are never added, so one can survive only from the first
    // response. For example, if the first response has U and W1, the second has U and W2, and the
    // third lacks U, the result ends with W1 and W2 but no U. Other warnings are appended,
    // translated with the result's query string.
    for (TimeSeriesWarning newWarning : singleResponse.getWarnings()) {
      if (!newWarning.getType().equals(TimeSeriesWarningType.UNMATCHED_FILTER)) {
        singleResult.getWarnings().add(TimeSeriesWarning.newBuilder()
            .setMessage(TimeSeriesQueryService.convertWarningToTranslatedMessage(newWarning, singleResult.getTsQuery()))
            .setType(newWarning.getType())
            .build());
      }
    }

    singleResult.getErrors().addAll(copyAndTranslateErrors(singleResponse.getErrors(), singleResponse.getTsQuery()));
    // Histograms from later responses follow those already present, in response order.
    singleResult.getHistograms().getHistograms().addAll(singleResponse.getHistograms().getHistograms());
  }

  /**
   * Returns a new list holding one new warning per input, with the same type and the message
   * replaced by its translation for tsquery. The input list is not changed. An empty list gives an
   * empty list, and a null warnings list or null tsquery throws.
   */
  public static List<TimeSeriesWarning> copyAndTranslateWarnings(List<TimeSeriesWarning> warnings,
                                                                 String tsquery) {
    Preconditions.checkNotNull(warnings);
    Preconditions.checkNotNull(tsquery);

    List<TimeSeriesWarning> ret = Lists.newArrayList();
    for (TimeSeriesWarning warning : warnings) {
      ret.add(TimeSeriesWarning.newBuilder()
          .setMessage(TimeSeriesQueryService.convertWarningToTranslatedMessage(warning, tsquery))
          .setType(warning.getType())
          .build());
    }

    return ret;
  }

  /**
   * Works like copyAndTranslateWarnings but for errors, using the error translation.
   */
  public static List<TimeSeriesError> copyAndTranslateErrors(List<TimeSeriesError> errors,
                                                             String tsquery) {
    Preconditions.checkNotNull(errors);
    Preconditions.checkNotNull(tsquery);

    List<TimeSeriesError> ret = Lists.newArrayList();
    for (TimeSeriesError error : errors) {
      ret.add(TimeSeriesError.newBuilder()
          .setMessage(TimeSeriesQueryService.convertErrorToTranslatedMessage(error, tsquery))
          .setType(error.getType())
          .build());
    }

    return ret;
  }
}
