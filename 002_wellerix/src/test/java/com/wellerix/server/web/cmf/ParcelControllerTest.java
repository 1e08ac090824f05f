/*
 * Drives ParcelController directly with Spring's mock servlet request and response, against a
 * parcel repository that points at a temporary directory. Before each test the controller is built
 * and given the test's scmParamTrackerStore through reflection. It is then initialized, and the
 * repository path config is set to the temp directory. After each test the database is cleared.
 * The download test shows that a parcel file becomes downloadable only after the local parcel
 * manager scans the repository. The other tests check that the available connections follow the
 * max-upload config.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbConfigContainerConfigProvider;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.parcel.ParcelException;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class ParcelControllerTest extends BaseTest {
  private static final String PARCEL_CONTROLLER_TEST_PARCEL_REPO_CHANGE_ID =
    "Customized parcel repo path";

  private ParcelController parcelController;
  /**
   * Created once per class and shared by all tests, so files written by one test stay there until
   * the directory is deleted after the class.
   */
  private static File parcelRepo;

  @BeforeClass
  public static void createParcelDirectory() {
    parcelRepo = Files.createTempDir();
  }

  @AfterClass
  public static void deleteParcelDirectory() throws IOException {
    FileUtils.deleteDirectory(parcelRepo);
  }

  @Before
  public void setupTest() {
    parcelController = new ParcelController(pd, pm, null, lpm);
    // Placed into the controller's private field by reflection, before initialize is called.
    TestUtils.setPrivateField("scmParamTrackerStore", scmParamTrackerStore,
      parcelController, ParcelController.class);
    parcelController.initialize(emf, sdp, cp);

    // Runs after initialize, in its own transaction, so each test starts with the repository path
    // set to parcelRepo.
    setParcelRepoPath();
  }

  @After
  public void tearDown() {
    cleanDatabase();
  }

  @Test
  public void testParcelDownload() throws IOException {
    final String parcelName = "CDH-4.0.1-el6.parcel";
    final String parcelContents = "cdh4 stuff";
    MockHttpServletResponse mockResponse = new MockHttpServletResponse();
    MockHttpServletRequest mockRequest = new MockHttpServletRequest();
    parcelController.downloadParcel(parcelName, mockRequest, mockResponse);
    // With no file in the repository and no scan yet, the controller answers 404.
    Assert.assertEquals(mockResponse.getStatus(), 404);

    TestUtils.createFile(parcelRepo, parcelName, parcelContents, true);

    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        try {
          // Scanning registers the file just written. ParcelException is wrapped because this run
          // method declares no checked exceptions.
          sdp.getLocalParcelManager().scanRepo(cmfEM);
        } catch (ParcelException e) {
          throw new RuntimeException(e);
        }
      }
    });

    // A fresh response, so the status, body and header checked below come only from the second
    // call.
    mockResponse = new MockHttpServletResponse();
    parcelController.downloadParcel(parcelName, mockRequest, mockResponse);
    Assert.assertEquals(mockResponse.getStatus(), 200);

    Assert.assertEquals(mockResponse.getContentType(), "application/x-download");
    Assert.assertEquals(mockResponse.getContentAsString(), parcelContents);
    // Ensure checksum is computed and set properly
    Assert.assertEquals(DigestUtils.shaHex(parcelContents),
      mockResponse.getHeader("CM-Parcel-Checksum:"));
  }

  @Test
  public void testConnectionLimitAdjusting() {
    // The controller starts with as many available connections as the param's default. Worked
    // example: with a default of D, the test sets D+10 and reads it back, then sets (D+10)-20 =
    // D-10. This covers both a raise and a cut below the default.
    int currentLimit =
      ScmParams.PARCEL_MAX_UPLOAD.getDefaultValueNoVersion().intValue();
    Assert.assertEquals(currentLimit, parcelController.getAvailableConnections());
    int targetLimit = currentLimit + 10;

    setMaxUpload(targetLimit);
    currentLimit = parcelController.getAvailableConnections();
    Assert.assertEquals(currentLimit, targetLimit);
    targetLimit = currentLimit - 20;

    setMaxUpload(targetLimit);
    currentLimit = parcelController.getAvailableConnections();
    Assert.assertEquals(currentLimit, targetLimit);
  }

  @Test
  public void testConnectionLimitReached() throws IOException {
    final String parcelName = "CDH-4.0.1-el6.parcel";
    final String parcelContents = "cdh4 stuff";

    TestUtils.createFile(parcelRepo, parcelName, parcelContents, true);

    // Passes the current available count and zero to updateConnectionLimit. This test makes no
    // scanRepo call, and the assertion accepts either 404 or 503.
    parcelController.updateConnectionLimit(parcelController.getAvailableConnections(), 0);
    MockHttpServletResponse mockResponse = new MockHttpServletResponse();
    MockHttpServletRequest mockRequest = new MockHttpServletRequest();
    parcelController.downloadParcel(parcelName, mockRequest, mockResponse);
    Assert.assertTrue(mockResponse.getStatus() == 404 || mockResponse.getStatus() == 503);
  }

  /**
   * Sets max upload param
   */
  private void setMaxUpload(final long value) {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        DbConfigContainerConfigProvider provider = cmfEM.getScmConfigProvider();
        DbConfigContainer container = provider.getConfigContainer();
        // Each change is opened with beginConfigWork under a fresh random id before setConfig
        // writes the value into the server-level config container.
        om.beginConfigWork(cmfEM, UUID.randomUUID().toString());
        om.setConfig(cmfEM, (ParamSpec) ScmParams.PARCEL_MAX_UPLOAD, Long.valueOf(value), null, null,
          null, container, null);
      }
    });
  }

  /**
   * Sets the parcel repo path to be a temporary directory.
   */
  private void setParcelRepoPath() {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        // Uses the fixed change id constant instead of a random one.
        om.beginConfigWork(
          cmfEM,
          ParcelControllerTest.PARCEL_CONTROLLER_TEST_PARCEL_REPO_CHANGE_ID);
        om.setConfig(
          cmfEM,
          (ParamSpec) ScmParams.PARCEL_REPO_PATH,
          ParcelControllerTest.parcelRepo.getPath(),
          null,
          null,
          null,
          cmfEM.getScmConfigProvider().getConfigContainer(),
          null);
      }
    });
  }
}
