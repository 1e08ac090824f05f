/*
 * Verifies that FeatureBasedEvaluator passes evaluateConfig to the evaluator it wraps only when
 * the FeatureManager reports the KERBEROS feature as enabled. AppContextTestUtil sets up the
 * application context before each test and tears it down afterwards. Each test stubs hasFeature on
 * the FeatureManager bean fetched from AppContext, which Mockito.when requires to be a mock.
 * Mockito then checks whether the wrapped mock received the exact same arguments.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.FeatureManager;
import com.wellerix.server.web.cmf.AppContext;
import com.wellerix.server.web.cmf.AppContextTestUtil;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.runners.MockitoJUnitRunner;

/**
 * Test feature based config evaluators.
 */
@RunWith(MockitoJUnitRunner.class)
public class FeatureBasedEvaluatorTest {
  private AppContextTestUtil util = new AppContextTestUtil();

  @Mock
  private ServiceDataProvider sdp;

  @Mock
  private ServiceHandlerRegistry shr;

  @Mock
  private DbService service;

  @Mock
  private DbRole role;

  @Mock
  private RoleHandler rh;

  @Mock
  private Map<String, Object> configs;

  @Mock
  private ConfigEvaluator mockEval;

  // The test feature
  private ProductState.Feature feature = ProductState.Feature.KERBEROS;

  // The object under test.
  private FeatureBasedEvaluator condEval;

  @Before
  public void before() {
    // Sets up the context that the tests' AppContext.getBeanByClass lookups read from; after()
    // undoes it so tests don't share state.
    util.before();
    util.addParamSpecBeans();
    // The service and its handler both report release 1. The sdp, shr and sh chain is wired so
    // that any registry lookup for this service returns the same handler the role handler reports.
    Mockito.when(service.getServiceVersion()).thenReturn(CdhReleases.of(1L));
    condEval = new FeatureBasedEvaluator(feature, mockEval);
    ServiceHandler sh = Mockito.mock(ServiceHandler.class);
    Mockito.when(rh.getServiceHandler()).thenReturn(sh);
    Mockito.when(sh.getVersion()).thenReturn(CdhReleases.of(1L));
    Mockito.when(sdp.getServiceHandlerRegistry()).thenReturn(shr);
    Mockito.when(shr.get(service)).thenReturn(sh);
  }

  @After
  public void after() {
    util.after();
  }

  @Test
  public void testYes() throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
    Mockito.when(AppContext.getBeanByClass(FeatureManager.class).hasFeature(feature))
        .thenReturn(true);
    condEval.evaluateConfig(sdp, service, role, rh, configs);
    // Verifying with the same argument instances shows the call is passed on unchanged.
    Mockito.verify(mockEval).evaluateConfig(sdp, service, role, rh, configs);
  }

  @Test
  public void testNo() throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
    Mockito.when(AppContext.getBeanByClass(FeatureManager.class).hasFeature(feature))
        .thenReturn(false);
    condEval.evaluateConfig(sdp, service, role, rh, configs);
    // With the feature off, the wrapped evaluator must not be called with these arguments at all.
    Mockito.verify(mockEval, Mockito.never()).evaluateConfig(sdp, service, role, rh, configs);
  }
}
