/*
 * Checks that getLogicalJTName returns the JOB_TRACKER_NAME value from a MapReduce service's
 * JobTracker roles, using a mocked service of type MAPREDUCE with two JobTrackers.
 */
package com.wellerix.cmf.service.mapreduce;

import static com.wellerix.cmf.service.mapreduce.MapReduceParams.JOB_TRACKER_NAME;
import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.command.flow.MockUtil;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.version.CdhReleases;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Map;

import org.junit.Test;

/**
 * Unit test for MapReduceServiceHandler.
 */
public class MapReduceServiceHandlerTest {
  @Test
  public void testGetLogicalJTName() {
    DbService mr = mock(DbService.class);
    when(mr.getServiceType()).thenReturn("MAPREDUCE");
    Map<String, String> conf = ImmutableMap.of(
        JOB_TRACKER_NAME.getTemplateName(), "foo");

    // Both JobTracker mocks return the same config map, so the expected name "foo" does not depend
    // on which role the handler reads or how many it reads.
    DbRole j1 = mock(DbRole.class);
    when(j1.getConfigsMap()).thenReturn(conf);
    DbRole j2 = mock(DbRole.class);
    when(j2.getConfigsMap()).thenReturn(conf);
    // Only lookups for role type "JOBTRACKER" are stubbed; other role types get Mockito's default
    // answer.
    when(mr.getRolesWithType("JOBTRACKER")).thenReturn(ImmutableSet.of(j1, j2));
    MapReduceServiceHandler mrSH = new MapReduceServiceHandler(
        MockUtil.mockSdp(), CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE);
    assertEquals("foo", mrSH.getLogicalJTName(mr));
  }
}
