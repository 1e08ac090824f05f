package com.wellerix.cmf.command;

import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.CommandSchedule;
import com.wellerix.cmf.service.config.ParamSpec;

import java.util.Set;

import org.joda.time.Instant;

/**
 * An interface for commands that may be scheduled, and need to be
 * able to determine when they need to be run.
 */
public interface CommandScheduler {
  /**
   * @return a set of parameter specs to ensure are tracked
   */
  Set<ParamSpec<?>> getParamsToTrack();

  /**
   * @return the schedule defined for the command.  This will most often be
   * from the cluster or service configs.
   */
  CommandSchedule getCommandSchedule(CmfEntityManager em);

  /**
   * @return the latest known start time for the command
   */
  Instant getCommandStartTime(CmfEntityManager em);

  /**
   * @return the computed commands args if and only if we are ready to trigger
   * this command (i.e. based on the current time)
   */
  CmdArgs getCmdArgs(CmfEntityManager em);

  /**
   * Update the start time of the command.
   */
  void setCommandStartTime(CmfEntityManager em);
}
