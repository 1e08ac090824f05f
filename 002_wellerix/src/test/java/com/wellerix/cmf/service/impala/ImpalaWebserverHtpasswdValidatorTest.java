package com.wellerix.cmf.service.impala;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.Validator;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests {@link ImpalaWebserverHtpasswdValidator}.
 */
public class ImpalaWebserverHtpasswdValidatorTest
    extends AbstractServiceTest {

  /**
   * Each test adds its own configs on top of the shared setup, so the database is wiped afterwards
   * to keep later tests from seeing them.
   */
  @After
  public void cleanup() {
    cleanDatabase();
  }

  @Before
  public void setupServices() {

    // Builds an HDFS service first because the Impala service needs hdfs_service pointed at it;
    // all three Impala role types share host1.
    TestUtils.interpretCli(sdp,
        Lists.newArrayList("createcluster cdh5 5",
            "createservice hdfs1 HDFS cdh5",
            "createhost host1 host1 1.1.1.1 /default",
            "createrole hdfs1_nn1 hdfs1 host1 NAMENODE",
            "createrole hdfs1_dn1 hdfs1 host1 DATANODE",
            "createservice impala1 IMPALA",
            "createconfig hdfs_service hdfs1 impala1",
            "createrole cs1 impala1 host1 CATALOGSERVER",
            "createrole statestore1 impala1 host1 STATESTORE",
            "createrole impalad1 impala1 host1 IMPALAD"));
  }

  /**
   * Asserts that the validator gives exactly one result per role, all with the same state;
   * getOnlyElement fails if it returns zero or several.
   */
  private void validateState(Validation.ValidationState state) {
    // Validate each Impala role type and compare against the expected state.
   CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      // Read-only, rolled-back transaction: nothing validated here is written back.
      cmfEM.beginForRollbackAndReadonly();

      DbService impala1 = cmfEM.findServiceByName("impala1");
      DbRole impalad = impala1.getRoleWithName("impalad1");
      DbRole catalogserver = impala1.getRoleWithName("cs1");
      DbRole statestore = impala1.getRoleWithName("statestore1");

      Validator val = new ImpalaWebserverHtpasswdValidator();

      // Check that impalad role validation results are as expected with the given state.
      ValidationContext context = ValidationContext.of(impalad);
      Validation v = Iterables
          .getOnlyElement(val.validate(shr, context));
      Assert.assertEquals(state, v.getState());

      // Check that statestore role validation results are as expected with the given state.
      context = ValidationContext.of(statestore);
      v = Iterables
          .getOnlyElement(val.validate(shr, context));
      Assert.assertEquals(state, v.getState());

      // Check that catalogserver role validation results are as expected with the given state.
      context = ValidationContext.of(impala1, catalogserver.getRoleConfigGroup());
      v = Iterables
          .getOnlyElement(val.validate(shr, context));
      Assert.assertEquals(state, v.getState());
    } finally {
      cmfEM.close();
    }
  }


  @Test
  public void testImpaladEmptyUserPasswd() {
    // With neither user nor password configured, there should be no issue with
    // the roles' configurations.
    validateState(Validation.ValidationState.CHECK);
  }

  @Test
  public void testImpalaNonEmptyUserPasswd() {

    // User and password are both set on each role; impalad and statestore are targeted by role
    // name, the catalog server by role type.
    TestUtils.interpretCli(sdp,
        Lists.newArrayList(
            "createconfig webserver_htpassword_user test impala1 impalad1",
            "createconfig webserver_htpassword_password test impala1 impalad1",
            "createconfig webserver_htpassword_user test impala1 statestore1",
            "createconfig webserver_htpassword_password test impala1 statestore1",
            "createconfig webserver_htpassword_user test impala1 CATALOGSERVER",
            "createconfig webserver_htpassword_password test impala1 CATALOGSERVER")
    );

    // All roles have both webserver_htpassword_user and webserver_htpassword_password
    // set, so there are no validation errors.
    validateState(Validation.ValidationState.CHECK);
  }

  @Test
  public void testImpalaEmptyUserNonEmtpyPwd() {

    // Only the password is set, on every role type, so each of the three validations must report
    // ERROR.
    TestUtils.interpretCli(sdp,
        Lists.newArrayList(
            "createconfig webserver_htpassword_password test impala1 impalad1",
            "createconfig webserver_htpassword_password test impala1 statestore1",
            "createconfig webserver_htpassword_password test impala1 CATALOGSERVER")
    );

    // All roles of the IMPALAD, CATALOGSERVER, and STATESTORE type have a
    // webserver_htpassword_password but not a webserver_htpassword_user associated with
    // the role. Such a config is a validation error.
    validateState(Validation.ValidationState.ERROR);
  }

  @Test
  public void testImpalaNonEmptyUserEmtpyPwd() {

    // Only the user is set, the mirror of the previous test; it must also give ERROR on every
    // role.
    TestUtils.interpretCli(sdp,
        Lists.newArrayList(
            "createconfig webserver_htpassword_user test impala1 impalad1",
            "createconfig webserver_htpassword_user test impala1 statestore1",
            "createconfig webserver_htpassword_user test impala1 CATALOGSERVER")
    );

    // All roles of the IMPALAD, CATALOGSERVER, and STATESTORE type have a
    // webserver_htpassword_user but not a webserver_htpassword_password associated with
    // the role. Such a config is a validation error.
    validateState(Validation.ValidationState.ERROR);
  }

}
