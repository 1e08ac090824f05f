package com.wellerix.cmf.service.config.components;

import static org.junit.Assert.assertEquals;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DatabaseInterceptor;
import com.wellerix.server.cmf.BaseTest;

import org.junit.Test;

/**
 * A first value for a setting is a new config in the current revision of its service, and a value
 * set back to its default leaves it: the revision's configs are a staleness trigger, so each such
 * change starts a staleness check.
 */
public class ConfigRevisionStalenessTest extends BaseTest {

  @Test
  public void testNewConfigStartsStalenessCheck() {
    ProcessStalenessInterceptor psi = new ProcessStalenessInterceptor(shr, emf);
    DatabaseInterceptor.addInterceptor(psi);
    try {
      runInTransaction(cmfEM -> cmfEM.persistService(new DbService("zk1", "ZOOKEEPER")));
      int before = countGlobalCommands();

      runInTransaction(cmfEM -> {
        DbService service = cmfEM.findServiceByName("zk1");
        service.addConfig(new DbConfig(service, "clientPort", "2281"));
      });
      assertEquals(before + 1, countGlobalCommands());

      // Back to the default: the config leaves the revision, and another check starts.
      runInTransaction(cmfEM -> {
        DbService service = cmfEM.findServiceByName("zk1");
        service.removeConfig(service.getServiceConfig("clientPort"));
      });
      assertEquals(before + 2, countGlobalCommands());
    } finally {
      DatabaseInterceptor.removeInterceptor(psi);
    }
  }

  private int countGlobalCommands() {
    final int[] count = new int[1];
    runInRollbackTransaction((CmfEntityManager cmfEM) ->
        count[0] = cmfEM.getCommandDao().getGlobalActiveCommands().size());
    return count[0];
  }
}
