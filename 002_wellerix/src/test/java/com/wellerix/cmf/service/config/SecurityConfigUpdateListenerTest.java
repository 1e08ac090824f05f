/*
 * Builds a SecurityConfigUpdateListener that watches the secure authentication parameter for
 * service type "testServiceType" with the trigger value "testValue". The test feeds it two changes
 * inside a transaction it opens itself, and checks that a GenerateCredentials command appears only
 * once the new value matches the trigger.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class SecurityConfigUpdateListenerTest extends BaseTest {

  @Test
  public void testTriggerGenerateCredentials() {

    ParamSpec<?> secPS = SecurityParams.SECURE_AUTHENTICATION;

    SecurityConfigUpdateListener scul = new SecurityConfigUpdateListener(sdp,
        "testServiceType", secPS, "testValue");

    Multimap<ParamSpec<?>, ConfigChange> configChanges = HashMultimap.create();

    // An in-memory service whose type matches the one the listener was built for.
    DbService testService = new DbService("testService", "testServiceType");
    DbConfig nonTriggerConfig = new DbConfig(testService,
        secPS.getTemplateName(), "blahValue");
    DbConfig triggerConfig = new DbConfig(testService,
        secPS.getTemplateName(), "testValue");

    CmfEntityManager cmfEM = new CmfEntityManager(emf);

    try {
      cmfEM.begin();

      List<DbCommand> genCredList = cmfEM.findCommandsByName(
          "GenerateCredentials");
      Assert.assertEquals(0, genCredList.size());

      // Config with correct ParamSpec, but not the matching value.
      configChanges.put(secPS,
          new ConfigChange(secPS, (DbConfig) null, nonTriggerConfig));
      scul.onConfigUpdate(cmfEM, configChanges);
      genCredList = cmfEM.findCommandsByName(
          "GenerateCredentials");
      Assert.assertEquals(0, genCredList.size());

      // Config with correct ParamSpec and the matching value.
      configChanges.put(secPS,
          new ConfigChange(secPS, nonTriggerConfig, triggerConfig));
      scul.onConfigUpdate(cmfEM, configChanges);
      genCredList = cmfEM.findCommandsByName(
          "GenerateCredentials");
      Assert.assertEquals(1, genCredList.size());
    } finally {
      // Rolling back in finally discards any command created here, and the entity manager is
      // always closed, even when an assertion fails.
      cmfEM.rollback();
      cmfEM.close();
    }
  }
}
