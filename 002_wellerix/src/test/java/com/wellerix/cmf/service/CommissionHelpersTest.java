/*
 * Checks that CommissionHelpers.updateBlacklist adds DataNode hosts to the HDFS decommission list
 * and removes them again, where that list lives in each NameNode's configuration. Before each test
 * a CLI script builds five hosts, one cluster and an HDFS service with two NameNodes on foo and
 * four DataNodes. The test uses two transactions. The first blacklists dn2 and dn3 and checks the
 * list. The second first confirms that change is still there, then un-blacklists the same roles
 * and expects an empty list. checkBlacklistPS does every check.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.StringListParamSpec;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class CommissionHelpersTest extends BaseTest {
  /**
   * The list holds host names, not role names, as the expected values below show.
   */
  private static final StringListParamSpec BLACKLIST_PS = HdfsParams.DFS_HOSTS_DECOMMISSION;
  private static DecommissionableServiceHandler SH;

  @BeforeClass
  public static void setupTest() {
    // The handler is fetched once for the class and cast so it can be passed to updateBlacklist;
    // the 5L matches the version argument given to createcluster below.
    SH = (DecommissionableServiceHandler) shr.get("HDFS", 5L);
  }

  @Before
  public void createService() {
    // Both NameNodes sit on host foo, so every blacklist check reads two config maps; each
    // DataNode has its own host.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
      "createhost foo foo 1.1.1.1 /default",
      "createhost bar bar 2.2.2.2 /default",
      "createhost baz baz 3.3.3.3 /default",
      "createhost boo boo 4.4.4.4 /default",
      "createhost bam bam 5.5.5.5 /default",
      "createcluster cdh4 5",
      "createservice hdfs1 HDFS cdh4",
      "createrole nn1 hdfs1 foo NAMENODE",
      "createrole nn2 hdfs1 foo NAMENODE",
      "createrole dn1 hdfs1 bar DATANODE",
      "createrole dn2 hdfs1 baz DATANODE",
      "createrole dn3 hdfs1 boo DATANODE",
      "createrole dn4 hdfs1 bam DATANODE"
      ));
  }

  @Test
  public void testBlacklistAddRemove() {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
        public void run(CmfEntityManager cmfEM) {
          DbService hdfs = cmfEM.findServiceByName("hdfs1");
          // The list must start empty, or the later equality checks would be off.
          checkBlacklistPS(cmfEM, hdfs, ImmutableSet.<String>of());

          // Blacklist dn2, dn3.
          List<DbRole> slaves = cmfEM.findRolesByNames(ImmutableList.of("dn2", "dn3"));
          CommissionHelpers.updateBlacklist(SH, sdp, cmfEM,
                                          "foo", hdfs, slaves, true);
          // dn2 runs on baz and dn3 on boo, so adding those roles puts their hosts, not the role
          // names, into the list.
          checkBlacklistPS(cmfEM, hdfs, ImmutableSet.of("baz", "boo"));
        }
      });

    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
        public void run(CmfEntityManager cmfEM) {
          DbService hdfs = cmfEM.findServiceByName("hdfs1");
          // The service is looked up again in a new transaction, so this check shows the first
          // transaction's change outlived it.
          checkBlacklistPS(cmfEM, hdfs, ImmutableSet.of("baz", "boo"));

          // Un-blacklist dn2, dn3.
          List<DbRole> slaves = cmfEM.findRolesByNames(ImmutableList.of("dn2", "dn3"));
          // Passing false removes the same hosts, which brings the list back to empty.
          CommissionHelpers.updateBlacklist(SH, sdp, cmfEM,
                                            "foo", hdfs, slaves, false);
          checkBlacklistPS(cmfEM, hdfs, ImmutableSet.<String>of());
        }
      });
  }

  /**
   * For each NameNode role, parses the list from that role's config map using the service version
   * and compares it as a set, so order and repeats are ignored; with no NameNodes it passes
   * without checking anything.
   */
  private void checkBlacklistPS(CmfEntityManager cmfEM, DbService hdfs, Set<String> expectedValues) {
    for (DbRole nn : hdfs.getRolesWithType(HdfsServiceHandler.RoleNames.NAMENODE.name())) {
      List<String> actualValues;
      try {
        actualValues = BLACKLIST_PS.extractFromStringMap(nn.getConfigsMap(), hdfs.getServiceVersion());
      } catch (ParamParseException e) {
        // The checked parse error is wrapped so run() need not declare it, and a bad value fails
        // the test.
        throw new RuntimeException(e);
      }
      Assert.assertEquals(expectedValues, Sets.newHashSet(actualValues));
    }
  }
}
