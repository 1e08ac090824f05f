package com.wellerix.cmf.persist;

import com.google.common.base.Throwables;

import javax.persistence.EntityManagerFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Runs database tasks, each in a transaction of its own on a new entity manager. A read-write task
 * is committed when it returns and rolled back when it throws; a read-only task is always rolled
 * back. Either task joins the transaction already open on the thread, if there is one. The ...NE variants rethrow checked exceptions unchecked.
 */
@Component
public class DatabaseExecutor {

  private final EntityManagerFactory emf;

  @Autowired
  public DatabaseExecutor(EntityManagerFactory emf) {
    this.emf = emf;
  }

  public <T> T execReadonlyTask(DatabaseTask<T> task) throws Exception {
    // A task run inside a transaction already open on this thread reads through that one.
    CmfEntityManager current = CmfEntityManager.currentCmfEntityManager();
    if (current != null) {
      return task.run(current);
    }
    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      em.beginForRollbackAndReadonly();
      return task.run(em);
    } finally {
      em.close();
    }
  }

  public <T> T execReadWriteTask(DatabaseTask<T> task) throws Exception {
    // A thread holds one transaction at a time: a task run inside one already open joins it, and
    // its owner commits.
    CmfEntityManager current = CmfEntityManager.currentCmfEntityManager();
    if (current != null) {
      return task.run(current);
    }
    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      em.begin();
      T result = task.run(em);
      em.commit();
      return result;
    } finally {
      // Rolls back what was not committed.
      em.close();
    }
  }

  public <T> T execTask(DatabaseTask<T> task, boolean readOnly) throws Exception {
    // A task run inside a transaction already open on this thread joins it.
    CmfEntityManager current = CmfEntityManager.currentCmfEntityManager();
    if (current != null) {
      return task.run(current);
    }
    return readOnly ? execReadonlyTask(task) : execReadWriteTask(task);
  }

  public <T> T execReadonlyTaskNE(DatabaseTask<T> task) {
    return execTaskNE(task, true);
  }

  public <T> T execReadWriteTaskNE(DatabaseTask<T> task) {
    return execTaskNE(task, false);
  }

  public <T> T execTaskNE(DatabaseTask<T> task, boolean readOnly) {
    try {
      return execTask(task, readOnly);
    } catch (Exception e) {
      throw Throwables.propagate(e);
    }
  }
}
