/*
 * Tests how DbProcessHeartbeat stores its ProcessStatus and ProcessStats. One test persists a
 * heartbeat for process 1 and then queries it back in a rolled-back transaction. It compares the
 * status fields, the parcels-in-use map and the CPU percent. The other test passes an empty status
 * from createEmptyStatus to AbstractDbHeartbeat.serialize.
 */
package com.wellerix.cmf.model;

import com.wellerix.cmf.protocol.ProcessStats;
import com.wellerix.cmf.protocol.ProcessStatus;

import java.util.Collections;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Test;

/**
 * Test Process Heartbeats class
 */
public class DbProcessHeartbeatTest extends DbBaseTest {

  @Test
  public void testInsertAndRead() {
    long pId = 1l;
    ProcessStatus status = new ProcessStatus();
    status.setName("processA");
    status.setStatus("ACTIVE");
    status.setCmStatusCode("cmStatus");
    status.setStdoutTail("std_out_tail");
    status.setStderrTail("std_err_tail");
    // An empty parcels map checks that an empty map survives the round trip through the store.
    status.setParcelsInUse(Collections.emptyMap());

    ProcessStats stats = new ProcessStats();
    stats.setCpuPercent(90.0);

    // The lambdas stand in for the anonymous RunnableWithEM classes used elsewhere and receive the
    // EntityManager.
    runInTransaction(em -> {
      DbProcessHeartbeat phb = new DbProcessHeartbeat();
      phb.setProcessId(1l);
      phb.setStats(stats);
      phb.setStatus(status);
      phb.setTimestamp(Instant.now());
      em.persist(phb);
    });

    runInRollbackTransaction(em -> {
      // The query names the entity by its fully qualified class name and binds the process id as a
      // parameter.
      TypedQuery<DbProcessHeartbeat> query = em.createQuery(
          "SELECT a FROM " + DbProcessHeartbeat.class.getName()
              + " a WHERE a.processId = (:pId)", DbProcessHeartbeat.class);
      List<DbProcessHeartbeat> resultList = query.setParameter("pId", 1l).getResultList();
      // Exactly one match is expected, which holds only if no other heartbeat for process 1 is
      // visible in this transaction.
      Assert.assertEquals(1, resultList.size());
      DbProcessHeartbeat phb = resultList.get(0);
      ProcessStatus statusRead = phb.getStatus();
      Assert.assertEquals(status.getName(), statusRead.getName());
      Assert.assertEquals(status.getStdoutTail(), statusRead.getStdoutTail());
      Assert.assertEquals(status.getStderrTail(), statusRead.getStderrTail());
      Assert.assertEquals(status.getParcelsInUse(), statusRead.getParcelsInUse());

      ProcessStats statsRead = phb.getStats();
      // CPU percent is a double, so this compares the values read back from storage.
      Assert.assertEquals(stats.getCpuPercent(), statsRead.getCpuPercent());
    });
  }

  @Test
  public void testEmptyStatus() {
    // Test that an empty status can be serialized
    ProcessStatus emptyStatus = DbProcessHeartbeat.createEmptyStatus();
    // There is no assertion here. The test fails only if serialize throws, and the serialized
    // result is discarded.
    AbstractDbHeartbeat.serialize(emptyStatus);
  }
}
