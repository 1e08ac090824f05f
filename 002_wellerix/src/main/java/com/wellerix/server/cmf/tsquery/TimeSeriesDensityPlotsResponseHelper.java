/*
 * Merges density-plot responses from several nozzles for the same query batch into one new
 * response. The first response is deep-copied at three levels: the whole response, each bulk query
 * and each single query. Each later response is then folded into that copy position by position,
 * so every input must have the same shape. Errors and ordinary warnings are translated and
 * appended, and plot lists are concatenated. An unmatched-filter warning survives only if every
 * response reported the same translated message.
 */
package com.wellerix.server.cmf.tsquery;

import com.wellerix.cmon.firehose.nozzle.AvroDensityPlotsResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesBulkQueryDensityPlotsResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesDensityPlotsResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesSingleQueryDensityPlotsResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesWarning;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesWarningType;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;

/**
 * This class has methods to manipulate {@link
 * TimeSeriesDensityPlotsResponse}s. See {@link
 * TimeSeriesDensityPlotsResponseHelper#mergeResponses(java.util.List)}
 * for details.
 *
 */
public class TimeSeriesDensityPlotsResponseHelper {
  /**
   * Takes a list of {@link TimeSeriesDensityPlotsResponse}s
   * and merges them into a single result object, resolving
   * conflicts with warnings and errors by the rules below:
   *
   * Warnings are taken from each of the responses and combined.
   * If one nozzle returns an unmatched filter for a query and
   * another one does not, the warning is not sent to the client
   * since only one nozzle needs to be able to match a filter for
   * it to be considered matched.
   * For any other response type, warnings are combined.
   *
   * Errors within a response are combined.
   *
   * @param responses A list of {@link TimeSeriesDensityPlotsResponse}s
   *                  to merge.
   * @return The merged response object. This returned object will not be the
   *         same instance as any of the objects in the parameter, so all are free
   *         to be modified further.
   */
  public TimeSeriesDensityPlotsResponse mergeResponses(
      List<TimeSeriesDensityPlotsResponse> responses) {
    Preconditions.checkNotNull(responses);
    // An empty list fails with IllegalArgumentException because there is no first response to
    // copy; a single response yields just its copy.
    Preconditions.checkArgument(responses.size() > 0);
    TimeSeriesDensityPlotsResponse firstResponse = responses.get(0);
    // Copying first leaves the caller's objects untouched, because the merge steps below add to
    // and remove from lists in result.
    TimeSeriesDensityPlotsResponse result = clone(firstResponse);

    List<TimeSeriesDensityPlotsResponse> remainingResponses =
        responses.subList(1, responses.size());

    for (TimeSeriesDensityPlotsResponse response : remainingResponses) {
      merge(result, response);
    }

    return result;
  }

  private TimeSeriesDensityPlotsResponse clone(
      TimeSeriesDensityPlotsResponse response) {
    Preconditions.checkNotNull(response);
    TimeSeriesDensityPlotsResponse result =
        new TimeSeriesDensityPlotsResponse();
    List<TimeSeriesBulkQueryDensityPlotsResponse> bulkList =
        Lists.newArrayList();

    for (TimeSeriesBulkQueryDensityPlotsResponse bulkResponse :
             response.getBulkQueryResponses()) {
      bulkList.add(clone(bulkResponse));
    }

    result.setBulkQueryResponses(bulkList);
    return result;
  }

  /**
   * Merges the given response into the result object in place.
   */
  private TimeSeriesDensityPlotsResponse merge(
      TimeSeriesDensityPlotsResponse result,
      TimeSeriesDensityPlotsResponse response) {
    Preconditions.checkNotNull(result);
    Preconditions.checkNotNull(response);
    // Responses are paired by index, so each must hold the same number of bulk-query entries in
    // the same order; otherwise an IllegalArgumentException is thrown.
    Preconditions.checkArgument(
        result.getBulkQueryResponses().size()
        == response.getBulkQueryResponses().size());

    for (int i = 0; i < response.getBulkQueryResponses().size(); i++) {
      TimeSeriesBulkQueryDensityPlotsResponse singleResult =
          result.getBulkQueryResponses().get(i);
      TimeSeriesBulkQueryDensityPlotsResponse singleResponse =
          response.getBulkQueryResponses().get(i);

      merge(singleResult, singleResponse);
    }

    return result;
  }

  private TimeSeriesBulkQueryDensityPlotsResponse clone(
      TimeSeriesBulkQueryDensityPlotsResponse response) {
    Preconditions.checkNotNull(response);
    TimeSeriesBulkQueryDensityPlotsResponse result =
        new TimeSeriesBulkQueryDensityPlotsResponse();
    result.setTsQuery(response.getTsQuery());
    // Errors and warnings are translated against this bulk query's own query string, and result
    // keeps the lists the helpers return, which later merges extend.
    result.setErrors(TimeSeriesHistogramsResponseHelper
        .copyAndTranslateErrors(response.getErrors(),
            response.getTsQuery()));
    result.setWarnings(TimeSeriesHistogramsResponseHelper
        .copyAndTranslateWarnings(response.getWarnings(),
            response.getTsQuery()));
    // Only the first response's last slice index is kept; merging later responses never changes
    // it.
    result.setLastSliceIndexReturned(response.getLastSliceIndexReturned());
    result.setSingleQueryResponses(Lists
        .<TimeSeriesSingleQueryDensityPlotsResponse>newArrayList());

    List<TimeSeriesSingleQueryDensityPlotsResponse> singleResults =
        result.getSingleQueryResponses();
    List<TimeSeriesSingleQueryDensityPlotsResponse> singleResponses =
        response.getSingleQueryResponses();

    for (TimeSeriesSingleQueryDensityPlotsResponse singleResponse
             : singleResponses) {
      TimeSeriesSingleQueryDensityPlotsResponse singleResult =
          clone(singleResponse);
      singleResults.add(singleResult);
    }

    return result;
  }

  private void merge(TimeSeriesBulkQueryDensityPlotsResponse result,
                     TimeSeriesBulkQueryDensityPlotsResponse response) {
    Preconditions.checkNotNull(result);
    Preconditions.checkNotNull(response);
    // Single-query entries are paired by index as well, so their counts must match.
    Preconditions.checkArgument(
        result.getSingleQueryResponses().size()
        == response.getSingleQueryResponses().size());
    // Bulk-level errors and warnings are appended as they are, with none of the unmatched-filter
    // filtering done per single query below.
    result.getErrors().addAll(TimeSeriesHistogramsResponseHelper
        .copyAndTranslateErrors(response.getErrors(), response.getTsQuery()));
    result.getWarnings()
        .addAll(TimeSeriesHistogramsResponseHelper
            .copyAndTranslateWarnings(response.getWarnings(),
                response.getTsQuery()));

    List<TimeSeriesSingleQueryDensityPlotsResponse> singleResults =
        result.getSingleQueryResponses();
    List<TimeSeriesSingleQueryDensityPlotsResponse> singleResponses =
        response.getSingleQueryResponses();

    for (int i = 0; i < singleResponses.size(); i++) {
      TimeSeriesSingleQueryDensityPlotsResponse singleResult =
          singleResults.get(i);
      TimeSeriesSingleQueryDensityPlotsResponse singleResponse =
          singleResponses.get(i);
      merge(singleResult, singleResponse);
    }
  }

  private TimeSeriesSingleQueryDensityPlotsResponse clone(
      TimeSeriesSingleQueryDensityPlotsResponse response) {
    Preconditions.checkNotNull(response);
    TimeSeriesSingleQueryDensityPlotsResponse result =
        new TimeSeriesSingleQueryDensityPlotsResponse();
    result.setTsQuery(response.getTsQuery());
    result.setErrors(TimeSeriesHistogramsResponseHelper
        .copyAndTranslateErrors(response.getErrors(), response.getTsQuery()));
    result.setWarnings(TimeSeriesHistogramsResponseHelper
        .copyAndTranslateWarnings(response.getWarnings(),
            response.getTsQuery()));
    // The plot list is copied into a new list, so later addAll calls grow the copy and not the
    // source; the plot objects themselves are shared.
    result.setDensityPlots(
        AvroDensityPlotsResponse.newBuilder()
            .setDensityPlots(
                Lists.newArrayList(
                    response.getDensityPlots().getDensityPlots()))
            .build());
    return result;
  }

  private void merge(TimeSeriesSingleQueryDensityPlotsResponse singleResult,
                     TimeSeriesSingleQueryDensityPlotsResponse singleResponse) {
    Preconditions.checkNotNull(singleResult);
    Preconditions.checkNotNull(singleResponse);

    // Pass one keeps each unmatched-filter warning already in result only if this response has one
    // with the same translated message; other types stay. For example, if result warns about
    // filters A and B and the response warns only about A, B is removed.
    Iterator<TimeSeriesWarning> it = singleResult.getWarnings().iterator();
    while (it.hasNext()) {
      TimeSeriesWarning warning = it.next();

      if (!warning.getType().equals(TimeSeriesWarningType.UNMATCHED_FILTER)) {
        continue;
      }

      boolean found = false;
      for (TimeSeriesWarning newWarning : singleResponse.getWarnings()) {

        // Result warnings were translated when copied, so the response's warning is translated the
        // same way before the texts are compared.
        String newWarnings
            = TimeSeriesQueryService.convertWarningToTranslatedMessage(
            newWarning, singleResponse.getTsQuery());

        if (warning.getMessage().equals(newWarnings)) {
          found = true;
          break;
        }

      }

      if (!found) {
        // Removing through the iterator is needed to change the list while walking it without a
        // ConcurrentModificationException.
        it.remove();
      }
    }


    // Pass two appends the response's other warning types, translated against result's query
    // string. Its unmatched-filter warnings are never added, because pass one already kept only
    // those both sides share.
    for (TimeSeriesWarning newWarning : singleResponse.getWarnings()) {
      if (!newWarning.getType().equals(TimeSeriesWarningType.UNMATCHED_FILTER)) {
        singleResult.getWarnings().add(
            TimeSeriesWarning.newBuilder().setMessage(
                TimeSeriesQueryService.convertWarningToTranslatedMessage(
                    newWarning, singleResult.getTsQuery()))
                .setType(newWarning.getType())
                .build());
      }
    }
    // Errors are always appended, so the same error from two nozzles appears twice.
    singleResult.getErrors().addAll(TimeSeriesHistogramsResponseHelper
        .copyAndTranslateErrors(singleResponse.getErrors(),
              singleResponse.getTsQuery()));

    // Plots from later responses follow the first response's plots in list order, with no
    // deduplication.
    singleResult.getDensityPlots().getDensityPlots().addAll(
        singleResponse.getDensityPlots().getDensityPlots());
  }
}
