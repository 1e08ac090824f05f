/*
 * Tests AuditArchiver against the database set up by BaseTest. One test creates a host, cluster,
 * service and role through CLI commands, archives the audits, and compares the JSON output with a
 * fixture file. The other turns a single DbAudit into an AuditDescriptor and checks its fields.
 * The Joda clock is fixed at AUDIT_TS so timestamps match, and reset in finally blocks. Built-in
 * auth roles are created before each test, and the database is cleaned after it.
 */
package com.wellerix.cmf.command.datacollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.descriptors.AuditDescriptor;
import com.wellerix.cmf.model.DbAudit;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.model.Enums.AuditType;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.codehaus.jackson.type.TypeReference;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuditArchiverTest extends BaseTest {

  private static final Logger LOG = LoggerFactory.getLogger(AuditArchiverTest.class);
  private static final String RESOURCE_DIR = "fixtures/";
  /**
   * Fixed clock value in milliseconds; timestamps in the fixture file must match it.
   */
  private static final long AUDIT_TS = 1000;
  private static final ObjectMapper MAPPER = new ObjectMapper();
  static {
    MAPPER.configure(SerializationConfig.Feature.INDENT_OUTPUT, true);
    MAPPER.configure(SerializationConfig.Feature.SORT_PROPERTIES_ALPHABETICALLY, true);
  }

  @Before
  public void beforeTests() {
    // A failure while creating the roles is rolled back and swallowed, so the test still runs; the
    // manager is closed either way.
    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      em.begin();
      em.createBuiltInAuthRoles();
      em.commit();
    } catch (Exception e) {
      em.rollback();
    } finally {
      em.close();
    }
  }

  @After
  public void cleanDB() {
    cleanDatabase();
  }

  @Test
  public void testAuditArchiver() throws Exception {
    File archiveDir = null;
    try {
      archiveDir = Files.createTempDir();

      // Override timestamp to fixed value
      DateTimeUtils.setCurrentMillisFixed(AUDIT_TS);

      // Each CLI command changes the model and so leaves audits for the archiver to export.
      TestUtils.interpretCli(sdp, "Executed client API commands in bulk",
          ImmutableList.of(
            "createhost h1-id h1 203.0.113.1",
            "createcluster cluster1 5",
            "createservice hdfs HDFS cluster1",
            "createrole dn1 hdfs h1-id DATANODE"));

      AuditArchiver archiver = new AuditArchiver(archiveDir, sdp, shr, emf);
      archiver.archive();

      // The expected file sits at fixtures/ plus the same relative path the archiver writes to.
      List<Map<String, Object>> expectedAudits = getAuditList(readResourceAtPath(DataCollectionConstants.AUDITS_FILE.getPath()));

      List<Map<String, Object>> actualAudits =
          getAuditList(readFile(new File(archiveDir, DataCollectionConstants.AUDITS_FILE.getPath())));
      // The counts include COMMAND_SCHEDULE entries even though their contents are skipped below.
      assertEquals(expectedAudits.size(), actualAudits.size());

      for (Map<String, Object> audit : expectedAudits) {
        // Skip compare the COMMAND_SCHEDULE audits
        if (!audit.get("auditType").equals(Enums.AuditType.COMMAND_SCHEDULE.toString())) {
          assertTrue(actualAudits.contains(audit));
        }
      }
    } finally {
      // Reset the fixed timestamp
      DateTimeUtils.setCurrentMillisSystem();
      TestUtils.deleteDirectory(archiveDir);
    }
  }

  private String readResourceAtPath(String relativePath) throws IOException {
    // With no leading slash the resource resolves relative to the class's package, and
    // FileUtils.toFile works only for file: URLs, not resources inside a jar.
    return FileUtils.readFileToString(FileUtils.toFile(RevisionArchiverTest.class.getResource(RESOURCE_DIR + relativePath)));
  }

  private String readFile(File file) throws IOException {
    return FileUtils.readFileToString(file);
  }

  /**
   * The TypeReference keeps the generic type, so Jackson builds a list of maps, one per audit
   * object.
   */
  private List<Map<String, Object>> getAuditList(String auditsJson) throws IOException {
    List<Map<String, Object>> audits =
        MAPPER.readValue(auditsJson, new TypeReference<List<Map<String, Object>>>(){});
    return audits;
  }

  @Test
  public void testAuditDescriptor() throws Exception {
    TestUtils.createCluster(emf, sdp, "cluster-1", 5L);
    TestUtils.createService(emf, sdp, "mgmt", "MGMT");

    // Creates the user that acts as the audit's acting user below.
    String[] createUserCommand = { "createuser johndoe password false" };
    TestUtils.interpretCli(sdp, Arrays.asList(createUserCommand));

    // Create a sample audit
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      // The transaction is meant for rollback, so nothing here is persisted.
      cmfEM.beginForRollbackAndReadonly();

      DbService service = cmfEM.findServiceByName("mgmt");
      DbUser actingUser = cmfEM.findUserByName("johndoe");
      String auditMessage = "MGMT UPDATED!";
      // We'll allow this audit timestamp to be the default
      long auditTs = AUDIT_TS;
      DateTimeUtils.setCurrentMillisFixed(auditTs);

      DbAudit audit = new DbAudit(AuditType.SERVICE, actingUser, null, service, null, null,
          null, null, null, null, null, auditMessage, "203.0.113.4", true);
      AuditDescriptor descriptor = AuditArchiver.fromDbAudit(shr, cmfEM, audit);

      LOG.info(descriptor.toString());
      assertEquals(AuditType.SERVICE.name(), descriptor.getAuditType());
      assertEquals(auditMessage, descriptor.getMessage());
      assertEquals(auditTs, descriptor.getCreatedAtMillis());

      // TODO: Add tests to include role and allstates item
      assertEquals(service.getName(), descriptor.getServiceName());
      assertNull(descriptor.getRoleName());
      assertNull(descriptor.getCommandName());
      assertNull(descriptor.getUserName());
      assertNull(descriptor.getHostName());
      assertNull(descriptor.getConfigContainerType());
    } finally {
      // Closes the manager and restores the system clock even if an assertion failed.
      cmfEM.close();
      DateTimeUtils.setCurrentMillisSystem();
    }
  }
}
