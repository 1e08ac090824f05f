package com.wellerix.server.web.cmon;

import com.wellerix.cmon.FirehoseAttemptLogsModel;
import com.wellerix.server.web.cmon.include.LogTable;
import com.wellerix.server.web.common.JamonModelAndView;

import java.io.IOException;

import org.jamon.Renderer;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

/**
 * Controller that is used for accessing the log information related to a certain attempt.
 *
 */
@Controller
@RequestMapping(value = {"/*"})
public class TaskTrackerLogController {

  /**
   * Used to acquire the associated log information from a task tracker nozzle that has a certain attempt
   * currently running on it.
   *
   * @param taskTrackerHost host of the nozzle where the attempt is being run
   * @param taskTrackerPort port being used by the log firehose on the nozzle
   * @param attemptId id of the requested attempt
   * @return the log table view wrapped inside a ModelAndView object
   * @throws IOException
   */
  @RequestMapping(value = "attempts/{attemptId}/logs", method = RequestMethod.GET)
  public ModelAndView generateChart(@RequestParam String taskTrackerHost,
                                    @RequestParam int taskTrackerPort,
                                    @PathVariable String attemptId) throws IOException {

    FirehoseAttemptLogsModel logs = new FirehoseAttemptLogsModel(taskTrackerHost, taskTrackerPort, attemptId);
    Renderer cmonLogView = new LogTable().makeRenderer(logs);
    return JamonModelAndView.of(cmonLogView);
  }
}
