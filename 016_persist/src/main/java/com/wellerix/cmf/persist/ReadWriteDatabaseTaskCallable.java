package com.wellerix.cmf.persist;

import java.util.concurrent.Callable;

import javax.persistence.EntityManagerFactory;

/**
 * A database task as a Callable: each call runs the task in a read-write transaction of its own.
 */
public class ReadWriteDatabaseTaskCallable<T> implements Callable<T> {

  private final DatabaseTask<T> task;
  private final DatabaseExecutor executor;

  private ReadWriteDatabaseTaskCallable(DatabaseTask<T> task, EntityManagerFactory emf) {
    this.task = task;
    this.executor = new DatabaseExecutor(emf);
  }

  public static <T> ReadWriteDatabaseTaskCallable<T> of(DatabaseTask<T> task,
      EntityManagerFactory emf) {
    return new ReadWriteDatabaseTaskCallable<T>(task, emf);
  }

  @Override
  public T call() throws Exception {
    return executor.execReadWriteTask(task);
  }
}
