/*
 * Checks that the Hive audit validator, run in the context of the management service's telemetry
 * publisher role, returns nothing while the telemetry setting is off. Once that setting is on, it
 * must return exactly one result, and that result's message and state follow the Hive service's
 * navigator collection setting. Configs are written between validate calls, so each call sees only
 * the settings made before it.
 */
package com.wellerix.cmf.service.mgmt;

import static com.wellerix.cmf.version.CdhReleases.CDH5_4_0;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.Iterables;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class HiveAuditEnabledValidatorTest extends MockBaseTest {

    @Test
    public void testHiveAuditCollectionValidator() throws ParamParseException {
        // The telemetry publisher and both Hive roles share host1, so when telemetry is on there
        // is a Hive service for the validator to judge.
        MockTestCluster cluster = MockTestCluster.builder(this)
                .cdhVersion(CDH5_4_0)
                .services("MGMT", "HIVE")
                .roles("mgmt1", "host1", MgmtServiceHandler.RoleNames.TELEMETRYPUBLISHER.name())
                .roles("hive1", "host1", MockTestCluster.HMS_RT, MockTestCluster.HS2_RT)
                .build();

        // sdp and shr come from MockBaseTest; one validator instance serves all three checks, so
        // only the config written in between changes the outcome.
        Validator v = new HiveAuditEnabledValidator(sdp);
        DbService service = cluster.getService("hive1");
        DbRole role = cluster.getRole("mgmt1", "host1",
                MgmtServiceHandler.RoleNames.TELEMETRYPUBLISHER.name());

        // Test that we get no validations if telemetry is disabled
        createScmConfig(ScmParams.ENABLE_SIGMA_TELEMETRY, false);
        // The context holds the management role, yet the later results depend on the Hive
        // service's config, not on this role's.
        assertTrue(v.validate(shr, ValidationContext.of(role)).isEmpty());

        // When the parent config is set to true, ensure navigator audit to ILS is enabled
        // for all dependent services.
        createScmConfig(ScmParams.ENABLE_SIGMA_TELEMETRY, true);

        // Test with disabled navigator audit
        createConfig(service, HiveParams.NAVIGATOR_COLLECTION_ENABLED, false);
        // getOnlyElement fails the test on zero or several validations, so this also pins the
        // count to exactly one.
        Validation result = Iterables.getOnlyElement(v.validate(shr,
                ValidationContext.of(role)));
        assertEquals(
                I18n.t(MessageWithArgs.of("message.hiveAuditEnabledValidator.failure")),
                result.getMessage());
        // Collection turned off gives ERROR with the failure message; turning it on below gives
        // CHECK with the success message.
        assertEquals(Validation.ValidationState.ERROR, result.getState());

        // Test with enabled navigator audit
        createConfig(service, HiveParams.NAVIGATOR_COLLECTION_ENABLED, true);
        result = Iterables.getOnlyElement(v.validate(shr,
                ValidationContext.of(role)));
        assertEquals(
                I18n.t(MessageWithArgs.of("message.hiveAuditEnabledValidator.success")),
                result.getMessage());
        assertEquals(Validation.ValidationState.CHECK, result.getState());
    }
}
