package com.wellerix.cmf.scheduler.components;

import static org.junit.Assert.assertEquals;
import static org.mockito.Matchers.same;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.reset;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyZeroInteractions;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommandSchedule;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.scheduler.CmfScheduler;
import com.wellerix.cmf.scheduler.ScheduleManager;
import com.wellerix.cmf.scheduler.SchedulerTestUtils;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.VersionChangeException;

import java.util.List;

import org.joda.time.Instant;
import org.junit.After;
import org.junit.Test;

/**
 * Exercises ScheduleManagerImpl against a mocked CmfScheduler, checking that job calls happen only
 * after the surrounding transaction ends.
 */
public class ScheduleManagerImplTest extends BaseTest {

  @After
  public void delete() {
    cleanDatabase();
    // Clear the schedule hooks to avoid interference between tests.
    om.clearCmdScheduleDelListeners();

    // Quartz schedulers outlive a single test, so they are removed here along with the database
    // rows.
    SchedulerTestUtils.deleteAllQuartzSchedulers();
  }

  @Test
  public void testAddUpdateRemoveCommandSchedule() {
    final CmfScheduler scheduler = mock(CmfScheduler.class);

    final ScheduleManager mgr = new ScheduleManagerImpl(om, emf, scheduler);

    final DbCommandSchedule schedule =
        new DbCommandSchedule("cmd1");
    schedule.setStartTime(Instant.now());

    // Clears any interactions recorded before this step, so each verify below counts only calls
    // made in this phase.
    reset(scheduler);
    // An added schedule should appear in the database and with the
    // scheduler
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        assertEquals(0, em.findAllCommandSchedules().size());
        mgr.addCommandSchedule(em, schedule);

        List<DbCommandSchedule> schedules = em.findAllCommandSchedules();
        assertEquals(1, schedules.size());
        assertEquals(schedule, schedules.get(0));

        assertAudit(em.findAllAudits(),
            "Created schedule " + schedule.getId() +
            " for command cmd1");

        // We get the new schedule and pass in its predecessor, which is null
        verify(scheduler).
            validateAndInitScheduleState(schedule, null);
        // Inside the transaction the job must not be added yet; the check after runInTransaction
        // returns proves the call was deferred.
        verify(scheduler, never()).addJob(schedule);
      }
    });

    // Adding the schedule should trigger the scheduler call, but it must be done
    // so outside of the transaction
    verify(scheduler).addJob(schedule);

    reset(scheduler);
    // The updated schedule should appear in the database
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCommandSchedule schedule2 =
          em.findCommandSchedule(schedule.getId());
        DbCommandSchedule updatedSchedule =
          new DbCommandSchedule(schedule2.getCommandName());
        // updatedSchedule starts as a copy of the stored row, so the only difference is the
        // arguments set below.
        updatedSchedule.copy(schedule2);
        // Make a clear update to the schedule
        updatedSchedule.setCommandArguments("some args");

        mgr.updateCommandSchedule(em, schedule2, updatedSchedule);
        // After the update the stored entity holds the new values, so it compares equal to
        // updatedSchedule.
        assertEquals(updatedSchedule, schedule2);

        assertAudit(em.findAllAudits(),
            "Updated schedule " + schedule.getId() +
            " for command cmd1");

        verify(scheduler)
            .validateAndInitScheduleState(
                same(updatedSchedule), same(schedule2));
        // As with adding, the job update is deferred until the transaction ends.
        verify(scheduler, never()).updateJob(schedule2);
      }
    });

    // Updating a schedule should result in a quartz job trigger update
    schedule.setCommandArguments("some args");
    // The local schedule gets the same arguments first, so it compares equal to the persisted copy
    // the scheduler was given.
    verify(scheduler).updateJob(schedule);


    reset(scheduler);
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        // removedSchedule has the same id as updatedSchedule
        // i.e. the latest copy of the schedule.
        DbCommandSchedule removedSchedule =
          em.findCommandSchedule(schedule.getId());

        mgr.removeCommandSchedule(em, removedSchedule);
        assertEquals(0, em.findAllCommandSchedules().size());

        assertAudit(em.findAllAudits(),
            "Deleted schedule " + schedule.getId() +
            " for command cmd1");

        // Removal must not touch the scheduler at all while the transaction is still open.
        verifyZeroInteractions(scheduler);
        verify(scheduler, never()).removeJob(removedSchedule);
      }
    });
    // A successful deletion should result in a call to remove the job
    // once the transaction is over
    verify(scheduler).removeJob(schedule);
  }

  @Test
  public void testCommandScheduleDeletion() {
    final CmfScheduler scheduler = mock(CmfScheduler.class);
    final ScheduleManager mgr = new ScheduleManagerImpl(om, emf, scheduler);

    final DbCommandSchedule cs =
        new DbCommandSchedule("cluster");
    cs.setStartTime(Instant.now());

    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCluster c1;
        try {
          // The checked VersionChangeException is rethrown unchecked because run() cannot declare
          // it.
          c1 = om.createCluster(em, "c1", 3L);
        } catch (VersionChangeException e) {
          throw new IllegalStateException(e);
        }
        cs.setCluster(c1);
        mgr.addCommandSchedule(em, cs);
      }
    });

    // Forgets the addJob call from the setup transaction, so only the removal is checked below.
    reset(scheduler);
    // Former schedule should have have its schedule removed
    // from quartz
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        // Cluster will implicitly remove the command schedule
        om.deleteCluster(em, "c1");
        // Deleting the cluster cascades to its schedules, yet the Quartz job removal still waits
        // for the commit.
        verify(scheduler, never()).removeJob(cs);
      }
    });
    verify(scheduler).removeJob(cs);
  }
}
