/*
 * Test assertions that run a ConfigEvaluator against a role loaded by name and compare the
 * evaluated name/value pairs with what a test expects. getEvaluatedConfigs does the work: it opens
 * a read-only entity manager, finds the role's service and role handler, builds the config map and
 * hands everything to the evaluator. The single-result helpers accept zero or one result, with
 * null standing for none. The map-based check requires an exact one-to-one match of names to
 * values.
 */
package com.wellerix.cmf.service.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DaemonRoleHandler.ProcessSupplierException;
import com.wellerix.cmf.service.HandlerUtil;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.persistence.EntityManagerFactory;

public class ConfigEvaluatorTestHelpers {

  public static EvaluatedConfig assertEvaluatedValue(EntityManagerFactory emf,
      ServiceDataProvider sdp, String roleName, ConfigEvaluator evaluator,
      String name, String value) throws ConfigGenException,
      ProcessSupplierException {
    EvaluatedConfig ec = getEvaluatedConfig(emf, sdp, roleName, evaluator);
    // A null result means the evaluator produced nothing, so the test must then expect both name
    // and value to be null.
    if (ec == null) {
      assertNull(name);
      assertNull(value);
    } else {
      assertEquals(value, ec.getValue());
      assertEquals(name, ec.getName());
    }
    return ec;
  }

  public static void assertEvaluatedStringList(EntityManagerFactory emf,
      ServiceDataProvider sdp, String roleName, ConfigEvaluator evaluator,
      String name, Set<String> values, String separator)
      throws ConfigGenException, ProcessSupplierException {
    EvaluatedConfig ec = getEvaluatedConfig(emf, sdp, roleName, evaluator);
    if (ec == null) {
      assertNull(name);
      assertTrue(values.isEmpty());
    } else {
      // String.split treats the separator as a regex, and the set drops order and duplicates, so
      // "a,b,a" with "," compares as {a, b}.
      Set<String> actualValues = ImmutableSet.copyOf(ec.getValue().split(
          separator));
      assertEquals(values, actualValues);
      assertEquals(name, ec.getName());
    }

  }

  private static EvaluatedConfig getEvaluatedConfig(EntityManagerFactory emf,
      ServiceDataProvider sdp, String roleName, ConfigEvaluator evaluator)
          throws ConfigGenException, ProcessSupplierException {
    List<EvaluatedConfig> evaluatedConfigs = getEvaluatedConfigs(emf, sdp,
        roleName, evaluator);

    if (evaluatedConfigs.isEmpty()) {
      return null;
    }

    // More than one evaluated config fails the test rather than silently picking one.
    assertTrue(evaluatedConfigs.size() == 1);
    return Iterables.getOnlyElement(evaluatedConfigs);
  }

  public static List<EvaluatedConfig> getEvaluatedConfigs(
      EntityManagerFactory emf, ServiceDataProvider sdp, String roleName,
      ConfigEvaluator evaluator) throws ConfigGenException,
          ProcessSupplierException {
    // The manager is closed in the finally block even when lookup or evaluation throws, so the
    // transaction begun here does not stay open.
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbRole role = cmfEM.findRoleByName(roleName);
      DbService service = role.getService();
      RoleHandler rh = sdp.getServiceHandlerRegistry().get(service)
          .getRoleHandler(role.getRoleType());
      Map<String, Object> configs = HandlerUtil.getConfigs(sdp, service, role,
          rh);
      return evaluator.evaluateConfig(sdp, service, role, rh, configs);
    } finally {
      cmfEM.close();
    }
  }

  public static void assertEvaluatedConfigs(EntityManagerFactory emf,
      ServiceDataProvider sdp, String roleName, ConfigEvaluator evaluator,
      Map<String, String> expected) throws ConfigGenException,
          ProcessSupplierException {
    List<EvaluatedConfig> resultsList = getEvaluatedConfigs(emf, sdp, roleName,
        evaluator);
    assertEvaluatedConfigs(resultsList, expected);
  }

  public static void assertEvaluatedConfigs(
      List<EvaluatedConfig> resultsList, Map<String, String> expected) {
    Map<String, String> results = Maps
        .newHashMapWithExpectedSize(resultsList.size());
    // If two results share a name, the later value overwrites the earlier one.
    for (EvaluatedConfig config : resultsList) {
      results.put(config.getName(), config.getValue());
    }
    for (Entry<String, String> entry : expected.entrySet()) {
      final String key = entry.getKey();
      // Because get returns null for an absent key, an expected null value matches both a missing
      // key and a null value.
      assertEquals(String.format(
          "Value in expected missing from result for key '%s'. Results: %s",
          entry.getKey(), results.toString()), entry.getValue(),
          results.get(key));
      // Each checked key is removed, so whatever remains afterwards is a result the caller did not
      // expect.
      results.remove(key);
    }
    assertTrue("results has unexpected entries: " + results.toString(),
        results.isEmpty());
  }
}
