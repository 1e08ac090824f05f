/*
 * Checks that a multiple-choice integer parameter spec narrows its valid values by product
 * feature. A value mapped to a feature is offered only while the feature manager reports that
 * feature on, and an unmapped value is always offered. A small subclass supplies integer parsing
 * and a self-typed builder. One static spec is built once and shared, so each test stubs the
 * FeatureManager bean and sets it on the spec before reading valid values. A last test shows that
 * building fails when a feature mapping names a value outside the valid set.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.version.CmReleases;
import com.wellerix.server.cmf.FeatureManager;
import com.wellerix.server.web.cmf.AppContext;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Matchers;
import org.mockito.Mockito;
import org.mockito.runners.MockitoJUnitRunner;

/**
 * Tests the MultipleChoiceParamSpec.
 */
@RunWith(MockitoJUnitRunner.class)
public class MultipleChoiceParamSpecTest {
    /**
     * JUnit rule applied around each test; the tests below look up FeatureManager through
     * AppContext.getBeanByClass while it is in place.
     */
    @Rule
    public TestAppContext appContext = new TestAppContext();

    /**
     * Minimal concrete spec so the shared multiple-choice logic can be exercised with plain
     * integers.
     */
    private static class TestIntegerEnumParamSpec extends
            MultipleChoiceParamSpec<Integer> {

        TestIntegerEnumParamSpec(Builder<?> builder) {
            super(builder);
        }

        @Override
        public Integer parse(String str) throws ParamParseException {
            Preconditions.checkNotNull(str);
            // Non-numeric text surfaces as an unchecked NumberFormatException rather than
            // ParamParseException, and null fails the check above with a NullPointerException.
            return Integer.parseInt(str);
        }

        public static Builder<?> builder() {
            // Raw Builder, so the chained setters return Builder<?> and build() still yields the
            // test spec.
            return new Builder();
        }

        /**
         * Self-typed so inherited setters keep returning this builder type, letting build() be
         * called at the end of a chain.
         */
        public static class Builder<S extends Builder<S>>
                extends MultipleChoiceParamSpec.Builder<S, Integer> {
            @Override
            public TestIntegerEnumParamSpec build() {
                return new TestIntegerEnumParamSpec(this);
            }
        }
    }

    /**
     * Valid values are 1 to 4; 2, 3 and 4 each depend on a feature while 1 has no condition, so 1
     * is the floor of every filtered result.
     */
    private static TestIntegerEnumParamSpec MyTestParam =
            TestIntegerEnumParamSpec.builder()
                    .i18nKeyPrefix("my.test.i18n.prefix")
                    .templateName("my.test.param")
                    .displayGroupKey("config.common.kerberos.display_group")
                    .required(true)
                    .changesIncreaseConfigGeneration(false)
                    .validValues(ImmutableSet.of(1, 2, 3, 4))
                    .validValueByFeature(ImmutableMap.of(
                            2, ProductState.Feature.CME,
                            3, ProductState.Feature.OFFLINE_CMD,
                            4, ProductState.Feature.CDH3U4X))
                    .defaultValue(1)
                    .build();

    @Test
    public void testNoFeatureEnabled() {
        FeatureManager fm = AppContext.getBeanByClass(FeatureManager.class);
        // Every feature reported off, so of 1 to 4 only the unconditioned 1 survives.
        Mockito.doReturn(false).when(fm).hasFeature(Matchers.<ProductState.Feature>any());

        // The spec is static and shared, so each test sets the manager it stubbed before reading
        // the valid values.
        MyTestParam.setFeatureManager(fm);
        Set<Integer> values = MyTestParam.getValidValues(CmReleases.MGMT);
        Assert.assertEquals(1, values.size());
        Assert.assertTrue(values.contains(1));
    }

    @Test
    public void testEnabledFeature() {
        FeatureManager fm = AppContext.getBeanByClass(FeatureManager.class);
        Mockito.doReturn(false).when(fm).hasFeature(Matchers.<ProductState.Feature>any());
        // The later, narrower stub overrides the catch-all for CME only, so the expected set is
        // {1, 2}.
        Mockito.doReturn(true).when(fm).hasFeature(Matchers.eq(ProductState.Feature.CME));

        MyTestParam.setFeatureManager(fm);
        Set<Integer> values = MyTestParam.getValidValues(CmReleases.MGMT);
        Assert.assertEquals(2, values.size());
        Assert.assertTrue(values.contains(1));
        Assert.assertTrue(values.contains(2));

        // Turning CDH3U4X on without touching the spec gives {1, 2, 4}, showing the set is
        // recomputed per call; 3 stays out because OFFLINE_CMD is still off.
        Mockito.doReturn(true).when(fm).hasFeature(Matchers.eq(ProductState.Feature.CDH3U4X));
        values = MyTestParam.getValidValues(CmReleases.MGMT);
        Assert.assertEquals(3, values.size());
        Assert.assertTrue(values.contains(1));
        Assert.assertTrue(values.contains(2));
        Assert.assertTrue(values.contains(4));
    }

    /**
     * Key 5 is not among the valid values 1 to 4, so build is expected to throw
     * IllegalArgumentException.
     */
    @Test(expected = IllegalArgumentException.class)
    public void testInvalidFeature() {
        TestIntegerEnumParamSpec.builder()
                .i18nKeyPrefix("my.test.i18n.prefix")
                .templateName("my.test.param")
                .displayGroupKey("config.common.kerberos.display_group")
                .required(true)
                .changesIncreaseConfigGeneration(false)
                .validValues(ImmutableSet.of(1, 2, 3, 4))
                .validValueByFeature(ImmutableMap.of(
                        5, ProductState.Feature.CME,
                        3, ProductState.Feature.OFFLINE_CMD,
                        4, ProductState.Feature.CDH3U4X))
                .defaultValue(1)
                .build();
    }
}
