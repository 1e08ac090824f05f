/*
 * Exercises the DbClientConfig entity: creating configs under a service or a cluster, deleting
 * them through the owner, failures when a config points at an owner that does not list it,
 * equality, host links, and the generation number derived from a SHA-256 digest. Persistence tests
 * run inside runInRollbackTransaction with helpers that build a cluster, a service or a config and
 * flush after each, so generated ids exist before the asserts. Pure object tests build entities
 * without an EntityManager. Generation tests compare against a fixed digest of a known filename,
 * content, metadata JSON and resources JSON, loaded once in the static block.
 */
package com.wellerix.cmf.model;

import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.config.ZipUtil;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.io.FileUtils;
import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Test;

public class DbClientConfigTest extends DbBaseTest {
  /**
   * The config helpers attach this two-entry metadata and compare it on read-back; the generation
   * tests use a separate one-entry map whose JSON form appears in the hand-built digest.
   */
  private static final Map<String, String> METADATA = ImmutableMap.of(
          "k1", "v1",
          "k2", "v2");
  /**
   * These hold resource JSON texts fed to setResourcesForDb; the two files differ, so the
   * generation tests can show that resources change the value.
   */
  private static final String cc512Json1;
  private static final String cc512Json2;

  /**
   * This is the hex SHA-256 of the byte sequence built in testGenerateGeneration;
   * TRUNCATED_SHA256SUM is its first 16 hex characters, that is its first 8 bytes, which is what a
   * generation long must print as.
   */
  private static final String FULL_SHA256SUM =
      "7dc0c34014736bb9f0421f8c2caf0265fc3d886c2bec33ef596b0ef9c7fa59e3";
  private static final String TRUNCATED_SHA256SUM = "7dc0c34014736bb9";

  static {
    // Both resource files are looked up relative to DbClientConfig's package and converted to
    // File, so they must exist as files on the classpath; an IOException is rethrown unchecked,
    // which fails class initialisation and with it every test here.
    try {

      cc512Json1 = FileUtils.readFileToString(
          FileUtils.toFile(DbClientConfig.class.
              getResource("migration/cm602_client_config_resource_union_1.json")));

      cc512Json2 = FileUtils.readFileToString(
          FileUtils.toFile(DbClientConfig.class.
              getResource("migration/cm602_client_config_resource_union_2.json")));
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  private DbCluster createCluster(EntityManager em) {
    return createCluster(em, "myCluster");
  }

  /**
   * Persists and flushes at once, so the cluster has its generated id and any constraint error
   * surfaces here rather than in a later step.
   */
  private DbCluster createCluster(EntityManager em, String name) {
    // Add a cluster
    DbCluster cluster = new DbCluster(name, CdhReleases.CDH5_0_0);
    em.persist(cluster);
    em.flush();
    return cluster;
  }

  private DbService createService(EntityManager em) {
    // Add a service
    DbService service = new DbService("myService", "myServiceType");
    em.persist(service);
    em.flush();
    return service;
  }

  /**
   * The config is never passed to em.persist; it reaches the database only through addClientConfig
   * on the owner, so a non-null id after the flush shows that the owner carries persists to its
   * configs. The assertion requires addClientConfig to report that it added the config.
   */
  private DbClientConfig createClientConfig(EntityManager em,
                                            DbService service, String data) {
    DbClientConfig cc = new DbClientConfig("foo.txt", "text/plain", data.getBytes());
    cc.setMetadata(METADATA);
    Assert.assertTrue(service.addClientConfig(cc));
    em.flush();
    return cc;
  }

  /**
   * Same as the service variant, but the config is owned by a cluster;
   * testCreateClusterClientConfig reads it back through getCluster.
   */
  private DbClientConfig createClientConfig(EntityManager em,
                                            DbCluster cluster, String data) {
    DbClientConfig cc = new DbClientConfig("foo.txt", "text/plain", data.getBytes());
    cc.setMetadata(METADATA);
    Assert.assertTrue(cluster.addClientConfig(cc));
    em.flush();
    return cc;
  }

  /**
   * Unlike the cluster variant, the result of addClientConfig is not checked, and the metadata is
   * set after the add, which the flush still writes since the entity is managed.
   */
  private DbClientConfig createMgmtClusterClientConfig(EntityManager em,
                                                   DbCluster cluster, String data) {
    DbClientConfig cc = new DbClientConfig("foo.txt", "text/plain", data.getBytes());
    cluster.addClientConfig(cc);
    cc.setMetadata(METADATA);
    em.flush();
    return cc;
  }

  @Test
  public void testCreate() {
    runInRollbackTransaction(new RunnableWithEM() {
      @Override
      public void run(EntityManager em) {
        DbService service = createService(em);
        DbClientConfig cc = createClientConfig(em, service, "deadbeef");
        Assert.assertNotNull(cc.getId());
        // addClientConfig updates the service's collection in memory, so the size is already 1
        // without any reload.
        Assert.assertEquals(1, service.getClientConfigs().size());

        // The config is already managed in this persistence context, so em.find returns that same
        // instance; these checks compare in-memory state after a flush rather than a fresh load.
        cc = em.find(DbClientConfig.class, cc.getId());
        Assert.assertEquals(service, cc.getService());
        Assert.assertEquals("deadbeef", new String(cc.getConfigArchive()));
        Assert.assertEquals("foo.txt", cc.getFilename());
        Assert.assertEquals("text/plain", cc.getMimeType());
        Assert.assertEquals(METADATA, cc.getMetadata());
      }
    });
  }

  @Test
  public void testCreateClusterClientConfig() {
    runInRollbackTransaction(new RunnableWithEM() {
      @Override
      public void run(EntityManager em) {
        DbCluster cluster = createCluster(em);
        DbClientConfig cc = createClientConfig(em, cluster, "clusterdata");
        Assert.assertNotNull(cc.getId());
        Assert.assertEquals(1, cluster.getClientConfigs().size());

        cc = em.find(DbClientConfig.class, cc.getId());
        Assert.assertEquals(cluster, cc.getCluster());
        Assert.assertEquals("clusterdata", new String(cc.getConfigArchive()));
        Assert.assertEquals("foo.txt", cc.getFilename());
        Assert.assertEquals("text/plain", cc.getMimeType());
        Assert.assertEquals(METADATA, cc.getMetadata());
      }
    });
  }

  @Test
  public void testCreateMgmtClusterClientConfig() {
    runInRollbackTransaction(new RunnableWithEM() {
      @Override
      public void run(EntityManager em) {
        DbCluster cluster = createCluster(em);
        DbClientConfig cc = createMgmtClusterClientConfig(em, cluster, "mgmtdata");
        Assert.assertNotNull(cc.getId());

        cc = em.find(DbClientConfig.class, cc.getId());
        // A config added through the mgmt helper is owned by the cluster only, so its service is
        // null.
        Assert.assertEquals(null, cc.getService());
        Assert.assertEquals("mgmtdata", new String(cc.getConfigArchive()));
        Assert.assertEquals("foo.txt", cc.getFilename());
        Assert.assertEquals("text/plain", cc.getMimeType());
        Assert.assertEquals(METADATA, cc.getMetadata());
      }
    });
  }

  @Test
  public void testOnlyOneClusterConfigOnMgmtHost() {
    runInRollbackTransaction(new RunnableWithEM() {
      @Override
      public void run(EntityManager em) {
        DbCluster cluster = createCluster(em);
        DbClientConfig cc = createMgmtClusterClientConfig(em, cluster, "mgmtdata");

        // Adding a host to the cluster client config links both sides,
        // without assigning the host to the cluster.
        DbHost host = new DbHost("hostId", "host1", "1.1.1.1", "/some/rack");
        cc.addHost(host);
        em.persist(host);
        Assert.assertNull(host.getCluster());
        Assert.assertEquals(ImmutableSet.of(cc), cluster.getClientConfigs());
        Assert.assertEquals(ImmutableSet.of(cc), host.getClientConfigs());
        Assert.assertEquals(ImmutableSet.of(host), cc.getHosts());

        // Adding the same host to a different cluster's config moves it
        // there and drops the first config.
        DbCluster cluster2 = createCluster(em, "cluster2");
        DbClientConfig cc2 = createMgmtClusterClientConfig(em, cluster2, "otherData");
        cc2.addHost(host);
        Assert.assertNull(host.getCluster());
        // Once cc lost its only host, it no longer appears in the first cluster's set either,
        // matching what testRemoveHost shows for a service owner.
        Assert.assertEquals(ImmutableSet.of(), cluster.getClientConfigs());
        Assert.assertEquals(ImmutableSet.of(cc2), cluster2.getClientConfigs());
        Assert.assertEquals(ImmutableSet.of(cc2), host.getClientConfigs());
        Assert.assertEquals(ImmutableSet.of(), cc.getHosts());
        Assert.assertEquals(ImmutableSet.of(host), cc2.getHosts());

        // Adding it again changes nothing.
        cc2.addHost(host);
        Assert.assertNull(host.getCluster());
        Assert.assertEquals(ImmutableSet.of(), cluster.getClientConfigs());
        Assert.assertEquals(ImmutableSet.of(cc2), cluster2.getClientConfigs());
        Assert.assertEquals(ImmutableSet.of(cc2), host.getClientConfigs());
        Assert.assertEquals(ImmutableSet.of(), cc.getHosts());
        Assert.assertEquals(ImmutableSet.of(host), cc2.getHosts());
      }
    });
  }

  @Test
  public void testDelete() {
    runInRollbackTransaction(new RunnableWithEM() {
      @Override
      public void run(EntityManager em) {
        DbService service = createService(em);
        DbClientConfig cc = createClientConfig(em, service, "deadbeef");
        Assert.assertNotNull(cc.getId());
        // getClientConfig returns the service's single config here; after removal it is null.
        Assert.assertEquals(cc, service.getClientConfig());
        Assert.assertEquals(1, service.getClientConfigs().size());

        // Removing the config from the owner's collection is enough to delete its row on flush;
        // em.remove is never called on the config itself.
        service.removeClientConfig(cc);
        em.flush();
        Assert.assertNull(service.getClientConfig());
        Assert.assertNull(em.find(DbClientConfig.class, cc.getId()));
        Assert.assertEquals(0, service.getClientConfigs().size());
      }
    });

  }

  @Test
  public void testDeleteClusterClientConfig() {
    runInRollbackTransaction(new RunnableWithEM() {
      @Override
      public void run(EntityManager em) {
        DbCluster cluster = createCluster(em);
        DbClientConfig cc = createClientConfig(em, cluster, "deadbeef");
        Assert.assertNotNull(cc.getId());
        Assert.assertEquals(cc, Iterables.getOnlyElement(cluster.getClientConfigs()));

        cluster.removeClientConfig(cc);
        em.flush();
        Assert.assertNull(em.find(DbClientConfig.class, cc.getId()));
        Assert.assertEquals(0, cluster.getClientConfigs().size());
      }
    });
  }

  @Test
  public void testDeleteService() {
    runInRollbackTransaction(new RunnableWithEM() {
      @Override
      public void run(EntityManager em) {
        DbService service = createService(em);
        DbClientConfig cc = createClientConfig(em, service, "deadbeef");
        Assert.assertNotNull(cc.getId());
        Assert.assertEquals(cc, service.getClientConfig());
        Assert.assertEquals(1, service.getClientConfigs().size());

        // Removing the owning service also deletes its listed config, so find returns null after
        // the flush.
        em.remove(service);
        em.flush();
        Assert.assertNull(em.find(DbClientConfig.class, cc.getId()));
      }
    });
  }

  @Test
  public void testDeleteCluster() {
    runInRollbackTransaction(new RunnableWithEM() {
      @Override
      public void run(EntityManager em) {
        DbCluster cluster = createCluster(em);
        DbClientConfig cc = createClientConfig(em, cluster, "deadbeef");
        Assert.assertNotNull(cc.getId());
        Assert.assertEquals(cc, Iterables.getOnlyElement(cluster.getClientConfigs()));

        // The same delete-through-owner behaviour, for a cluster.
        em.remove(cluster);
        em.flush();
        Assert.assertNull(em.find(DbClientConfig.class, cc.getId()));
      }
    });
  }

  /**
   * The config references the service through setService but is never added to the service's
   * collection; with the config still pointing at it, removing the service must make the final
   * flush throw PersistenceException.
   */
  @Test(expected=PersistenceException.class)
  public void testOrphan() {
    runInRollbackTransaction(new RunnableWithEM() {
      @Override
      public void run(EntityManager em) {
        DbService service = createService(em);

        // This creates an orphan; the service doesn't list it
        DbClientConfig cc = new DbClientConfig(
          "foo.txt", "text/plain", "deadbeef".getBytes());
        cc.setService(service);
        em.persist(cc);
        em.flush();
        Assert.assertNotNull(cc.getId());
        // Setting the service field alone does not register the config with the service, so both
        // views from the service stay empty.
        Assert.assertNull(service.getClientConfig());
        Assert.assertEquals(0, service.getClientConfigs().size());

        em.remove(service);
        em.flush();
      }
    });
  }

  /**
   * This is the cluster counterpart of testOrphan: the config points at the cluster without being
   * in its set, and deleting the cluster must fail on flush.
   */
  @Test(expected=PersistenceException.class)
  public void testClusterOrphan() {
    runInRollbackTransaction(new RunnableWithEM() {
      @Override
      public void run(EntityManager em) {
        DbCluster cluster = createCluster(em);

        // This creates an orphan; the cluster doesn't list it
        DbClientConfig cc = new DbClientConfig(
            "foo.txt", "text/plain", "deadbeef".getBytes());
        cc.setCluster(cluster);
        em.persist(cc);
        em.flush();
        Assert.assertNotNull(cc.getId());
        Assert.assertEquals(0, cluster.getClientConfigs().size());

        em.remove(cluster);
        em.flush();
      }
    });
  }

  /**
   * Pins which fields take part in equals and hashCode. c2 differs from c1 in filename, mime type
   * and content, and c3 only in creation instant, by one millisecond; both stay equal with equal
   * hashes. c4 differs only in service and is unequal with a different hash, so for these cases
   * only the service decides.
   */
  @Test
  public void testEquals() {
    Instant t = new Instant();
    DbService s1 = new DbService("foo", "fooType");
    DbService s2 = new DbService("bar", "barType");
    DbClientConfig c1 = new DbClientConfig(
        "foo.txt", "text/plain", "deadbeef".getBytes());
    c1.setCreatedInstant(t);
    c1.setService(s1);
    DbClientConfig c2 = new DbClientConfig(
        "bar.txt", "application/zip", "PK".getBytes());
    c2.setCreatedInstant(t);
    c2.setService(s1);
    Assert.assertEquals(c1, c2);
    Assert.assertEquals(c1.hashCode(), c2.hashCode());
    Assert.assertNotSame(c1, c2);

    DbClientConfig c3 = new DbClientConfig(
        "foo.txt", "text/plain", "deadbeef".getBytes());
    c3.setCreatedInstant(t.plus(1));
    c3.setService(s1);
    Assert.assertEquals(c1, c3);
    Assert.assertEquals(c1.hashCode(), c3.hashCode());
    Assert.assertNotSame(c1, c3);

    DbClientConfig c4 = new DbClientConfig(
        "foo.txt", "text/plain", "deadbeef".getBytes());
    c4.setCreatedInstant(t);
    c4.setService(s2);
    Assert.assertFalse(c1.equals(c4));
    Assert.assertFalse(c1.hashCode() == c4.hashCode());

    Assert.assertFalse(c1.equals(null));
  }

  /**
   * A host already linked to cc1 cannot also join cc2 of the same service: although cc2 was
   * created a second later, its addHost returns false and leaves the host linked only to cc1 on
   * both sides.
   */
  @Test
  public void testAddHost() {
    Instant t = new Instant();
    DbHost host = new DbHost("host1", "host1", "1.1.1.1", "/default");
    DbService service = new DbService("foo", "fooType");

    DbClientConfig cc1 = new DbClientConfig(
            "foo.txt", "text/plain", "deadbeef".getBytes());
    cc1.setCreatedInstant(t);
    cc1.setService(service);
    // Both setService and addClientConfig are called so that the config is linked from both sides;
    // the orphan tests show what happens with only the first.
    service.addClientConfig(cc1);
    Assert.assertTrue(cc1.addHost(host));

    Assert.assertTrue(host.getClientConfigs().contains(cc1));
    Assert.assertTrue(cc1.getHosts().contains(host));

    DbClientConfig cc2 = new DbClientConfig(
            "foo.txt", "text/plain", "deadbeef".getBytes());
    cc2.setCreatedInstant(t.plus(1000));
    cc2.setService(service);
    service.addClientConfig(cc2);
    Assert.assertFalse(cc2.addHost(host));

    Assert.assertEquals(1, host.getClientConfigs().size());
    Assert.assertSame(cc1, Iterables.getOnlyElement(host.getClientConfigs()));
    Assert.assertNotSame(cc2, Iterables.getOnlyElement(host.getClientConfigs()));
    Assert.assertTrue(cc2.getHosts().isEmpty());
    Assert.assertTrue(host.getClientConfigs().contains(cc1));
    Assert.assertTrue(cc1.getHosts().contains(host));
    Assert.assertTrue(service.getClientConfigs().contains(cc1));
  }

  /**
   * Removing the only host from a config also drops the config from its service, which the last
   * assertion checks.
   */
  @Test
  public void testRemoveHost() {
    DbHost host = new DbHost("host1", "host1", "1.1.1.1", "/default");
    DbService service = new DbService("foo", "fooType");
    DbClientConfig cc = new DbClientConfig(
        "foo.txt", "text/plain", "deadbeef".getBytes());
    cc.setCreatedInstant(new Instant());
    cc.setService(service);
    service.addClientConfig(cc);
    cc.addHost(host);

    // This should not blow up
    cc.removeHost(host);

    Assert.assertTrue(host.getClientConfigs().isEmpty());
    Assert.assertTrue(cc.getHosts().isEmpty());
    Assert.assertTrue(service.getClientConfigs().isEmpty());
  }

  /**
   * Builds the expected SHA-256 by hand from the filename, the unzipped entry text, the metadata
   * as compact JSON and the resources JSON, in that order, then checks the generation against its
   * first 8 bytes. The hand-built input uses the plain text, not the zip bytes, and leaves out the
   * mime type, so the match requires generateGeneration to hash what the archive holds rather than
   * its encoded form.
   */
  @Test
  public void testGenerateGeneration() throws Exception {
    byte[] bytes = ZipUtil.toZipFromBytes(
            "/tmp/foo.zip", "deadbeef".getBytes());
    DbClientConfig cc = new DbClientConfig(
        "/tmp/foo.zip", "text/plain", bytes);
    cc.setMetadata(ImmutableMap.of("foo", "bar"));
    cc.setResourcesForDb(cc512Json1);

    MessageDigest md = MessageDigest.getInstance("SHA-256");
    ByteArrayOutputStream ba = new ByteArrayOutputStream();
    ba.write("/tmp/foo.zip".getBytes("UTF-8"));
    ba.write("deadbeef".getBytes("UTF-8"));
    // The map with foo mapped to bar contributes its compact JSON text, with no spaces.
    ba.write("{\"foo\":\"bar\"}".getBytes("UTF-8"));
    ba.write(cc512Json1.toString().getBytes("UTF-8"));
    byte[] digest = md.digest(ba.toByteArray());
    String evaluated = DatatypeConverter.printHexBinary(digest).toLowerCase();
    Assert.assertEquals(FULL_SHA256SUM, evaluated);

    long generation = cc.generateGeneration();
    // ByteBuffer writes big-endian by default, so the 8 bytes print with the long's most
    // significant byte first and must equal the digest's first 8 bytes.
    ByteBuffer bb = ByteBuffer.allocate(8);
    bb.putLong(generation);
    evaluated = DatatypeConverter.printHexBinary(bb.array()).toLowerCase();
    Assert.assertEquals(TRUNCATED_SHA256SUM, evaluated);

  }
  /**
   * Only the filename differs from testGenerateGeneration, in both the zip entry and the config,
   * and the generation must change.
   */
  @Test
  public void testGenerateGenerationConfigFileNameChanged() throws Exception {
    byte[] bytes = ZipUtil.toZipFromBytes("/tmp/tmp/foo.zip", "deadbeef".getBytes());
    ByteBuffer bb = ByteBuffer.allocate(8);
    DbClientConfig ccFileNameChange = new DbClientConfig(
        "/tmp/tmp/foo.zip", "text/plain", bytes);
    ccFileNameChange.setMetadata(ImmutableMap.of("foo", "bar"));
    ccFileNameChange.setResourcesForDb(cc512Json1);
    long generation = ccFileNameChange.generateGeneration();
    bb.putLong(generation);
    String evaluated = DatatypeConverter.printHexBinary(bb.array()).toLowerCase();
    Assert.assertFalse(evaluated.equalsIgnoreCase(TRUNCATED_SHA256SUM));
  }

  /**
   * Only the archived text differs, hello world instead of deadbeef, so the generation must
   * change.
   */
  @Test
  public void testGenerateGenerationConfigContentChanged() throws Exception {
    byte[] bytes = ZipUtil.toZipFromBytes("/tmp/foo.zip", "hello world".getBytes());
    DbClientConfig ccFileContentChange = new DbClientConfig(
        "/tmp/foo.zip", "text/plain", bytes);
    ccFileContentChange.setMetadata(ImmutableMap.of("foo", "bar"));
    ccFileContentChange.setResourcesForDb(cc512Json1);
    long generation = ccFileContentChange.generateGeneration();
    ByteBuffer bb = ByteBuffer.allocate(8);
    bb.putLong(generation);
    String evaluated = DatatypeConverter.printHexBinary(bb.array()).toLowerCase();
    Assert.assertFalse(evaluated.equalsIgnoreCase(TRUNCATED_SHA256SUM));
  }

  /**
   * Runs inside a transaction because the service must be linked to a cluster whose activated
   * releases feed the generation. Swapping the single activated release for another on the same
   * cluster must change the value while filename, content, metadata and resources stay the same.
   */
  @Test
  public void testGenerateGenerationParcelChanged() {
    runInRollbackTransaction(new RunnableWithEM() {
      @Override
      public void run(EntityManager em) {
        DbService service = createService(em);
        DbCluster cluster = createCluster(em);

        // associate service with dbcluster
        DbRelease releaseFirst = new DbRelease("CDH-5.3.2", "cdh5.3.2.p0.10");
        cluster.addActivatedRelease(releaseFirst);
        // The config is tied to the cluster only through this service, so the release swap below
        // can affect its generation only along this path.
        service.setCluster(cluster);

        byte[] bytes = ZipUtil.toZipFromBytes("/tmp/foo.zip", "deadbeef".getBytes());
        DbClientConfig cc = new DbClientConfig(
            "/tmp/foo.zip", "text/plain", bytes);
        cc.setMetadata(ImmutableMap.of("foo", "bar"));
        cc.setService(service);
        cc.setResourcesForDb(cc512Json1);

        long generationFirst = cc.generateGeneration();

        // now remove the parcel and generate another number
        cluster.removeActivatedRelease(releaseFirst);

        DbRelease releaseSecond = new DbRelease("CDH-5.4.2", "cdh5.4.0.p0.824");
        cluster.addActivatedRelease(releaseSecond);
        // This is recomputed on the same object, so generateGeneration must read the current
        // releases on each call rather than return a stored value.
        long generationSecond = cc.generateGeneration();

        Assert.assertNotEquals(generationFirst, generationSecond);
      }
    });
  }

  /**
   * Only the resources JSON differs, loaded from the second file, and the generation must change.
   */
  @Test
  public void testGenerateGenerationResourcesChanged() throws Exception {

    byte[] bytes = ZipUtil.toZipFromBytes("/tmp/foo.zip", "deadbeef".getBytes());
    ByteBuffer bb = ByteBuffer.allocate(8);
    DbClientConfig ccFileNameChange = new DbClientConfig(
        "/tmp/foo.zip", "text/plain", bytes);
    ccFileNameChange.setMetadata(ImmutableMap.of("foo", "bar"));
    ccFileNameChange.setResourcesForDb(cc512Json2);
    long generation = ccFileNameChange.generateGeneration();
    bb.putLong(generation);
    String evaluated = DatatypeConverter.printHexBinary(bb.array()).toLowerCase();
    Assert.assertFalse(evaluated.equalsIgnoreCase(TRUNCATED_SHA256SUM));
  }

  /**
   * Pins bytesToLong for one fixed 8-byte input containing negative bytes, so any change in byte
   * order or in the treatment of negative bytes would fail it.
   */
  @Test
  public void testBytesToLong() {
    long expected = 4923455858585849239L;
    byte[] bytes = new byte[] {68, 83, -95, 4, -114, 83, 77, -105};
    long actual = DbClientConfig.bytesToLong(bytes);
    Assert.assertEquals(expected, actual);
  }

  /**
   * Only requires that setResourcesForDb accepts the first resources file without throwing, on a
   * config built with the no-argument constructor.
   */
  @Test
  public void testResources() {
    new DbClientConfig().setResourcesForDb(cc512Json1);
  }
}
