/*
 * Checks that a client-config heartbeat keyed by a client config id and a host id can be persisted
 * with a ClientConfigStatus and read back by a JPQL query on both ids, with every status field
 * equal to what was written. The write and the read run in separate transaction callbacks from the
 * DbBaseTest helpers, and the read one is rolled back.
 */
package com.wellerix.cmf.model;

import com.wellerix.cmf.protocol.ClientConfigStatus;

import java.util.Collections;
import java.util.List;

import javax.persistence.TypedQuery;

import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Test;

public class DbClientConfigHeartbeatTest extends DbBaseTest {

  @Test
  public void testInsertAndRead() {
    final long ccId = 1;
    final long hId = 2;
    final ClientConfigStatus status = new ClientConfigStatus();
    status.setAltName("altName");
    status.setPath("/path");
    status.setStdoutTail("std_out_tail");
    status.setStderrTail("std_err_tail");
    // This is an empty map rather than null, so the last assertion below requires the stored
    // status to come back with an equal empty map.
    status.setParcelsInUse(Collections.emptyMap());

    runInTransaction(em -> {
      // Ids 1 and 2 are plain numbers; no client config or host rows are created for them in this
      // test.
      DbClientConfigHeartbeat cchb = new DbClientConfigHeartbeat(ccId, hId);
      cchb.setLastSeen(Instant.now());
      cchb.setStatus(status);
      em.persist(cchb);
    });

    runInRollbackTransaction(em -> {
      TypedQuery<DbClientConfigHeartbeat> query = em.createQuery(
          "SELECT a FROM " + DbClientConfigHeartbeat.class.getName() +
              " a WHERE a.clientConfigId = (:ccId) AND a.hostId = (:hId)", DbClientConfigHeartbeat.class)
          ;
      List<DbClientConfigHeartbeat> resultList = query            .setParameter("ccId", ccId)
          .setParameter("hId", hId)
          .getResultList();
     Assert.assertEquals(1 , resultList.size());
      ClientConfigStatus statusRead = resultList.get(0).getStatus();
      Assert.assertEquals(status.getAltName(), statusRead.getAltName());
      Assert.assertEquals(status.getPath(), statusRead.getPath());
      Assert.assertEquals(status.getStdoutTail(), statusRead.getStdoutTail());
      Assert.assertEquals(status.getStderrTail(), statusRead.getStderrTail());
      Assert.assertEquals(status.getParcelsInUse(), statusRead.getParcelsInUse());
    });
  }
}
