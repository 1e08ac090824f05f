/*
 * Checks that a DbHostHeartbeat holding a HostStatus, a HostStats and a status hash can be
 * persisted and read back intact. The first block builds and persists the entity with a fixed host
 * id. A second block then queries by that id and compares the stored values field by field against
 * the originals. The status and stats objects are built outside both blocks so the same instances
 * serve as the expected values in the comparison.
 */
package com.wellerix.cmf.model;

import com.wellerix.cmf.protocol.HostStats;
import com.wellerix.cmf.protocol.HostStatus;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.junit.Assert;
import org.junit.Test;

public class DbHostHeartbeatTest2 extends DbBaseTest {

  @Test
  public void testInsertAndRead() {
    // The same host id is written in the first block and used as the query parameter in the
    // second, and it is final so both anonymous classes can capture it.
    final long hId = 1;

    // The fields are filled the same way as in the Avro round-trip test, with empty collections
    // rather than unset ones.
    final HostStatus status = new HostStatus();
    status.setActiveParcels(ImmutableMap.<String, String> of("k1", "v1",
        "k2", "v2"));
    status.setAgentUrl("http://test/url");
    status.setHostName("host1");
    status.setIpAddress("10.0.0.1");
    status.setFilesystemInfo(Collections.emptyList());
    status.setAgentToken(ByteBuffer.wrap(new byte[0]));
    status.setComponentInfo(Collections.emptyList());
    status.setParcelsDirectory("/tmp/dir");
    status.setParcelInfo(Collections.emptyMap());
    status.setParcelErr(Collections.emptyMap());
    status.setEphemeralPortRange(Collections.<Long> emptyList());

    final HostStats stats = new HostStats();
    stats.setLoadAvg(ImmutableList.<Float> of(1f, 2f, 3f));
    stats.setMountpointAvailableSpaceBytes(Collections.<String, Long> emptyMap());
    stats.setParcelDownloads(Collections.emptyList());

    runInTransaction(new RunnableWithEM() {
      @Override
      public void run(EntityManager em) {
        DbHostHeartbeat hhb = new DbHostHeartbeat();
        hhb.setHostId(hId);
        hhb.setHostStats(stats);
        hhb.setHostStatus(status);
        // The hash bytes come from the platform default charset, and the check at the end decodes
        // them with the same default charset.
        hhb.setStatusHash(ByteBuffer.wrap("testhash".getBytes()));
        em.persist(hhb);
      }
    });

    // The read runs in its own block, separate from the one that persisted, so the query must find
    // the row written earlier.
    runInRollbackTransaction(new RunnableWithEM() {
      @Override
      public void run(EntityManager em) {
        TypedQuery<DbHostHeartbeat> query = em
            .createQuery(
                "SELECT a FROM " + DbHostHeartbeat.class.getName()
                    + " a WHERE a.hostId = (:hId)", DbHostHeartbeat.class);

        List<DbHostHeartbeat> resultList = query.setParameter("hId",
            hId).getResultList();
        // Exactly one heartbeat row is expected for this host id.
        Assert.assertEquals(1L, resultList.size());

        DbHostHeartbeat phb = resultList.get(0);
        HostStatus statusRead = phb.getHostStatus();
        // Each HostStatus field is compared with the value set before persisting, so a field lost
        // on storage fails here.
        Assert.assertEquals(status.getActiveParcels(), statusRead.getActiveParcels());
        Assert.assertEquals(status.getAgentUrl(), statusRead.getAgentUrl());
        Assert.assertEquals(status.getHostName(), statusRead.getHostName());
        Assert.assertEquals(status.getIpAddress(), statusRead.getIpAddress());
        Assert.assertEquals(status.getFilesystemInfo(), statusRead.getFilesystemInfo());
        Assert.assertEquals(status.getAgentToken(), statusRead.getAgentToken());
        Assert.assertEquals(status.getComponentInfo(), statusRead.getComponentInfo());
        Assert.assertEquals(status.getParcelsDirectory(), statusRead.getParcelsDirectory());
        Assert.assertEquals(status.getParcelInfo(), statusRead.getParcelInfo());
        Assert.assertEquals(status.getParcelErr(), statusRead.getParcelErr());
        Assert.assertEquals(status.getEphemeralPortRange(), statusRead.getEphemeralPortRange());

        HostStats statsRead = phb.getHostStats();
        Assert.assertEquals(stats.getLoadAvg(), statsRead.getLoadAvg());
        Assert.assertEquals(stats.getMountpointAvailableSpaceBytes(),
            statsRead.getMountpointAvailableSpaceBytes());
        Assert.assertEquals(stats.getParcelDownloads(), statsRead.getParcelDownloads());

        // The array is sized to the bytes between the buffer's position and limit, then filled by
        // a relative bulk get.
        byte[] arr = new byte[phb.getStatusHash().remaining()];
        phb.getStatusHash().get(arr);
        Assert.assertEquals("testhash", new String(arr));
      }
    });
  }
}
