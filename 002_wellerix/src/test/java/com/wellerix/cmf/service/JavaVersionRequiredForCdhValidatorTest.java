/*
 * Unit tests for JavaVersionRequiredForCdhValidator that give it a mocked host whose heartbeat
 * reports active Java components and a CDH version, then assert on the single validation state it
 * returns. The validator and a host-scoped context are fields; JUnit makes a fresh instance per
 * test, so they never carry stubbing between tests. init stubs host to heartbeat to status and
 * sets CDH5 as the default version. Each test then restubs the component list or CDH version, and
 * Mockito's latest stubbing wins. Only testWrongScopes uses other contexts, to show that non-host
 * scopes yield nothing.
 */
package com.wellerix.cmf.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbExternalAccount;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums.ConfigScope;
import com.wellerix.cmf.model.Enums.HostCDHVersion;
import com.wellerix.cmf.protocol.ComponentInfo;
import com.wellerix.cmf.protocol.HostStatus;
import com.wellerix.cmf.service.Validation.ValidationState;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import org.junit.Before;
import org.junit.Test;

public class JavaVersionRequiredForCdhValidatorTest {
  private final Validator v = new JavaVersionRequiredForCdhValidator();
  private final ServiceHandlerRegistry shr = mock(ServiceHandlerRegistry.class);
  private final DbHost host = mock(DbHost.class);
  private final DbHostHeartbeat hb = mock(DbHostHeartbeat.class);
  private final HostStatus hs = mock(HostStatus.class);
  /**
   * Built before init stubs the host, which works because mock answers are looked up when called,
   * not when the context is made.
   */
  private final ValidationContext vc = ValidationContext.of(host);

  @Test
  public void testWrongScopes() {
    // Shadows the host-scoped field so each non-host scope gets its own context.
    ValidationContext vc;
    // HOST is covered by the other tests and UNKNOWN builds no context. Any other unlisted scope
    // reaches the default branch and fails the test, so adding an enum value forces this switch to
    // be updated.
    for (ConfigScope scope : ConfigScope.values()) {
      switch (scope) {
        case SERVICE:
          vc = ValidationContext.of(mock(DbService.class));
          break;
        case ROLE_CONFIG_GROUP:
          vc = ValidationContext.of(mock(DbService.class), mock(DbRoleConfigGroup.class));
          break;
        case ROLE:
          final DbRole role = mock(DbRole.class);
          final DbService svc = mock(DbService.class);
          // Without this, Mockito would return null from getService() for the role.
          when(role.getService()).thenReturn(svc);
          vc = ValidationContext.of(role);
          break;
        case CONFIG_CONTAINER:
          vc = ValidationContext.of(mock(DbConfigContainer.class));
          break;
        case CLUSTER:
          vc = ValidationContext.of(mock(DbCluster.class));
          break;
        case EXTERNAL_ACCOUNT:
          vc = ValidationContext.of(mock(DbExternalAccount.class));
          break;
        case HOST:
        case UNKNOWN:
          continue;
        default:
          throw new IllegalStateException("Unknown config scope " + scope);
      }
      // A null registry is passed; the test expects an empty result for every non-host scope.
      assertTrue(v.validate(null, vc).isEmpty());
    }
  }

  @Before
  public void init() {
    when(hb.getHostStatus()).thenReturn(hs);
    when(hb.getHostCDHVersion()).thenReturn(HostCDHVersion.CDH5);
    when(host.getHeartbeat()).thenReturn(hb);
  }

  private ComponentInfo constructComponentInfo(String componentName, String componentInfo) {
    final ComponentInfo ci = new ComponentInfo();
    ci.setName(componentName);
    ci.setComponentVersion(componentInfo);
    return ci;
  }

  @Test
  public void testValidationNoHeartbeat() {
    // Overrides the init stubbing, so a host that has sent no heartbeat must give no result.
    when(host.getHeartbeat()).thenReturn(null);
    assertTrue(v.validate(shr, vc).isEmpty());
  }

  @Test
  public void testValidationNoComponetList() {
    // host.getHeartbeat() already returns hb, so this chained call stubs hb itself.
    when(host.getHeartbeat().getActiveComponentInfo()).thenReturn(
        ImmutableList.<ComponentInfo>of());
    assertTrue(v.validate(shr, vc).isEmpty());
  }

  @Test
  public void testValidationMixedCdhVersion() {
    final ComponentInfo ci = constructComponentInfo("java6",
        "JAVA_HOME=/usr/java/jdk1.4.0_67-cloudera java version \"1.6.0_67\"");
    when(hb.getActiveComponentInfo()).thenReturn(ImmutableList.of(ci));
    // With an UNKNOWN CDH version no result is expected, even though a 1.6 JDK is listed.
    when(hb.getHostCDHVersion()).thenReturn(HostCDHVersion.UNKNOWN);
    assertTrue(v.validate(shr, vc).isEmpty());
  }

  @Test
  public void testValidationNoValidJavaVersionInstalled() {
    final ComponentInfo ci = constructComponentInfo("javaX",
        "JAVA_HOME=/usr/java/jdk1.10.0_67-cloudera java version \"1.10.0_67\"");
    when(hb.getActiveComponentInfo()).thenReturn(ImmutableList.of(ci));
    // A 1.10 JDK alone counts as no acceptable Java and must give ERROR; getOnlyElement also fails
    // unless exactly one result comes back.
    assertEquals(ValidationState.ERROR, Iterables.getOnlyElement(v.validate(shr, vc)).getState());
  }

  @Test
  public void testValidationWithError() {
    // The component is named java6, but its reported version is 1.4, and ERROR is expected.
    final ComponentInfo ci = constructComponentInfo("java6",
        "JAVA_HOME=/usr/java/jdk1.4.0_67-cloudera java version \"1.4.0_67\"");
    when(hb.getActiveComponentInfo()).thenReturn(ImmutableList.of(ci));
    assertEquals(ValidationState.ERROR, Iterables.getOnlyElement(v.validate(shr, vc)).getState());
  }

  @Test
  public void testValidationNoError() {
    final ComponentInfo ci = constructComponentInfo("java7",
        "JAVA_HOME=/usr/java/jdk1.7.0_67-cloudera java version \"1.7.0_67\"");
    when(hb.getActiveComponentInfo()).thenReturn(ImmutableList.of(ci));
    // Under the default CDH5, a 1.7 JDK passes with CHECK; compare the CDH7 case below, where 1.7
    // gives ERROR.
    assertEquals(ValidationState.CHECK, Iterables.getOnlyElement(v.validate(shr, vc)).getState());
  }

  @Test
  public void testValidateMinVersionVolidation() {
    final ComponentInfo ciMin = constructComponentInfo("java6",
        "JAVA_HOME=/usr/java/jdk1.4.0_67-cloudera java version \"1.4.0_67\"");
    final ComponentInfo ciNax = constructComponentInfo("java6",
        "JAVA_HOME=/usr/java/jdk1.5.0_67-cloudera java version \"1.5.0_67\"");
    // Two JDKs that are both too old (1.4 and 1.5) must still collapse into one ERROR result.
    when(hb.getActiveComponentInfo()).thenReturn(ImmutableList.of(ciMin, ciNax));
    assertEquals(ValidationState.ERROR, Iterables.getOnlyElement(v.validate(shr, vc)).getState());
  }

  @Test
  public void testValidateMaxVersionVolidation() {
    final ComponentInfo ciMin = constructComponentInfo("java8",
        "JAVA_HOME=/usr/java/jdk1.9.0_67-cloudera java version \"1.9.0_67\"");
    final ComponentInfo ciNax = constructComponentInfo("java8",
        "JAVA_HOME=/usr/java/jdk1.9.0_97-cloudera java version \"1.9.0_97\"");
    // Two 1.9 builds (_67 and _97) under CDH5 give WARNING, not ERROR.
    when(hb.getActiveComponentInfo()).thenReturn(ImmutableList.of(ciMin, ciNax));
    assertEquals(ValidationState.WARNING, Iterables.getOnlyElement(v.validate(shr, vc)).getState());
  }

  @Test
  public void testValidateNoVolidationWithRange() {
    // The JAVA_HOME path says jdk1.6 while the quoted version says 1.4. Paired with a 1.7 JDK, the
    // expected state is CHECK.
    final ComponentInfo ciMin = constructComponentInfo("java6",
        "JAVA_HOME=/usr/java/jdk1.6.0_67-cloudera java version \"1.4.0_67\"");
    final ComponentInfo ciNax = constructComponentInfo("java7",
        "JAVA_HOME=/usr/java/jdk1.7.0_97-cloudera java version \"1.7.0_97\"");
    when(hb.getActiveComponentInfo()).thenReturn(ImmutableList.of(ciMin, ciNax));
    assertEquals(ValidationState.CHECK, Iterables.getOnlyElement(v.validate(shr, vc)).getState());
  }

  @Test
  public void testValidateVolidationWithRange() {
    final ComponentInfo ciMin = constructComponentInfo("java6",
        "JAVA_HOME=/usr/java/jdk1.6.0_67-cloudera java version \"1.4.0_67\"");
    final ComponentInfo ciNax = constructComponentInfo("java8",
        "JAVA_HOME=/usr/java/jdk1.9.0_97-cloudera java version \"1.9.0_97\"");
    // Replacing the 1.7 partner with 1.9 turns the same pair into ERROR.
    when(hb.getActiveComponentInfo()).thenReturn(ImmutableList.of(ciMin, ciNax));
    assertEquals(ValidationState.ERROR, Iterables.getOnlyElement(v.validate(shr, vc)).getState());
  }

  @Test
  public void testValidateNoViolationForCDH7() {
    final ComponentInfo ci = constructComponentInfo("java8",
        "JAVA_HOME=/usr/java/jdk1.9.0_97-cloudera java version \"1.9.0_97\"");
    when(hb.getActiveComponentInfo()).thenReturn(ImmutableList.of(ci));
    // Under CDH7 the same 1.9 JDK that warns under CDH5 gives CHECK.
    when(hb.getHostCDHVersion()).thenReturn(HostCDHVersion.CDH7);
    assertEquals(ValidationState.CHECK, Iterables.getOnlyElement(v.validate(shr, vc)).getState());
  }

  @Test
  public void testValidateViolationForCDH7() {
    final ComponentInfo ci = constructComponentInfo("java7",
        "JAVA_HOME=/usr/java/jdk1.7.0_67-cloudera java version \"1.7.0_67\"");
    when(hb.getActiveComponentInfo()).thenReturn(ImmutableList.of(ci));
    when(hb.getHostCDHVersion()).thenReturn(HostCDHVersion.CDH7);
    // Under CDH7 a 1.7 JDK gives ERROR, whereas under CDH5 it gives CHECK.
    assertEquals(ValidationState.ERROR, Iterables.getOnlyElement(v.validate(shr, vc)).getState());
  }
}
