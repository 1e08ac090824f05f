/*
 * Tests that CommandManager's batch delete removes both the command record and its stored result
 * for each id it is given. The setup makes the mocked DatabaseExecutor run every submitted task
 * straight away against the mocked entity manager, and that entity manager hands out the mocked
 * DAO. Code inside the tasks therefore really runs, and its calls can be verified. mockCommand
 * registers each mock command with the entity manager so that looking it up by id returns it.
 */
package com.wellerix.cmf.command.components;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DatabaseExecutor;
import com.wellerix.cmf.persist.DatabaseTask;
import com.wellerix.cmf.persist.DbCommandDao2;
import com.google.common.collect.ImmutableList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.InjectMocks;
import org.mockito.Matchers;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.runners.MockitoJUnitRunner;
import org.mockito.stubbing.Answer;

@RunWith(MockitoJUnitRunner.class)
public class CommandManagerTest {

  /**
   * Starts at 0 and grows by one on each mockCommand call, so every mock command gets a distinct
   * id for the findCommand stub.
   */
  private long cmdIdSeed = 0;

  @Mock private CmfEntityManager em;
  @Mock private DbCommandDao2 cmdDao;
  @Mock private DatabaseExecutor de;
  @Mock private CommandStorage storage;

  @InjectMocks private CommandManager mgr;

  @Before
  public void before() throws Exception {
    // Without this answer the mock executor would return null and never run the task, so no delete
    // would reach the DAO or the storage.
    Mockito.doAnswer(new Answer<Object>() {
      @Override
      public Object answer(InvocationOnMock invocation) throws Throwable {
        DatabaseTask<?> task = (DatabaseTask<?>)invocation.getArguments()[0];
        return task.run(em);
      }
    }).when(de).execReadWriteTaskNE(Matchers.<DatabaseTask<?>>any());
    when(em.getCommandDao()).thenReturn(cmdDao);
  }

  @Test
  public void testBatchDelete() throws Exception {
    DbCommand cmd1 = mockCommand();
    DbCommand cmd2 = mockCommand();

    long deleted = mgr.batchDeleteCommands(ImmutableList.of(cmd1.getId(), cmd2.getId()), 1);
    assertEquals(2L, deleted);

    // Two ids lead to two executor calls, so each id is handled in its own read-write task here.
    verify(de, times(2)).execReadWriteTaskNE(Matchers.<DatabaseTask<?>>any());
    verify(cmdDao).delete(cmd1);
    verify(cmdDao).delete(cmd2);
    verify(storage).deleteCommandResult(em, cmd1);
    verify(storage).deleteCommandResult(em, cmd2);
  }

  private DbCommand mockCommand() {
    DbCommand cmd = mock(DbCommand.class);
    when(cmd.getId()).thenReturn(cmdIdSeed++);
    when(em.findCommand(cmd.getId())).thenReturn(cmd);
    return cmd;
  }
}
