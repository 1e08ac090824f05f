/*
 * Immutable holder that bundles the job summary, the TaskTracker table model and the chosen canned
 * query for the task distribution page; the controller builds one per request.
 */
package com.wellerix.server.web.cmon;

public class TaskDistributionModel {
  private final JobSummaryModel jobSummaryModel;
  private final TaskTrackerTableModel taskTrackerTableModel;
  private final TaskTrackerTableController.CannedQuery query;
  public TaskDistributionModel(JobSummaryModel jobSummaryModel,
                               TaskTrackerTableModel tableModel,
                               TaskTrackerTableController.CannedQuery query) {
    this.query = query;
    this.jobSummaryModel = jobSummaryModel;
    this.taskTrackerTableModel = tableModel;
  }

  public JobSummaryModel getJobSummaryModel() {
    return jobSummaryModel;
  }

  public TaskTrackerTableModel getTaskTrackerTableModel() {
    return taskTrackerTableModel;
  }

  /**
   * Puts the id first and the name in parentheses, e.g. id job_1 and name sort give "job_1
   * (sort)".
   */
  public String getPageTitle() {
    return String.format("%s (%s)", jobSummaryModel.getJobId(),
        jobSummaryModel.getJobName());
  }

  public TaskTrackerTableController.CannedQuery getQuery() {
    return query;
  }
}
