/*
 * Tests LineageSumValidator against a descriptor-based service whose role declares a lineage
 * dependency extension and a lineage log dir parameter, and whose service declares a lineage
 * enabled parameter. Each test first stubs the descriptor mocks, then sets up the cluster and
 * handler, then adds a management service with a NAVIGATOR role. Finally it sets the lineage flag
 * and expects an empty validation list. The result is empty whether the flag is true or false.
 */
package com.wellerix.cmf.service.mgmt;

import static com.wellerix.cmf.version.CdhReleases.CDH5_11_0;
import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.config.CsdMockBaseTest;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.descriptors.dependencyExtension.LineageExtension;
import com.wellerix.csd.descriptors.parameters.ProvidedParameter;
import com.google.common.collect.ImmutableList;

import java.util.Collections;

import org.junit.Test;
import org.mockito.Mock;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

public class LineageSumValidatorTest extends CsdMockBaseTest {

    private final Release DEFAULT_RELEASE = CDH5_11_0;
    private final String ROLE_LINEAGE_DIR = "/var/log/role/lineage";
    private final String ROLE_PERMISSIONS = "0700";

    /**
     * These names are given to the mocked provided parameters; getServiceParam later finds the
     * service parameter by LINEAGE_ENABLED_NAME, so the two must match.
     */
    private final String LINEAGE_ENABLED_NAME = "navigator_lineage_enabled";
    private final String LINEAGE_LOG_DIR_NAME = "lineage_event_log_dir";

    @Mock
    private ProvidedParameter providedLineageDirParam;

    @Mock
    private ProvidedParameter providedLineageEnabledParam;

    /**
     * Only getService is stubbed on this context; it hands the validator the service under test.
     */
    @Mock
    private ValidationContext context;

    private DbService mgmt;

    private Validator validator = new LineageSumValidator();

    /**
     * Only delegates to the base setup.
     */
    @Override
    public void setupDescriptor() {
        super.setupDescriptor();
    }

    private void setupLineage() {
        // The role descriptor's single dependency extension, with its id, default dir and
        // permissions.
        LineageExtension lineageExtForRole = mock(LineageExtension.class);
        when(lineageExtForRole.getExtensionId()).thenReturn("navigator_lineage_client");
        when(lineageExtForRole.getDefaultDir()).thenReturn(ROLE_LINEAGE_DIR);
        when(lineageExtForRole.getPermissions()).thenReturn(ROLE_PERMISSIONS);

        when(roleDesc.getDependencyExtensions()).thenReturn(ImmutableList.of(lineageExtForRole));

        when(providedLineageDirParam.getName()).thenReturn(LINEAGE_LOG_DIR_NAME);
        when(providedLineageEnabledParam.getName()).thenReturn(LINEAGE_ENABLED_NAME);

        // The dir parameter belongs to the role descriptor and the enabled parameter to the
        // service descriptor, matching where the tests look them up.
        ImmutableList providedParamsForRole = ImmutableList.of(providedLineageDirParam);
        ImmutableList providedParamsForSvc = ImmutableList.of(providedLineageEnabledParam);

        when(svcDesc.getParameters()).thenReturn(providedParamsForSvc);
        when(roleDesc.getParameters()).thenReturn(providedParamsForRole);

        // An Answer reads the svc field each time getService is called, whereas thenReturn would
        // capture it now, before setupClusterAndHandler has run.
        when(context.getService()).thenAnswer(new Answer<DbService>() {
            @Override
            public DbService answer(InvocationOnMock invocationOnMock) throws Throwable {
                return svc;
            }
        });
    }

    private void setupMgmtSvc() {
        // id++ gives the service and its role distinct ids; host1 comes from the base test.
        mgmt = createService(id++, "mgmt1", "MGMT", null);
        createRole(id++, "NAVIGATOR", host1, mgmt);
    }

    @Test
    public void testLineageInNonSum() throws ParamParseException {
        setupLineage();
        setupClusterAndHandler(DEFAULT_RELEASE);
        setupMgmtSvc();
        // The cast is unchecked; the parameter is taken to be boolean because it is configured
        // with true.
        ParamSpec<Boolean> lineageEnabledPs = (ParamSpec<Boolean>) getServiceParam(LINEAGE_ENABLED_NAME);
        createConfig(svc, lineageEnabledPs, true);
        // Lineage enabled still yields no validations.
        assertEquals(Collections.emptyList(), validator.validate(shr, context));
    }

    @Test
    public void testNoLineageInNonSum() throws ParamParseException {
        setupLineage();
        setupClusterAndHandler(DEFAULT_RELEASE);
        setupMgmtSvc();
        ParamSpec<Boolean> lineageEnabledPs = (ParamSpec<Boolean>) getServiceParam(LINEAGE_ENABLED_NAME);
        createConfig(svc, lineageEnabledPs, false);
        // Lineage disabled also yields no validations, so the flag value does not change the
        // outcome here.
        assertEquals(Collections.emptyList(), validator.validate(shr, context));
    }

}
