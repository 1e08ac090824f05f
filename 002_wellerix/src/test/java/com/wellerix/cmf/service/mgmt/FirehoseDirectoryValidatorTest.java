/*
 * Checks that the storage-directory validator flags two monitor roles of one management service
 * only when they share both a host and a directory. Each test persists both hosts and the service,
 * then calls a helper that moves the two roles to the chosen hosts, attaches one directory config
 * to each, validates from the service-monitor role and removes the configs again. The expected
 * result is CHECK for different hosts or different directories, and ERROR for the same host with
 * the same directory.
 */
package com.wellerix.cmf.service.mgmt;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbTestUtils;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.google.common.collect.Iterables;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class FirehoseDirectoryValidatorTest extends AbstractServiceTest {

  private static final String MGMT_SERVICE_NAME = "mgmt1";
  /**
   * JUnit builds a fresh instance for each test method, so these hosts and the service are new
   * objects in every test.
   */
  private DbHost host1 = new DbHost("h1", "host1", "1.1.1.1", "/default");
  private DbHost host2 = new DbHost("h2", "host2", "2.2.2.2", "/default");
  private DbService mgmtService = new DbService(MGMT_SERVICE_NAME, "MGMT");
  private DbRole smon = null;
  private DbRole hmon = null;

  /**
   * Both roles start on host1; checkState moves each one to the host that the test asks for before
   * validating.
   */
  @Before
  public void setUp() {
    smon =
        DbTestUtils.createRole("smon", host1,
            MgmtServiceHandler.RoleNames.SERVICEMONITOR.name(), mgmtService);
    hmon =
        DbTestUtils.createRole("hmon", host1,
            MgmtServiceHandler.RoleNames.HOSTMONITOR.name(), mgmtService);
  }

  @Test
  public void testDifferentHostsConfig() {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      cmfEM.persistHost(host1);
      cmfEM.persistHost(host2);
      cmfEM.persistService(mgmtService);
      // The same path on two different hosts is no conflict, so CHECK is expected.
      checkState(Validation.ValidationState.CHECK, host1, host2, "/log/v1", "/log/v1");
    } finally {
      cmfEM.close();
    }
  }

  @Test
  public void testSameHostSameDirConfig() {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      cmfEM.persistHost(host1);
      cmfEM.persistHost(host2);
      cmfEM.persistService(mgmtService);
      // Both roles on host1 with /log/v1 is the only case here that is expected to yield ERROR.
      checkState(Validation.ValidationState.ERROR, host1, host1, "/log/v1", "/log/v1");
    } finally {
      cmfEM.close();
    }
  }

  @Test
  public void testSameHostDifferentDirConfig() {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      cmfEM.persistHost(host1);
      cmfEM.persistHost(host2);
      cmfEM.persistService(mgmtService);
      checkState(Validation.ValidationState.CHECK, host1, host1, "/log/v1", "/log/v2");
    } finally {
      cmfEM.close();
    }
  }

  private void checkState(Validation.ValidationState state, DbHost hostForSmon, DbHost hostForHmon,
                          String pathForSmon, String pathForHmon) {
    DbConfig config1 =
        new DbConfig(mgmtService, MgmtParams.FIREHOSE_SERVICE_MONITOR_STORAGE_DIR.getTemplateName(),
            pathForSmon);
    DbConfig config2 =
        new DbConfig(mgmtService, MgmtParams.FIREHOSE_HOST_MONITOR_STORAGE_DIR.getTemplateName(),
            pathForHmon);
    config1.setRole(smon);
    config1.setValue(pathForSmon);
    smon.setHost(hostForSmon);
    smon.setService(mgmtService);
    config2.setRole(hmon);
    config2.setValue(pathForHmon);
    hmon.setHost(hostForHmon);
    hmon.setService(mgmtService);
    mgmtService.addConfig(config1);
    mgmtService.addConfig(config2);

    ValidationContext context = ValidationContext.of(smon);
    FirehoseDirectoryRoleValidator val = new FirehoseDirectoryRoleValidator();
    // getOnlyElement returns null for an empty result and throws if more than one Validation comes
    // back, so a null state means the validator produced nothing.
    Validation v = Iterables.getOnlyElement(val.validate(shr, context), null);
    Assert.assertEquals(state, v == null ? null : v.getState());
    mgmtService.removeConfig(config1);
    mgmtService.removeConfig(config2);
  }
}
