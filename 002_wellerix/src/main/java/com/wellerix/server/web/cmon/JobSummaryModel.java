package com.wellerix.server.web.cmon;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler;
import com.wellerix.cmon.CMONSchema;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.NozzleIPCWrapper;
import com.wellerix.cmon.display.Column;
import com.wellerix.cmon.display.MetricColumn;
import com.wellerix.cmon.domain.ActivityStatus;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Link;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class to build a summary model of a single job.
 */
public class JobSummaryModel {

  /** The job or application. */
  private final NozzleIPCWrapper.DisplayContext context;

  /**
   * Id of the service the activity belongs to; used to build its links.
   */
  private final long serviceId;

  /** Metrics to display. */
  private static final Map<Integer, MetricColumn> DISPLAY_COLUMNS = new HashMap<Integer, MetricColumn>();

  static {
    // Display all possible columns, assuming duplicate column values are okay
    for (List<Column> cols : ContextTableModel.activityTableColumns.values()) {
      for (Column c : cols) {
        if (c instanceof MetricColumn) {
          MetricColumn mc = (MetricColumn) c;
          DISPLAY_COLUMNS.put(mc.getMetricSelector().getMetricID(), mc);
        }
      }
    }
  }

  public JobSummaryModel(long serviceId, NozzleIPCWrapper.DisplayContext context) {
    this.context = context;
    this.serviceId = serviceId;
  }

  /**
   * Returns parentId if the job has a parent and null otherwise.
   */
  public String getParentId() {
    // An empty display value is treated as no parent, the same as null.
    String parentId = ActivityMetricColumnSet.PARENT.getDisplayValue(context);
    if (Strings.isNullOrEmpty(parentId)) {
      return null;
    } else {
      return parentId;
    }
  }

  public NozzleIPCWrapper.DisplayContext getContext() {
    return context;
  }

  /**
   * Job ID.
   */
  public String getJobId() {
    return context.getName();
  }

  /**
   * Job name.
   */
  public String getJobName() {
    return getDisplayValue(MetricEnum.ACTIVITY_NAME.getUniqueMetricId());
  }
  /**
   * Job type.
   */
  public String getJobType() {
    return getDisplayValue(MetricEnum.ACTIVITY_TYPE.getUniqueMetricId());
  }

  /**
   * Returns the displayed value for this model's context and a metric ID.
   *
   * @param metricId The metric ID.
   * @return The displayed value for this metric.
   */
  public String getDisplayValue(int metricId) {
    MetricColumn metricColumn = DISPLAY_COLUMNS.get(metricId);
    return metricColumn.getDisplayValue(context);
  }

  public String getDisplayName(int metricId) {
    MetricColumn metricColumn = DISPLAY_COLUMNS.get(metricId);
    return metricColumn.getDisplayName();
  }

  public String getDisplayValue(Column c) {
    return c.getDisplayValue(context);
  }

  /**
   * Returns all the column categories and the columns in that category.
   */
  public Map<String, List<Column>> getAllColumnsByCategory() {
    return ContextTableModel.getAllColumns(CMONSchema.MetricContextEnum.ACTIVITY);
  }

  /**
   * Linked map keeps insertion order, so the details link is listed before the configuration link.
   */
  public Map<String, String> getJobUrls(String jobtrackerBaseUrl) {
    Map<String, String> jobUrls = Maps.newLinkedHashMap();
    jobUrls.put(
        I18n.t("label.jobDetails"),
        MapReduceServiceHandler.getJobDetailsUrl(jobtrackerBaseUrl, getJobId()));
    jobUrls.put(
        I18n.t("label.jobConfiguration"),
        MapReduceServiceHandler.getJobConfigurationUrl(jobtrackerBaseUrl, getJobId()));
    return jobUrls;
  }

  /**
   * Unknown status text gives IllegalArgumentException, and a missing column or value gives
   * NullPointerException; both count as not completed.
   */
  public boolean isJobCompleted() {
    MetricColumn metricColumn = DISPLAY_COLUMNS.get(MetricEnum.ACTIVITY_STATUS.getUniqueMetricId());
    try {
      ActivityStatus status = ActivityStatus.valueOf(metricColumn.getDisplayValue(context).toString());
      return status.isCompleted();
    } catch (IllegalArgumentException e) {
      return false;
    } catch (NullPointerException e) {
      return false;
    }
  }

  public long getServiceId() {
    return serviceId;
  }

  /**
   * @param service Service the activity is associated with.
   * @return The breadcrumbs to the activity detail page.
   */
  public List<Link> getBreadcrumbs(DbService service) {
    List<Link> ret = Lists.newLinkedList();
    String title = I18n.t("label.activities") + " : " + service.getDisplayName();
    ret.add(new Link(title,
        CmfPath.Monitor.getActivitiesUrl(service.getId().longValue())));

    // Add in the parent info for applications.
    if (getParentId() != null) {
      ret.add(new Link(getParentId(),
          CmfPath.toJobPage(CmfPath.Type.DEFAULT, service, getParentId())));
    }
    return ret;
  }
}
