/*
 * Unit tests check that the Impala and YARN work-aggregate parameter specs accept their own
 * default values and reject another service's defaults or a malformed string. Each test mocks a
 * validation context whose service and cluster are mocks with a stubbed service type, calls
 * validate, and expects exactly one validation with state CHECK or ERROR. MonitoringTypes.touch
 * runs once before all tests.
 */
package com.wellerix.cmf.service.config;

import static com.wellerix.cmf.service.MonitoringParams.IMPALA_AGGREGATES_CONFIG;
import static com.wellerix.cmf.service.MonitoringParams.YARN_AGGREGATES_CONFIG;
import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Work;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.Validation.ValidationState;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.mgmt.FirehoseServerRoleHandler;
import com.wellerix.cmon.MonitoringTypes;
import com.google.common.collect.Iterables;

import java.util.Collection;

import org.junit.BeforeClass;
import org.junit.Test;

public class WorkAggregatesParamSpecTest {
  /**
   * One registry instance is shared by every test and passed into each validate call.
   */
  private static final ServiceHandlerRegistry SHR = new ServiceHandlerRegistry();

  @BeforeClass
  public static void beforeClass() {
    MonitoringTypes.touch();
  }

  @Test
  public void testImpala() {
    ValidationContext vc = mock(ValidationContext.class);
    DbService mockService = mock(DbService.class);
    DbCluster mockCluster = mock(DbCluster.class);
    doReturn(mockService).when(vc).getService();
    // The context reports the Impala spec as its param spec, and the service type is IMPALA, for
    // both validate calls below.
    doReturn(IMPALA_AGGREGATES_CONFIG).when(vc).getParamSpec();
    doReturn("IMPALA").when(mockService).getServiceType();
    doReturn(mockCluster).when(mockService).getCluster();
    Collection<Validation> validations = IMPALA_AGGREGATES_CONFIG.validate(
        SHR, vc,
        IMPALA_AGGREGATES_CONFIG.getDefaultValueNoVersion());
    // An accepted value still yields one validation, in state CHECK, rather than an empty
    // collection.
    assertEquals(1, validations.size());
    assertEquals(ValidationState.CHECK,
        Iterables.getFirst(validations, null).getState());

    // YARN defaults checked in an Impala service context must come back as a single ERROR.
    validations = YARN_AGGREGATES_CONFIG.validate(
        SHR, vc,
        YARN_AGGREGATES_CONFIG.getDefaultValueNoVersion());
    assertEquals(1, validations.size());
    assertEquals(ValidationState.ERROR,
        Iterables.getFirst(validations, null).getState());
  }

  @Test
  public void testYarn() throws Exception {
    ValidationContext vc = mock(ValidationContext.class);
    DbService mockService = mock(DbService.class);
    DbCluster mockCluster = mock(DbCluster.class);
    doReturn(mockService).when(vc).getService();

    // A spy keeps the real YARN spec behaviour and overrides only getAdditionalMetadata for
    // YARN_APPLICATION, which returns the default MapReduce counters metadata map.
    WorkAggregatesParamSpec spy = spy(YARN_AGGREGATES_CONFIG);
    doReturn(FirehoseServerRoleHandler.getDefaultYarnMapreduceCountersMetadataMap()).when(spy).getAdditionalMetadata(Work.WorkType.YARN_APPLICATION);

    // The context hands back the spy, not the plain YARN spec, so lookups made through it also see
    // the stubbed metadata.
    doReturn(spy).when(vc).getParamSpec();

    doReturn("YARN").when(mockService).getServiceType();
    doReturn(mockCluster).when(mockService).getCluster();
    Collection<Validation> validations = spy.validate(
        SHR, vc,
        YARN_AGGREGATES_CONFIG.getDefaultValueNoVersion());
    assertEquals(1, validations.size());
    assertEquals(ValidationState.CHECK,
        Iterables.getFirst(validations, null).getState());

    // Impala defaults validated by the YARN spy under a YARN service are expected to fail with one
    // ERROR.
    validations = spy.validate(
        SHR, vc, IMPALA_AGGREGATES_CONFIG.getDefaultValueNoVersion());
    assertEquals(1, validations.size());
    assertEquals(ValidationState.ERROR,
        Iterables.getFirst(validations, null).getState());
  }

  @Test
  public void testBadJson() {
    ValidationContext vc = mock(ValidationContext.class);
    DbService mockService = mock(DbService.class);
    DbCluster mockCluster = mock(DbCluster.class);
    doReturn(mockService).when(vc).getService();
    doReturn(YARN_AGGREGATES_CONFIG).when(vc).getParamSpec();
    doReturn("YARN").when(mockService).getServiceType();
    doReturn(mockCluster).when(mockService).getCluster();

    // A string that is not JSON must produce one ERROR validation instead of an exception.
    Collection<Validation> validations = YARN_AGGREGATES_CONFIG.validate(
        SHR, vc,
        "badJson");
    assertEquals(1, validations.size());
    assertEquals(ValidationState.ERROR,
        Iterables.getFirst(validations, null).getState());
  }
}
