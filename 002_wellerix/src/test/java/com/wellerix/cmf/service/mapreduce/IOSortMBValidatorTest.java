/*
 * Builds a one-host MAPREDUCE service holding a single gateway role, adds the client child heap
 * and io.sort.mb configs to the service, and runs GatewayRoleHandler.IOSortMBMinMaxRecommendation
 * against that role. With the heap fixed at 1024*1024*1024, the tests pin the accepted io.sort.mb
 * values at 256 through 716 inclusive, while 255 and 717 raise warnings. One more case checks a
 * smaller heap.
 */
package com.wellerix.cmf.service.mapreduce;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbTestUtils;
import com.wellerix.cmf.service.Validation.ValidationState;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.Validator;
import com.wellerix.server.cmf.cluster.TestClusterSetupUtils;
import com.google.common.collect.Iterables;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class IOSortMBValidatorTest {

  private void testIOSortMBValidation(long maxHeap, long ioSortMB,
      ValidationState expectedValidationState) {
    List<DbHost> hosts = TestClusterSetupUtils.setupHosts(1);
    DbService mr = new DbService("mapreduce1", "MAPREDUCE");
    DbRole gatewayRole = DbTestUtils.createRole("gateway1", hosts.get(0),
        MapReduceServiceHandler.RoleNames.GATEWAY.name(), mr);
    gatewayRole.setId(1L);
    mr.setId(1L);
    mr.addRole(gatewayRole);

    DbConfig childJavaOptsMaxHeapConfig = new DbConfig(gatewayRole,
        MapReduceParams.CLIENT_MAPRED_CHILD_JAVA_OPTS_MAX_HEAP
            .getTemplateName(), String.valueOf(maxHeap));
    DbConfig ioSortMBConfig = new DbConfig(gatewayRole,
        MapReduceParams.CLIENT_IO_SORT_MB.getTemplateName(),
        String.valueOf(ioSortMB));
    mr.addConfig(childJavaOptsMaxHeapConfig);
    mr.addConfig(ioSortMBConfig);
    ValidationContext context = ValidationContext.of(gatewayRole);
    Validator v = new GatewayRoleHandler.IOSortMBMinMaxRecommendation();
    // getOnlyElement fails the test unless the validator returns exactly one validation, so the
    // state compared is that single result.
    Assert.assertEquals(expectedValidationState,
                 Iterables.getOnlyElement(v.validate(null, context)).getState());
  }

  private void testIOSortMBValidation(long ioSortMB,
      ValidationState expectedValidationState) {
    // The product is 1073741824, which still fits in an int before it is widened to long, so the
    // multiplication does not overflow.
    testIOSortMBValidation(1024 * 1024 * 1024, ioSortMB,
        expectedValidationState);
  }

  @Test
  public void testValidationTooLow() {
    testIOSortMBValidation(255, ValidationState.WARNING);
  }

  @Test
  public void testValidationOnLowerBound() {
    testIOSortMBValidation(256, ValidationState.CHECK);
  }

  @Test
  public void testValidationJustRight() {
    testIOSortMBValidation(500, ValidationState.CHECK);
  }

  @Test
  public void testValidationOnUpperBound() {
    testIOSortMBValidation(716, ValidationState.CHECK);
  }

  @Test
  public void testValidationTooHigh() {
    testIOSortMBValidation(717, ValidationState.WARNING);
  }

  @Test
  public void testValidationSmallHeap() {
    // With a heap of 325165072 the value 77 passes, while under the 1024*1024*1024 heap anything
    // below 256 warns, so the accepted range depends on the heap setting rather than being fixed.
    testIOSortMBValidation(325165072, 77, ValidationState.CHECK);
  }

}
