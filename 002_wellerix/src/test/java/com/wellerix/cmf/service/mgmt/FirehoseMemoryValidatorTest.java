/*
 * Shared base for the memory validator tests. Subclasses set memoryAmount and val, store configs
 * through createConfigMemory and assert results with validateState. The database is wiped after
 * each test, so every test starts from an empty cluster.
 */
package com.wellerix.cmf.service.mgmt;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.Validator;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.collect.Iterables;

import org.junit.After;
import org.junit.Assert;

public class FirehoseMemoryValidatorTest extends AbstractServiceTest {

  protected static final String MGMT_SERVICE_NAME = "mgmt1";
  protected long memoryAmount;
  protected Validator val;

  @After
  public void tearDown() {
    cleanDatabase();
  }

  protected void createConfigMemory(long value, String templateName, String service) {
    TestUtils.createConfig(emf, sdp, templateName, Long.toString(value), MGMT_SERVICE_NAME, service);
  }

  protected void validateState(final Validator val, final Validation.ValidationState state,
      final String roleType) {
    // The lookup and validation run inside a transaction that is rolled back. getOnlyElement
    // yields null when no Validation is returned and throws when more than one is.
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService mgmtService = cmfEM.findServiceByName(MGMT_SERVICE_NAME);
        DbRole firehoseRole = mgmtService.getSingleRoleWithType(roleType);
        ValidationContext context = ValidationContext.of(firehoseRole);
        final Validation v = Iterables.getOnlyElement(val.validate(shr, context), null);
        Assert.assertEquals(state, v == null ? null : v.getState());
      }
    });
  }
}
