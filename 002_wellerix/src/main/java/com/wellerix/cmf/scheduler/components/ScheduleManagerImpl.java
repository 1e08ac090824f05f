/*
 * Keeps the stored command schedules and the CmfScheduler in step. On construction it offers each
 * stored schedule to the scheduler and registers a deletion listener. The add, update and remove
 * methods validate the schedule, then write the change and an audit record through the caller's
 * CmfEntityManager. They touch the scheduler only in a post-commit handler, so the in-memory jobs
 * only reflect committed changes. Next-fire queries go straight to the scheduler.
 */
package com.wellerix.cmf.scheduler.components;

import com.wellerix.cmf.model.DbAudit;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbCommandSchedule;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DbAuditDao;
import com.wellerix.cmf.scheduler.CmfScheduler;
import com.wellerix.cmf.scheduler.ScheduleManager;
import com.wellerix.server.cmf.OperationsManager;
import com.google.common.base.Preconditions;

import java.util.Date;
import java.util.List;

import javax.persistence.EntityManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Provides implementation of methods to manipulate a command schedule entry.
 *
 * This uses the persistence layer and the {@link OperationsManager} to access
 * the logged-in user for auditing. It also wraps a {@link CmfScheduler} so
 * that it can add or remove entries from the scheduler after the changes are
 * committed.
 */
@Component
public class ScheduleManagerImpl implements ScheduleManager {
  private static final Logger LOG = LoggerFactory.getLogger(ScheduleManager.class);

  private final CmfScheduler scheduler;
  private final OperationsManager om;

  @Autowired
  public ScheduleManagerImpl(final OperationsManager om,
      EntityManagerFactory emf, final CmfScheduler scheduler) {
    Preconditions.checkNotNull(om);
    Preconditions.checkNotNull(emf);
    Preconditions.checkNotNull(scheduler);
    this.om = om;
    this.scheduler = scheduler;
    // Existing schedules are loaded before the deletion listener is registered.
    loadExistingSchedules(emf);
    // Any schedule deletion reported by OperationsManager drops its job; Quartz deleteJob just
    // returns false when no job exists for that key.
    om.addCmdScheduleDelListener(new OperationsManager.CmdScheduleDelListener() {
      @Override
      public void onCmdScheduleDeletion(DbCommandSchedule schedule) {
        scheduler.removeJob(schedule);
      }
    });
  }

  /**
   * Add existing schedules to the scheduler.
   */
  private void loadExistingSchedules(EntityManagerFactory emf) {
    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      // A rollback-only transaction is enough for reading; the finally block closes it even when
      // the query fails.
      em.beginForRollbackAndReadonly();
      for (DbCommandSchedule sch : em.findAllCommandSchedules()) {
        // We continue if we face a problem in scheduling a particular
        // schedule.
        try {
          // addJob returns false without scheduling for paused schedules or ones with no future
          // fire time, and throws for invalid or duplicate ones; a throw is logged here so one bad
          // row does not stop startup.
          scheduler.addJob(sch);
        } catch (RuntimeException e) {
          LOG.error(String.format("Scheduling for command schedule (%d) " +
              "failed", sch.getId()), e);
        }
      }
    } finally {
      em.close();
    }
  }

  @Override
  public void addCommandSchedule(final CmfEntityManager em, final DbCommandSchedule schedule) {
    Preconditions.checkArgument(schedule != null);
    // Must run before persistEntity: it requires a null ID, sets version 0 and a fire-after time
    // one millisecond before now, while addJob later needs the ID that persisting assigns.
    scheduler.validateAndInitScheduleState(schedule, null);
    em.persistEntity(schedule);
    DbAudit audit = DbAuditDao.auditCreated(om.getLoggedInUser(em),
        om.getLoggedInUserIP(), schedule);
    em.persistAudit(audit);
    // Deferring to post-commit means a rolled-back transaction leaves no job behind.
    em.addPostCommitHandler(new CmfEntityManager.CmfEMEventHandler() {
      @Override
      public void handleCmfEmEvent(CmfEntityManager cmfEM) {
        scheduler.addJob(schedule);
      }
    });
  }

  @Override
  public void updateCommandSchedule(CmfEntityManager em, final DbCommandSchedule scheduleInDb,
                                    DbCommandSchedule newSchedule) {
    Preconditions.checkArgument(scheduleInDb != null);
    Preconditions.checkArgument(newSchedule != null);
    // Sets version to the stored version plus one, and either keeps the stored fire-after time or
    // resets it to just before now, depending on which fields changed.
    scheduler.validateAndInitScheduleState(newSchedule, scheduleInDb);
    // Copy the new schedule details into the database copy, which is then
    // used to update the scheduler.
    scheduleInDb.copy(newSchedule);
    DbAudit audit = DbAuditDao.auditUpdated(om.getLoggedInUser(em),
        om.getLoggedInUserIP(), scheduleInDb);
    em.persistAudit(audit);
    em.addPostCommitHandler(new CmfEntityManager.CmfEMEventHandler() {
      @Override
      public void handleCmfEmEvent(CmfEntityManager cmfEM) {
        // updateJob deletes and re-adds the job, so a schedule that is now paused ends up with no
        // job.
        scheduler.updateJob(scheduleInDb);
      }
    });
  }

  @Override
  public void removeCommandSchedule(CmfEntityManager em,
                                    final DbCommandSchedule schedule) {
    Preconditions.checkArgument(schedule != null);
    Preconditions.checkArgument(schedule.getId() != null && schedule.getId() > 0);
    // Nullify command reference schedules before deleting.
    List<DbCommand> cmds =
        em.findCommandsBySchedule(schedule);
    for (DbCommand cmd : cmds) {
      cmd.setSchedule(null);
    }
    em.deleteCommandSchedule(schedule);
    DbAudit audit = DbAuditDao.auditDeleted(om.getLoggedInUser(em),
        om.getLoggedInUserIP(), schedule);
    em.persistAudit(audit);
    em.addPostCommitHandler(new CmfEntityManager.CmfEMEventHandler() {
      @Override
      public void handleCmfEmEvent(CmfEntityManager cmfEM) {
        // The job stays live until the deletion actually commits.
        scheduler.removeJob(schedule);
      }
    });
  }

  @Override
  public Date getNextFireTime(DbCommandSchedule schedule) {
    // Null when the schedule has no job, such as a paused or finished one.
    return scheduler.getNextFireTime(schedule);
  }
}
