/*
 * Exercises the DbProcess entity against the database set up by DbBaseTest. Most persistence tests
 * open an entity manager, persist a host and a service, build a role through DbTestUtils, attach a
 * process, commit, and then read columns or relations back with JPQL queries. Later checks run
 * inside runInTransaction or runInRollbackTransaction callbacks, so removals and reads happen in
 * their own transactions. The remaining tests need no database and check in-memory behaviour:
 * stderr tail parsing, equality and hashing, default configuration data, config file filtering,
 * and the handling of stored resource JSON. The six JSON samples are loaded once in a static block
 * and shared by the parsing tests.
 */
package com.wellerix.cmf.model;

import com.wellerix.cmf.protocol.ProcessStatus;
import com.wellerix.enterprise.AvroUtil;
import com.wellerix.enterprise.config.ZipUtil;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.NoResultException;
import javax.persistence.Query;

import org.apache.commons.io.FileUtils;
import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Test;

public class DbProcessTest extends DbBaseTest {
  @Test
  public void testSave() throws Exception {
    String hostname = "foo";
    String roletype = "type1";
    EntityManager em1 = null;
    EntityTransaction etx1 = null;
    em1 = getEntityManager();
    etx1 = em1.getTransaction();

    // The setup writes share one transaction, and dbProcess.getId() is only read after the commit
    // below.
    etx1.begin();
    DbHost host = new DbHost("fooID", "foo", "1.1.1.1", null);
    em1.persist(host);
    DbService service = new DbService("myservice", "test");
    em1.persist(service);
    DbRole role = DbTestUtils.createRole("name", host, "type1", service);
    em1.persist(service);
    DbProcess dbProcess = new DbProcess();
    dbProcess.initWithRole(role);
    dbProcess.setName("foo");
    Instant now = new Instant();
    dbProcess.setCreatedInstant(now);
    dbProcess.setUpdatedInstant(now);
    // The process is never passed to persist directly; it reaches the database only through the
    // role's collection, so the query below also shows that adding it to the role is enough for it
    // to be saved.
    role.addProcess(dbProcess);
    etx1.commit();

    // Start a new transaction, to read the Process.
    Query query =
        em1.createQuery("SELECT process FROM " + DbProcess.class.getName()
            + " process WHERE id = :id");
    query.setParameter("id", dbProcess.getId());
    // getSingleResult throws unless exactly one row matches the id, so a missing or duplicated
    // process fails here; the query runs on em1 after its transaction has ended.
    DbProcess dbProcess2 = (DbProcess) query.getSingleResult();
    Assert.assertEquals("foo", dbProcess2.getName());
    // The created instant has to survive the round trip through the database unchanged for this
    // equality to hold.
    Assert.assertEquals(now, dbProcess2.getCreatedInstant());

    // Test the relation in the other way.
    Query roleQuery = em1.createQuery("SELECT r FROM " + DbRole.class.getName()
        + " r WHERE r.roleType = :type");
    roleQuery.setParameter("type", "type1");
    // Exactly one role of type "type1" must exist for getSingleResult to return, and a size of 1
    // shows the process is also reachable from the role side.
    DbRole r = (DbRole) roleQuery.getSingleResult();
    Assert.assertEquals(1, r.getImmutableProcesses().size());
  }

  @Test
  public void testAssociationWithRegardToRole() throws Exception {
    String hostname = "foo";
    String roletype = "type1";
    EntityManager em1 = null;
    EntityTransaction etx1 = null;
    em1 = getEntityManager();
    etx1 = em1.getTransaction();

    etx1.begin();
    DbHost host = new DbHost("fooID", "foo", "1.1.1.1", null);
    em1.persist(host);
    DbService service = new DbService("myservice", "test");
    em1.persist(service);
    DbRole role = DbTestUtils.createRole("name", host, "type1", service);
    em1.persist(service);
    final DbProcess dbProcess = new DbProcess();
    dbProcess.initWithRole(role);
    dbProcess.setName("foo");
    Instant now = new Instant();
    dbProcess.setCreatedInstant(now);
    dbProcess.setUpdatedInstant(now);
    role.addProcess(dbProcess);
    etx1.commit();
    // The removal commits when the callback returns, so the separate lookup that follows sees its
    // result.
    runInTransaction(new DbBaseTest.RunnableWithEM() {
      @Override
      public void run(EntityManager em) {
        // This transaction is needed to ensure the remove is successful.
        Query query =
            em.createQuery("SELECT process FROM " + DbProcess.class.getName() + " process WHERE id = :id");
        query.setParameter("id", dbProcess.getId());
        // This local shadows the outer dbProcess; the outer instance only supplies the id and
        // belongs to em1, not to the callback's entity manager.
        DbProcess dbProcess = (DbProcess) query.getSingleResult();
        // Removing the process from the role's collection is expected to delete its row; em.remove
        // is never called.
        dbProcess.getRole().removeProcess(dbProcess);
      }
    });

    // A rollback transaction is enough here because this check only reads.
    runInRollbackTransaction(new DbBaseTest.RunnableWithEM() {
      @Override
      public void run(EntityManager em) {
        // Ensure the process is deleted.
        Query query =
            em.createQuery("SELECT process FROM " + DbProcess.class.getName() + " process WHERE id = :id");
        query.setParameter("id", dbProcess.getId());
        try {
          // Reaching Assert.fail means the row survived the removal; NoResultException is the
          // passing path.
          query.getSingleResult();
          Assert.fail();
        } catch (NoResultException x) {
          // This is expected
        }
      }
    });
  }

  @Test
  public void testAssoicationWithRegardToHost() throws Exception {
    String hostname = "foo";
    EntityManager em1 = null;
    EntityTransaction etx1 = null;
    em1 = getEntityManager();
    etx1 = em1.getTransaction();

    etx1.begin();
    DbHost host = new DbHost("fooID", "foo", "1.1.1.1", null);
    em1.persist(host);
    DbService service = new DbService("myservice", "test");
    em1.persist(service);
    // Unlike the role tests, this process is not initialised from a role and is linked only to the
    // host.
    final DbProcess dbProcess = new DbProcess();
    dbProcess.setName("foo");
    Instant now = new Instant();
    dbProcess.setCreatedInstant(now);
    dbProcess.setUpdatedInstant(now);
    host.addProcess(dbProcess);
    etx1.commit();
    runInTransaction(new DbBaseTest.RunnableWithEM() {
      @Override
      public void run(EntityManager em) {
        // This transaction is needed to ensure the remove is successful.
        Query query =
            em.createQuery("SELECT process FROM " + DbProcess.class.getName() + " process WHERE id = :id");
        query.setParameter("id", dbProcess.getId());
        DbProcess dbProcess = (DbProcess) query.getSingleResult();
        // The test passes as long as the removal commits without an exception; no later query
        // confirms the row is gone.
        dbProcess.getHost().removeProcess(dbProcess);
      }
    });
  }

  @Test
  public void testDbProcessGetLastLineOfStderr() {
    DbProcess p = new DbProcess();
    p.setId(-1L);
    DbProcessHeartbeat dph = new DbProcessHeartbeat();
    ProcessStatus ps = new ProcessStatus();
    // The same heartbeat and ProcessStatus objects are reused for every case, with only the stderr
    // tail changed between assertions.
    p.setProcessHeartbeat(dph);
    dph.setStatus(ps);
    // Ensure the last line is returned.
    ps.setStderrTail("Baz\nFoo\nBar\n");
    // The trailing newline does not produce an empty last line, so "Baz\nFoo\nBar\n" yields "Bar"
    // rather than "".
    Assert.assertEquals("Bar", p.getProcessHeartbeat().getLastLineOfStderr());
    // Ensure a message with no first line is returned
    ps.setStderrTail("FooBar");
    Assert.assertEquals("FooBar", p.getProcessHeartbeat().getLastLineOfStderr());
    // Ensure empty message produces empty output
    ps.setStderrTail("");
    Assert.assertEquals("", p.getProcessHeartbeat().getLastLineOfStderr());
    // Ensure a single \n is trimmed to ""
    ps.setStderrTail("\n");
    Assert.assertEquals("", p.getProcessHeartbeat().getLastLineOfStderr());
  }

  /**
   * Resource JSON samples read from classpath files beside this class, one per field.
   */
  private static final String scm36Json;
  private static final String cm41Json;
  private static final String cm45Json;
  private static final String cm47Json;
  private static final String cm50b1Json;
  private static final String cm50b2Json;
  static {
    // A static initializer cannot throw a checked exception, so an IOException is rethrown
    // unchecked; that fails class initialisation and with it every test in the class.
    try {
      scm36Json =
          FileUtils.readFileToString(FileUtils.toFile(DbProcessTest.class
              .getResource("scm36_resource_union.json")));
      cm41Json =
          FileUtils.readFileToString(FileUtils.toFile(DbProcessTest.class
              .getResource("cm41_resource_union.json")));
      cm45Json =
          FileUtils.readFileToString(FileUtils.toFile(DbProcessTest.class
              .getResource("cm45_resource_union.json")));
      cm47Json =
          FileUtils.readFileToString(FileUtils.toFile(DbProcessTest.class
              .getResource("cm47_resource_union.json")));
      cm50b1Json =
          FileUtils.readFileToString(FileUtils.toFile(DbProcessTest.class
              .getResource("cm50b1_resource_union.json")));
      cm50b2Json =
          FileUtils.readFileToString(FileUtils.toFile(DbProcessTest.class
              .getResource("cm50b2_resource_union.json")));
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Each IsBad test expects parsing a raw sample straight against ARRAY_OF_RESOURCE_UNION to
   * throw, while the matching Rewrite test below shows setResourcesForDb accepts the same string.
   */
  @SuppressWarnings("deprecation")
  @Test(expected = RuntimeException.class)
  public void testSCM36JsonIsBad() {
    // We know that this will be a bad schema as the scm36Json does
    // not match the ARRAY_OF_RESOURCE_UNION schema. If ever we had
    // a circumstance where they did match, we could simply plug
    // it as the bad value instead.
    AvroUtil.specificFromJson(DbProcess.ARRAY_OF_RESOURCE_UNION, scm36Json);
  }

  @SuppressWarnings("deprecation")
  @Test(expected = RuntimeException.class)
  public void testCM41JsonIsBad() {
    AvroUtil.specificFromJson(DbProcess.ARRAY_OF_RESOURCE_UNION, cm41Json);
  }

  @SuppressWarnings("deprecation")
  @Test(expected = RuntimeException.class)
  public void testCM47JsonIsBad() {
    AvroUtil.specificFromJson(DbProcess.ARRAY_OF_RESOURCE_UNION, cm47Json);
  }

  @SuppressWarnings("deprecation")
  @Test(expected = RuntimeException.class)
  public void testCM50b1JsonIsBad() {
    AvroUtil.specificFromJson(DbProcess.ARRAY_OF_RESOURCE_UNION, cm50b1Json);
  }

  /**
   * The Rewrite tests have no assertions and pass when setResourcesForDb accepts the sample
   * without throwing; cm45Json and cm50b2Json are covered only by this kind of test, with no IsBad
   * counterpart.
   */
  @Test
  public void testRewriteSCM36ResourceUnion() {
    DbProcess p = new DbProcess();
    p.setResourcesForDb(scm36Json);
  }

  @Test
  public void testRewriteCM41ResourceUnion() {
    DbProcess p = new DbProcess();
    p.setResourcesForDb(cm41Json);
  }

  @Test
  public void testRewriteCM45ResourceUnion() {
    DbProcess p = new DbProcess();
    p.setResourcesForDb(cm45Json);
  }

  @Test
  public void testRewriteCM47ResourceUnion() {
    new DbProcess().setResourcesForDb(cm47Json);
  }

  @Test
  public void testRewriteCM50b1ResourceUnion() {
    new DbProcess().setResourcesForDb(cm50b1Json);
  }

  @Test
  public void testRewriteCM50b2ResourceUnion() {
    new DbProcess().setResourcesForDb(cm50b2Json);
  }

  /** Tests that committing a process without a created instant fails. */
  @Test
  public void testCreatedInstantNotNullable() {
    String hostname = "foo";
    String roletype = "type1";
    EntityManager em1 = null;
    EntityTransaction etx1 = null;
    em1 = getEntityManager();
    etx1 = em1.getTransaction();
    etx1.begin();
    DbHost host = new DbHost("fooID", "foo", "1.1.1.1", null);
    em1.persist(host);
    DbService service = new DbService("myservice", "test");
    em1.persist(service);
    // The role is not persisted on its own here; the merge below returns the managed copy that is
    // then persisted.
    DbRole role = DbTestUtils.createRole("name", host, "type1", service);
    final DbProcess dbProcess = new DbProcess();
    dbProcess.initWithRole(role);
    dbProcess.setName("foo");
    // The created instant is left unset, which is the condition under test.
    Assert.assertEquals(null, dbProcess.getCreatedInstant());
    role.addProcess(dbProcess);
    boolean blewUp = false;
    try {
      // Any exception from merge, persist or commit counts as the expected failure; the rollback
      // is guarded because a failed commit can leave the transaction inactive, and JPA throws when
      // rollback is called on an inactive transaction.
      role = em1.merge(role);
      em1.persist(role);
      etx1.commit();
    } catch (Exception e) {
      if (etx1.isActive()) {
        etx1.rollback();
      }
      blewUp = true;
    }
    Assert.assertTrue(blewUp);
  }

  /**
   * Tests that we initialize non-null fields.
   */
  @Test
  public void testDefaultValues() {
    // Test that a new process has non-null configurationData.
    DbProcess cmd = new DbProcess();
    // Both assertions require the getter to return a non-null value, for a fresh process and after
    // null is set explicitly.
    Assert.assertNotNull(cmd.getConfigurationDataCoercingNull());

    // Set to null explicitly.
    cmd.setConfigurationData(null);
    Assert.assertNotNull(cmd.getConfigurationDataCoercingNull());
  }

  /**
   * Tests that we override equals and hashcode.
   */
  @Test
  public void testEquals() {
    Instant t = new Instant();

    DbHost h = new DbHost("host1", "hostname", "1.1.1.1", "/rack0");
    DbService s = new DbService("service1", "serviceType");
    DbRole r = DbTestUtils.createRole("role1", h, "roleType", s);

    DbProcess p1 = new DbProcess("foo");
    p1.setHost(h);
    p1.setRole(r);
    p1.setCreatedInstant(t);
    DbProcess p2 = new DbProcess("foo");
    p2.setHost(h);
    p2.setRole(r);
    p2.setCreatedInstant(t);
    // Two distinct instances with the same name, host, role and created instant must be equal and
    // share a hash code.
    Assert.assertEquals(p1, p2);
    Assert.assertEquals(p1.hashCode(), p2.hashCode());
    Assert.assertNotSame(p1, p2);

    DbProcess p3 = new DbProcess("foo");
    p3.setHost(h);
    p3.setRole(r);
    // Instant.plus(1L) adds one millisecond, so a one-millisecond difference in created instant
    // alone must break equality; the test also demands different hash codes, which is stricter
    // than the equals contract requires.
    p3.setCreatedInstant(t.plus(1l));
    Assert.assertFalse(p1.equals(p3));
    Assert.assertFalse(p1.hashCode() == p3.hashCode());

    DbProcess p4 = new DbProcess("bar");
    p4.setHost(h);
    p4.setRole(r);
    p4.setCreatedInstant(t);
    // A different name with every other field the same must also break both equality and hash
    // equality.
    Assert.assertFalse(p1.equals(p4));
    Assert.assertFalse(p1.hashCode() == p4.hashCode());

    // Test equals with a null object
    Assert.assertFalse(p1.equals(null));
  }

  @Test
  public void testSaveStartTimeoutSeconds() throws Exception {
    String hostname = "foo";
    String roletype = "type1";
    EntityManager em1 = null;
    EntityTransaction etx1 = null;
    em1 = getEntityManager();
    etx1 = em1.getTransaction();

    etx1.begin();
    DbHost host = new DbHost("fooID", "foo", "1.1.1.1", null);
    em1.persist(host);
    DbService service = new DbService("myservice", "test");
    em1.persist(service);
    DbRole role = DbTestUtils.createRole("name", host, "type1", service);
    em1.persist(service);
    DbProcess dbProcess = new DbProcess();
    dbProcess.initWithRole(role);
    dbProcess.setName("foo");
    Instant now = new Instant();
    dbProcess.setCreatedInstant(now);
    dbProcess.setUpdatedInstant(now);

    // test save start timeout seconds
    dbProcess.setStartTimeoutSeconds(13);
    role.addProcess(dbProcess);
    etx1.commit();

    // Start a new transaction, to read the Process.
    Query query =
        em1.createQuery("SELECT startTimeoutSeconds FROM "
            + DbProcess.class.getName() + " process WHERE id = :id");
    query.setParameter("id", dbProcess.getId());
    // The exact boxed type of the selected column depends on its mapping, so it is read through
    // Number.intValue rather than cast to Integer.
    Number timeout = (Number) query.getSingleResult();
    Assert.assertEquals(13, timeout.intValue());
  }

  @Test
  public void testSerializeExpectedExitCodes() throws Exception {
    String hostname = "foo";
    String roletype = "type1";
    EntityManager em1 = null;
    EntityTransaction etx1 = null;
    em1 = getEntityManager();
    etx1 = em1.getTransaction();

    etx1.begin();
    DbHost host = new DbHost("fooID", "foo", "1.1.1.1", null);
    em1.persist(host);
    DbService service = new DbService("myservice", "test");
    em1.persist(service);
    DbRole role = DbTestUtils.createRole("name", host, "type1", service);
    em1.persist(service);
    DbProcess dbProcess = new DbProcess();
    dbProcess.initWithRole(role);
    dbProcess.setName("foo");
    Instant now = new Instant();
    dbProcess.setCreatedInstant(now);
    dbProcess.setUpdatedInstant(now);

    dbProcess.setExpectedExitCodes(ImmutableSet.of(0, 1, 2, 3));
    role.addProcess(dbProcess);
    etx1.commit();

    // Start a new transaction, to read the Process.
    Query query =
        em1.createQuery("SELECT expectedExitCodesForDb FROM "
            + DbProcess.class.getName() + " process WHERE id = :id");
    query.setParameter("id", dbProcess.getId());
    String ec = (String) query.getSingleResult();
    // The set is stored in expectedExitCodesForDb as text, and ImmutableSet.of keeps insertion
    // order, so the expected string lists 0 to 3 in that order with commas and no spaces.
    Assert.assertEquals("[0,1,2,3]", ec);
  }

  @Test
  public void testSaveStartRetries() throws Exception {
    String hostname = "foo";
    String roletype = "type1";
    EntityManager em1 = null;
    EntityTransaction etx1 = null;
    em1 = getEntityManager();
    etx1 = em1.getTransaction();

    etx1.begin();
    DbHost host = new DbHost("fooID", "foo", "1.1.1.1", null);
    em1.persist(host);
    DbService service = new DbService("myservice", "test");
    em1.persist(service);
    DbRole role = DbTestUtils.createRole("name", host, "type1", service);
    em1.persist(service);
    DbProcess dbProcess = new DbProcess();
    dbProcess.initWithRole(role);
    dbProcess.setName("foo");
    Instant now = new Instant();
    dbProcess.setCreatedInstant(now);
    dbProcess.setUpdatedInstant(now);

    // test save start retries
    dbProcess.setStartRetries(15);
    role.addProcess(dbProcess);
    etx1.commit();

    // Start a new transaction, to read the Process.
    Query query =
        em1.createQuery("SELECT startRetries FROM " + DbProcess.class.getName()
            + " process WHERE id = :id");
    query.setParameter("id", dbProcess.getId());
    Number retries = (Number) query.getSingleResult();
    Assert.assertEquals(15, retries.intValue());
  }

  @Test
  public void testProcessFileFiltering() {
    List<String> configFiles =
        ImmutableList.of("core-site.xml", "hue.ini", "jaas.conf",
            "log4j.properties", "redaction-rules.json", "topology.map",
            "zoo.cfg");
    List<String> disallowedFiles =
        ImmutableList.of("creds.localjceks", "htpasswd", "krb5.keytab",
            "invalid.");
    // isAllowedConfigFile must accept every name in the first list and reject every name in the
    // second, including "invalid." with its trailing dot.
    for (String filename : configFiles) {
      Assert.assertTrue(DbProcess.isAllowedConfigFile(filename));
    }
    for (String filename : disallowedFiles) {
      Assert.assertFalse(DbProcess.isAllowedConfigFile(filename));
    }

    // Check which files process.setConfigurationData keeps
    Map<String, String> config = new HashMap<String, String>();
    for (String filename : configFiles) {
      config.put(filename, "content");
    }
    for (String filename : disallowedFiles) {
      config.put(filename, "content");
    }
    // ZipUtil.toZip packs the 11 name-to-content entries into one zip byte array, the form
    // setConfigurationData takes.
    byte[] configData = ZipUtil.toZip(config);
    DbProcess process = new DbProcess();
    process.setConfigurationData(configData);
    // The expected count is 7 + 4 = 11, so getConfigurationFiles is expected to return every
    // entry, including the four names isAllowedConfigFile rejects.
    Assert.assertEquals(configFiles.size() + disallowedFiles.size(),
        process.getConfigurationFiles().size());
  }

  /**
   * Tests that the process agent protocol process object is built in a
   * consistent way.
   */
  @Test
  public void testToAvroProcess() throws Exception {
    String hostname = "foo";
    String roletype = "type1";
    EntityManager em1 = null;
    EntityTransaction etx1 = null;
    em1 = getEntityManager();
    etx1 = em1.getTransaction();

    etx1.begin();
    DbHost host = new DbHost("fooID", "foo", "1.1.1.1", null);
    em1.persist(host);
    DbService service = new DbService("myservice", "test");
    em1.persist(service);
    DbRole role = DbTestUtils.createRole("name", host, "type1", service);
    em1.persist(service);

    final List<String> refreshFiles = Arrays.asList("f1", "f2");
    DbProcess dbProcess = new DbProcess();
    dbProcess.initWithRole(role);
    dbProcess.setName("foo");
    Instant now = new Instant();
    dbProcess.setCreatedInstant(now);
    dbProcess.setUpdatedInstant(now);
    // Configuration data, refresh files and exit codes are checked on the object built by
    // toAvroProcess; the run generation is set but not checked.
    dbProcess.setConfigurationData("data".getBytes());
    dbProcess.setRunGeneration(10l);
    dbProcess.setRefreshFiles(refreshFiles);
    dbProcess.setExpectedExitCodes(ImmutableSet.of(0, 1, 2, 3));

    role.addProcess(dbProcess);
    etx1.commit();
    // The id is copied into a final local so the anonymous callback can use it after em1's
    // transaction has committed.
    final long processId = dbProcess.getId();

    runInRollbackTransaction(new DbBaseTest.RunnableWithEM() {
      @Override
      public void run(EntityManager em) {
        // find loads the process through the callback's own entity manager rather than reusing the
        // instance held by em1.
        DbProcess p = em.find(DbProcess.class, processId);
        com.wellerix.cmf.protocol.Process ap = p.toAvroProcess();
        ByteBuffer data = ap.getConfigurationData();
        Assert.assertNotNull(data);
        // data.array() returns the whole backing array, so this holds only while the buffer wraps
        // exactly the stored bytes; both encoding and decoding use the platform default charset.
        Assert.assertEquals("data", new String(data.array()));
        Assert.assertEquals(refreshFiles, ap.getRefreshFiles());
        // The set of exit codes comes out as a list in the same 0 to 3 order.
        Assert.assertEquals(ImmutableList.of(0, 1, 2, 3), ap.getExpectedExitcodes());
      }
    });
  }
}
