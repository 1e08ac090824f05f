package com.wellerix.cmf.service;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.config.ConfigSpec;
import com.wellerix.cmf.service.config.ConfigSpecImpl;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpecId;
import com.wellerix.cmf.service.config.ServiceTypeParamSpec;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Unit test for {@link GenericRoleColocationValidator}.
 */
public class GenericRoleColocationValidatorTest extends MockBaseTest {

    /**
     * GATEWAY is the role that must sit on each host holding a CDSW master or worker.
     */
    private static final ImmutableSet<String> PRIMARY_RTS =
            ImmutableSet.of("GATEWAY");
    private static final ImmutableSet<String> TARGET_RTS =
            ImmutableSet.of("CDSW_MASTER", "CDSW_WORKER");
    /**
     * CDH 5.13.0 is the earliest release this dependency parameter supports, given by its
     * supported versions.
     */
    private static final Release RELEASE = CdhReleases.CDH5_13_0;
    private static final String CDSW_WITH_SPARK2_PS_TEMPLATE_NAME =
            "cdsw_on_spark2_on_yarn_service";

    private static final ServiceTypeParamSpec CDSW_WITH_SPARK2 =
            ServiceTypeParamSpec.builder()
            .i18nKeyPrefix("config.common.name_of_service_dependency")
            .templateName(CDSW_WITH_SPARK2_PS_TEMPLATE_NAME)
            .displayNameArguments("CDSW")
            .descriptionArguments("CDSW", "SPARK2 ON YARN")
            .supportedVersions(Constants.SERVICE_VERSIONS_SINCE_CDH5_13_0)
            .required(false)
            .addServiceType("SPARK2_ON_YARN")
            .build();

    /**
     * Refers to the same parameter by template name only, so validation has to resolve it from the
     * service config.
     */
    private static final ParamSpecId<ServiceTypeParamSpec>
            CDSW_WITH_SPARK2_PS_ID =
            ParamSpecId.<ServiceTypeParamSpec>of(
                    CDSW_WITH_SPARK2_PS_TEMPLATE_NAME);

    private MockTestCluster cluster;
    private DbHost host2;
    private DbHost host1;
    private DbService cdsw;
    private DbService spark2;

    private GenericRoleColocationValidator validator;
    private ServiceHandler cdswSh;
    private ServiceHandler spark2Sh;

    @Before
    public void clusterSetup() {
        // Set up a four-host cluster with a CDSW service
        cluster = MockTestCluster.builder(this)
                // must be CDH5.13.0 for spark2 to be supported and thus dependable
                .cdhVersion(RELEASE)
                .hostCount(4)
                .build();

        host1 = cluster.getHost("host1");
        host2 = cluster.getHost("host2");

        configureCdsw();
    }

    public void configureCdsw() {

        // The CDSW config spec holds only the dependency parameter, which is optional, so an unset
        // or null value is allowed.
        ConfigSpec cs = new ConfigSpecImpl(ImmutableSet.<ParamSpec<?>>of(
                CDSW_WITH_SPARK2),
                ImmutableSet.of(),
                RELEASE);
        cdswSh = createServiceHandler("CDSW", RELEASE, cs);
        cdsw = cluster.addService("CDSW");

        // Create CDSW roles
        createRoleHandler(cdswSh, "CDSW_MASTER", null);
        createRoleHandler(cdswSh, "CDSW_WORKER", null);
        createRoleHandler(cdswSh, "CDSW_APPLICATION", null);
        createRoleHandler(cdswSh, "CDSW_DOCKER", null);

        // Only host1 and host2 hold target roles; application and Docker roles are not targets and
        // need no gateway.
        cluster.addRole("cdsw1", "host1", "CDSW_MASTER");
        cluster.addRole("cdsw1", "host1", "CDSW_APPLICATION");
        cluster.addRole("cdsw1", "host1", "CDSW_DOCKER");
        cluster.addRole("cdsw1", "host2", "CDSW_WORKER");
        cluster.addRole("cdsw1", "host2", "CDSW_DOCKER");
    }

    public void configureSpark2() {
        spark2Sh = createServiceHandler("SPARK2_ON_YARN",
                RELEASE,
                null);
        spark2 = cluster.addService("SPARK2_ON_YARN");
    }

    // Tests that validate should always act the same, regardless of whether
    // it is configured with the PS or PS ID.

    @Test
    public void testSpark2GatewayOnCdswValidatorUsingPs() {
        // Test it using the PS version
        validator = GenericRoleColocationValidator.builder()
                .setDependencyOnPrimaryServicePs(CDSW_WITH_SPARK2)
                .setPrimaryRoleTypes(PRIMARY_RTS)
                .setTargetRoleTypes(TARGET_RTS)
                .setSuppressNotification(false)
                .build();

        // Run the shared validation scenario
        validateEchoCdswCluster();
    }

    @Test
    public void testSpark2GatewayOnCdswValidatorUsingPsId() {
        // Test it using the PS ID version
        validator = GenericRoleColocationValidator.builder()
                .setDependencyOnPrimaryServicePsId(CDSW_WITH_SPARK2_PS_ID)
                .setPrimaryRoleTypes(PRIMARY_RTS)
                .setTargetRoleTypes(TARGET_RTS)
                .setSuppressNotification(false)
                .build();
        // Run the shared validation scenario
        validateEchoCdswCluster();
    }

    /**
     * Shared scenario for both builder variants, which must behave identically.
     */
    private void validateEchoCdswCluster() {
        // CDSW has no spark2 reference. Should pass.
        Assert.assertTrue(validator.validate(shr, ValidationContext.of(cdsw)).isEmpty());

        // Add spark2 service (not a reference yet)
        configureSpark2();

        // Set the spark2 reference on CDSW to null
        createConfig(cdsw, CDSW_WITH_SPARK2, null);
        // Should still pass, no primary role
        Assert.assertTrue(validator.validate(shr, ValidationContext.of(cdsw)).isEmpty());

        // Point the reference at the spark2 service, which has no primary
        // roles. Should fail.
        createConfig(cdsw, CDSW_WITH_SPARK2, spark2);
        // The dependency is set while spark2 has no gateway, so exactly one ERROR is expected.
        Validation error = Iterables.getOnlyElement(validator.validate(shr,
                ValidationContext.of(cdsw)));
        Assert.assertEquals(Validation.ValidationState.ERROR, error.getState());

        // Create gateway on spark2 service on host1. The CDSW worker on host2
        // still has no gateway. Should fail.
        createRoleHandler(spark2Sh, "GATEWAY", null);
        cluster.addRole("spark2_on_yarn1", "host1", "GATEWAY");
        // host1 is covered but the worker on host2 is not, so still one ERROR.
        error = Iterables.getOnlyElement(validator.validate(shr, ValidationContext.of(cdsw)));
        Assert.assertEquals(Validation.ValidationState.ERROR, error.getState());

        // Create a non-primary spark2 role (history server) on host 2
        createRoleHandler(spark2Sh, "SPARK2_YARN_HISTORY_SERVER", null);
        // A history server is not a primary role, so host2 stays uncovered.
        cluster.addRole("spark2_on_yarn1", "host2", "SPARK2_YARN_HISTORY_SERVER");
        // Should still fail, there is no primary role on host 2.
        error = Iterables.getOnlyElement(validator.validate(shr, ValidationContext.of(cdsw)));
        Assert.assertEquals(Validation.ValidationState.ERROR, error.getState());

        // Create primary role on host 2. Our config is now valid and should pass.
        cluster.addRole("spark2_on_yarn1", "host2", "GATEWAY");
        // Every host holding a target role now has a gateway, so no errors remain.
        Assert.assertTrue(validator.validate(shr, ValidationContext.of(cdsw)).isEmpty());
    }
}
