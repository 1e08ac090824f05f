/*
 * Checks a required service-connector parameter spec in two ways: how it validates a chosen
 * dependency, and which services it offers as valid values. The validation tests all go through
 * checkValidation, which builds a spec accepting DfsConnector.TYPE and validates it inside a
 * mocked SERVICE-level context whose service is at CDH5_0_0. The value-listing tests build a base
 * cluster with HDFS, a data context on it, and a compute cluster bound to that context. They then
 * compare local HDFS services with the data-context connector under each connectivity mode.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbDataContext;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.wellerix.cmf.service.mapreduce.MapReduceParams;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * Tests for {@link ServiceConnectorParamSpec}.
 */
public class ServiceConnectorParamSpecTest extends MockBaseTest {

  @Test
  public void testValidateNoValue() {
    // ServiceConnectorParamSpec is required, so null value => error
    checkValidation(null, Validation.ValidationState.ERROR, MessageWithArgs.of(
        "Missing required value: foo"));
  }

  /**
   * A dependency whose type is not accepted is rejected, and the message names the accepted types
   * joined by a slash ("CORE_SETTINGS/HDFS") followed by the offending type.
   */
  @Test
  public void testValidationWrongType() {
    DbService dep = Mockito.mock(DbService.class);
    Mockito.when(dep.getServiceType()).thenReturn("type3");
    Mockito.when(dep.getServiceVersion()).thenReturn(CdhReleases.CDH5_0_0);
    checkValidation(dep, Validation.ValidationState.ERROR, MessageWithArgs.of(
        "message.serviceDependency.incorrectType", "CORE_SETTINGS/HDFS", "type3"));
  }

  /**
   * The type matches but the version does not, so the message gives the expected version first and
   * then the dependency's version. The expected version, CDH5_0_0, is the version mocked for the
   * context service in checkValidation.
   */
  @Test
  public void testValidationWrongVersion() {
    DbService dep = Mockito.mock(DbService.class);
    Mockito.when(dep.getServiceType()).thenReturn("HDFS");
    Mockito.when(dep.getServiceVersion()).thenReturn(CdhReleases.of(2));
    checkValidation(dep, Validation.ValidationState.ERROR,
        MessageWithArgs.of("message.serviceDependency.incorrectVersion",
            CdhReleases.CDH5_0_0.toString(), CdhReleases.of(2).toString()));
  }

  /**
   * A dependency of the right type and version produces a single CHECK result with no message.
   */
  @Test
  public void testValidationCorrect() {
    DbService dep = Mockito.mock(DbService.class);
    Mockito.when(dep.getServiceType()).thenReturn("HDFS");
    Mockito.when(dep.getServiceVersion()).thenReturn(CdhReleases.CDH5_0_0);
    checkValidation(dep, Validation.ValidationState.CHECK, null);
  }

  @Test
  public void testGetValidServiceTypes() {
    // MapReduce accepts both CORE_SETTINGS and HDFS
    ServiceConnectorParamSpec mr = MapReduceParams.DFS_CONNECTOR;
    // Passing null as the third argument still returns both accepted types for the MapReduce
    // connector.
    Assert.assertEquals(ImmutableSet.of("CORE_SETTINGS", "HDFS"),
        mr.getValidServiceTypes(shr, CdhReleases.CDH5_0_0, null));
  }

  @Test
  public void testComputeAndLocalService() {
    // The id is incremented after each entity so that every entity created in this test gets a
    // distinct id.
    long id = 1;
    DbCluster baseCluster = createCluster(id++, "cluster1", CdhReleases.LATEST_CDH_RELEASE);
    createService(id++, "hdfs1", "HDFS", baseCluster);
    DbDataContext dc = createDataContext(id++, "dc", baseCluster);
    DbCluster compute = createComputeCluster(id++, "cc", baseCluster.getCdhVersion(), dc);
    DbService dataContext = createService(id++, "dc_service", "DATA_CONTEXT_CONNECTOR",
        compute);
    DbService yarn = createService(id++, "yarn1", "YARN", compute);

    // The default connectivity is used here. hdfs1 lives in the base cluster and is not listed, so
    // YARN in the compute cluster is offered only the data-context connector.
    List<String> validValues = YarnParams.DFS_CONNECTOR
        .getValidValues(yarn, shr, em);

    Assert.assertEquals(ImmutableList.of(dataContext.getName()), validValues);

    // Now create another HDFS service in this scope, which should take precedence
    DbService hdfs2 = createService(id++, "hdfs2", "HDFS", compute);

    // Once the compute cluster has its own HDFS, that local service replaces the data-context
    // connector in the list instead of being added alongside it.
    validValues = YarnParams.DFS_CONNECTOR.getValidValues(yarn, shr, em);
    Assert.assertEquals(ImmutableList.of(hdfs2.getName()), validValues);
  }

  /**
   * With LOCAL_ONLY, the data-context connector is never offered, so the list stays empty until an
   * HDFS service exists in the compute cluster itself.
   */
  @Test
  public void testConnectivityLocalOnly() {
    // Create a service dependency param spec that returns only local services
    ServiceConnectorParamSpec sps = ServiceConnectorParamSpec.builder()
        .displayNameKey("foo").descriptionKey("foo").templateName("foo")
        .addServiceConnectorType(DfsConnector.TYPE)
        .connectivity(ServiceConnectorParamSpec.ConnectivityType.LOCAL_ONLY)
        .required(true).build();

    long id = 1;
    DbCluster baseCluster = createCluster(id++, "cluster1", CdhReleases.LATEST_CDH_RELEASE);
    createService(id++, "hdfs1", "HDFS", baseCluster);
    DbDataContext dc = createDataContext(id++, "dc", baseCluster);
    DbCluster compute = createComputeCluster(id++, "cc", baseCluster.getCdhVersion(), dc);
    createService(id++, "dc_service", "DATA_CONTEXT_CONNECTOR",
        compute);
    DbService yarn = createService(id++, "yarn1", "YARN", compute);

    List<String> validValues = sps.getValidValues(yarn, shr, em);
    Assert.assertEquals(ImmutableList.of(), validValues);

    // Now create another HDFS service in this scope and make sure it shows up
    DbService hdfs2 = createService(id++, "hdfs2", "HDFS", compute);

    validValues = sps.getValidValues(yarn, shr, em);
    Assert.assertEquals(ImmutableList.of(hdfs2.getName()), validValues);
  }

  /**
   * With DATA_CONTEXT_ONLY, the result is the data-context connector both before and after a local
   * HDFS service is added.
   */
  @Test
  public void testConnectivityDataContextOnly() {
    // Create a service dependency param spec that returns only data context services
    ServiceConnectorParamSpec sps = ServiceConnectorParamSpec.builder()
        .displayNameKey("foo").descriptionKey("foo").templateName("foo")
        .addServiceConnectorType(DfsConnector.TYPE)
        .connectivity(ServiceConnectorParamSpec.ConnectivityType.DATA_CONTEXT_ONLY)
        .required(true).build();

    long id = 1;
    DbCluster baseCluster = createCluster(id++, "cluster1", CdhReleases.LATEST_CDH_RELEASE);
    createService(id++, "hdfs1", "HDFS", baseCluster);
    DbDataContext dc = createDataContext(id++, "dc", baseCluster);
    DbCluster compute = createComputeCluster(id++, "cc", baseCluster.getCdhVersion(), dc);
    DbService dataContext = createService(id++, "dc_service", "DATA_CONTEXT_CONNECTOR",
        compute);
    DbService yarn = createService(id++, "yarn1", "YARN", compute);

    List<String> validValues = sps.getValidValues(yarn, shr, em);
    Assert.assertEquals(ImmutableList.of(dataContext.getName()), validValues);

    // Now create another HDFS service in this scope and make sure it is ignored
    createService(id++, "hdfs2", "HDFS", compute);

    validValues = sps.getValidValues(yarn, shr, em);
    Assert.assertEquals(ImmutableList.of(dataContext.getName()), validValues);
  }

  /**
   * Shared validation harness: value is the dependency being validated (null means nothing was
   * chosen), and the expected state and message describe the single Validation the spec must
   * return.
   */
  private void checkValidation(Object value, Validation.ValidationState expectedState,
      MessageWithArgs expectedMessage) {
    ServiceConnectorParamSpec sps = ServiceConnectorParamSpec.builder()
        .displayNameKey("foo").descriptionKey("foo").templateName("foo")
        .addServiceConnectorType(DfsConnector.TYPE)
        .required(true).build();
    ValidationContext vc = Mockito.mock(ValidationContext.class);
    // service with "wrong" type
    DbService svc = Mockito.mock(DbService.class);
    Mockito.when(svc.getServiceVersion()).thenReturn(CdhReleases.CDH5_0_0);
    Mockito.when(svc.getServiceType()).thenReturn("otherType"); // not one of valid service types
    // The context reports the mocked service and the SERVICE level, and returns the spec under
    // test, so validate sees the same spec it was called on.
    Mockito.when(vc.getService()).thenReturn(svc);
    Mockito.when(vc.getLevel()).thenReturn(Enums.ConfigScope.SERVICE);
    Mockito.doReturn(sps).when(vc).getParamSpec();

    @SuppressWarnings("unchecked")
    Collection<Validation> vals = sps.validate(shr, vc, value);
    // getOnlyElement fails unless validate returned exactly one result, and the collection's text
    // is used as the assertion message to show what came back.
    Assert.assertEquals(vals.toString(), expectedState, Iterables.getOnlyElement(vals).getState());
    Assert.assertEquals(expectedMessage, Iterables.getOnlyElement(vals).getMessageWithArgs());
  }
}
