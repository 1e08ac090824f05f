package com.wellerix.cmf.service.config;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.hdfs.NameNodeRoleHandler;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.Test;

/**
 * Unit tests for {@link HostsAllowConfigEvaluator}.
 */
public class HostsAllowConfigEvaluatorTest {

  @Test
  public void testHostsSorted() throws ConfigGenException {
    // Passes the real DataNode role type name so the mocked roles match what the evaluator asks
    // the service for.
    verifyEvaluation(HdfsServiceHandler.RoleNames.DATANODE.name());
  }

  private void verifyEvaluation(String dnRoleType) throws ConfigGenException {
    // Make sure we get the real value of the role type enum.
    NameNodeRoleHandler mockRH = mock(NameNodeRoleHandler.class);
    // The handler is a mock, so without calling the real method the role type enum would come back
    // null.
    when(mockRH.getRoleTypeEnum()).thenCallRealMethod();

    DbService mockService = mock(DbService.class);
    when(mockService.getServiceType()).thenReturn("HDFS");

    // Create datanodes in the service with IP addresses.
    List<DbRole> roles = Lists.newArrayList();

    List<String> addresses = Lists.newArrayList();
    for (int i = 0; i < 5; i++) {
      DbHost host = mock(DbHost.class);
      when(host.getName()).thenReturn("h" + i);
      String address = String.format("%d.%d.%d.%d", i, i, i, i);
      when(host.getIpAddress()).thenReturn(address);
      addresses.add(address);

      DbRole role = mock(DbRole.class);
      when(role.getHost()).thenReturn(host);
      when(role.getRoleType()).thenReturn(dnRoleType);
      when(role.getService()).thenReturn(mockService);
      roles.add(role);
    }

    // Shuffle the roles deterministically.
    Collections.shuffle(roles, new Random(1234));

    // A LinkedHashSet keeps the shuffled order, so the evaluator is handed hosts out of address
    // order and must sort them itself.
    when(mockService.getRolesWithType(dnRoleType))
        .thenReturn(Sets.newLinkedHashSet(roles));

    // Expected config contains all of the hosts in the order they are
    // sorted.
    String expectedConfig = HostsAllowConfigEvaluator.NEWLINE_JOINER
        .join(addresses);

    // Evaluator should return a single config.

    HostsAllowConfigEvaluator evaluator = new HostsAllowConfigEvaluator();
    // Only the service, requesting role and role handler are passed; the remaining arguments are
    // null and the call must still produce exactly one config.
    EvaluatedConfig ec = Iterables
        .getOnlyElement(evaluator.evaluateConfig(null, mockService,
            mock(DbRole.class), mockRH, null, null));

    assertEquals(expectedConfig, ec.getValue());
  }
}
