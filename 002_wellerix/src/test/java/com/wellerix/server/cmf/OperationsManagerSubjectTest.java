/*
 * Unit tests for OperationsManagerSubject, which hands out one OperationsManagerObserver per
 * CmfEntityManager and passes the changes recorded on that observer on to its registered
 * listeners. Each test builds a subject and a mocked entity manager, then calls getObserver, which
 * makes the subject hook pre-commit and post-commit handlers onto the manager. Where delivery is
 * tested, a Mockito answer captures one of those handlers, and calling it directly takes the place
 * of a commit. The tests cover observer reuse, one-time handler registration, listener counts with
 * duplicates, and which listener exceptions are swallowed and which escape.
 */
package com.wellerix.server.cmf;

import static org.junit.Assert.assertEquals;
import static org.mockito.Matchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyZeroInteractions;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.CmfEntityManager.CmfEMEventHandler;
import com.wellerix.cmf.service.EntityUpdateListener;
import com.wellerix.cmf.service.RoleChange;
import com.wellerix.cmf.service.config.ConfigChange;
import com.wellerix.cmf.service.config.ConfigUpdateListener;
import com.wellerix.cmf.service.config.InvalidConfigChangeException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.OperationsManagerSubject.UpdateStage;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.util.List;

import org.junit.Test;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

public class OperationsManagerSubjectTest {
  @Test
  public void sameObserver() {
    // A second getObserver call with the same manager must return an equal observer rather than a
    // new one.
    OperationsManagerSubject subject = new OperationsManagerSubject();
    CmfEntityManager em = mock(CmfEntityManager.class);
    OperationsManagerObserver observer = subject.getObserver(em);
    assertEquals("Different observer returned for same CmfEntityManager",
                 observer, subject.getObserver(em));
  }

  @Test
  public void prePostCommitHandlersRegisteredOnce() {
    OperationsManagerSubject subject = new OperationsManagerSubject();
    CmfEntityManager em = mock(CmfEntityManager.class);
    subject.getObserver(em);
    // Each verify marks its registration call as checked, so the verifyZeroInteractions below
    // fails only on calls made after this point.
    verify(em).addPostCommitHandler(any(CmfEMEventHandler.class));
    verify(em).addPreCommitHandler(any(CmfEMEventHandler.class));

    // Asking again for the same manager must not register the handlers a second time, because any
    // new call on the mock would fail the check that follows.
    subject.getObserver(em);
    verifyZeroInteractions(em);
  }

  @Test
  public void registeringUpdateListeners() {
    OperationsManagerSubject subject = new OperationsManagerSubject();

    // Distinct counts (3, 7, 11) make it visible if listeners of one kind end up counted in
    // another kind's list.
    int numPreCommitHandlers = 3;
    int numPostCommitHandlers = 7;
    int numRoleUpdateListeners = 11;

    // The same mock is added three times, so the size check below requires duplicates to be kept
    // as separate entries rather than collapsed into one.
    ConfigUpdateListener preCommitListener = mock(ConfigUpdateListener.class);
    for (int i = 0; i < numPreCommitHandlers; i++) {
      subject.addConfigUpdateListener(preCommitListener,
                                      UpdateStage.PRECOMMIT);
    }
    ConfigUpdateListener postCommitListener = mock(ConfigUpdateListener.class);
    for (int i = 0; i < numPostCommitHandlers; i++) {
      subject.addConfigUpdateListener(postCommitListener,
                                      UpdateStage.POSTCOMMIT);
    }
    EntityUpdateListener<RoleChange> roleUpdateListener = mock(EntityUpdateListener.class);
    for (int i = 0; i < numRoleUpdateListeners; i++) {
      subject.addRoleUpdateListener(roleUpdateListener);
    }

    assertEquals("Invalid number of precommit config update listeners",
                 numPreCommitHandlers,
                 subject.getPreCommitConfigUpdateListeners().size());
    assertEquals("Invalid number of postcommit config update listeners",
                 numPostCommitHandlers,
                 subject.getPostCommitConfigUpdateListeners().size());
    assertEquals("Invalid number of role update listeners",
                 numRoleUpdateListeners,
                 subject.getRoleUpdateListeners().size());
  }

  /**
   * Mutable holder, so that the anonymous Answer, which can only capture final locals, can hand
   * the captured handler back to the test method.
   */
  public class HandlerHolder {
    CmfEMEventHandler handler;

    public CmfEMEventHandler getHandler() {
      return handler;
    }

    public void setHandler(CmfEMEventHandler handler) {
      this.handler = handler;
    }
  }

  /**
   * Checks that whatever we add to OperationsManagerObserver gets passed on to
   * our config update listeners.
   */
  @Test
  public void checkRoundTripforConfigChanges() {
    OperationsManagerSubject subject = new OperationsManagerSubject();
    CmfEntityManager em = mock(CmfEntityManager.class);

    // Some ugliness to catch the post-commit handler that is getting registered
    // for the OperationsManagerObserver.
    final HandlerHolder handlerHolder = new HandlerHolder();
    // Stubs addPostCommitHandler to store its first argument, which is the handler the subject
    // registers inside getObserver; the stub must be in place before getObserver runs.
    doAnswer(new Answer<Void>() {
      public Void answer(InvocationOnMock invocation) throws Throwable {
        Object[] args = invocation.getArguments();
        handlerHolder.setHandler((CmfEMEventHandler) args[0]);
        return null;
      }
    }).when(em).addPostCommitHandler(any(CmfEMEventHandler.class));
    OperationsManagerObserver observer = subject.getObserver(em);

    // Must match the literal 10 asserted inside the listener below.
    int numConfigChanges = 10;

    // Set up the listeners to assert the transfer of property modifications to
    // the items in the listener
    subject.addConfigUpdateListener(new ConfigUpdateListener() {
      @Override
      public void onConfigUpdate(
        CmfEntityManager cmfEM, Multimap<ParamSpec<?>, ConfigChange> configChanges) {
        assertEquals("Strange number of config changes", 10, configChanges.size());
      }
    }, UpdateStage.POSTCOMMIT);

    // Each pass creates fresh mocks, so ten distinct entries go into the change multimap and its
    // size should reach 10.
    for (int i = 0; i < numConfigChanges; i++) {
      observer.addConfigChange(mock(ParamSpec.class),
                               mock(DbConfig.class),
                               mock(DbConfig.class));
    }

    // Now that the listeners are set up, get the EventHandler and test that they
    // were properly called
    handlerHolder.getHandler().handleCmfEmEvent(em);
  }

  /**
   * Listener for both config and role updates that only counts how often each callback runs; the
   * fields are public so the test reads them directly.
   */
  public class CountingListener
    implements ConfigUpdateListener, EntityUpdateListener<RoleChange> {

    public int configUpdates = 0;
    public int roleUpdates = 0;

    @Override
    public void onConfigUpdate(
      CmfEntityManager cmfEM, Multimap<ParamSpec<?>, ConfigChange> configChanges) {
      configUpdates++;
    }

    @Override
    public void onEntityUpdate(CmfEntityManager cmfEM, List<RoleChange> roleChanges) {
      roleUpdates++;
    }
  }

  /**
   * Counts the call through super before throwing, so its counters still record every delivery
   * even though every callback fails.
   */
  public class ExceptionThrowingListener extends CountingListener {

    @Override
    public void onConfigUpdate(
      CmfEntityManager cmfEM, Multimap<ParamSpec<?>, ConfigChange> configChanges) {
      super.onConfigUpdate(cmfEM, configChanges);
      throw new RuntimeException("onConfigUpdate called");
    }

    @Override
    public void onEntityUpdate(CmfEntityManager cmfEM, List<RoleChange> roleChanges) {
      super.onEntityUpdate(cmfEM, roleChanges);
      throw new RuntimeException("onRoleUpdate called");
    }
  }

  /**
   * Checks that exceptions in updaters are swallowed rather than disrupting
   * other listeners.
   */
  @Test
  public void checkExceptionDoesNotDisruptOtherHandlers() {
    // Half of the 8 listeners throw (the odd indices), yet each of the 10 handler calls must still
    // reach all of them.
    int numHandlers = 8;
    int numInvocations = 10;

    OperationsManagerSubject subject = new OperationsManagerSubject();
    CmfEntityManager em = mock(CmfEntityManager.class);

    // Some ugliness to catch the pre-commit handler that is getting registered
    // for the OperationsManagerObserver.
    final HandlerHolder handlerHolder = new HandlerHolder();
    doAnswer(new Answer<Void>() {
      public Void answer(InvocationOnMock invocation) throws Throwable {
        Object[] args = invocation.getArguments();
        handlerHolder.setHandler((CmfEMEventHandler) args[0]);
        return null;
      }
    }).when(em).addPreCommitHandler(any(CmfEMEventHandler.class));
    // getObserver is what triggers the pre-commit registration captured above, and the observer
    // must exist before changes can be recorded on it.
    OperationsManagerObserver observer = subject.getObserver(em);

    // We need to fake some changes, otherwise we will never update any of the
    // listeners.
    observer.addConfigChange(mock(ParamSpec.class), mock(DbConfig.class),
      mock(DbConfig.class));
    observer.addRoleChange(mock(DbRole.class), mock(DbRole.class));

    List<CountingListener> counters = Lists.newArrayList();
    for (int i = 0; i < numHandlers; i++) {
      CountingListener listener;
      // Even indices get plain counters and odd ones the throwing subclass, so throwing listeners
      // alternate with counting ones in registration order.
      if (i%2 == 0) {
        listener = new CountingListener();
      } else {
        listener = new ExceptionThrowingListener();
      }
      counters.add(listener);
      // This uses the single-argument overload, and the test fires only the captured pre-commit
      // handler, so it relies on that overload registering listeners at the pre-commit stage.
      subject.addConfigUpdateListener(listener);
      subject.addRoleUpdateListener(listener);
    }
    // The single config change and role change recorded above are all these ten calls have to
    // deliver, so the test expects every call to notify every listener again.
    for (int i = 0; i < numInvocations; i++) {
      handlerHolder.handler.handleCmfEmEvent(em);
    }

    for (int i = 0; i < counters.size(); i++) {
      CountingListener counter = counters.get(i);
      // A count below 10 on any listener, whether it throws or not, means an exception cut a
      // delivery short.
      assertEquals("Counter " + i + " had the wrong number of configUpdates",
                   numInvocations, counter.configUpdates);
      assertEquals("Counter " + i + " had the wrong number of roleUpdates",
                   numInvocations, counter.roleUpdates);
    }
  }

  /**
   * Same as ExceptionThrowingListener except that it throws InvalidConfigChangeException, the
   * exception type the test expects to escape.
   */
  public class InvalidConfigChangeListener extends CountingListener {

    @Override
    public void onConfigUpdate(
      CmfEntityManager cmfEM, Multimap<ParamSpec<?>, ConfigChange> configChanges) {
      super.onConfigUpdate(cmfEM, configChanges);
      throw new InvalidConfigChangeException(MessageWithArgs.of("boo"));
    }

    @Override
    public void onEntityUpdate(CmfEntityManager cmfEM, List<RoleChange> roleChanges) {
      super.onEntityUpdate(cmfEM, roleChanges);
      throw new InvalidConfigChangeException(MessageWithArgs.of("boo"));
    }
  }

  /**
   * Checks that InvalidConfigChangeException disrupts other handlers.
   */
  @Test(expected = InvalidConfigChangeException.class)
  public void checkInvalidConfigChangeExceptionDoesDisrupt() {
    OperationsManagerSubject subject = new OperationsManagerSubject();
    CmfEntityManager em = mock(CmfEntityManager.class);

    // Some ugliness to catch the pre-commit handler that is getting registered
    // for the OperationsManagerObserver.
    final HandlerHolder handlerHolder = new HandlerHolder();
    doAnswer(new Answer<Void>() {
      public Void answer(InvocationOnMock invocation) throws Throwable {
        Object[] args = invocation.getArguments();
        handlerHolder.setHandler((CmfEMEventHandler) args[0]);
        return null;
      }
    }).when(em).addPreCommitHandler(any(CmfEMEventHandler.class));
    OperationsManagerObserver observer = subject.getObserver(em);

    // We need to fake some changes, otherwise we will never update any of the
    // listeners.
    observer.addConfigChange(mock(ParamSpec.class), mock(DbConfig.class),
      mock(DbConfig.class));
    observer.addRoleChange(mock(DbRole.class), mock(DbRole.class));

    // Only this one listener is registered, and only for config updates; its exception escaping
    // handleCmfEmEvent is what satisfies the expected attribute on the test.
    ConfigUpdateListener listener = new InvalidConfigChangeListener();
    subject.addConfigUpdateListener(listener);

    // Test just the config update listener
    handlerHolder.handler.handleCmfEmEvent(em);
  }
}
