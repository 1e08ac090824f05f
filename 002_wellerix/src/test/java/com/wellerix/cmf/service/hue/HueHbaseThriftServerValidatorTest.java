/*
 * Tests the validator that checks how a Hue service is wired to HBase Thrift servers, using a real
 * database rather than mocks. Before each test a CLI script builds a cluster with HDFS, two hosts,
 * an HBase service and a Hue service. Each test then adds configs or roles through more CLI
 * commands and calls a helper. The helper loads the Hue service in a read-only transaction that is
 * rolled back, runs the validator and checks the outcome. The four cases cover no HBase link, a
 * link but no Thrift roles, Thrift roles but none chosen, and a chosen Thrift role.
 */
package com.wellerix.cmf.service.hue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.Validator;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Unit tests for {@link HueHbaseThriftServerValidator}.
 */
public class HueHbaseThriftServerValidatorTest extends AbstractServiceTest {
  @After
  public void cleanup() {
    // Wipes the database after each test so the next setup script starts from nothing.
    cleanDatabase();
  }

  @Before
  public void setupServices() {
    // Just make sure we have our hue service and some hosts
    TestUtils
        .interpretCli(
            sdp,
            Lists.newArrayList("createcluster cdh5 5", "createservice hdfs1 HDFS cdh5",
                "createhost host1 host1 1.1.1.1 /default",
                "createhost host2 host2 1.1.1.2 /default",
                "createrole hdfs1_nn1 hdfs1 host1 NAMENODE",
                "createrole hdfs1_dn1 hdfs1 host1 DATANODE",
                "createservice hbase1 HBASE", "createservice hue1 HUE",
                "createrole hs1 hue1 h1 HUE_SERVER"));
  }

  private void validateState(Validation.ValidationState state, String msg) {
    // A fresh entity manager sees the rows that the CLI commands committed through the shared
    // factory.
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      // The transaction is read-only and rolled back, so validation can't change the data the next
      // assertions or tests rely on.
      cmfEM.beginForRollbackAndReadonly();
      DbService hue1 = cmfEM.findServiceByName("hue1");
      Validator val = new HueHbaseThriftServerValidator();
      Collection<Validation> vals =
          val.validate(shr, ValidationContext.of(hue1));

      // A null state means the validator is expected to emit no validation at all.
      if (state == null) { // no hbase deps
        assertTrue(vals.isEmpty());
      } else {
        // getOnlyElement fails the test if the validator returns zero validations or more than
        // one.
        Validation v = Iterables.getOnlyElement(vals);
        assertEquals(state, v.getState());
        assertEquals(msg, v.getMessage());
      }

    } finally {
      // Closing in finally releases the manager even when an assertion fails.
      cmfEM.close();
    }
  }

  @Test
  public void testI18nKeys() {
    // Runs the key helper over every value of the validator's I18nKeys enum.
    I18nKeyTestHelper.test(HueHbaseThriftServerValidator.I18nKeys.values());
  }

  @Test
  public void testNoHbaseDependencyConfigured() {
    validateState(null, null);
  }

  @Test
  public void testNoThriftRoleConfigured() {
    // Links hue1 to hbase1 while hbase1 has no Thrift roles, which should give the
    // NO_HBASE_THRIFT_ROLE warning.
    TestUtils.interpretCli(sdp,
        Lists.newArrayList("createconfig hbase_service hbase1 hue1"));

    validateState(Validation.ValidationState.WARNING,
        I18n.t(HueHbaseThriftServerValidator.I18nKeys.NO_HBASE_THRIFT_ROLE));
  }

  @Test
  public void testNoThriftRoleSelected() {
    // Two Thrift roles now exist, but hue_hbase_thrift is left unset, so the expected warning
    // changes to NO_THRIFT_CONF.
    TestUtils.interpretCli(
        sdp,
        Lists.newArrayList("createconfig hbase_service hbase1 hue1",
            "createrole hbasethrift1 hbase1 host1 HBASETHRIFTSERVER",
            "createrole hbasethrift2 hbase1 host2 HBASETHRIFTSERVER"));

    validateState(Validation.ValidationState.WARNING,
        I18n.t(HueHbaseThriftServerValidator.I18nKeys.NO_THRIFT_CONF));
  }

  @Test
  public void testSuccess() {
    // Setting hue_hbase_thrift to one of the two Thrift roles turns the result into a CHECK with
    // the THRIFT_OK message.
    TestUtils.interpretCli(
        sdp,
        Lists.newArrayList("createconfig hbase_service hbase1 hue1",
            "createrole hbasethrift1 hbase1 host1 HBASETHRIFTSERVER",
            "createrole hbasethrift2 hbase1 host2 HBASETHRIFTSERVER",
            "createconfig hue_hbase_thrift hbasethrift1 hue1"));

    validateState(Validation.ValidationState.CHECK,
        I18n.t(HueHbaseThriftServerValidator.I18nKeys.THRIFT_OK));
  }
}
