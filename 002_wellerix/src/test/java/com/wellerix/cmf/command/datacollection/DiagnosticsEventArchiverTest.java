/*
 * Checks that DiagnosticsEventArchiver writes persisted diagnostic events to its events file as a
 * pretty-printed JSON list. Each test persists one or two events in a transaction, builds the set
 * of lines it expects, and hands that set to validateArchivingEvents. That helper runs the
 * archiver into a temporary directory and compares the file's lines with the set. The boolean
 * passed when persisting picks the event shape: true is expected to give the flat V1 lines, false
 * the nested V2 lines with a details object.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.PersistTestUtils;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.io.Files;

import java.io.File;
import java.util.List;
import java.util.Set;

import org.joda.time.Instant;
import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

public class DiagnosticsEventArchiverTest extends AbstractServiceTest {

  /**
   * The two instants differ by 5 ms, and each appears in its expected eventTimeMillis line, which
   * is what ties each block of expected lines to the event persisted at that time.
   */
  private static final Instant FIXED_TIME_1 = new Instant(1506902400000L);
  private static final Instant FIXED_TIME_2 = new Instant(1506902400005L);

  private static final List<String> DIAGNOSTICS_EVENT_V1 = Lists.newArrayList(
      "  \"details\" : \"sample details\",",
      "  \"eventName\" : \"CM_DATA_UPGRADE\",",
      "  \"eventTimeMillis\" : " + FIXED_TIME_1.getMillis() + ",",
      "  \"eventType\" : \"START\""
  );

  private static final List<String> DIAGNOSTICS_EVENT_V2 = Lists.newArrayList(
      "  \"details\" : {",
      "    \"cmGuid\" : \"random-guid\",",
      "    \"fromVersion\" : \"5.11\",",
      "    \"messages\" : [ {",
      "      \"args\" : [ \"arg1\" ],",
      "      \"messageId\" : \"sample.message.id\"",
      "    } ],",
      "    \"phase\" : \"START\",",
      "    \"toVersion\" : \"5.14\"",
      "  },",
      "  \"eventName\" : \"CM_DATA_UPGRADE_START\",",
      "  \"eventTimeMillis\" : " + FIXED_TIME_2.getMillis() + ",",
      "  \"eventType\" : \"NONE\""
  );

  private static final String JSON_LIST_START = "[ {";
  private static final String JSON_LIST_CONTINUE = "}, {";
  private static final String JSON_LIST_END = "} ]";

  @After
  public void cleanUp() {
    // Runs after every test so the next test's archive sees only the events that test persisted
    // itself.
    cleanDatabase();
  }

  @Test
  public void testArchiveV1Event() throws Exception {
    runInTransaction(true, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        PersistTestUtils.persistDiagnosticEvent(em, FIXED_TIME_1, true);
      }
    });

    Set<String> expected = Sets.newHashSet();
    expected.add(JSON_LIST_START);
    expected.addAll(DIAGNOSTICS_EVENT_V1);
    expected.add(JSON_LIST_END);

    validateArchivingEvents(expected);
  }

  @Test
  public void testArchiveV2Event() throws Exception {
    runInTransaction(true, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        PersistTestUtils.persistDiagnosticEvent(em, FIXED_TIME_2, false);
      }
    });

    Set<String> expected = Sets.newHashSet();
    expected.add(JSON_LIST_START);
    expected.addAll(DIAGNOSTICS_EVENT_V2);
    expected.add(JSON_LIST_END);

    validateArchivingEvents(expected);
  }

  @Test
  public void testArchiveMixedEvents() throws Exception {
    runInTransaction(true, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        PersistTestUtils.persistDiagnosticEvent(em, FIXED_TIME_1, true);
        PersistTestUtils.persistDiagnosticEvent(em, FIXED_TIME_2, false);
      }
    });

    // The expected lines go into a set, so the V2-before-V1 order written here is not checked;
    // only the presence of each distinct line, including one separator line, matters.
    Set<String> expected = Sets.newHashSet();
    expected.add(JSON_LIST_START);
    expected.addAll(DIAGNOSTICS_EVENT_V2);
    expected.add(JSON_LIST_CONTINUE);
    expected.addAll(DIAGNOSTICS_EVENT_V1);
    expected.add(JSON_LIST_END);

    validateArchivingEvents(expected);
  }

  private void validateArchivingEvents(Set<String> expected) {
    File archiveDir = Files.createTempDir();

    try {
      DiagnosticsEventArchiver archiver =
          new DiagnosticsEventArchiver(archiveDir, sdp, emf);
      archiver.archive();

      // Reading the diagnostics event file to verify its content
      Set<String> actual = Sets.newHashSet();
      // Collecting the lines into a set drops both order and duplicates, so the assertion passes
      // whenever the file holds exactly these distinct lines.
      actual.addAll(Files.readLines(new File(archiveDir,
          DataCollectionConstants.DIAGNOSTICS_EVENTS_FILE.getPath()),
          Charsets.UTF_8));
      Assert.assertEquals(expected, actual);
    } catch (Exception e) {
      // Checked exceptions are wrapped so the helper needs no throws clause; a failed assertion is
      // an Error and passes through unwrapped, and in both cases the finally block still removes
      // the directory.
      throw new RuntimeException(e);
    } finally {
      TestUtils.deleteDirectory(archiveDir);
    }
  }
}
