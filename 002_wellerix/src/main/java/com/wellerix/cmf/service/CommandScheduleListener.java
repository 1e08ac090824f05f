/*
 * Keeps the stored schedules for one command handler in line with that handler's configuration.
 * onConfigUpdate() acts only when a tracked parameter is among the changes: it deletes every
 * schedule stored under the handler's name and adds a freshly built one. initializeSchedule() does
 * the same at start-up, but leaves the stored schedules alone when one already matches.
 * buildSchedule() reads the choice, start time and arguments from the handler's scheduler, and
 * returns null, meaning no schedule, for NEVER or a missing start time.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.CommandHandler;
import com.wellerix.cmf.model.DbCommandSchedule;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.config.ConfigChange;
import com.wellerix.cmf.service.config.ConfigUpdateListener;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.enterprise.JsonUtil2;
import com.google.common.base.Preconditions;
import com.google.common.collect.Multimap;

import java.util.List;

import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandScheduleListener implements ConfigUpdateListener {

  private final ServiceDataProvider sdp;
  private final CommandHandler ch;

  private static final Logger LOG =
      LoggerFactory.getLogger(CommandScheduleListener.class);

  public CommandScheduleListener(CommandHandler ch, ServiceDataProvider sdp) {
    this.ch = ch;
    this.sdp = sdp;
    // Every method calls getCommandScheduler() again, so the handler must have a scheduler from
    // construction on.
    Preconditions.checkNotNull(ch.getCommandScheduler());
    LOG.info("Adding command schedule listener for " + ch.getName());
  }

  @Override
  public void onConfigUpdate(CmfEntityManager cmfEM,
      Multimap<ParamSpec<?>, ConfigChange> configChanges) {
    if (needToChangeSchedule(configChanges)) {
      LOG.info("Resetting schedule for " + ch.getName());
      // Deleting before adding leaves only the new schedule under this name, and a null result
      // leaves none, e.g. after switching to NEVER.
      deletePreviousSchedule(cmfEM);
      addNewSchedule(cmfEM, buildSchedule(cmfEM));
    }
  }

  private void deletePreviousSchedule(CmfEntityManager cmfEM) {
    // Removes every schedule stored under the handler's name, not just one.
    for (DbCommandSchedule sched :
            cmfEM.findCommandSchedulesByName(ch.getName())) {
      sdp.getScheduleManager().removeCommandSchedule(cmfEM, sched);
      LOG.info("Removed schedule " + sched);
    }
  }

  private void addNewSchedule(CmfEntityManager cmfEM, DbCommandSchedule sched) {
    if (sched != null) {
      sdp.getScheduleManager().addCommandSchedule(cmfEM, sched);
      LOG.info("Adding schedule - " + sched);
    }
  }

  private DbCommandSchedule buildSchedule(CmfEntityManager cmfEM) {
    CommandSchedule schedule = ch.getCommandScheduler().getCommandSchedule(cmfEM);
    if (schedule.equals(CommandSchedule.NEVER)) {
      LOG.info("Schedule set to never for " + ch.getName());
      return null;
    }
    Instant startTime = ch.getCommandScheduler().getCommandStartTime(cmfEM);
    if (startTime == null) {
      LOG.info("No start time for " + ch.getName());
      return null;
    }
    DbCommandSchedule sched = new DbCommandSchedule(ch.getName());
    // The arguments are stored as a JSON string.
    sched.setCommandArguments(JsonUtil2.valueAsString(
        ch.getCommandScheduler().getCmdArgs(cmfEM)));
    sched.setStartTime(startTime);
    // HOUR with an interval of 1 repeats every hour; NEVER has already returned null before this
    // point.
    sched.setRepeatInterval(schedule.getRepeatInterval());
    sched.setRepeatIntervalUnit(schedule.getRepeatIntervalUnit());
    return sched;
  }

  private boolean needToChangeSchedule(Multimap<ParamSpec<?>, ConfigChange> configChanges) {
    for (ParamSpec<?> ps :
          ch.getCommandScheduler().getParamsToTrack()) {
      // A change to any single tracked parameter triggers a reset; changes to other parameters are
      // ignored.
      if (configChanges.containsKey(ps)) {
        return true;
      }
    }
    return false;
  }

  public void initializeSchedule(CmfEntityManager cmfEM) {
    LOG.info("Initializing schedule for " + ch.getName());
    DbCommandSchedule schedule = buildSchedule(cmfEM);
    if (schedule != null) {

      List<DbCommandSchedule> schedules =
          cmfEM.findCommandSchedulesByName(ch.getName());
      for (DbCommandSchedule existingSchedule : schedules) {
        // If any stored schedule matches the one just built, all stored schedules are left
        // untouched.
        if (schedule.equalsIgnoreInternalState(existingSchedule)) {
          LOG.info("Nothing to do - schedule is correct for " + ch.getName());
          return;
        }
      }

      LOG.info("Replacing existing schedule for " + ch.getName());
      deletePreviousSchedule(cmfEM);
      addNewSchedule(cmfEM, schedule);

    } else {
      // Make sure no previous schedule.
      LOG.info("Deleting previous schedule for " + ch.getName());
      // A NEVER choice or a missing start time removes every stored schedule for this handler.
      deletePreviousSchedule(cmfEM);
    }
  }
}
