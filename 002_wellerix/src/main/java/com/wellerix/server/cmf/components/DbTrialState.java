/*
 * Stores and reads one trial begin time. On most databases it uses the TS column of CM_VERSION as
 * epoch milliseconds. When the factory reports HSQL, it uses an in-memory field instead. Both the
 * getter and the setter check the database type on every call, so a value read back comes from the
 * same store it was written to.
 */
package com.wellerix.server.cmf.components;

import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DatabaseExecutor;
import com.wellerix.cmf.persist.DatabaseTask;
import com.wellerix.enterprise.dbutil.DbType;
import com.wellerix.server.cmf.TrialState;
import com.google.common.base.Preconditions;

import java.util.List;

import javax.persistence.EntityManagerFactory;

import org.joda.time.Instant;

public class DbTrialState implements TrialState {
  private final EntityManagerFactory emf;
  private final DatabaseExecutor dbExec;

  // On HSQL the begin time is kept in memory instead of in the CM_VERSION table.
  private Instant hsqlValue;

  public DbTrialState(EntityManagerFactory emf) {
    this.emf = emf;
    this.dbExec = new DatabaseExecutor(this.emf);
  }

  @Override
  public Instant getBeginTime() {
    if (DbType.getDatabaseType(emf).isHSQL()) {
      // This value is null until setBeginTime is called on this same object.
      return hsqlValue;
    }
    Number beginTime = null;
    try {
      beginTime =
          this.dbExec.execReadonlyTask(new DatabaseTask<Number>() {
            @Override
            public Number run(CmfEntityManager em) throws Exception {
              // Only the first row is used, and an empty result becomes a null begin time.
              List<?> results = em.createNativeQuery("SELECT TS FROM CM_VERSION")
                  .getResultList();
              if (null==results || results.isEmpty()) {
                return null;
              }
              return (Number)results.get(0);
            }
          });
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    if (beginTime == null) {
      return null;
    }
    // The stored number is read as epoch milliseconds, so a TS of 1000 gives an instant one second
    // after the epoch.
    return new Instant(beginTime.longValue());
  }

  @Override
  public void setBeginTime(final Instant time) {
    if (DbType.getDatabaseType(emf).isHSQL()) {
      hsqlValue = time;
      return;
    }

    try {
      this.dbExec.execReadWriteTask(new DatabaseTask<Void>() {
        @Override
        public Void run(CmfEntityManager em) throws Exception {
          int updated = em.createNativeQuery("UPDATE CM_VERSION SET TS=:ts")
              .setParameter("ts", time.getMillis())
              .executeUpdate();
          // This throws IllegalStateException unless exactly one row changed, so a CM_VERSION
          // table with zero rows or several rows makes the write fail.
          Preconditions.checkState(updated == 1);
          return null;
        }
      });
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

}
