/*
 * Read-only view of one task attempt, wrapping its monitoring display context together with the
 * job and attempt ids. A static map built once from the task table columns resolves metric ids to
 * MetricColumn objects, and these format values from the context. The model also reads the host
 * and completion status from metrics, and it builds breadcrumbs back to the activity list and the
 * job page.
 */
package com.wellerix.server.web.cmon;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmon.CMONSchema;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.NozzleIPCWrapper;
import com.wellerix.cmon.display.Column;
import com.wellerix.cmon.display.MetricColumn;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Link;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

public class AttemptSummaryModel {

  private final NozzleIPCWrapper.DisplayContext context;
  private final String jobId;
  private final String attemptId;

  /**
   * Keyed by metric id; ImmutableMap.Builder.build throws IllegalArgumentException on a duplicate
   * key, so two task columns that share a metric id make class initialization fail.
   */
  private static final Map<Integer, MetricColumn> DISPLAY_COLUMNS;

  static {
    ImmutableMap.Builder<Integer, MetricColumn> x = ImmutableMap.builder();
    for (List<Column> cols : ContextTableModel.taskTableColumns.values()) {
      for (Column c : cols) {
        if (c instanceof MetricColumn) {
          MetricColumn mc = (MetricColumn)c;
          x.put(mc.getMetricSelector().getMetricID(), mc);
        }
      }
    }
    DISPLAY_COLUMNS = x.build();
  }

  public AttemptSummaryModel(String jobId, String attemptId,
      NozzleIPCWrapper.DisplayContext context) {
    this.jobId = jobId;
    this.attemptId = attemptId;
    this.context = context;
    // Rejects a context whose name is not attemptId with IllegalStateException; a null context
    // name throws NullPointerException instead.
    Preconditions.checkState(context.getName().equals(attemptId));
  }

  public NozzleIPCWrapper.DisplayContext getContext() {
    return context;
  }

  /**
   * A metric id that is not among the task table columns makes get return null, and the next line
   * then throws NullPointerException.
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

  public Map<String, List<Column>> getAllColumnsByCategory() {
    return ContextTableModel.getAllColumns(CMONSchema.MetricContextEnum.ATTEMPT);
  }

  public String getAttemptId() {
    return attemptId;
  }

  /**
   * String form of the HOST metric value; AttemptController uses it to look up the DbHost.
   */
  public String getHost() {
    return context.getMetric(MetricEnum.HOST.getUniqueMetricId()).getValue()
        .toString();
  }

  public String getJobId() {
    return jobId;
  }

  /**
   * The display text must match an AttemptStatus constant name exactly; an unknown name
   * (IllegalArgumentException) or a missing column or value (NullPointerException) yields false
   * instead of an error.
   */
  public boolean isAttemptCompleted() {
    MetricColumn metricColumn = DISPLAY_COLUMNS.get(MetricEnum.ATTEMPT_STATUS
        .getUniqueMetricId());
    
    try {
      CMONSchema.AttemptStatus status = CMONSchema.AttemptStatus.valueOf(metricColumn
          .getDisplayValue(context).toString());
      return status.isCompleted();
    } catch (IllegalArgumentException e) {
      return false;
    } catch (NullPointerException e) {
      return false;
    }
  }

  /**
   * The linked list keeps crumb order: first the service's activity list, then the job page, which
   * is added only when a job id is set.
   */
  public List<Link> getBreadcrumbs(DbService service) {
    List<Link> ret = Lists.newLinkedList();
    
    // Add breadcrumbs to navigate back.
    String title = I18n.t("label.activities") + " : " + service.getDisplayName();
    ret.add(new Link(title, CmfPath.Monitor.getActivitiesUrl(service.getId())));
    if (getJobId() != null) {
      ret.add(new Link(getJobId(), CmfPath.toJobPage(CmfPath.Type.DEFAULT,
          service, getJobId())));
    }
    return ret;
  }
}
