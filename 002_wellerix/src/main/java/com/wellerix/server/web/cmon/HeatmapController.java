package com.wellerix.server.web.cmon;

import com.wellerix.cmon.MgmtServiceLocatorException;
import com.wellerix.cmon.NozzleIPCWrapper;
import com.wellerix.cmon.CMONSchema;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.firehose.MetricSelector;
import com.wellerix.server.web.cmon.AnyChartXML.Heatmap;
import com.wellerix.server.web.common.JamonModelAndView;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

/**
 * Controller class for the Heatmap related requests.
 */
@Controller
@RequestMapping("/*")
public class HeatmapController extends BaseCmonController {

  public static final Logger LOG =
      LoggerFactory.getLogger(HeatmapController.class);

  /**
   * Model that represents what the template needs to render the
   * heatmap.
   */
  public static class HeatmapModel {

    private final NozzleIPCWrapper.DisplayHeatMap heatMap;
    private final MetricSchema.MetricInfo yMetric;
    private final MetricSchema.MetricInfo xMetric;
    private final String id;

    public HeatmapModel(NozzleIPCWrapper.DisplayHeatMap heatMap, String id) {
      this.heatMap = heatMap;
      // Metric info is resolved once at construction, so the template reads it without further
      // schema lookups.
      this.yMetric = SCHEMA.getMetricInfo(heatMap.getYMetricId());
      this.xMetric = SCHEMA.getMetricInfo(heatMap.getXMetricId());
      this.id = id;
    }

    /**
     * Returns the data to be plotted in the heat map, as a 2-D
     * list of counts.
     */
    public List<List<Integer>> getHeatMap() {
      return heatMap.getHeatMap();
    }

    /**
     * Returns the bounds on the x axis.
     */
    public List<Double> getXBounds() {
      return heatMap.getXBounds();
    }

    /**
     * Returns the bounds on the y axis.
     */
    public List<Double> getYBounds() {
      return heatMap.getYBounds();
    }

    /**
     * Returns the y metric (what is plotted on y axis).
     */
    public MetricSchema.MetricInfo getYMetric() {
      return yMetric;
    }

    /**
     * Returns the x metric (what is plotted on x axis).
     */
    public MetricSchema.MetricInfo getXMetric() {
      return xMetric;
    }

    /**
     * Getter.
     */
    public String getId() {
      return id;
    }
  }

  private static final MetricSchema SCHEMA = CMONSchema.getSingleton();

  private static final String PREFIX = "monitor/";

  /**
   * Handle for the job drill down heat map display.
   */
  @RequestMapping(value = PREFIX + "heatmapxml",
      method = RequestMethod.GET)
  public ModelAndView getHeatMapXML(HttpSession session,
      @RequestParam(required = true, value = "id") String id,
      @RequestParam(required = true, value = "query")
        TaskTrackerTableController.CannedQuery query,
      @RequestParam(required = false, value = "xNum", defaultValue = "10")
        int xNum,
      @RequestParam(required = false, value = "yNum", defaultValue = "10")
        int yNum)
      throws IOException, MgmtServiceLocatorException {

    NozzleIPCWrapper.setQueryTracingEnabled(session);

    // Checked before any nozzle query, so a job whose details are disallowed is rejected without
    // fetching data.
    jobDetailGatekeeper.checkDetailAllowed(id);

    // Zero or negative bucket counts fall back to 10, the same as the default when the parameter
    // is omitted.
    xNum = (xNum <= 0) ? 10 : xNum;
    yNum = (yNum <= 0) ? 10 : yNum;

    NozzleIPCWrapper.DisplayHeatMap heatMap = getActivityMonitoringNozzleIPCWrapper().
        getHeatMapData(id, null,
            new MetricSelector(query.getXMetric().id),
            new MetricSelector(query.getYMetric().id),
            xNum, yNum,
            NozzleIPCWrapper.taskTypeToFilter(query.getTaskType()));
    HeatmapModel heatmapModel = new HeatmapModel(heatMap, id);

    // Trace output is logged only when tracing was enabled for this session above.
    if (NozzleIPCWrapper.getQueryTracingEnabled()) {
      LOG.info(NozzleIPCWrapper.TRACE_COLLECTOR.toPrettyString());
    }

    return JamonModelAndView.of(new Heatmap()
        .makeRenderer(heatmapModel));
  }

}
