/*
 * Adds CMON reporting to the tracker's metrics instrumentation by forwarding its hooks to the
 * shared TaskTrackerCmonInstImpl singleton. The constructor hands the tracker to that singleton,
 * which starts the HTTP server. Each hook runs the parent's metrics first, then passes the event
 * on. Completion, timeout and failed-ping events cache the finished attempt, and launch events
 * enable live-task reads.
 */
package org.apache.hadoop.mapred;

import java.io.File;
import java.net.SocketException;
import java.net.UnknownHostException;

class TaskTrackerCmonInst extends TaskTrackerMetricsInst {

  public TaskTrackerCmonInst(TaskTracker t)
    throws UnknownHostException, SocketException {
    super(t);
    TaskTrackerCmonInstImpl.getInstance().initialize(t);
  }

  @Override
  public void completeTask(TaskAttemptID attempt) {
    super.completeTask(attempt);
    TaskTrackerCmonInstImpl.getInstance().cacheDoneTasks(attempt);
  }

  @Override
  public void timedoutTask(TaskAttemptID attempt) {
    super.timedoutTask(attempt);
    TaskTrackerCmonInstImpl.getInstance().cacheDoneTasks(attempt);
  }

  @Override
  public void taskFailedPing(TaskAttemptID attempt) {
    super.taskFailedPing(attempt);
    TaskTrackerCmonInstImpl.getInstance().cacheDoneTasks(attempt);
  }

  @Override
  public void reportTaskLaunch(TaskAttemptID t, File stdout, File stderr) {
    super.reportTaskLaunch(t, stdout, stderr);
    TaskTrackerCmonInstImpl.getInstance().reportTaskLaunch();
  }

}
