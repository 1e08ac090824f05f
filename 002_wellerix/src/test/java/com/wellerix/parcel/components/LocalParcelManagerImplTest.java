/*
 * Tests for LocalParcelManagerImpl that drive scanRepo and deleteParcel against a real temporary
 * parcel directory and check both the DbParcel rows and the files left on disk. Before each test,
 * the setup makes a fresh temp directory and mocks the SCM parameter store so the manager's repo
 * path points there. Each test writes parcel, .sha, .skiphash or .diff files, runs the manager
 * inside a transaction callback, and asserts status, hash and source through
 * ParcelSpec.assertParcel. After each test, the directory is deleted and the database is cleaned,
 * so no rows or files carry over between tests.
 */
package com.wellerix.parcel.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.CDHResources.Distro;
import com.wellerix.cmf.event.publish.NullPublishClientFactory;
import com.wellerix.cmf.model.DbParcel;
import com.wellerix.cmf.model.ParcelStatus;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.SupportedLocale;
import com.wellerix.parcel.ParcelTestUtils;
import com.wellerix.parcel.ParcelTestUtils.ParcelSpec;
import com.wellerix.server.cmf.AbstractBaseTest.RunnableWithCmfEM;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LocalParcelManagerImplTest extends BaseTest {

  private static final Release CDH_X_RELEASE = CdhReleases.LATEST_CDH_RELEASE;
  /**
   * CDH_Y is one patch past the oldest supported release and CDH_Y_1 is the next minor after it,
   * giving a base and target pair for the diff file name.
   */
  private static final Release CDH_Y_RELEASE = CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE
      .nextPatchRelease();
  private static final Release CDH_Y_1_RELEASE = CDH_Y_RELEASE.nextMinorRelease();

  private static final Distro TestDistro = Distro.RHEL7;
  /**
   * Each spec records AVAILABLE as its expected status, so a plain assertParcel call checks that a
   * scanned file became AVAILABLE.
   */
  private static final ParcelSpec CDH_X_PARCEL = new ParcelSpec(CDH_X_RELEASE,
      TestDistro.getSuffix()).setAttr("status", ParcelStatus.AVAILABLE);
  private static final ParcelSpec CDH_Y_PARCEL = new ParcelSpec(CDH_Y_RELEASE,
      TestDistro.getSuffix()).setAttr("status", ParcelStatus.AVAILABLE);
  private static final ParcelSpec CDH_Y_1_PARCEL = new ParcelSpec(CDH_Y_1_RELEASE,
      TestDistro.getSuffix()).setAttr("status", ParcelStatus.AVAILABLE);
  /**
   * Forty characters, the length of a SHA-1 hex digest, but 'x' is not a hex digit, so the value
   * has the right shape yet cannot match the parcel content.
   */
  private static final String BAD_HASH = StringUtils.repeat("x", 40);

  /**
   * Built as the CDH_Y release string with spaces turned into dashes, then "-", CDH_Y_1's
   * major.minor, "-", the OS suffix and ".diff". testDiff relies on the scanner reading the target
   * release and OS back out of this name.
   */
  private static final String CDH_Y_1_DIFF = CDH_Y_RELEASE.toString().replace(' ', '-') +
      "-" + CDH_Y_1_RELEASE.majorMinor() + "-" + CDH_Y_1_PARCEL.os + ".diff";

  /**
   * Setting any source marks a parcel as remote, which changes what deletion or a missing file
   * does to its row.
   */
  private static final String PARCEL_SOURCE = "http://parcel_source";

  private File parcelRepo;
  private LocalParcelManagerImpl lpm;

  @Before
  public void createParcelDirectory() {
    // A new directory per test means each scan sees only the files that test created.
    parcelRepo = Files.createTempDir();
    ScmParamTrackerStore scmParams = mock(ScmParamTrackerStore.class);
    // Only PARCEL_REPO_PATH is stubbed, so the manager resolves its repo to the temp directory.
    when(scmParams.get(ScmParams.PARCEL_REPO_PATH)).thenReturn(parcelRepo.getPath());
    lpm = new LocalParcelManagerImpl(om, scmParams,
        new NullPublishClientFactory(), SupportedLocale.ENGLISH,
        sss);
  }

  @After
  public void deleteParcelDirectory() throws IOException {
    // Removes the parcel files and any .sha or .torrent files the manager wrote.
    FileUtils.deleteDirectory(parcelRepo);
  }

  @After
  public void tearDown() {
    // Clears the parcel rows so the next test can start from an empty findAllParcels.
    cleanDatabase();
  }

  @Test
  public void testParcels() throws IOException {
    CDH_Y_PARCEL.createFile(parcelRepo);
    CDH_X_PARCEL.createFile(parcelRepo);
    // The torrent paths are taken before scanning because the scan is what writes these files.
    final File torrentY = CDH_Y_PARCEL.getTorrentFile(parcelRepo);
    final File torrentX = CDH_X_PARCEL.getTorrentFile(parcelRepo);

    runInTransaction(false, new RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        try {

          // Confirms the table starts empty, so the counts below come only from this scan.
          assertEquals(0, cmfEM.findAllParcels().size());
          List<DbParcel> parcels = lpm.scanRepo(cmfEM);
          // The scan both returns the two new parcels and persists them, as the next assertion
          // checks.
          assertEquals(2, parcels.size());
          assertEquals(2, cmfEM.findAllParcels().size());

          DbParcel cdhYParcel = cmfEM.findParcelByFileName(CDH_Y_PARCEL.fileName);
          assertTrue(parcels.contains(cdhYParcel));
          CDH_Y_PARCEL.assertParcel(cdhYParcel);

          DbParcel cdhXParcel = cmfEM.findParcelByFileName(CDH_X_PARCEL.fileName);
          assertTrue(parcels.contains(cdhXParcel));
          CDH_X_PARCEL.assertParcel(cdhXParcel);

          // Check that the .torrent files where created
          assertTrue(torrentY.isFile());
          assertTrue(torrentX.isFile());

          TestUtils.deleteFile(parcelRepo, CDH_Y_PARCEL.fileName);
          // X's file is still on disk, yet the rescan returns an empty list, so the result leaves
          // out parcels that did not change.
          assertTrue(lpm.scanRepo(cmfEM).isEmpty());
          // Y had no source, so losing its file removes the row entirely.
          assertNull(cmfEM.findParcelByFileName(CDH_Y_PARCEL.fileName));
          // We did not set a source so the status should be available
          assertEquals(ParcelStatus.AVAILABLE, cdhYParcel.getStatus());

          // With a source set, a missing file keeps the row and flips it to MISSING instead of
          // deleting it, in contrast to Y above.
          cdhXParcel.setSource("source");
          TestUtils.deleteFile(parcelRepo, CDH_X_PARCEL.fileName);
          assertTrue(lpm.scanRepo(cmfEM).isEmpty());
          assertEquals(ParcelStatus.MISSING, cdhXParcel.getStatus());

        } catch (Exception e) {
          // run cannot throw checked exceptions, so they are wrapped and the test fails with the
          // original cause.
          throw new RuntimeException(e);
        }
      }
    });
  }

  @Test
  public void testDiff() throws IOException {
    runInTransaction(false, new RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        String base = CDH_Y_PARCEL.fileName;
        String diff = CDH_Y_1_DIFF;
        try {

          List<DbParcel> parcels = cmfEM.findAllParcels();
          assertEquals(parcels.size(), 0);

          CDH_Y_PARCEL.createFile(parcelRepo);
          // The diff file's content is just "diff", so its expected hash below is the SHA-1 hex of
          // that string.
          TestUtils.createFile(parcelRepo, diff, "diff", true);

          lpm.scanRepo(cmfEM);
          parcels = cmfEM.findAllParcels();
          assertEquals(parcels.size(), 2);

          DbParcel baseParcel = cmfEM.findParcelByFileName(base);
          CDH_Y_PARCEL.assertParcel(baseParcel);

          DbParcel diffParcel = cmfEM.findParcelByFileName(diff);
          // The diff row takes CDH_Y_1's product, version and OS from its file name, and its hash
          // is computed from the file content, not read from a .sha file.
          CDH_Y_1_PARCEL.assertParcel(diffParcel, "hash", DigestUtils.shaHex("diff"),
              "binaryDiff", true);

          TestUtils.deleteFile(parcelRepo, base);
          // Rescanning after the base is gone shows the diff parcel does not depend on the base
          // file being present.
          lpm.scanRepo(cmfEM);

          parcels = cmfEM.findAllParcels();
          assertEquals(parcels.size(), 1);
          assertNull(cmfEM.findParcelByFileName(base));
          diffParcel = cmfEM.findAllParcels().get(0);

          assertEquals(diff, diffParcel.getFilename());
          // The diff stays AVAILABLE even though its base parcel was removed.
          assertEquals(ParcelStatus.AVAILABLE, diffParcel.getStatus());

        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    });
  }

  @Test
  public void testDeleteExactParcel() throws IOException {
    CDH_Y_PARCEL.createFile(parcelRepo);
    CDH_Y_1_PARCEL.createFile(parcelRepo);
    CDH_X_PARCEL.createFile(parcelRepo);
    runInTransaction(new RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        try {
          lpm.scanRepo(cmfEM);
          // Give CDH_X a source so that deleting it marks it as deleted
          // instead of removing it
          DbParcel parcel = cmfEM.findParcelByFileName(CDH_X_PARCEL.fileName);
          parcel.setSource(PARCEL_SOURCE);

          // The entity is fetched again rather than reusing parcel, but both refer to the same
          // row, so the assertion on parcel sees the DELETED status.
          lpm.deleteParcel(cmfEM, cmfEM.findParcelByFileName(CDH_X_PARCEL.fileName));
          CDH_X_PARCEL.assertParcel(parcel, "source", PARCEL_SOURCE,
              "status", ParcelStatus.DELETED);

          // CDH_Y_1 has no source, so deleting it removes the row instead of marking it.
          lpm.deleteParcel(cmfEM, cmfEM.findParcelByFileName(CDH_Y_1_PARCEL.fileName));
          assertNull(cmfEM.findParcelByFileName(CDH_Y_1_PARCEL.fileName));
          parcel = cmfEM.findParcelByFileName(CDH_Y_PARCEL.fileName);
          // Deleting other versions must leave CDH_Y as it was.
          CDH_Y_PARCEL.assertParcel(parcel, "status", ParcelStatus.AVAILABLE);
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    });

    // Disk checks run only after the transaction ends; the rollback test below shows that file
    // removal depends on the transaction's outcome.
    assertFalse(CDH_X_PARCEL.getFile(parcelRepo).exists());
    assertFalse(CDH_X_PARCEL.getShaFile(parcelRepo).exists());
    assertFalse(CDH_X_PARCEL.getTorrentFile(parcelRepo).exists());

    assertFalse(CDH_Y_1_PARCEL.getFile(parcelRepo).exists());
    assertFalse(CDH_Y_1_PARCEL.getShaFile(parcelRepo).exists());
    assertFalse(CDH_Y_1_PARCEL.getTorrentFile(parcelRepo).exists());

    assertTrue(CDH_Y_PARCEL.getFile(parcelRepo).exists());
    assertTrue(CDH_Y_PARCEL.getShaFile(parcelRepo).exists());
    assertTrue(CDH_Y_PARCEL.getTorrentFile(parcelRepo).exists());
  }

  @Test
  public void testDeleteExactParcelRollback() throws IOException {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        try {
          CDH_Y_PARCEL.createFile(parcelRepo);
          lpm.scanRepo(cmfEM);
          lpm.deleteParcel(cmfEM, cmfEM.findParcelByFileName(CDH_Y_PARCEL.fileName));
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    });
    // The deletion was rolled back, so the parcel and its .sha file must still be on disk.
    assertTrue(CDH_Y_PARCEL.getFile(parcelRepo).exists());
    assertTrue(CDH_Y_PARCEL.getShaFile(parcelRepo).exists());
  }

  @Test
  public void testInvalidHashHandling() {
    runInTransaction(false, new RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        try {
          CDH_Y_1_PARCEL.createFile(parcelRepo);

          // Write a .sha file without a usable hash
          File f = TestUtils.createFile(parcelRepo, CDH_Y_1_PARCEL.fileName + ".sha",
              "x", false);
          // Kept so each later rewrite can be pushed forward in time explicitly.
          long lastModified = f.lastModified();

          lpm.scanRepo(cmfEM);
          DbParcel cdhY1Parcel = cmfEM.findParcelByFileName(CDH_Y_1_PARCEL.fileName);
          CDH_Y_1_PARCEL.assertParcel(cdhY1Parcel, "hash",
              null, "status", ParcelStatus.HASH_FILE_NOT_FOUND);

          // make sure that we can also handle invalid hashes
          f = TestUtils.createFile(parcelRepo, CDH_Y_1_PARCEL.fileName + ".sha",
              BAD_HASH, false);
          // Modify the last modified time so that the parcel is detected as
          // changed
          lastModified += 1000;
          // Without the bump, the rewrite might keep the same timestamp, and the scan would treat
          // the parcel as unchanged and keep HASH_FILE_NOT_FOUND.
          f.setLastModified(lastModified);

          lpm.scanRepo(cmfEM);
          cdhY1Parcel = cmfEM.findParcelByFileName(CDH_Y_1_PARCEL.fileName);
          // A well-formed but wrong hash is not stored; hash stays null and the status becomes
          // INVALID_HASH.
          CDH_Y_1_PARCEL.assertParcel(cdhY1Parcel, "hash", null, "status",
              ParcelStatus.INVALID_HASH);

          // Now let it be fixed
          String correctHash = CDH_Y_1_PARCEL.hash;
          f = TestUtils.createFile(parcelRepo, CDH_Y_1_PARCEL.fileName + ".sha",
              correctHash, false);
          lastModified += 1000;
          f.setLastModified(lastModified);

          lpm.scanRepo(cmfEM);
          cdhY1Parcel = cmfEM.findParcelByFileName(CDH_Y_1_PARCEL.fileName);
          // Once the .sha content matches, the same row recovers to AVAILABLE without being
          // recreated.
          CDH_Y_1_PARCEL.assertParcel(cdhY1Parcel, "status", ParcelStatus.AVAILABLE);
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    });
  }

  @Test
  public void testDisableParcelValidation() {
    runInTransaction(false, new RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        try {
          CDH_Y_1_PARCEL.createFile(parcelRepo);
          TestUtils.createFile(parcelRepo, CDH_Y_1_PARCEL.fileName + ".sha", BAD_HASH,
              false);
          // Only the presence of the .skiphash file matters here; it is empty.
          TestUtils.createFile(parcelRepo, CDH_Y_1_PARCEL.fileName + ".skiphash", "",
              false);
          lpm.scanRepo(cmfEM);

          DbParcel cdhY1Parcel = cmfEM.findParcelByFileName(CDH_Y_1_PARCEL.fileName);
          // With hash checking skipped, BAD_HASH is stored as is and the parcel is AVAILABLE.
          CDH_Y_1_PARCEL.assertParcel(cdhY1Parcel, "hash", BAD_HASH, "status",
              ParcelStatus.AVAILABLE);
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    });
  }

  @Test
  public void testMissingParcelHandling() {
    runInTransaction(false, new RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        try {
          // f is the parcel file itself, so the timestamp change below applies to the recreated
          // file at the same path.
          File f = TestUtils.createFile(parcelRepo, CDH_Y_1_PARCEL.fileName,
              CDH_Y_1_PARCEL.content, true);
          long lastModified = f.lastModified();

          lpm.scanRepo(cmfEM);
          DbParcel cdhY1Parcel = cmfEM.findParcelByFileName(CDH_Y_1_PARCEL.fileName);
          // Initially if we scan it'll be valid
          CDH_Y_1_PARCEL.assertParcel(cdhY1Parcel);

          // Simulate a remote parcel by setting a source
          cdhY1Parcel.setSource("source");
          // Now if we delete it and re-scan it'll be marked missing
          CDH_Y_1_PARCEL.getFile(parcelRepo).delete();
          lpm.scanRepo(cmfEM);
          CDH_Y_1_PARCEL.assertParcel(cdhY1Parcel, "source", "source",
              "status", ParcelStatus.MISSING);

          // If we re-create the parcel it'll be updated if the last modified
          // date is different
          CDH_Y_1_PARCEL.createFile(parcelRepo);
          // The recreated file gets a timestamp 1000 ms later than the first one so the scan sees
          // it as changed and revisits the MISSING row.
          f.setLastModified(lastModified + 1000);
          lpm.scanRepo(cmfEM);
          CDH_Y_1_PARCEL.assertParcel(cdhY1Parcel, "source", "source", "status",
              ParcelStatus.AVAILABLE);
        } catch (Exception e) {
          throw new RuntimeException(e);
        }

      }
    });
  }

  @Test
  public void testHandlingAvailableRemotelyParcels() {
    runInTransaction(false, new RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        try {

          // The row is persisted with no file on disk, as a parcel that has only been seen at a
          // remote source.
          DbParcel parcel = ParcelTestUtils.createParcel(CDH_Y_1_PARCEL.product,
              CDH_Y_1_PARCEL.version, Distro.valueOfSuffix(CDH_Y_1_PARCEL.os),
              ParcelStatus.AVAILABLE_REMOTELY);
          parcel.setHash("remote_hash");
          parcel.setSource("source");
          cmfEM.persistParcel(parcel);

          // A scan that finds no local file must leave an AVAILABLE_REMOTELY row, its remote hash
          // and its source unchanged.
          lpm.scanRepo(cmfEM);
          parcel = cmfEM.findParcelByFileName(CDH_Y_1_PARCEL.fileName);
          CDH_Y_1_PARCEL.assertParcel(parcel, "hash", "remote_hash", "source",
              "source", "status", ParcelStatus.AVAILABLE_REMOTELY);

          TestUtils.createFile(parcelRepo, CDH_Y_1_PARCEL.fileName,
              CDH_Y_1_PARCEL.content, true);
          lpm.scanRepo(cmfEM);
          // The same entity is checked without refetching; the scan updated it to AVAILABLE once
          // the file appeared.
          CDH_Y_1_PARCEL.assertParcel(parcel, "status", ParcelStatus.AVAILABLE);
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    });
  }
}
