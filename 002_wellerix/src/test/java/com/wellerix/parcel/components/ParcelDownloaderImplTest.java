/*
 * Runs the download tests inside transactions, through closure classes that call back into
 * makeMockDownloader and the two assert helpers. Each test gets a new temporary directory as the
 * local parcel repository, and that directory is removed together with the database rows
 * afterwards. The downloader built by makeMockDownloader is kept in a field, so
 * assertDownloaderState only works after makeMockDownloader has been called in the same test.
 */
package com.wellerix.parcel.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.wellerix.cmf.CDHResources.Distro;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.parcel.ParcelDownloader.ParcelDownloadInfo;
import com.wellerix.parcel.ParcelException;
import com.wellerix.parcel.ParcelTestUtils.ParcelSpec;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Drives ParcelDownloaderImpl's download handler against a mocked repository of three parcels;
 * the steps are in ParcelDownloaderImplTestClosure13 and 20.
 */
public class ParcelDownloaderImplTest extends BaseTest {
  private static final String REPO_URL = "http://foo.com/";
  private static final Release BASE_RELEASE = CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE;

  /**
   * The three specs share the RHEL7 suffix and differ only in release: the oldest supported one,
   * its next patch release and its next minor release.
   */
  static final ParcelSpec PARCEL_BASE_SPEC =
      new ParcelSpec(BASE_RELEASE, Distro.RHEL7.getSuffix());
  static final ParcelSpec FAKE_PARCEL_1_SPEC =
      new ParcelSpec(BASE_RELEASE.nextPatchRelease(), Distro.RHEL7.getSuffix());
  static final ParcelSpec FAKE_PARCEL_2_SPEC =
      new ParcelSpec(BASE_RELEASE.nextMinorRelease(), Distro.RHEL7.getSuffix());
  static final ParcelDownloaderImpl.ParcelInfo PARCEL_INFO = new ParcelDownloaderImpl.ParcelInfo(
      PARCEL_BASE_SPEC.fileName, PARCEL_BASE_SPEC.hash, PARCEL_BASE_SPEC.product,
      PARCEL_BASE_SPEC.version);

  static File parcelRepo;
  private MockParcelDownloader downloader;

  @Before
  public void createParcelRepo() {
    parcelRepo = Files.createTempDir();
  }

  @After
  public void tearDown() throws IOException {
    FileUtils.deleteDirectory(parcelRepo);
    cleanDatabase();
  }

  @Test
  public void testDownloadProgress() {
    runInTransaction(new ParcelDownloaderImplTestClosure13(this));
  }

  @Test
  public void testStopDownload() {
    runInTransaction(new ParcelDownloaderImplTestClosure20(this));
  }

  /**
   * A downloader whose one repository lists the three parcels; it syncs the repository and starts
   * (registers) the download of FAKE_PARCEL_1.
   */
  MockParcelDownloader makeMockDownloader(CmfEntityManager cmfEM) throws ParcelException {
    // Config work is begun before setConfig, which stores the repository URL list on the SCM
    // config container.
    om.beginConfigWork(cmfEM, "Parcel repository");
    om.setConfig(cmfEM, ScmParams.PARCEL_REMOTE_REPO_URLS, ImmutableList.of(REPO_URL), null,
        null, null, cmfEM.getScmConfigProvider().getConfigContainer(), null);
    // The manifest is built by hand, and for each spec only the file name and the hash are filled
    // in.
    ParcelDownloaderImpl.RepositoryInfo repo = new ParcelDownloaderImpl.RepositoryInfo();
    for (ParcelSpec spec : ImmutableList.of(PARCEL_BASE_SPEC, FAKE_PARCEL_1_SPEC,
        FAKE_PARCEL_2_SPEC)) {
      ParcelDownloaderImpl.ManifestParcel mp = new ParcelDownloaderImpl.ManifestParcel();
      mp.parcelName = spec.fileName;
      mp.hash = spec.hash;
      repo.parcels.add(mp);
    }
    // The map ties REPO_URL to the manifest built above.
    downloader = new MockParcelDownloader(cmfEM, om,
        ImmutableMap.<String, ParcelDownloaderImpl.RepositoryInfo>of(REPO_URL, repo));
    // The sync runs before the download call that names FAKE_PARCEL_1, so the parcels from the
    // manifest are in place when the download is registered.
    downloader.syncRemoteRepos(parcelRepo, cmfEM);
    downloader.download(cmfEM, FAKE_PARCEL_1_SPEC.fileName);
    return downloader;
  }

  void assertDownloadState(MockParcelDownloader downloader, String parcelName, long size,
      long bytesDownloaded) {
    // A parcel that is not downloading gives null here, which fails the assertNotNull below.
    ParcelDownloadInfo pdi = downloader.getDownloadingParcels().get(parcelName);
    assertNotNull(pdi);
    assertEquals(size, pdi.getSize());
    assertEquals(bytesDownloaded, pdi.getBytesDownloaded());
  }

  /**
   * Whether the base parcel is listed as downloading, and whether its part file and its parcel
   * file are in the local repository.
   */
  void assertDownloaderState(boolean downloading, boolean partFile, boolean parcelFile) {
    assertEquals(downloading,
        downloader.getDownloadingParcels().containsKey(PARCEL_BASE_SPEC.fileName));
    // The part file is the parcel's file name plus PART_SUFFIX, inside the local repository.
    assertEquals(partFile,
        new File(parcelRepo, PARCEL_BASE_SPEC.fileName + ParcelDownloaderImpl.PART_SUFFIX)
            .exists());
    assertEquals(parcelFile, PARCEL_BASE_SPEC.getFile(parcelRepo).exists());
  }
}
