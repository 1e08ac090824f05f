/*
 * Describes a job-details report in the activities category. Only its title varies, chosen by the
 * grouping, and it supplies no URL.
 */
package com.wellerix.reports;

public class JobDetailsReportSpecImpl extends AbstractReportSpec
{
    private ReportGroupBy groupBy;
    private TimePeriodType timePeriod;

    public JobDetailsReportSpecImpl(ReportGroupBy groupBy, TimePeriodType timePeriod) {
        super(ReportCategory.ACTIVITIES);
        this.groupBy = groupBy;
        this.timePeriod = timePeriod;
    }

    @Override
    public String getTitleResourceId() {
        // Any grouping other than USER, including null, gets the by-group title.
        if (groupBy == ReportGroupBy.USER) {
            return "label.reports.jobDetailsByUser";
        } else {
            return "label.reports.jobDetailsByGroup";
        }
    }

    @Override
    public String getUrl() {
        return null;
    }
}
