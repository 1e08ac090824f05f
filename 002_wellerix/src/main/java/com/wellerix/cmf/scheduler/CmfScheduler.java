package com.wellerix.cmf.scheduler;

import com.wellerix.cmf.model.DbCommandSchedule;
import com.wellerix.server.cmf.OperationsManager;

import java.util.Date;

import javax.persistence.EntityManagerFactory;

/**
 * CMF's internal scheduler interface used to manage the lifecycle of schedules. An implementation of this interface
 * will manage the lifecycle of a static number of schedules, starting, stopping or updating them as necessary.
 */
public interface CmfScheduler {

  /**
   * Starts the scheduler implementation.
   *
   * @param om operations manager that can be used to execute CMF commands
   * @param emf entity manager factory used to access the CMF database
   */
  void start(OperationsManager om, EntityManagerFactory emf);

  /**
   * Shuts down the scheduler implementation.
   */
  void shutDown();

  /**
   * Adds a job for the provided schedule. If a job already exists for the provided schedule this method does nothing
   * and returns false.
   *
   * @param schedule the command schedule
   * @return true if a job was created; false otherwise if a job already exists for this schedule
   */
  boolean addJob(DbCommandSchedule schedule);

  /**
   * Removes a job for the provided schedule instance. If no job exists for the provided schedule this method does
   * nothing and returns false.
   *
   * @param schedule the command schedule
   * @return true if a job was removed; false otherwise if a job could not be found for the given schedule
   */
  boolean removeJob(DbCommandSchedule schedule);

  /**
   * Validates the updates on the provided command schedule against the supplied original
   * value, throwing a runtime exception if invalid edits are detected.
   * This method also sets the default values for the schedule being INSERTED or UPDATED.
   */
  void validateAndInitScheduleState(DbCommandSchedule schedule, DbCommandSchedule oldSchedule);

  /**
   * Updates the job associated with a command schedule instance. If the job already exists it is removed and
   * replaced with a new cron trigger. False will be returned when an update is attempted on a job that does not
   * exist.
   *
   * @param schedule the command schedule
   * @return true if the job was updated; false if the job could not be found
   */
  boolean updateJob(DbCommandSchedule schedule);

  /**
   * Given the provided schedule and the current time, returns the next time that the schedule's cron jobs
   * should fire.  Returned value could be null in case there is no subsequent
   * firing time.
   */
  Date getNextFireTime(DbCommandSchedule schedule);
}
