/*
 * Checks EnvironmentDiffer's staleness verdict and diff text for processes whose environments
 * differ in ordinary or secret values. ENV2 changes ev2 relative to ENV1, and ENV3 also changes
 * password. The mocked role handler redacts through a real EnvironmentRedaction that masks
 * "password", so expected diffs are built from the same redacted maps, and each diff's string form
 * is checked for leaked secret values. Differences in the internal CM_USER and CM_PASSWORD
 * variables must not make a process stale.
 */
package com.wellerix.cmf.service.config;

import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.security.components.EnvironmentRedaction;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Matchers;
import org.mockito.Mock;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.runners.MockitoJUnitRunner;
import org.mockito.stubbing.Answer;

@RunWith(MockitoJUnitRunner.class)
public class EnvironmentDifferTest {

  private static final Map<String, String> ENV1 = ImmutableMap.of(
      "ev1", "v1",
      "ev2", "v2",
      "password", "cloudera");

  private static final Map<String, String> ENV2 = ImmutableMap.of(
      "ev1", "v1",
      "ev2", "v2_",
      "password", "cloudera");

  /**
   * Differs from ENV2 only in password, and from ENV1 in both ev2 and password.
   */
  private static final Map<String, String> ENV3 = ImmutableMap.of(
      "ev1", "v1",
      "ev2", "v2_",
      "password", "12345678");

  /**
   * Builds the expected diff text the same way the differ is checked to, so assertions compare
   * equal strings.
   */
  private static final DiffHelper DIFF_HELPER = new DiffHelper();

  private EnvironmentDiffer differ;

  @Mock private DaemonRoleHandler rh;
  @Mock private DbRole role;
  @Mock private DbProcess p1;
  @Mock private DbProcess p2;
  @Mock private DbProcess p3;

  EnvironmentRedaction envRedactor = new EnvironmentRedaction();

  @Before
  public void setup() {
    differ = new EnvironmentDiffer();
    when(p1.getEnvironment()).thenReturn(ENV1);
    when(p2.getEnvironment()).thenReturn(ENV2);
    when(p3.getEnvironment()).thenReturn(ENV3);
    // Registered before any stubbed redaction runs, so password values appear as "******" both in
    // the differ's view and in the expected maps.
    envRedactor.add("password", "******");
    // Delegates to the real redactor on the map passed in, so the differ only ever sees redacted
    // environments; the cast relies on the matcher admitting only String-to-String maps.
    when(rh.redactEnvironment(Matchers.anyMapOf(String.class, String.class))).thenAnswer(new Answer<Map<String,String>>() {
          @Override public Map<String, String> answer(
              InvocationOnMock invocation) throws Throwable {
            Object[] args = invocation.getArguments();
            Map<String, String> env = (Map<String, String>) args[0];
            env = envRedactor.redact(env);
            return env;
          }
        });
  }

  @Test
  public void testFresh() {
    // Comparing a process with itself must give FRESH and an empty diff list.
    Assert.assertEquals(ConfigStalenessStatus.FRESH, differ.isStale(rh, role, p1, p1));
    Assert.assertTrue(differ.diff(rh, role, p1, p1).isEmpty());
  }

  @Test
  public void testStale() {
    Assert.assertEquals(ConfigStalenessStatus.STALE, differ.isStale(rh, role, p1, p2));

    // Ensure nothing secure in the diffs.
    List<ConfigDiff> diffs = differ.diff(rh, role, p1, p2);

    String label = I18n.t("label.staleness.environment");
    List<ConfigDiff> expectedDiffs = ImmutableList.of(
        ConfigDiff.of(label, DIFF_HELPER.generateDiff(
                        label, envRedactor.redact(ENV1),
                        envRedactor.redact(ENV2))));
    // Expected is a single environment-labelled ConfigDiff whose text diffs the redacted ENV1 and
    // ENV2, where only ev2 differs.
    Assert.assertEquals(expectedDiffs, diffs);

    // Double-check nothing secure.
    Assert.assertFalse(diffs.toString().contains("cloudera"));
    Assert.assertFalse(diffs.toString().contains("12345678"));
  }

  @Test
  public void testOnlyRedacted() {
    // p2 and p3 differ only in password, so the process is still STALE, but once redacted the maps
    // are equal and the diff is the fixed only-redacted message.
    Assert.assertEquals(ConfigStalenessStatus.STALE, differ.isStale(rh, role, p2, p3));

    // Ensure nothing secure in the diffs.
    List<ConfigDiff> diffs = differ.diff(rh, role, p2, p3);

    String label = I18n.t("label.staleness.environment");
    List<ConfigDiff> expectedDiffs = ImmutableList.of(
        ConfigDiff.of(label, I18n.t("message.staleness.diff.onlyRedacted")));
    Assert.assertEquals(expectedDiffs, diffs);

    // Double-check nothing secure.
    Assert.assertFalse(diffs.toString().contains("cloudera"));
    Assert.assertFalse(diffs.toString().contains("12345678"));
  }

  @Test
  public void testAdjacentRedacted() {
    // ev2 and password both change; the redacted maps still differ in ev2, so a normal diff is
    // expected instead of the only-redacted message.
    Assert.assertEquals(ConfigStalenessStatus.STALE, differ.isStale(rh, role, p1, p3));

    // Ensure nothing secure in the diffs.
    List<ConfigDiff> diffs = differ.diff(rh, role, p1, p3);

    String label = I18n.t("label.staleness.environment");
    List<ConfigDiff> expectedDiffs = ImmutableList.of(
        ConfigDiff.of(label, DIFF_HELPER.generateDiff(
                        label, envRedactor.redact(ENV1),
                        envRedactor.redact(ENV3))));
    Assert.assertEquals(expectedDiffs, diffs);

    // Double-check nothing secure.
    Assert.assertFalse(diffs.toString().contains("cloudera"));
    Assert.assertFalse(diffs.toString().contains("12345678"));
  }

  @Test
  public void testInternalUserCredsIgnored() {
    // Overrides the setup stubs for this test only: p1 adds CM_USER and CM_PASSWORD while p2 adds
    // only CM_USER, and the result must still be FRESH with no diffs.
    when(p1.getEnvironment()).thenReturn(
        ImmutableMap.<String, String>builder()
        .putAll(ENV1)
        .put("CM_USER", "__cm_u1")
        .put("CM_PASSWORD", "abc")
        .build());
    when(p2.getEnvironment()).thenReturn(
        ImmutableMap.<String, String>builder()
        .putAll(ENV1)
        .put("CM_USER", "__cm_u1")
        .build());
    Assert.assertEquals(ConfigStalenessStatus.FRESH, differ.isStale(rh, role, p1, p2));
    Assert.assertEquals(ImmutableList.of(), differ.diff(rh, role, p1, p2));
  }
}
