/*
 * Checks, in a test class marked @Ignore, that every config parameter of the management service's
 * telemetry publisher role is hidden while the CME feature is stubbed as absent. `before` makes
 * `hasFeature(CME)` return false for each test, and `after` sets it back to true.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.server.cmf.FeatureManager;
import com.wellerix.server.cmf.MockBaseTest;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;
import org.mockito.Mockito;

@Ignore
public class TelemetryPublisherTest extends MockBaseTest {
    @Before
    public void before() {
        FeatureManager fm = sdp.getFeatureManager();
        Mockito.doReturn(false).when(fm).hasFeature(ProductState.Feature.CME);
    }

    @After
    public void after() {
        FeatureManager fm = sdp.getFeatureManager();
        Mockito.doReturn(true).when(fm).hasFeature(ProductState.Feature.CME);
    }

    @Test
    public void testRoleConfigHidden() {
        MgmtServiceHandler mgmt = shr.getMgmtHandler();
        RoleHandler roleHandler = mgmt.getRoleHandler(MgmtServiceHandler.RoleNames.TELEMETRYPUBLISHER.name());

        // If the role had no params, the loop would assert nothing and the test would pass.
        for (ParamSpec<?> ps : roleHandler.getConfigSpec().getParams()) {
            Assert.assertTrue(ps.isHidden());
        }
    }

}
