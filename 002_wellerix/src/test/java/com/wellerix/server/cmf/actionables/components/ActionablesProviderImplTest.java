package com.wellerix.server.cmf.actionables.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Matchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DatabaseExecutor;
import com.wellerix.cmf.persist.DatabaseInterceptor;
import com.wellerix.cmf.persist.DatabaseTask;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.components.ProcessStalenessInterceptor;
import com.wellerix.server.cmf.actionables.Actionable;
import com.wellerix.server.cmf.actionables.ActionableAggregator;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.runners.MockitoJUnitRunner;
import org.mockito.stubbing.Answer;

/**
 * Tests for ActionablesProviderImpl.
 */
@RunWith(MockitoJUnitRunner.class)
public class ActionablesProviderImplTest {

  /**
   * Each aggregator returns fixed lists, so the provider's combined result can be compared in
   * aggregator order.
   */
  @Mock private ServiceHandlerRegistry shr;
  @Mock private DatabaseExecutor databaseExecutor;
  @Mock private ProcessStalenessInterceptor processStalenessInterceptor;
  @Mock private ActionableAggregator actionableAggregator1;
  @Mock private ActionableAggregator actionableAggregator2;
  @Mock private Actionable actionable1a;
  @Mock private Actionable actionable1b;
  @Mock private Actionable actionable2;

  // Entity manager handed to the database tasks.
  private final CmfEntityManager cmfEntityManager = mock(CmfEntityManager.class);
  private ActionablesProviderImpl actionablesProvider;

  // Barriers used to synchronize the test with the background computation.
  private final CyclicBarrier preComputationBarrier = new CyclicBarrier(2);
  private final CyclicBarrier postComputationBarrier = new CyclicBarrier(2);

  @Before
  public void setup() throws Exception {
    actionablesProvider = new ActionablesProviderImpl(
        shr, processStalenessInterceptor, databaseExecutor,
        ImmutableList.of(actionableAggregator1, actionableAggregator2));

    // These two barriers let the test control the background computation of actionables.
    // preComputationBarrier holds the computation before it starts.
    // postComputationBarrier holds it until the test has seen it complete.
    when(databaseExecutor.execReadonlyTask((DatabaseTask<Void>) any())).then(new Answer<Void>() {
      @Override public Void answer(InvocationOnMock invocation) throws Throwable {
        DatabaseTask<Void> t = (DatabaseTask<Void>) invocation.getArguments()[0];
        preComputationBarrier.await();
        t.run(cmfEntityManager);
        postComputationBarrier.await();
        return null;
      }
    });

    when(actionableAggregator1.getActionables(cmfEntityManager, shr))
        .thenReturn(ImmutableList.of(actionable1a, actionable1b));
    when(actionableAggregator2.getActionables(cmfEntityManager, shr))
        .thenReturn(ImmutableList.of(actionable2));
  }

  @After
  public void tearDown() {
    // Stops the provider's background executor so a task blocked on a barrier does not outlive the
    // test.
    actionablesProvider.preDestroy();
  }

  @Test
  public void testEntityChanges() {
    // A spy lets the test verify that recalculateActionables is triggered by the provider itself.
    actionablesProvider = spy(actionablesProvider);
    // Only a DbService save counts as interesting here; a config save or a service flush-dirty
    // does not.
    assertFalse(actionablesProvider.isInterestingEntity(
        mock(DbConfig.class), DatabaseInterceptor.Reason.SAVE));
    assertFalse(actionablesProvider.isInterestingEntity(
        mock(DbService.class), DatabaseInterceptor.Reason.FLUSHDIRTY));
    assertTrue(actionablesProvider.isInterestingEntity(
        mock(DbService.class), DatabaseInterceptor.Reason.SAVE));

    verify(actionablesProvider, never()).recalculateActionables();
    // Recalculation happens only once the transaction completes, not while entities are being
    // flagged.
    actionablesProvider.interestingTransactionCompleted();
    verify(actionablesProvider, times(1)).recalculateActionables();
  }

  @Test
  public void testActionablesProvider() throws Exception {
    int expectedNumberOfComputations = 0;

    // Verify that postConstruct registers the actionablesProvider.
    actionablesProvider.postConstruct();
    verify(processStalenessInterceptor).addListener(actionablesProvider);

    // Initially the actionables are empty.
    List<Actionable> actionables = actionablesProvider.getActionables();
    // Before any computation finishes, the provider returns an empty list instead of blocking.
    assertEquals(ImmutableList.of(), actionables);

    // Notify actionablesProvider that some event has occurred which may have made
    // the current actionables stale.
    actionablesProvider.possibleStalenessDetected();

    // Allow the computation to go through.
    // After this call, the cached actionables should have been updated.
    preComputationBarrier.await();
    // After this await returns, the task has finished storing its result, so the new actionables
    // can be read.
    postComputationBarrier.await();
    actionables = actionablesProvider.getActionables();
    assertEquals(ImmutableList.of(actionable1a, actionable1b, actionable2), actionables);

    // Make sure there was only one computation.
    verify(actionableAggregator2, times(++expectedNumberOfComputations))
        .getActionables(cmfEntityManager, shr);

    // And 4 events occur that may have possibly caused some staleness in the actionables...
    when(actionableAggregator1.getActionables(cmfEntityManager, shr))
        .thenReturn(ImmutableList.of(actionable1a));
    // These calls may be merged into fewer computations; the first is held at the barrier, so the
    // cache cannot change yet.
    actionablesProvider.possibleStalenessDetected();
    actionablesProvider.possibleStalenessDetected();
    actionablesProvider.possibleStalenessDetected();
    actionablesProvider.possibleStalenessDetected();

    // The cached actionables should be the same.
    actionables = actionablesProvider.getActionables();
    // The old list is still returned while the new computation is held before it starts.
    assertEquals(ImmutableList.of(actionable1a, actionable1b, actionable2), actionables);

    // Allow the computation to go through.
    preComputationBarrier.await();
    postComputationBarrier.await();

    // The cached ones should be updated.
    actionables = actionablesProvider.getActionables();
    assertEquals(ImmutableList.of(actionable1a, actionable2), actionables);

    // The four triggers may have resulted in another computation of actionables,
    // but some of them may also have been merged together. The task count must end up
    // equal to the number of computations.
    verify(actionableAggregator2, times(++expectedNumberOfComputations))
        .getActionables(cmfEntityManager, shr);
    ThreadPoolExecutor tpe = actionablesProvider.getThreadPoolExecutor();
    // A second task may have been queued by the later triggers after the first began; if so, it
    // must be released through both barriers, or it stays blocked.
    if (tpe.getTaskCount() > expectedNumberOfComputations) {
      // We're waiting for the final task.
      preComputationBarrier.await();
      postComputationBarrier.await();
      verify(actionableAggregator2, times(++expectedNumberOfComputations))
          .getActionables(cmfEntityManager, shr);
    }
    // The executor's task count must equal the computations seen, so four triggers gave at most
    // two runs.
    assertEquals(expectedNumberOfComputations, tpe.getTaskCount());
  }
}
