package com.wellerix.cmf.scheduler;

import com.wellerix.cmf.model.DbCommandSchedule;
import com.wellerix.cmf.persist.CmfEntityManager;

import java.util.Date;

/**
 * Manages the lifecycle of command schedule records, namely managing the cron trigger state associated with such
 * persisted command schedules.
 */
public interface ScheduleManager {
  /**
   * Given the provided schedule and the current time, returns the next time that the schedule's cron jobs
   * should fire.  Returned value could be null in case there is no subsequent
   * firing time.
   */
  Date getNextFireTime(DbCommandSchedule schedule);

  /**
   * Adds a schedule to given {@code em}, as well as creates a quartz scheduler job for
   * the {@code schedule} when the data can be committed. The insert to CMF database, as well as quartz job creation is
   * done atomically using {@link CmfEntityManager#addCompensatingAction(Runnable,Runnable)}. Job creation is only
   * attempted if the DB transaction commits, and is "undone" if it rolls back. Please note that currently failure
   * to rollback a quartz job on DB rollback does not throw an error, except logging it.
   *
   * @param em em that holds the CMF database connection;
   * @param schedule schedule to be added.
   */
  void addCommandSchedule(CmfEntityManager em, DbCommandSchedule schedule);

  /**
   * Finds and validates the updates on the provided command schedule against the supplied original value, throwing
   * a runtime exception if invalid edits are detected. Edits made to the quartz job are done so atomically with DB
   * edits using {@link CmfEntityManager#addCompensatingAction(Runnable, Runnable)}. The job edit is only attempted if
   * the DB transaction commits and is "undone" if it rolls back. Please note that currently failure to rollback a
   * quartz job on DB rollback does not throw an error, except logging it.
   *
   * @param em em that holds the CMF database connection;
   * @param updatedSchedule schedule to be updated.
   * @param originalSchedule original value of the schedule to be used, as well as validate against.
   */
  void updateCommandSchedule(CmfEntityManager em, DbCommandSchedule updatedSchedule,
      DbCommandSchedule originalSchedule);

  /**
   * Removes the {@code schedule} from given {@code em} as well as from quartz scheduler,
   * whenever the data can be committed. The delete from CMF database is done atomically using
   * {@link CmfEntityManager#addCompensatingAction(Runnable, Runnable)}. Schedule manager
   * only attempts to remove the quartz job if the DB transaction commits, and undone if it rolls back. If we can't
   * add it back while rolling back, we throw an exception that may need manual intervention by the admin.
   *
   * @param em em that holds the CMF database connection;
   * @param schedule to be removed.
   */
  void removeCommandSchedule(CmfEntityManager em, DbCommandSchedule schedule);
}
