/*
 * Tests the quorum journal name validator against mocked nameservices without a database. setup
 * wires a mocked HDFS service at CDH4_4_0 to a mocked registry that returns a mocked
 * HdfsConnector, and each test supplies that connector's nameservice list. createNSInfo builds
 * each nameservice with quorum journal enabled and per-role config maps. Each test expects exactly
 * one validation and checks its state and localized message.
 */
package com.wellerix.cmf.service.hdfs;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;

import org.junit.Before;
import org.junit.Test;

public class QuorumJournalNameValidatorTest {
  /**
   * Config key under which the mocked roles store their quorum journal name.
   */
  private static final String PS = HdfsParams.DFS_NAMENODE_QUORUM_JOURNAL_NAME.getTemplateName();
  private static final QuorumJournalNameValidator VAL = new QuorumJournalNameValidator();

  private ServiceHandlerRegistry shr;
  private ValidationContext vc;
  private HdfsConnector cn;

  /**
   * Builds a mocked nameservice whose active role maps PS to annQJ; a null sbnQJ means no standby
   * mock is created and isHAEnabled returns false. For example, ("ns1", "qj", "qj2") gives an HA
   * nameservice whose two roles disagree.
   */
  private NameserviceInfo createNSInfo(String nsName, String annQJ, String sbnQJ) {
    NameserviceInfo ns = mock(NameserviceInfo.class);

    DbRole ann = mock(DbRole.class);
    when(ns.getAnn()).thenReturn(ann);
    when(ann.getConfigsMap()).thenReturn(ImmutableMap.of(PS, annQJ));

    if (sbnQJ != null) {
      DbRole sbn = mock(DbRole.class);
      when(ns.getSbn()).thenReturn(sbn);
      when(sbn.getConfigsMap()).thenReturn(ImmutableMap.of(PS, sbnQJ));
    }

    when(ns.getName()).thenReturn(nsName);
    when(ns.usesQuorumJournal()).thenReturn(true);
    when(ns.isHAEnabled()).thenReturn(sbnQJ != null);
    return ns;
  }

  @Before
  public void setup() {
    DbService hdfs = mock(DbService.class);
    when(hdfs.getServiceVersion()).thenReturn(CdhReleases.CDH4_4_0);

    cn = mock(HdfsConnector.class);
    shr = mock(ServiceHandlerRegistry.class);
    // The connector is returned only for this exact service mock, which vc also returns as its
    // service.
    when(shr.createServiceConnector(HdfsConnector.TYPE, hdfs)).thenReturn(cn);

    vc = mock(ValidationContext.class);
    when(vc.getService()).thenReturn(hdfs);
  }

  /**
   * Both NameNodes of an HA nameservice must use the same QJ name.
   */
  @Test
  public void testDifferentForNNs() {
    NameserviceInfo ns1 = createNSInfo("ns1", "qj", "qj2");
    when(cn.getNameserviceInfos()).thenReturn(ImmutableList.of(ns1));
    // getOnlyElement fails the test if the validator returns zero results or more than one.
    Validation v = Iterables.getOnlyElement(VAL.validate(shr, vc));
    assertEquals(Validation.ValidationState.ERROR, v.getState());
    assertEquals(I18n.t("message.hdfs.quorumJournalNameValidator.notSameForNNs",
        "ns1"), v.getMessage());
  }

  /**
   * Two nameservices cannot use the same QJ name.
   */
  @Test
  public void testSameAcrossNS() {
    NameserviceInfo ns1 = createNSInfo("ns1", "qj", "qj");
    NameserviceInfo ns2 = createNSInfo("ns2", "qj", "qj");
    when(cn.getNameserviceInfos()).thenReturn(ImmutableList.of(ns1, ns2));
    Validation v = Iterables.getOnlyElement(VAL.validate(shr, vc));
    assertEquals(Validation.ValidationState.ERROR, v.getState());
    // The expected message names the shared journal "qj" and lists the clashing nameservices as
    // "ns1, ns2".
    assertEquals(I18n.t("message.hdfs.quorumJournalNameValidator.sameForMultipleNS",
        "qj", "ns1, ns2"), v.getMessage());
  }

  /**
   * Test a valid, simple, configuration.
   */
  @Test
  public void testAllOK() {
    // Each nameservice agrees internally and uses a name not used by the other, so a single CHECK
    // is expected.
    NameserviceInfo ns1 = createNSInfo("ns1", "qj", "qj");
    NameserviceInfo ns2 = createNSInfo("ns2", "qj2", "qj2");
    when(cn.getNameserviceInfos()).thenReturn(ImmutableList.of(ns1, ns2));
    Validation v = Iterables.getOnlyElement(VAL.validate(shr, vc));
    assertEquals(Validation.ValidationState.CHECK, v.getState());
    assertEquals(I18n.t("message.hdfs.quorumJournalNameValidator.check"), v.getMessage());
  }

}
