/*
 * Tests SupervisordVersionValidator, which compares the supervisord version a host reports in its
 * heartbeat with the server release from `getScmVersion`. The validator is wrapped in a Mockito
 * spy, so `getScmVersion` can be stubbed per case while `validate` runs the real code. `init`
 * wires the host mock to a heartbeat mock and the heartbeat to a status mock. Non-host scopes and
 * hosts with no heartbeat or no supervisord component must give no results. A table of release and
 * version pairs must give exactly one result, in CHECK or WARNING state.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbExternalAccount;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.protocol.ComponentInfo;
import com.wellerix.cmf.protocol.HostStatus;
import com.wellerix.cmf.version.Release;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

public class SupervisorVersionValidatorTest {
    private final Validator validator = new SupervisordVersionValidator();
    /**
     * The cast is needed because `validator` is typed as the interface. With a spy,
     * `when(v.getScmVersion())` calls the real method once while stubbing.
     */
    private final SupervisordVersionValidator v = (SupervisordVersionValidator) Mockito.spy(validator);
    private final ServiceHandlerRegistry shr = Mockito.mock(ServiceHandlerRegistry.class);
    private final DbHost host = Mockito.mock(DbHost.class);
    private final DbHostHeartbeat hb = Mockito.mock(DbHostHeartbeat.class);
    private final HostStatus hs = Mockito.mock(HostStatus.class);
    /**
     * This single context over the host mock is shared by the host-scope tests. Stubs added later
     * on `host` and `hb` still reach it because they act on the same mock objects.
     */
    private final ValidationContext vc = ValidationContext.of(host);

    @Before
    public void init() {
        // JUnit runs this before every test, so each test starts with a heartbeat present.
        Mockito.when(hb.getHostStatus()).thenReturn(hs);
        Mockito.when(host.getHeartbeat()).thenReturn(hb);
    }

    private ComponentInfo constructComponentInfo(String componentName, String componentInfo) {
        ComponentInfo ci = new ComponentInfo();
        ci.setName(componentName);
        ci.setComponentVersion(componentInfo);
        return ci;
    }

    @Test
    public void testWrongScopes() {
        // Every scope gets a context, except HOST and UNKNOWN, which are skipped. A new enum value
        // reaches `default` and fails the test until the switch handles it.
        for (Enums.ConfigScope scope : Enums.ConfigScope.values()) {
            ValidationContext vc;
            switch (scope) {
                case SERVICE:
                    vc = ValidationContext.of(Mockito.mock(DbService.class));
                    break;
                case ROLE_CONFIG_GROUP:
                    vc = ValidationContext.of(Mockito.mock(DbService.class),
                            Mockito.mock(DbRoleConfigGroup.class));
                    break;
                // Without this stub, a Mockito mock would return null from `getService`, so the
                // role context gets a service mock instead.
                case ROLE: {
                    DbRole role = Mockito.mock(DbRole.class);
                    DbService svc = Mockito.mock(DbService.class);
                    Mockito.when(role.getService()).thenReturn(svc);
                    vc = ValidationContext.of(role);
                    break;
                }
                case CONFIG_CONTAINER:
                    vc = ValidationContext.of(Mockito.mock(DbConfigContainer.class));
                    break;
                case CLUSTER:
                    vc = ValidationContext.of(Mockito.mock(DbCluster.class));
                    break;
                case EXTERNAL_ACCOUNT:
                    vc = ValidationContext.of(Mockito.mock(DbExternalAccount.class));
                    break;
                // HOST has no statements and falls through to UNKNOWN's `continue`.
                case HOST:
                    // Host scope is covered by the other tests.
                case UNKNOWN:
                    continue;
                default:
                    throw new IllegalStateException("Unknown config scope " + scope);
            }
            // The registry is passed as null, so the validator must return for these scopes
            // without touching it.
            Assert.assertTrue(v.validate(null, vc).isEmpty());
        }
    }

    @Test
    public void testValidationNoHeartbeat() {
        // This replaces the heartbeat stub from `init`; with no heartbeat, no validation is
        // produced.
        Mockito.when(host.getHeartbeat()).thenReturn(null);
        Mockito.when(v.getScmVersion()).thenReturn(Release.of("CM", 5, 5, 0));
        Assert.assertTrue(v.validate(shr, vc).isEmpty());
    }

    @Test
    public void testNoSupervisordInstalled() {
        // `getActiveComponentInfo` is not stubbed, so Mockito's default empty list stands for a
        // host with no supervisord component.
        Mockito.when(v.getScmVersion()).thenReturn(Release.of("CM", 5, 5, 0));
        Assert.assertTrue(v.validate(shr, vc).isEmpty());
    }

    @Test
    public void testInstalledSupervisordVersionRanges() {
        // The same supervisord version can pass or warn depending on the release. For example,
        // "3.0a12" is CHECK at 4.8.6 and 4.9.9 but WARNING at 3.7.2, 5.0.0 and 5.4.0. "3.2.0" is
        // CHECK at 7.0.2 but WARNING at 7.0.0 and 7.2.1, where "3.4.0" is CHECK.
        validateSupervisordVersionRangeState(Release.of("CM", 5, 4, 0), "3.0", Validation.ValidationState.CHECK);
        validateSupervisordVersionRangeState(Release.of("CM", 3, 5, 1), "3.0a9", Validation.ValidationState.WARNING);
        validateSupervisordVersionRangeState(Release.of("CM", 5, 0, 0), "3.0a9", Validation.ValidationState.WARNING);
        validateSupervisordVersionRangeState(Release.of("CM", 4, 8, 6), "3.0a12", Validation.ValidationState.CHECK);
        validateSupervisordVersionRangeState(Release.of("CM", 5, 4, 0), "3.0a12", Validation.ValidationState.WARNING);
        validateSupervisordVersionRangeState(Release.of("CM", 3, 7, 2), "3.0a12", Validation.ValidationState.WARNING);
        validateSupervisordVersionRangeState(Release.of("CM", 4, 9, 9), "3.0a12", Validation.ValidationState.CHECK);
        validateSupervisordVersionRangeState(Release.of("CM", 5, 0, 0), "3.0a12", Validation.ValidationState.WARNING);
        validateSupervisordVersionRangeState(Release.of("CM", 5, 0, 1), "3.0", Validation.ValidationState.CHECK);
        validateSupervisordVersionRangeState(Release.of("CM", 6, 3, 0), "3.0", Validation.ValidationState.CHECK);
        validateSupervisordVersionRangeState(Release.of("CM", 7, 0, 0), "3.2.0", Validation.ValidationState.WARNING);
        validateSupervisordVersionRangeState(Release.of("CM", 7, 0, 2), "3.2.0", Validation.ValidationState.CHECK);
        validateSupervisordVersionRangeState(Release.of("CM", 7, 2, 1), "3.2.0", Validation.ValidationState.WARNING);
        validateSupervisordVersionRangeState(Release.of("CM", 7, 2, 1), "3.4.0", Validation.ValidationState.CHECK);
    }

    private void validateSupervisordVersionRangeState(Release release,
                                                      String supervisordVersion,
                                                      Validation.ValidationState validationState) {
        // Each call restubs the spy and the heartbeat, so a row never sees the previous row's
        // release or component list.
        Mockito.when(v.getScmVersion()).thenReturn(release);
        ComponentInfo supervisor = constructComponentInfo("Supervisord", supervisordVersion);
        Mockito.when(hb.getActiveComponentInfo()).thenReturn(ImmutableList.of(supervisor));
        // `getOnlyElement` throws if the result is empty or has more than one entry, so every row
        // also asserts that exactly one validation is returned.
        Assert.assertEquals(validationState,
                Iterables.getOnlyElement(v.validate(shr, vc)).getState());
    }
}
