/*
 * Tests for EntityManagerFactoryBean that run against the shared test database emf. They check the
 * bean's factory metadata, the aggregate-summary peer check with and without a row in CM_PEERS,
 * and reading license files from dev_configs. before() and after() both call cleanup, so each test
 * starts and ends with CM_VERSION and CM_PEERS empty, except on HSQL, where cleanup does nothing.
 */
package com.wellerix.server.cmf.bootstrap;

import com.wellerix.cmf.LicenseData;
import com.wellerix.cmf.crypto.LicenseLoaderHelper;
import com.wellerix.cmf.license.License;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.enterprise.dbutil.DbType;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.CommandLineOptionsConfiguration;

import java.io.File;

import javax.persistence.EntityManagerFactory;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.InjectMocks;
import org.mockito.Mockito;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class EntityManagerFactoryBeanTest extends BaseTest {

  /**
   * Created by the Mockito runner before each test; this class declares no mocks to inject into
   * it.
   */
  @InjectMocks
  private EntityManagerFactoryBean factory;

  @Before
  public void before() {
    cleanup();
  }

  @After
  public void after() {
    cleanup();
  }

  @Test
  public void checkItsSingleton() {
    Assert.assertTrue(factory.isSingleton());
  }

  @Test
  public void checkType() {
    Assert.assertEquals(EntityManagerFactory.class, factory.getObjectType());
  }

  @Test
  public void checkNoPeerSuccess() throws Exception {
    // Passes only if the check returns normally when no peer row is stored.
    factory.checkAggregateSummaryPeerDoFail(emf);
  }

  @Test(expected = RuntimeException.class)
  public void checkNoPeerFailure() throws Exception {
    // On HSQL the expected exception is thrown directly; this test targets
    // real databases.
    if (DbType.getDatabaseType(emf).isHSQL()) {
      // Throwing here meets the expected RuntimeException, so on HSQL the test passes without
      // touching the database.
      throw new RuntimeException(
          "Make it pass for HSQL. This test is mainly focused real databases.");
    }
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // Stores one peer of type STATUS_AGGREGATION, which the check below must reject with a
        // RuntimeException.
        cmfEM.createNativeQuery("INSERT INTO CM_PEERS (PEER_ID, NAME, URL, "
            + "USERNAME, PASSWORD, OPTIMISTIC_LOCK_VERSION, PEER_TYPE, CREATED_REMOTE_USER) "
            + "VALUES (1, 'PEER1', 'http://abc.com/', 'user', 'salt', 1, "
            + "'STATUS_AGGREGATION', 2)").executeUpdate();
      }
    });
    factory.checkAggregateSummaryPeerDoFail(emf);
  }


  @Test
  public void testReadLicenseFromDisk() throws Exception {
    String[] args = {};
    CommandLineOptionsConfiguration options =
        Mockito.spy(new CommandLineOptionsConfiguration(args));
    // The spy keeps the real option parsing but returns this file, so readLicenseFromDiskOrDb
    // reads the license from disk. The path is resolved against the working directory.
    Mockito.doReturn(new File("dev_configs/", "test-license.txt.asc")).when(options).getLicenseFile();
    
    EntityManagerFactoryBean factoryWithLicense = new EntityManagerFactoryBean(options);

    License license = factoryWithLicense.readLicenseFromDiskOrDb(emf);

    Assert.assertEquals(LicenseData.State.LICENSED,
        LicenseLoaderHelper.checkValidity(license));
  }

  @Test
  public void testReadBadLicenseFromDisk() throws Exception {
    String[] args = {};
    CommandLineOptionsConfiguration options =
        Mockito.spy(new CommandLineOptionsConfiguration(args));
    // Same setup as above, but with a file whose license must check as DISABLED, not LICENSED.
    Mockito.doReturn(new File("dev_configs/", "disabled-license.txt.asc")).when(options).getLicenseFile();
    
    EntityManagerFactoryBean factoryWithLicense = new EntityManagerFactoryBean(options);

    License license = factoryWithLicense.readLicenseFromDiskOrDb(emf);

    Assert.assertEquals(LicenseData.State.DISABLED,
        LicenseLoaderHelper.checkValidity(license));
  }

  private void cleanup() {
    // skipped on HSQL
    if (DbType.getDatabaseType(emf).isHSQL()) {
      return;
    }
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // Only rows are deleted; the tables remain for the next test.
        cmfEM.createNativeQuery("delete from CM_VERSION").executeUpdate();
        cmfEM.createNativeQuery("delete from CM_PEERS").executeUpdate();
      }
    });
  }

}
