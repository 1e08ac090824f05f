/*
 * Exercises ParamSpecValue, the view of one configuration parameter built from a
 * ValidationContext, entirely through Mockito mocks. The tests cover JSON output against a stored
 * resource, masking of sensitive and password values, the user-defined flag, ordering by cluster
 * name, group-key strings per scope, threshold tolerance and how prefixed-path defaults are
 * rendered. Most tests build values with the private factories at the bottom, which stub a
 * ValidationContext, a DbConfig and a ConfigWidgetManager and then call the seven-argument
 * constructor. The service factory also attaches a warning and an error validation, a service, a
 * cluster and a disabled reason. Results are read back through getters, compareTo and the static
 * helpers thresholdEquals and findGroupKey.
 */
package com.wellerix.server.web.cmf.config;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums.ConfigScope;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.DualThresholdParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpec.DisabledReason;
import com.wellerix.cmf.service.config.PasswordParamSpec;
import com.wellerix.cmf.service.config.PrefixedPathListParamSpec;
import com.wellerix.cmf.service.config.PrefixedPathListParamSpec.PrefixAndPath;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.kaiser.DualThreshold;
import com.wellerix.cmon.kaiser.DualThreshold.Relation;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.server.web.cmf.AppContextTestUtil;
import com.wellerix.server.web.cmf.AuthScope;
import com.wellerix.server.web.cmf.ConfigWidgetManager;
import com.wellerix.server.web.cmf.ConfigWidgetManager.ConfigWidget;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.hamcrest.CoreMatchers;
import org.junit.Test;

import static com.fasterxml.jackson.databind.MapperFeature.SORT_PROPERTIES_ALPHABETICALLY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.mockito.Matchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/**
 * Raw ParamSpec mocks are stubbed and passed where generic types are expected, so unchecked
 * warnings are suppressed for the whole class.
 */
@SuppressWarnings("unchecked")
public class ParamSpecValueTest {

  @Test
  public void shouldBeProperlyMappedToJson() throws Exception {

    AppContextTestUtil ctx = new AppContextTestUtil();

    try {
      // before() has to run first so that the param spec beans and the authorization flag have a
      // context to attach to. after() in the finally block tears it down even when serialization
      // or the assertion fails.
      ctx.before();
      ctx.addParamSpecBeans();
      ctx.setAuthorized(true);

      // The service factory supplies two validations, a service, a cluster and a disabled reason,
      // so all of these reach the JSON together with the suggested value set next.
      ParamSpecValue value = createParamSpecValueForService("service name", "cluster name");
      value.setSuggestedValue("suggested value");

      String expectedResourceName = "/com/wellerix/server/web/cmf/ParamSpecValueTest1.txt";
      // trim drops trailing whitespace or a final newline in the resource file, so only the JSON
      // text itself is compared.
      String expectedJsonOutput = TestUtils.getStringFromResource(expectedResourceName).trim();

      ObjectMapper objectMapper = JsonUtil2.createObjectMapper();
      // Alphabetical property order makes the key order stable, so the text comparison does not
      // depend on the order in which fields are declared.
      objectMapper.configure(SORT_PROPERTIES_ALPHABETICALLY, true);
      ObjectWriter objectWriter = objectMapper.writerWithDefaultPrettyPrinter();
      String actual = objectWriter.writeValueAsString(value);
      // Passes when the pretty-printed JSON appears as a substring of the expected resource text.
      assertThat(expectedJsonOutput, CoreMatchers.containsString(actual));
    } finally {
      ctx.after();
    }
  }

  @Test
  public void shouldCompareThresholdsWithinLimits() {
    // The two thresholds differ only by floating-point rounding (0.01 against
    // 0.010000000000000002, and 1.4892599999999998 against 1.48926). thresholdEquals has to allow
    // a tolerance to return true here.
    DualThreshold left = new DualThreshold(0.01, 1.4892599999999998, Relation.CRITICAL_LESS);
    DualThreshold right = new DualThreshold(0.010000000000000002, 1.48926, Relation.CRITICAL_LESS);
    assertTrue(ParamSpecValue.thresholdEquals(left, right));
  }

  @Test
  public void shouldAlwaysMaskForSensitiveDisabled() {
    // Disabled for any AuthScope and also sensitive, so the current value is replaced by six
    // asterisks.
    ParamSpec<?> paramSpec = mock(ParamSpec.class);
    when(paramSpec.isDisabled(any(AuthScope.class))).thenReturn(true);
    when(paramSpec.isSensitive()).thenReturn(true);

    ParamSpecValue paramSpecValue = createParamSpecValue("Sensitive Value", paramSpec);
    assertEquals("******", paramSpecValue.getCurrentValue());
  }

  @Test
  public void shouldAlwaysMaskForPassword() {
    // Nothing is stubbed, so isDisabled and isSensitive return Mockito's default false. The mask
    // therefore follows from the password spec type alone.
    PasswordParamSpec paramSpec = mock(PasswordParamSpec.class);
    ParamSpecValue paramSpecValue = createParamSpecValue("Password Value", paramSpec);
    assertEquals("******", paramSpecValue.getCurrentValue());
  }

  @Test
  public void shouldIncludeClusterNameInComparison() {
    // The two values differ only in the cluster display name. "cluster name a" sorts before
    // "cluster name b", so a is less than b, and a value compared with itself gives 0.
    ParamSpecValue a = createParamSpecValueForService("service name", "cluster name a");
    ParamSpecValue b = createParamSpecValueForService("service name", "cluster name b");
    assertEquals(0, a.compareTo(a));
    assertTrue(a.compareTo(b) < 0);
    assertTrue(b.compareTo(a) > 0);
  }

  @Test
  public void shouldNotMaskForSensitiveThatAreNotDisabled() {
    ParamSpec<?> paramSpec = mock(ParamSpec.class);
    // A sensitive spec that is not disabled keeps its plain current value. The default is null
    // because getDefaultValue is left unstubbed and returns null.
    when(paramSpec.isDisabled()).thenReturn(false);
    when(paramSpec.isSensitive()).thenReturn(true);

    ParamSpecValue paramSpecValue = createParamSpecValue("Sensitive Value", paramSpec);
    assertEquals("Sensitive Value", paramSpecValue.getCurrentValue());
    assertEquals(null, paramSpecValue.getDefaultValue());
  }

  @Test
  public void shouldBeMarkedAsUserDefinedIfDbConfigExists() throws Exception {
    ParamSpec<?> mockedParamSpec = mock(ParamSpec.class);
    // The mere presence of a DbConfig, even an unstubbed mock, marks the value as user-defined. A
    // null config in the next test does not.
    ParamSpecValue value = createParamSpecValue(mockedParamSpec, mock(DbConfig.class));
    assertTrue(value.isUserDefined());
  }

  @Test
  public void shouldNotBeMarkedAsUserDefinedIfDbConfigDoesNotExists() throws Exception {
    ParamSpec<?> mockedParamSpec = mock(ParamSpec.class);
    ParamSpecValue value = createParamSpecValue(mockedParamSpec, null);
    assertFalse(value.isUserDefined());
  }

  @Test
  public void shouldCreateGroupKeyForService() {
    ValidationContext vc = mock(ValidationContext.class);
    DbService service = mock(DbService.class);
    when(service.getServiceType()).thenReturn("TYPE");
    when(service.getId()).thenReturn(123L);
    when(vc.getService()).thenReturn(service);
    // The service type "TYPE" is lower-cased and combined with the scope word and the id, so type
    // TYPE with id 123 gives "config.type.service_123".
    assertEquals("config.type.service_123",
        ParamSpecValue.findGroupKey(vc, ParamSpecScope.SERVICE));
  }

  @Test
  public void shouldCreateGroupKeyForRole() {
    ValidationContext vc = mock(ValidationContext.class);
    DbRole role = mock(DbRole.class);
    when(role.getId()).thenReturn(456L);
    when(vc.getRole()).thenReturn(role);
    DbService service = mock(DbService.class);
    when(service.getServiceType()).thenReturn("TYPE");
    when(role.getService()).thenReturn(service);
    // For ROLE scope the service type is reached through role.getService(), not vc.getService(),
    // and role id 456 gives the suffix role_456.
    assertEquals("config.type.role_456",
        ParamSpecValue.findGroupKey(vc, ParamSpecScope.ROLE));
  }

  @Test
  public void shouldCreateGroupKeyForRoleConfigGroup() {
    ValidationContext vc = mock(ValidationContext.class);
    DbRoleConfigGroup roleConfigGroup = mock(DbRoleConfigGroup.class);
    when(roleConfigGroup.getId()).thenReturn(789L);
    when(vc.getRoleConfigGroup()).thenReturn(roleConfigGroup);
    DbService service = mock(DbService.class);
    when(service.getServiceType()).thenReturn("TYPE");
    when(roleConfigGroup.getService()).thenReturn(service);
    // A role config group uses the word "group" with its own id, 789, and takes the service type
    // through roleConfigGroup.getService().
    assertEquals("config.type.group_789",
        ParamSpecValue.findGroupKey(vc, ParamSpecScope.ROLE_CONFIG_GROUP));
  }

  @Test
  public void shouldCreateEmptyGroupKeyForOtherScopes() {
    ValidationContext vc = mock(ValidationContext.class);
    // Starting from ParamSpecScope.values() means any enum constant added later is checked
    // automatically. The context is unstubbed, so findGroupKey must return an empty string for
    // these scopes without reading it.
    Set<ParamSpecScope> otherScopes = Sets.newHashSet(ParamSpecScope.values());
    otherScopes.removeAll(ImmutableSet.of(
        ParamSpecScope.SERVICE, ParamSpecScope.ROLE_CONFIG_GROUP, ParamSpecScope.ROLE));
    for (ParamSpecScope scope : otherScopes) {
      assertEquals("", ParamSpecValue.findGroupKey(vc, scope));
    }
  }

  @Test
  public void shouldHandlePrefixedPathListParamSpecs() {
    PrefixedPathListParamSpec paramSpec = mock(PrefixedPathListParamSpec.class);
    // Uninitialized defaults, should handle correctly and not convert to prefixed path.
    when(paramSpec.getDefaultValue(any(Release.class))).thenReturn(null);
    // The current value comes back unchanged in all three cases below; only the rendering of the
    // default changes.
    String value = "[SSD]/a/b,/x/y";
    ParamSpecValue paramSpecValue = createParamSpecValue(value, paramSpec);
    assertEquals(value, paramSpecValue.getCurrentValue());
    assertEquals(null, paramSpecValue.getDefaultValue());
    // Set it to an "empty" initialized value, should handle correctly.
    when(paramSpec.getDefaultValue(any(Release.class))).thenReturn(ImmutableList.of());
    // An empty list default is treated like a missing one and still yields a null default value.
    paramSpecValue = createParamSpecValue(value, paramSpec);
    assertEquals(value, paramSpecValue.getCurrentValue());
    assertEquals(null, paramSpecValue.getDefaultValue());
    // Set it to a real value, should return as a file string.
    List<PrefixAndPath> pnps = ImmutableList.of(new PrefixAndPath("[FOO]", "/b"));
    when(paramSpec.getDefaultValue(any(Release.class))).thenReturn(pnps);
    // The stub returns "[FOO] /x", which does not match the "/b" path in the list. This shows that
    // the default value is exactly what toConfigFileString produces, not text formatted by
    // ParamSpecValue.
    when(paramSpec.toConfigFileString(pnps)).thenReturn("[FOO] /x");
    paramSpecValue = createParamSpecValue(value, paramSpec);
    assertEquals(value, paramSpecValue.getCurrentValue());
    assertEquals("[FOO] /x", paramSpecValue.getDefaultValue());
  }

  /**
   * Builds a SERVICE-level value whose spec reports itself disabled for the FEATURE reason. It
   * carries one WARNING and one ERROR validation that share a notification producer id.
   */
  private static ParamSpecValue createParamSpecValueForService(String serviceDisplayName, String clusterName) {
    // The same Release.NULL instance is used both to stub getDefaultValue and to construct the
    // value, so the stub matches at lookup time.
    Release release = Release.NULL;

    Validation warningValidation = mock(Validation.class);
    when(warningValidation.getState()).thenReturn(Validation.ValidationState.WARNING);
    when(warningValidation.getMessage()).thenReturn("warning message");
    when(warningValidation.getNotificationProducerId()).thenReturn("notificationProducerId");
    Validation errorValidation = mock(Validation.class);
    when(errorValidation.getState()).thenReturn(Validation.ValidationState.ERROR);
    when(errorValidation.getMessage()).thenReturn("error message");
    when(errorValidation.getNotificationProducerId()).thenReturn("notificationProducerId");
    List<Validation> validations = ImmutableList.of(warningValidation, errorValidation);

    ValidationContext vc = mock(ValidationContext.class);

    ParamSpec ps = mock(ParamSpec.class);
    when(ps.isDisabled()).thenReturn(true);
    when(vc.getParamSpec()).thenReturn(ps);

    DbConfig config = mock(DbConfig.class);
    when(config.getValueCoercingNull()).thenReturn("current value");
    when(vc.getConfig()).thenReturn(config);

    when(vc.getLevel()).thenReturn(ConfigScope.SERVICE);

    DbService service = mock(DbService.class);
    when(service.getDisplayName()).thenReturn(serviceDisplayName);
    when(service.getServiceType()).thenReturn("serviceType");
    when(vc.getService()).thenReturn(service);

    DbCluster cluster = mock(DbCluster.class);
    when(cluster.getDisplayName()).thenReturn(clusterName);
    when(vc.getCluster()).thenReturn(cluster);

    when(ps.getDefaultValue(release)).thenReturn("default value");
    // The default value is mapped to itself, so its rendered form is "default value".
    when(ps.toConfigFileString("default value")).thenReturn("default value");
    when(ps.getDisabledReason(any(AuthScope.class))).thenReturn(DisabledReason.FEATURE);

    ConfigWidgetManager cwm = mock(ConfigWidgetManager.class);
    ConfigWidget cw = mock(ConfigWidget.class);
    // The valid options are stubbed for this exact context instance, and the widget is looked up
    // by this exact spec. Other arguments would get Mockito defaults.
    when(cw.getValidOptions(vc)).thenReturn(ImmutableMap.of("value", "label"));
    when(cwm.getWidget(ps)).thenReturn(cw);

    ServiceHandlerRegistry shr = mock(ServiceHandlerRegistry.class);

    String apiUrl = "api url";
    return new ParamSpecValue(shr, vc, apiUrl, release, validations, false, cwm);
  }

  private static ParamSpecValue createTextParamSpecValue(String defaultValue, String currentValue) {
    ParamSpec mockedParamSpec = mock(ParamSpec.class);
    when(mockedParamSpec.toConfigFileString(any(Object.class))).thenReturn(defaultValue);
    when(mockedParamSpec.getDefaultValue(any(Release.class))).thenReturn("");

    return createParamSpecValue(currentValue, mockedParamSpec);
  }

  private static ParamSpecValue createDualThresholdParamSpec(String defaultValue, String currentValue) {
    DualThreshold defaultThreshold = DualThreshold.fromJsonString(defaultValue, Relation.CRITICAL_MORE);

    DualThresholdParamSpec paramSpec = mock(DualThresholdParamSpec.class);
    when(paramSpec.getDefaultValue(any(Release.class))).thenReturn(defaultThreshold);
    when(paramSpec.toConfigFileString(defaultThreshold)).thenReturn(defaultThreshold.toString());

    return createParamSpecValue(currentValue, paramSpec);
  }

  /**
   * Wraps a raw current value in a DbConfig mock whose getValueCoercingNull returns it, which is
   * where ParamSpecValue reads the current value in these tests.
   */
  private static ParamSpecValue createParamSpecValue(String currentValue, ParamSpec paramSpec) {
    DbConfig mockedDbConfig = mock(DbConfig.class);
    when(mockedDbConfig.getValueCoercingNull()).thenReturn(currentValue);
    return createParamSpecValue(paramSpec, mockedDbConfig);
  }

  /**
   * Builds a value with no validations, Release.NULL and a fixed API URL. Service, cluster and
   * level are left unstubbed, so they come back as null from the context.
   */
  private static ParamSpecValue createParamSpecValue(
      ParamSpec paramSpec, DbConfig dbConfig) {
    ValidationContext mockedValidationContext = mock(ValidationContext.class);
    when(mockedValidationContext.getConfig()).thenReturn(dbConfig);
    when(mockedValidationContext.getParamSpec()).thenReturn(paramSpec);
    when(mockedValidationContext.getParamSpec()).thenReturn(paramSpec);
    ConfigWidgetManager cwm = mock(ConfigWidgetManager.class);
    ConfigWidget cw = mock(ConfigWidget.class);
    // The valid options map is keyed to this exact context instance, which is the one handed to
    // the constructor below.
    when(cw.getValidOptions(mockedValidationContext)).thenReturn(ImmutableMap.of("value", "label"));
    when(cwm.getWidget(paramSpec)).thenReturn(cw);
    return new ParamSpecValue(
      mock(ServiceHandlerRegistry.class),
      mockedValidationContext,
      "api url",
      Release.NULL,
      Collections.emptyList(),
      false,
      cwm);
  }
}
