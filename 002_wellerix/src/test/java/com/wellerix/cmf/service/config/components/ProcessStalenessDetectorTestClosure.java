/*
 * A Mockito Answer that, on each invocation, builds a fresh mocked CmfEntityManager stubbed with
 * the test's cluster, service, roles 1 to 6 and client configs 3 to 5. It installs that mock as
 * the current entity manager and returns it. For role1, role2 and role3 it also stubs the
 * daemon-process and findRoles lookups. Calls that are not stubbed fall back to Mockito defaults.
 */
package com.wellerix.cmf.service.config.components;

import static org.mockito.Mockito.argThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;

import org.mockito.ArgumentMatcher;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

class ProcessStalenessDetectorTestClosure implements Answer<CmfEntityManager> {
  final ProcessStalenessDetectorTest test;

  ProcessStalenessDetectorTestClosure(ProcessStalenessDetectorTest test) {
    this.test = test;
  }

  @Override
  public CmfEntityManager answer(InvocationOnMock parent) {
    CmfEntityManager cmfEM = mock(CmfEntityManager.class);
    when(cmfEM.findAllClusters()).thenReturn(ImmutableList.of(test.cluster));
    when(cmfEM.findAllServices()).thenReturn(ImmutableList.of(test.service));
    when(cmfEM.findRole(1L)).thenReturn(test.role1);
    when(cmfEM.findRole(2L)).thenReturn(test.role2);
    when(cmfEM.findRole(3L)).thenReturn(test.role3);
    when(cmfEM.findRole(4L)).thenReturn(test.role4);
    when(cmfEM.findRole(5L)).thenReturn(test.role5);
    when(cmfEM.findRole(6L)).thenReturn(test.role6);
    when(cmfEM.findClientConfig(3L)).thenReturn(test.cc1current);
    when(cmfEM.findClientConfig(4L)).thenReturn(test.cc2current);
    when(cmfEM.findClientConfig(5L)).thenReturn(test.clusterCcCurrent);
    mockFindRoles(cmfEM, test.role1);
    mockFindRoles(cmfEM, test.role2);
    mockFindRoles(cmfEM, test.role3);
    CmfEntityManager.setCurrentCmfEntityManager(cmfEM);
    return cmfEM;
  }

  /**
   * getAnyMappingDaemonProcess answers only a one-element collection holding this role, returning
   * a live Maps.asMap view whose value DaemonProcessFunction computes on each lookup; findRoles
   * answers only a list equal to this single role id.
   */
  private void mockFindRoles(CmfEntityManager cmfEM, DbRole role) {
    ArgumentMatcher<Collection<DbRole>> matcher =
        new RoleCollectionMatcher(this, role);
    when(
        cmfEM.getAnyMappingDaemonProcess(argThat(matcher)))
        .thenReturn(
            Maps.asMap(Sets.newHashSet(role), new DaemonProcessFunction(this)));
    when(cmfEM.findRoles(Lists.newArrayList(role.getId()))).thenReturn(
        Lists.newArrayList(role));

  }
}
