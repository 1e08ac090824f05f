/*
 * Checks that UniqueServerIdValidator flags ZooKeeper servers whose serverId repeats within their
 * own service. Two services are built through CLI commands, and each server role is then validated
 * in a read-only transaction that is rolled back. Only the first Validation returned for each role
 * is checked. In zk1, s1 has serverId 1 and s2 has none set, and both pass. In zk2, s3 and s4 both
 * have 1, and both fail. s1 and s3 also share 1 across services, yet s1 passes, so only duplicates
 * inside the same service count.
 */
package com.wellerix.cmf.service.zookeeper;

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

public class UniqueServerIdValidatorTest extends AbstractServiceTest {

  @Test
  public void testZooKeeper() {
    // Create 2 ZK services with the same server ID in both cases.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost air air 1.1.1.1 /default",
        "createhost water water 1.1.1.2 /default",
        "createservice zk1 ZOOKEEPER",
        "createconfig dataDir /tmp/zkdata1 zk1 SERVER",
        "createrole s1 zk1 air SERVER",
        "createconfig serverId 1 zk1 s1",
        "createrole s2 zk1 water SERVER",
        "createservice zk2 ZOOKEEPER",
        "createconfig dataDir /tmp/zkdata1 zk2 SERVER",
        "createrole s3 zk2 air SERVER",
        "createrole s4 zk2 water SERVER",
        "createconfig serverId 1 zk2 s3",
        "createconfig serverId 1 zk2 s4"));

    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbService s = cmfEM.findServiceByName("zk1");
      DbRole s1 = s.getRoleWithName("s1");
      DbRole s2 = s.getRoleWithName("s2");
      // s is reused for zk2; the zk1 roles were already fetched, so they are unaffected.
      s = cmfEM.findServiceByName("zk2");
      DbRole s3 = s.getRoleWithName("s3");
      DbRole s4 = s.getRoleWithName("s4");

      // The validator is stateless here, so one instance checks all four roles against the same
      // data.
      Validator val = new UniqueServerIdValidator();
      Validation v;

      // The first server has a unique serverId.
      v = val.validate(shr, ValidationContext.of(s1)).iterator().next();
      Assert.assertEquals(Validation.ValidationState.CHECK, v.getState());

      v = val.validate(shr, ValidationContext.of(s2)).iterator().next();
      Assert.assertEquals(Validation.ValidationState.CHECK, v.getState());

      // All of these have a duplicate serverId and so fail.
      v = val.validate(shr, ValidationContext.of(s3)).iterator().next();
      Assert.assertEquals(Validation.ValidationState.ERROR, v.getState());

      v = val.validate(shr, ValidationContext.of(s4)).iterator().next();
      Assert.assertEquals(Validation.ValidationState.ERROR, v.getState());
    } finally {
      // Closing in finally releases the entity manager even when an assertion fails.
      cmfEM.close();
    }
  }
}
