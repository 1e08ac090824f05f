/*
 * Spring component that wraps a DatabaseTask in a Callable bound to the injected
 * EntityManagerFactory, so the task can be run by code that accepts Callables.
 */
package com.wellerix.cmf.task.components;

import com.wellerix.cmf.persist.DatabaseTask;
import com.wellerix.cmf.persist.ReadWriteDatabaseTaskCallable;

import java.util.concurrent.Callable;

import javax.persistence.EntityManagerFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Converts a database task to a callable.
 */
@Component
public class CallableFactory {

  private final EntityManagerFactory emf;

  @Autowired
  public CallableFactory(EntityManagerFactory emf) {
    this.emf = emf;
  }

  /**
   * Each call builds a new read-write callable; the task itself is not run here.
   */
  public <T> Callable<T> from(DatabaseTask<T> task) {
    return ReadWriteDatabaseTaskCallable.of(task, emf);
  }
}
