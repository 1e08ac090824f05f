/*
 * Builds the same base stubs as ProcessStalenessDetectorTestClosure on a new mock
 * CmfEntityManager, but hands the mock to a caller-supplied Function for any further stubbing
 * instead of fixed role lookups. It then installs the mock as current and returns it.
 */
package com.wellerix.cmf.service.config.components;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.persist.CmfEntityManager;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;

import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

class ProcessStalenessDetectorTestClosure10 implements Answer<CmfEntityManager> {
  final Function mockCmfCalls;
  final ProcessStalenessDetectorTest test;

  ProcessStalenessDetectorTestClosure10(ProcessStalenessDetectorTest test, Function function) {
    this.test = test;
    this.mockCmfCalls = function;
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
    // The function runs after the base stubs, so it can override them for the same arguments; its
    // return value is ignored.
    mockCmfCalls.apply(cmfEM);
    CmfEntityManager.setCurrentCmfEntityManager(cmfEM);
    return cmfEM;
  }
}
