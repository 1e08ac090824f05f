package com.wellerix.api.dao.impl;

import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.server.web.cmf.work.AbstractWorkDao;
import com.wellerix.server.web.cmf.work.WorkDaoResponse;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkDaoHelper {

  protected static final Logger LOG =
      LoggerFactory.getLogger(WorkDaoHelper.class);
  protected static final Logger THROTTLING_LOGGER =
      new ThrottlingLogger(LOG, Duration.standardMinutes(5));

  /**
   * Named null constants make call sites say which service is deliberately omitted.
   */
  public static final String NULL_YARN_SERVICE = null;
  public static final String NULL_IMPALA_SERVICE = null;

  /**
   * Container holding the result returned by the getWorkItems() method. Can be
   * directly converted to an API response with the right DTO factory.
   */
  public static class WorkApiResponse<T> {
    private List<T> workItems;
    private List<String> warnings;

    /**
     * Both lists must be non-null; an empty list is allowed.
     */
    public WorkApiResponse(List<T> workItems, List<String> warnings) {
      Preconditions.checkNotNull(workItems);
      Preconditions.checkNotNull(warnings);
      this.workItems = workItems;
      this.warnings = warnings;
    }

    public List<T> getWorkItems() {
      return workItems;
    }

    public List<String> getWarnings() {
      return warnings;
    }
  }

  /**
   * Get a list of work items that matches the search criteria. Both "executing"
   * and "completed" work items are returned, with executing ones first,
   * followed by completed ones.
   *
   * The relationship between the "startTime" and "endTime" parameters:
   *
   *        Executing        Executing Query             Completed Query
   * |--------------------|--------------------|--------------------------------|
   *                     startTime            endTime
   *
   * @param dao the concrete work dao to use.
   * @param filter the query string used to filter the work items.
   * @param startTime the start time (in epoch ms) of the request range.
   * @param endTime the end time (in epoch ms) of the request range.
   * @param offset the offset within the list of items. Used for of pagination.
   * @param limit the maximum number of items to return for one request.
   * @param locale the user locale used to return localized strings.
   * @param impalaService name of the impala service the queries belong to.
   * @param yarnService name of the YARN service.
   * @return a list of the search results
   */
  public <T> WorkApiResponse<T> getWorkItems(
      AbstractWorkDao<T> dao,
      String filter,
      long startTime,
      long endTime,
      int offset,
      int limit,
      String locale,
      String impalaService,
      String yarnService,
      String continuationInfo) {
    Preconditions.checkNotNull(dao);
    Preconditions.checkNotNull(filter);
    Preconditions.checkNotNull(locale);

    List<T> workItems = Lists.newArrayList();
    List<String> warnings = Lists.newArrayList();
    List<String> errors = Lists.newArrayList();

    try {
        // first get running work items
        WorkDaoResponse<T> executingResponse = dao.findExecutingWorkItems(filter, startTime, endTime, offset, limit,
            locale, impalaService, yarnService);

        workItems.addAll(executingResponse.getItems());
        warnings.addAll(executingResponse.getWarnings());
        errors.addAll(executingResponse.getErrors());
        LOG.info("executingResponse errors {} warnings {} items {} offset {} skipped {}",new Object[]{executingResponse.getErrors(),
            executingResponse.getWarnings(), executingResponse.getItems(), offset, executingResponse.getSkipped()});

        // then get completed work items
        if (executingResponse.getErrors().isEmpty() && workItems.size() < limit) {
          // Case when we have less than limit jobs, run the query
          // for completed jobs for all remaining jobs

          // Adjust the offset based on how many jobs were skipped from running jobs
          // if we run out of jobs in running section due to the filter, adjust the offset
          // so that we start retrieving completed jobs from offset 0
          int newOffset = offset - executingResponse.getSkipped();

          // Skipping more than the offset would yield a negative offset, so it is clamped to 0 and
          // logged at most once per five minutes.
          if (newOffset < 0) {
            THROTTLING_LOGGER.warn("Skipped more work items than the offset skipped={}, offset={}",
                    executingResponse.getSkipped(), offset);
            newOffset = 0;
          }

          // Asks only for the remaining room: with limit 20 and 7 executing items, at most 13
          // completed items are requested.
          WorkDaoResponse<T> completedResponse = dao.findCompletedWorkItems(filter, startTime, endTime,
              newOffset, limit - workItems.size(),
              locale, impalaService, yarnService, ImmutableList.<String>of(), continuationInfo);

          workItems.addAll(completedResponse.getItems());
          warnings.addAll(completedResponse.getWarnings());
          errors.addAll(completedResponse.getErrors());
          LOG.info("completedResponse errors {} warnings {} items {} nextEndtime {}",
                  new Object[]{completedResponse.getErrors(), completedResponse.getWarnings(), completedResponse.getItems(),
                    completedResponse.getNextEndTime()});

          //handle scan limit reached for completed jobs
          if (completedResponse.getNextEndTime() != null) {
            warnings.add(I18n.t("common.error.scanLimitReached", completedResponse.getNextEndTime().toString()));
          }
        }
      } catch (Exception e) {
        // Any failure in either query is replaced by a generic localized message; the cause is
        // only logged.
        LOG.info("exception while getting workitems {}", e);
        throw new RuntimeException(I18n.t("common.internal_error"));
      }

    // Errors collected from the responses are thrown after the try block, so they keep their own
    // message instead of becoming the generic one.
    if (!errors.isEmpty()) {
      // Only the first error is reported.
      throw new RuntimeException(errors.get(0));
    }

    return new WorkApiResponse<T>(workItems, warnings);
  }
}
