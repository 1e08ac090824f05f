/*
 * Builds two HBase services through CLI commands, each bound to its own ZooKeeper service, then
 * runs ZkClientPortConsistentValidator on each service's master role. hbase1 uses zk1, whose two
 * servers set no clientPort and so share the default, and must validate as CHECK. hbase2 uses zk2,
 * whose servers use client ports 3181 and 3182, and must validate as ERROR. All reads happen in a
 * transaction begun for rollback and read-only use, and the entity manager is closed in finally.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.Validator;
import com.google.common.collect.Lists;

import org.junit.Assert;
import org.junit.Test;

public class HbaseZkClientPortConsistentValidatorTest extends AbstractServiceTest {

  @Test
  public void testHbaseZooKeeper() {
    // The hosts, services, roles and configs are created by the CLI interpreter before any entity
    // manager is opened, so the later lookups by name find them.
    TestUtils.interpretCli(sdp,
        Lists.newArrayList("createhost air air 1.1.1.1 /default",

            "createhost water water 1.1.1.2 /default",
            "createservice hdfs1 HDFS",

            "createrole hdfs1_nn1 hdfs1 air NAMENODE",

            // 1. Set up zk1 with the default client port and HBase to use it.

            "createservice zk1 ZOOKEEPER",
            "createconfig dataDir /tmp/zkdata1 zk1 SERVER",

            "createrole s1 zk1 air SERVER",

            "createrole s2 zk1 water SERVER",

            "createservice hbase1 HBASE",

            "createrole m1 hbase1 air MASTER",

            "createconfig hdfs_service hdfs1 hbase1",

            "createconfig zookeeper_service zk1 hbase1",

            // 2. Set up zk2 with differing client ports (3181 and 3182) and HBase to use it.

            "createservice zk2 ZOOKEEPER",

            "createconfig dataDir /tmp/zkdata1 zk2 SERVER",

            "createrole s3 zk2 air SERVER",
            "createconfig clientPort 3181 zk2 s3",

            "createrole s4 zk2 water SERVER",
            "createconfig clientPort 3182 zk2 s4",

            "createservice hbase2 HBASE",

            "createrole m2 hbase2 air MASTER",

            "createconfig hdfs_service hdfs1 hbase2",

            "createconfig zookeeper_service zk2 hbase2"
        ));

    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      // The validator only reads, so the transaction is opened read-only and is never committed.
      cmfEM.beginForRollbackAndReadonly();

      // ZK HBase service using zk1
      DbService hs1 = cmfEM.findServiceByName("hbase1");
      DbRole m1 = hs1.getRoleWithName("m1");

      // ZK HBase service using zk2
      DbService hs2 = cmfEM.findServiceByName("hbase2");
      DbRole m2 = hs2.getRoleWithName("m2");

      Validator val = new ZkClientPortConsistentValidator();

      // Just 1 validation
      Validation v = val.validate(shr, ValidationContext.of(m1)).iterator().next();
      // Both zk1 servers report the same client port, so the check passes.
      Assert.assertEquals(Validation.ValidationState.CHECK, v.getState());

      // Just 1 validation
      v = val.validate(shr, ValidationContext.of(m2)).iterator().next();
      // s3 listens on 3181 and s4 on 3182; hbase2's master sees inconsistent ports and gets ERROR.
      Assert.assertEquals(Validation.ValidationState.ERROR, v.getState());
    } finally {
      cmfEM.close();
    }
  }
}
