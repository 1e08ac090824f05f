/*
 * Checks that every health check name recorded in a CM5 JSON fixture still appears in the current
 * listing from HealthCheckListingHelper. The fixture is read as a set of names, and each name
 * outside the deprecated set that is absent from the listing is collected. The test then asserts
 * that collection is empty, with a message listing each missing name. Checks added since the
 * fixture was recorded are never flagged.
 */
package com.wellerix.server.web.kaiser;

import com.wellerix.server.web.cmf.kaiser.HealthCheckListingHelper;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.io.InputStream;
import java.util.Set;
import java.util.SortedSet;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.junit.Assert;
import org.junit.Test;

public class HealthChecksCompatibilityTest {

  private final String CM5_HEALTH_CHECK_FIXTURE = "/com/wellerix/server/web/"
      + "kaiser/health-checks-fixture-cm5.json";

  /**
   * Names listed here may be missing from the current listing without failing the test; they are
   * skipped before the membership check.
   */
  private Set<String> CM6_DEPRECATED_CHECKS = ImmutableSet.of(
      "HUE_HUE_SERVER_HEALTH",
      "HUE_KT_RENEWER_HEALTH",
      "HOST_DNS_RESOLUTION_DURATION");

  @Test
  public void testCm6HealthCheckCompatibility() throws Exception {
    ObjectMapper mapper = new ObjectMapper();
    InputStream is = HealthChecksCompatibilityTest.class.getResourceAsStream(
        CM5_HEALTH_CHECK_FIXTURE);
    Set<String> expectedHealthChecks = mapper.readValue(is,
        new TypeReference<Set<String>>() {
        });
    SortedSet<String> actualHealthChecks =
        HealthCheckListingHelper.getHealthCheckListing(5L);
    Set<String> removedHealthChecks = Sets.newHashSet();
    for (String healthCheck : expectedHealthChecks) {
      if (CM6_DEPRECATED_CHECKS.contains(healthCheck)) {
        continue;
      }
      // The lookup is an exact string match, so a renamed check counts as removed.
      if (!actualHealthChecks.contains(healthCheck)) {
        removedHealthChecks.add(healthCheck);
      }
    }

    StringBuilder helpfulMessage = new StringBuilder();
    getHelpfulMessage(removedHealthChecks, helpfulMessage);
    // getHelpfulMessage appends text only when the set is non-empty, so the message is blank on
    // success.
    Assert.assertTrue(helpfulMessage.toString(),
        0 == removedHealthChecks.size());
  }

  private void getHelpfulMessage(Set<String> removedHealthChecks,
      StringBuilder helpfulMessage) {
    // Each name goes on its own line, after a header, in HashSet iteration order.
    if (removedHealthChecks.size() > 0) {
      StringBuilder sb = new StringBuilder();
      for (String healthCheck : removedHealthChecks) {
        sb.append(healthCheck + '\n');
      }
      helpfulMessage.append("The following list of health checks have either ");
      helpfulMessage.append("been removed or have been modified resulting ");
      helpfulMessage.append("in Health Check Compatibility violations:\n");
      helpfulMessage.append(sb.toString());
    }
  }
}
