/*
 * Exercises the HBase indexing replication validator at service scope with mocked registry and
 * context. When the final argument is false, the validator must return nothing even though
 * replication is off. When it is true, replication "false" gives exactly one ERROR and replication
 * "true" gives exactly one CHECK.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.util.Map;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class HBaseIndexingReplicationValidatorTest {
  private static final Release CDH4 = CdhReleases.CDH4_0_0;

  @Test
  public void testHBaseIndexingReplicationValidator() throws ParamParseException {
    HBaseIndexingReplicationValidator val = new HBaseIndexingReplicationValidator();
    ServiceHandlerRegistry shr = Mockito.mock(ServiceHandlerRegistry.class);
    ValidationContext vc = Mockito.mock(ValidationContext.class);
    // The context reports SERVICE scope, which is the level this validation is run at.
    Mockito.when(vc.getLevel()).thenReturn(Enums.ConfigScope.SERVICE);

    Map<String, String> conf = Maps.newHashMap();
    conf.put(HbaseParams.HBASE_ENABLE_REPLICATION.getTemplateName(), "false");
    // With the final argument false, there are no validations even with replication disabled.
    Assert.assertTrue(val.performValidation(shr, vc, CDH4, conf, false).isEmpty());
    // getOnlyElement also asserts that exactly one validation is returned.
    Assert.assertEquals(Validation.ValidationState.ERROR,
        Iterables.getOnlyElement(val.performValidation(shr, vc, CDH4, conf, true))
            .getState());

    // The same map is reused, and only the replication flag is flipped to "true".
    conf.put(HbaseParams.HBASE_ENABLE_REPLICATION.getTemplateName(), "true");
    Assert.assertEquals(Validation.ValidationState.CHECK,
        Iterables.getOnlyElement(val.performValidation(shr, vc, CDH4, conf, true))
            .getState());
  }
}
