/*
 * Wraps a SERVICE-type DbAudit in ScmHistoryEventWrapper, where only the "foo" argument and the
 * true flag are set. It checks that "foo" comes back as the operation text and that the resource
 * is null.
 */
package com.wellerix.server.web.cmf.history;

import com.wellerix.cmf.model.DbAudit;
import com.wellerix.cmf.model.Enums;
import com.wellerix.server.web.cmf.history.scm.ScmHistoryEventWrapper;

import org.junit.Assert;
import org.junit.Test;

/**
 * Unit tests for ScmHistoryEventWrapper.
 */
public class ScmHistoryEventWrapperTest {

  @Test
  public void testOperationText() throws Exception {
    // "foo" sits in the constructor position that the wrapper reads for getOperationText.
    DbAudit audit =
        new DbAudit(Enums.AuditType.SERVICE, null, null, null, null, null, null, null, null, null, null,
            "foo", null, true);
    ScmHistoryEventWrapper wrapper = new ScmHistoryEventWrapper();
    wrapper.wrap(audit);

    Assert.assertEquals(wrapper.getOperationText(), "foo");
    Assert.assertEquals(wrapper.getResource(), null);
  }
}
