/*
 * Round-trips the trial begin time that DbTrialState keeps in the CM_VERSION table. Before each
 * test, the table gets a row if it is empty, or has its TS column cleared, so the begin time reads
 * as null. The test is skipped on HSQL.
 */
package com.wellerix.server.cmf.components;

import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.enterprise.dbutil.DbType;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;

import java.util.UUID;

import javax.persistence.Query;

import org.jadira.usertype.dateandtime.joda.columnmapper.LongColumnInstantMapper;
import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class DbTrialStateTest extends BaseTest {
  private DbTrialState state = new DbTrialState(emf);

  @Before
  public void before() {
    // HSQL databases skip this setup, and the test skips itself in the same way.
    if (DbType.getDatabaseType(emf).isHSQL()) {
      return;
    }
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // The insert fills only the version, the guid and the last update instant, as a long made
        // by the Jadira mapper.
        if (cmfEM.createNativeQuery("select * from CM_VERSION").getResultList().isEmpty()) {
          Query q = cmfEM.createNativeQuery("INSERT INTO CM_VERSION"
              + "(VERSION, GUID, LAST_UPDATE_INSTANT) VALUES(:version, "
              + ":guid, :update)");
          q.setParameter("version", "1.0");
          q.setParameter("guid", UUID.randomUUID().toString());
          q.setParameter("update", new LongColumnInstantMapper().toNonNullValue(Instant.now()));
          q.executeUpdate();
        } else {
          // Clearing TS on an existing row makes the first read in testReadWrite return null.
          cmfEM.createNativeQuery("UPDATE CM_VERSION SET TS=NULL").executeUpdate();
        }
      }
    });
  }

  @Test
  public void testReadWrite() {
    if (DbType.getDatabaseType(emf).isHSQL()) {
      return;
    }
    // There's no value entry, so we read it as null. And should read it fine
    Assert.assertNull("Begin time is " + state.getBeginTime(), state.getBeginTime());

    Instant instant = new Instant();
    state.setBeginTime(instant);
    Assert.assertEquals(instant, state.getBeginTime());

    // ReadIt.
    DbTrialState state2 = new DbTrialState(emf);
    // A second DbTrialState reads the same instant, which shows that the value was stored in the
    // database rather than kept in the first object.
    Assert.assertEquals(instant, state2.getBeginTime());
  }
}
