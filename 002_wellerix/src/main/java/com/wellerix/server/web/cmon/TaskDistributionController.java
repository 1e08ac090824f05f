package com.wellerix.server.web.cmon;

import com.wellerix.cmon.AttemptLogsModel;
import com.wellerix.cmon.BlankAttemptLogsModel;
import com.wellerix.cmon.FirehoseAttemptLogsModel;
import com.wellerix.cmon.MgmtServiceLocatorException;
import com.wellerix.cmon.NozzleIPCWrapper;
import com.wellerix.server.web.common.JamonModelAndView;
import com.wellerix.server.web.common.TimeControlModel;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

/**
 * Controller that handles requests sent to the taskDistribution page.
 *
 */
@Controller
@RequestMapping(value = {"/*"})
public class TaskDistributionController extends BaseCmonController {

  // SLF4J logger
  public static final Logger LOG = LoggerFactory.getLogger(TaskDistributionController.class);

  /**
   * Generates the page used for examining the relationship between various different statistics of the MR jobs tasks
   *
   * @param jobId Job Id
   * @return task distribution ModelAndView
   * @throws IOException
   */
  @RequestMapping(value = "jobs/{jobId}/distribution", method = RequestMethod.GET)
  public ModelAndView getDistribution(@PathVariable String jobId,
                                      TaskTrackerTableController.Parameters tttParameters,
                                      @RequestParam(value = "logHost", required = false) String logHost,
                                      @RequestParam(value = "logPort", required = false, defaultValue = "0") int logPort,
                                      @RequestParam(value = "attemptId", required = false) String attemptId,
                                      @RequestParam(value = "startTime", required = false) Long startTime,
                                      @RequestParam(value = "endTime", required = false) Long endTime)
      throws IOException, MgmtServiceLocatorException {
    
    //creating the job model
    NozzleIPCWrapper.DisplayContext context =
        getActivityMonitoringNozzleIPCWrapper().getActivityById(jobId);
    JobSummaryController.JobSummaryModel model = new JobSummaryController.JobSummaryModel(context);
    
    //creating the table model
    tttParameters.setActivityName(jobId);
    TaskTrackerTableModel tableModel = new TaskTrackerTableModel(tttParameters);
    
    //if we were given all the information need for the log firehose we use it
    //otherwise we 'send' it blank log information
    AttemptLogsModel logs;
    if (
      logHost != null &&
      attemptId != null &&
      logPort != 0
      ) {
      logs = new FirehoseAttemptLogsModel(logHost, logPort, attemptId);
    } else {
      logs = new BlankAttemptLogsModel();
    }
    
    //creating a read-only model for the time control
    TimeControlModel timeControlModel = new TimeControlModel(
      startTime,
      endTime,
      TimeControlModel.Mode.READONLY
    );
    
    return JamonModelAndView.of(new TaskDistribution().makeRenderer(
      timeControlModel,
      model,
      tableModel,
      logs
    ));
  }
}
