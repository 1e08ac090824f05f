/*
 * Checks how the cross-entity aggregate filters param spec validates a value. The string "badJson"
 * must yield exactly one ERROR validation, and the spec's own default must yield exactly one CHECK
 * validation. Each test builds its own registry and mocked validation context.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.scm.ScmParams;
import com.google.common.collect.Iterables;

import java.util.Collection;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * Test for the CrossEntityAggregatesFilters ParamSpec.
 */
public class CrossEntityAggregatesFiltersParamSpecTest {
  @Test
  public void testBadJson() {
    ServiceHandlerRegistry shr = new ServiceHandlerRegistry();
    ValidationContext vc = Mockito.mock(ValidationContext.class);
    // The mocked context returns the spec under test from getParamSpec, and every other call on
    // the mock returns Mockito's defaults.
    Mockito.doReturn(ScmParams.CROSS_ENTITY_AGGREGATE_FILTERS).when(vc)
        .getParamSpec();
    Collection<Validation> validations =
        ScmParams.CROSS_ENTITY_AGGREGATE_FILTERS.validate(shr, vc, "badJson");
    // A rejected value gives a single validation, not one per problem, so the first element is the
    // only one to inspect.
    Assert.assertEquals(1, validations.size());
    Assert.assertEquals(Validation.ValidationState.ERROR,
        Iterables.getFirst(validations, null).getState());
  }

  @Test
  public void testDefault() {
    ServiceHandlerRegistry shr = new ServiceHandlerRegistry();
    ValidationContext vc = Mockito.mock(ValidationContext.class);
    Mockito.doReturn(ScmParams.CROSS_ENTITY_AGGREGATE_FILTERS).when(vc)
        .getParamSpec();
    Collection<Validation> validations =
        ScmParams.CROSS_ENTITY_AGGREGATE_FILTERS.validate(shr, vc,
            ScmParams.CROSS_ENTITY_AGGREGATE_FILTERS.getDefaultValueNoVersion());
    // An accepted default still produces one validation entry, in the CHECK state rather than an
    // empty collection.
    Assert.assertEquals(1, validations.size());
    Assert.assertEquals(Validation.ValidationState.CHECK,
        Iterables.getFirst(validations, null).getState());
  }
}
