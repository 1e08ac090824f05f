/*
 * Serves two monitoring pages built from counts of task attempts per TaskTracker. Request
 * parameters bind into Parameters, whose optional CannedQuery picks the X and Y metrics and the
 * task type, and whose metric ranges limit which attempts are counted. Each handler turns on query
 * tracing from the session, opens a read-only CmfEntityManager, builds a TaskTrackerTableModel
 * while it is open, logs the trace when tracing is on, and closes the manager in a finally block.
 * The distribution page first checks detail access for the activity and adds a 10 by 10 heat map
 * for the same canned query.
 */
package com.wellerix.server.web.cmon;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmon.CMONSchema;
import com.wellerix.cmon.MetricSchema.TaskType;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MgmtServiceLocatorException;
import com.wellerix.cmon.NozzleIPCWrapper;
import com.wellerix.cmon.NozzleIPCWrapper.DisplayContext;
import com.wellerix.cmon.NozzleIPCWrapper.DisplayHeatMap;
import com.wellerix.cmon.firehose.MetricSelector;
import com.wellerix.cmon.firehose.nozzle.AvroMetricRange;
import com.wellerix.server.web.cmon.include.TaskTrackerTable;
import com.wellerix.server.web.common.JamonModelAndView;
import com.wellerix.server.web.common.TimeControlModel;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.jamon.Renderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/*")
public class TaskTrackerTableController extends BaseCmonController {
  public static final Logger LOG = LoggerFactory.getLogger(TaskTrackerTableController.class);
  /**
   * Spring-friendly class used for request parameters.
   */
  public static class Parameters {
    /**
     * Range for one metric axis. The defaults are Double.MIN_VALUE, the smallest positive double
     * and not the most negative one, and Double.MAX_VALUE.
     * TaskTrackerTableModel.isXRangeEverything and isYRangeEverything test for exactly these
     * values to mean that no limit was set.
     */
    public static class MetricRangeParameters {
      private double start = Double.MIN_VALUE;
      private double end = Double.MAX_VALUE;

      public double getStart() {
        return start;
      }

      public void setStart(double start) {
        this.start = start;
      }

      public double getEnd() {
        return end;
      }

      public void setEnd(double end) {
        this.end = end;
      }

      /**
       * Copies both bounds into a new Avro range and tags it with the metric's unique id, so one
       * parameter object can describe whichever metric the canned query puts on this axis.
       */
      public AvroMetricRange toAvroMetricRange(MetricEnum metric) {
        AvroMetricRange metricRange = new AvroMetricRange();
        metricRange.setStart(start);
        metricRange.setEnd(end);
        metricRange.setMetric(metric.getUniqueMetricId());
        return metricRange;
      }
    }

    /**
     * getDistribution overwrites this with the path activityId, so a request value has no effect
     * there.
     */
    private String activityName;
    private MetricRangeParameters xRange = new MetricRangeParameters();
    private MetricRangeParameters yRange = new MetricRangeParameters();
    /**
     * Stays null when the request has no query parameter, and TaskTrackerTableModel then uses
     * duration on both axes over the unlimited range.
     */
    private CannedQuery query;

    public String getActivityName() {
      return activityName;
    }

    public void setActivityName(String activityName) {
      this.activityName = activityName;
    }

    public MetricRangeParameters getxRange() {
      return xRange;
    }

    public void setxRange(MetricRangeParameters xRange) {
      this.xRange = xRange;
    }

    public MetricRangeParameters getyRange() {
      return yRange;
    }

    public void setyRange(MetricRangeParameters yRange) {
      this.yRange = yRange;
    }

    public CannedQuery getQuery() {
      return query;
    }

    public void setQuery(CannedQuery query) {
      this.query = query;
    }
  }

  @RequestMapping("monitor/taskTrackerTable")
  public ModelAndView taskTrackerTable(HttpSession session,
                                       Parameters tttParameters)
      throws IOException, MgmtServiceLocatorException {
    // Set first, so that the nozzle calls below are traced when the session asks for tracing.
    NozzleIPCWrapper.setQueryTracingEnabled(session);
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      // The constructor runs the nozzle count query and the role lookup at once, so every database
      // read happens inside the read-only transaction and before close.
      TaskTrackerTableModel model = new TaskTrackerTableModel(getActivityMonitoringNozzleIPCWrapper(), cmfEM,
          tttParameters);
      if (NozzleIPCWrapper.getQueryTracingEnabled()) {
        LOG.info(NozzleIPCWrapper.TRACE_COLLECTOR.toPrettyString());
      }
      Renderer view = new TaskTrackerTable().makeRenderer(model);
      return JamonModelAndView.of(view);
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Each constant passes its Y metric first, then its X metric, then the task type.
   * MAP_INPUT_RECORDS_V_DURATION therefore plots map input records on Y against duration on X, for
   * map tasks only.
   */
  public enum CannedQuery {
    MAP_INPUT_RECORDS_V_DURATION(
        MetricEnum.MAP_INPUT_RECORDS, MetricEnum.DURATION, TaskType.MAP),
    MAP_OUTPUT_RECORDS_V_DURATION(
        MetricEnum.MAP_OUTPUT_RECORDS, MetricEnum.DURATION, TaskType.MAP),
    MAP_INPUT_BYTES_V_DURATION(
        MetricEnum.MAP_INPUT_BYTES, MetricEnum.DURATION, TaskType.MAP),
    MAP_OUTPUT_BYTES_V_DURATION(
        MetricEnum.MAP_OUTPUT_BYTES, MetricEnum.DURATION, TaskType.MAP),
    MAP_TOTAL_CPU_USER_V_DURATION(
        MetricEnum.TOTAL_CPU_USER, MetricEnum.DURATION, TaskType.MAP),
    REDUCE_INPUT_RECORDS_V_DURATION(
        MetricEnum.REDUCE_INPUT_RECORDS, MetricEnum.DURATION, TaskType.REDUCE),
    REDUCE_OUTPUT_RECORDS_V_DURATION(
        MetricEnum.REDUCE_OUTPUT_RECORDS, MetricEnum.DURATION, TaskType.REDUCE),
    REDUCE_TOTAL_CPU_USER_V_DURATION(
        MetricEnum.TOTAL_CPU_USER, MetricEnum.DURATION, TaskType.REDUCE);

    private final MetricEnum y;
    private final MetricEnum x;
    private final TaskType taskType;

    private CannedQuery(MetricEnum y, MetricEnum x, TaskType taskType) {
      this.y = y;
      this.x = x;
      this.taskType = taskType;
    }

    public MetricEnum getXMetric() {
      return x;
    }

    public MetricEnum getYMetric() {
      return y;
    }

    public String getYMetricName() {
      return CMONSchema.getSingleton().getMetricInfo(getYMetric()).getName();
    }

    public String getXMetricName() {
      return CMONSchema.getSingleton().getMetricInfo(getXMetric()).getName();
    }

    public TaskType getTaskType() {
      return taskType;
    }
  }

  /**
   * The query request parameter is bound twice: into the query argument, which defaults to
   * MAP_INPUT_RECORDS_V_DURATION, and by name into Parameters.query, which has no default. With no
   * query parameter, the heat map uses the default constant while the table model sees null and
   * falls back to its duration-only ranges.
   */
  @RequestMapping(
        value="services/{serviceId}/activities/{activityId}/distribution",
        method=RequestMethod.GET)
  public ModelAndView getDistribution(HttpSession session,
      @PathVariable long serviceId,
      @PathVariable String activityId,
      Parameters tttParameters,
      @RequestParam(value="query", required=false, defaultValue="MAP_INPUT_RECORDS_V_DURATION") CannedQuery query)
        throws IOException, MgmtServiceLocatorException {
    NozzleIPCWrapper.setQueryTracingEnabled(session);

    // check detail (do this before opening transaction)
    DisplayContext context = getActivityMonitoringNozzleIPCWrapper().getActivityById(activityId);
    jobDetailGatekeeper.checkDetailAllowed(context);
    // Built from the context that was fetched outside the transaction. The job id it exposes
    // drives the heat map query below.
    JobSummaryModel jobSummaryModel = new JobSummaryModel(serviceId, context);

    // restrict the table to this activity
    tttParameters.setActivityName(activityId);

    // open transaction
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      // Resolves the path serviceId while the transaction is open; the breadcrumbs and the page
      // renderer both use the result.
      DbService service = validateService(cmfEM, serviceId);
      TaskTrackerTableModel tableModel = new TaskTrackerTableModel(
          getActivityMonitoringNozzleIPCWrapper(), cmfEM, tttParameters);
      TaskDistributionModel model = new TaskDistributionModel(jobSummaryModel,
          tableModel, query);
      TimeControlModel timeControlModel = new TimeControlModel(session, TimeControlModel.Mode.READONLY);
      timeControlModel.setShowRange(true);
      if (NozzleIPCWrapper.getQueryTracingEnabled()) {
        LOG.info(NozzleIPCWrapper.TRACE_COLLECTOR.toPrettyString());
      }

      TaskDistribution page = new TaskDistribution();
      page.setTimeControlModel(timeControlModel);
      page.setBreadcrumbs(jobSummaryModel.getBreadcrumbs(service));
      // Asks for 10 buckets on each axis. getHeatMapModel checks detail access a second time, this
      // time by job id.
      HeatmapModel heatmapModel = getHeatMapModel(session, model.getJobSummaryModel().getJobId(), query, 10, 10);
      List<String> rowLabels = heatmapModel.getRowLabels();
      List<String> columnLabels = heatmapModel.getColumnLabels();
      int maximum = heatmapModel.getMaximumValue();
      // Passes every CannedQuery value along with the selected one, plus the heat map model, its
      // row and column labels and its maximum cell value.
      return JamonModelAndView.of(page.makeRenderer(service,
          jobSummaryModel, model, CannedQuery.values(), query, heatmapModel, rowLabels, columnLabels,
          maximum));
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Fetches a heat map of task attempts for one id, bucketed by the query's X and Y metrics and
   * filtered to its task type, and wraps the result in a HeatmapModel.
   */
  private HeatmapModel getHeatMapModel(HttpSession session, String id,
      CannedQuery query, int xNum, int yNum) throws IOException, MgmtServiceLocatorException {
    NozzleIPCWrapper.setQueryTracingEnabled(session);
    jobDetailGatekeeper.checkDetailAllowed(id);
    // Non-positive bucket counts fall back to 10: an xNum of 0 or -3 becomes 10, and positive
    // values pass through unchanged.
    xNum = xNum <= 0 ? 10 : xNum;
    yNum = yNum <= 0 ? 10 : yNum;
    DisplayHeatMap heatMap =
      getActivityMonitoringNozzleIPCWrapper().getHeatMapData(id, null,
          new MetricSelector(query.getXMetric().getUniqueMetricId()),
          new MetricSelector(query.getYMetric().getUniqueMetricId()),
          xNum, yNum, NozzleIPCWrapper.taskTypeToFilter(query.getTaskType()));

    HeatmapModel heatmapModel = new HeatmapModel(heatMap, id);
    if (NozzleIPCWrapper.getQueryTracingEnabled()) {
      LOG.info(NozzleIPCWrapper.TRACE_COLLECTOR.toPrettyString());
    }
    return heatmapModel;
  }
}
