/*
 * Enforces naming and permission conventions that every configuration parameter spec of the
 * server's handlers must follow, and tests one case of release-based default lookup.
 * forEachParamSpec walks each handler from shr.getAll() except greeter handlers, then each of its
 * role handlers, then the host and SCM handlers, and passes every ParamSpec to a ParamSpecChecker.
 * Three checkers validate template-name format, safety-valve wording and password wording. The
 * authority test walks the handlers itself and calls the static testConfigSpecAuthorities, which
 * derives an expected authority per spec and compares it with the declared one.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.model.ConfigValueProvider;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.ConfigSpec;
import com.wellerix.cmf.service.config.NotificationSuppressionParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.PasswordParamSpec;
import com.wellerix.cmf.service.core.CoreSettingsParams;
import com.wellerix.cmf.service.greeter.GreeterServiceHandler;
import com.wellerix.cmf.service.hue.HueParams;
import com.wellerix.cmf.service.mgmt.MgmtParams;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.Range;
import com.google.common.collect.RangeMap;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * Tests that apply to all ParamSpecs - e.g. that ensure validity of ParamSpec 
 * declarations that can't be ensured by the type system.  That is, if we have
 * patterns we want to enforce.  
 */
public class ParamSpecTest extends MockBaseTest {

  /**
   * Implementations report problems only through JUnit assertions, so the first bad spec stops the
   * whole test; none of the checkers keep state, so one instance serves every spec.
   */
  private static interface ParamSpecChecker {
    void check(ParamSpec<?> ps);
  }

  /**
   * Helper to run a test over all possible ParamSpecs.
   * @param psc The parameterized test applied to each ParamSpec
   */
  private void forEachParamSpec(ParamSpecChecker psc) {

    // Per handler, the service-level spec is checked before each role's spec; a spec reachable
    // from several config specs is checked once per appearance.
    for (ServiceHandler handler : shr.getAll()) {
      // The continue also bypasses the role loop, so greeter role specs go unchecked too.
      if (handler instanceof GreeterServiceHandler) {
        //we have no published parameter specs for the various greeter services.
        continue;
      }
      for (ParamSpec<?> ps : handler.getConfigSpec().getParams()) {
        psc.check(ps);
      }

      for (RoleHandler rh : handler.getRoleHandlers()) {
        for (ParamSpec<?> ps : rh.getConfigSpec().getParams()) {
          psc.check(ps);
        }
      }
    }
    for (ParamSpec<?> ps : shr.getHostHandler().getConfigSpec().getParams()) {
      psc.check(ps);
    }
    for (ParamSpec<?> ps : shr.getScmHandler().getConfigSpec().getParams()) {
      psc.check(ps);
    }

  }

  /**
   * The template names in ParamSpecs appear in templates in the format
   * <strong>prefix_mixedCapsAndNumbersParameter_postfix</strong>
   */
  @Test
  public void testTemplateName() {
    // Fails on the first template name that is not a whole-string match of TEMPLATE_NAME_PATTERN.
    forEachParamSpec(new ValidTemplateName());
  }

  /**
   * Because \w already covers underscores, the pattern accepts any non-empty run of letters,
   * digits and underscores; "hdfs_site_safety_valve" passes, while a hyphen, a space or an empty
   * name fails, since matches() needs the whole string.
   */
  private static class ValidTemplateName implements ParamSpecChecker {
    // alphanumerics separated by underscores
    private static final Pattern TEMPLATE_NAME_PATTERN =
      Pattern.compile("\\w+(_\\w+)*");

    @Override
    public void check(ParamSpec<?> ps) {
      Assert.assertTrue(ps.getTemplateName() + " is not in the proper format",
        TEMPLATE_NAME_PATTERN.matcher(ps.getTemplateName()).matches());
    }
  }

  @Test
  public void testAllParamsHaveAuthority() {
    // TODO: Extend to service/role overrides.  That is, non-default config specs.
    for (ServiceHandler sh : shr.getAll()) {
      // Only the management service's own spec is checked at service level (isService true); other
      // services contribute only role specs. The casts need AbstractServiceHandler and
      // AbstractRoleHandler instances, else a ClassCastException ends the test.
      if (sh instanceof MgmtServiceHandler) {
        testConfigSpecAuthorities(sh.getServiceType(), sh.getConfigSpec(),
            ((AbstractServiceHandler)sh).getDefaultAuthorityForParamSpecs(),
            sh.getAuthorityForPowerState(), true);
      }

      for (RoleHandler rh : sh.getRoleHandlers()) {
        testConfigSpecAuthorities(rh.getRoleName(), rh.getConfigSpec(),
            ((AbstractRoleHandler)rh).getDefaultAuthorityForParamSpecs(),
            rh.getAuthorityForPowerState(), false);
      }
    }

    // HostHandler and ScmOM should have ROLE_ADMIN as the default authority for parameter specs.
    testConfigSpecAuthorities("HostHandler", shr.getHostHandler().getConfigSpec(), "ROLE_ADMIN", "ROLE_ADMIN", false);
    // Host and SCM specs use ROLE_ADMIN as both default and power-state authority, with isService
    // false, so their "role_" suppression specs still go through associated-spec resolution.
    testConfigSpecAuthorities("ScmParams", shr.getScmHandler().getConfigSpec(), "ROLE_ADMIN", "ROLE_ADMIN", false);
  }

  /**
   * Check that all ParamSpec in this ConfgSpec have the expected authority.
   * If the authority cannot be set directly since it is controlled by NotificationSuppression,
   * then the effective AssociatedParamSpec's authority is checked.
   * @param name The name of the config spec.
   * @param cs The given config spec
   * @param defaultAuth The default value for authority
   * @param powerAuth The authority for power state
   * @param isService true if this is a service level config.
   */
  public static void testConfigSpecAuthorities(String name, ConfigSpec cs,
      String defaultAuth, String powerAuth, boolean isService) {
    // Each spec's expected authority comes from the chain below, where the first matching rule
    // wins and defaultAuth is the fallback.
    for (ParamSpec<?> ps : cs.getParams()) {
      ParamSpec<?> effectivePS = ps;
      if (ps instanceof NotificationSuppressionParamSpec) {
        // Role-level suppression parameters on a service config are checked
        // against the default authority directly.  Otherwise the effective
        // authority is that of the associated ParamSpec, if any.
        if (ps.getTemplateName().startsWith("role_") && isService) {
             // Only on a service config does a "role_" suppression spec compare straight to
             // defaultAuth, skipping every special-case rule.
             Assert.assertEquals(String.format("ParamSpec %s::%s has wrong authority", name,
              ps.getTemplateName()), defaultAuth, ps.getAuthority());
          continue;
        }
        NotificationSuppressionParamSpec nps = (NotificationSuppressionParamSpec)ps;
        // With no associated spec, effectivePS stays the suppression spec itself, so its own
        // template name drives the rules.
        if (nps.getAssociatedParamSpec() != null) {
           effectivePS = nps.getAssociatedParamSpec();
        }

      }

      String authority = defaultAuth;
      // A name containing "audit_event_log" anywhere matches here even if a later rule would also
      // match it, because the first hit decides.
      if (effectivePS.getTemplateName().startsWith("navigator_")
          || effectivePS.getTemplateName().contains("audit_event_log")
          || effectivePS.getTemplateName().startsWith("lineage_event_log")
          || effectivePS.getTemplateName().contains("lineage_log")) {
        authority = "AUTH_NAVIGATOR";
      } else if ("config.scm.ldap.display_group".equals(effectivePS.getDisplayGroupKey())) {
        authority = "AUTH_USERS_CONFIG";
      } else if (effectivePS.getTemplateName().startsWith("hbase_snapshot_s3_")) {
        authority = "ROLE_ADMIN";
      } else if (effectivePS.equals(SecurityParams.REDACTION_POLICY) ||
                 effectivePS.equals(SecurityParams.REDACTION_POLICY_ENABLED) ||
                 effectivePS.equals(SecurityParams.SECURITY_LOGGER_ENABLED) ||
                 effectivePS.equals(ScmParams.DIAG_BUNDLE_REDACTION_POLICY)) {
        authority = "AUTH_REDACTION";
      } else if (effectivePS.equals(CoreSettingsParams.KMS_CONNECTOR)) {
        authority = "AUTH_KEY_ADMIN";
      } else if (effectivePS.getTemplateName().equals("role_jceks_password")) {
        // The jceks password follows the caller's power-state authority, so for a role it is that
        // handler's getAuthorityForPowerState() value.
        authority = powerAuth;
      } else if (effectivePS.getTemplateName().equals(ScmParams.PARCEL_REMOTE_REPO_URLS.getTemplateName())) {
        authority = "AUTH_PARCEL_OPERATOR";
      } else if (effectivePS.getTemplateName().equals("hdfs_replication_haoop_env_sh_safety_valve") ||
                 effectivePS.getTemplateName().equals("hdfs_replication_hdfs_site_safety_valve") ||
                 effectivePS.getTemplateName().equals("hdfs_replication_core_site_safety_valve") ||
                 effectivePS.getTemplateName().equals("hive_service_replication_config_safety_valve") ||
                 effectivePS.getTemplateName().equals("mapreduce_service_replication_config_safety_valve") ||
                 effectivePS.getTemplateName().equals("yarn_service_replication_config_safety_valve")) {
        // Replication safety valves belong to the BDR admin.
        authority = "AUTH_BDR_ADMIN";
      } else if (effectivePS.equals(HueParams.ENABLE_NAVMETADATASERVER)
          || effectivePS.equals(HueParams.NAVMETADATASERVER_AUTH_TYPE)
          || effectivePS.equals(HueParams.NAVMETADATASERVER_CMDB_PASSWORD)
          || effectivePS.equals(HueParams.NAVMETADATASERVER_LDAP_USER)
          || effectivePS.equals(HueParams.NAVMETADATASERVER_LDAP_PASSWORD)
          || effectivePS.equals(HueParams.NAVMETADATASERVER_SAML_USER)
          || effectivePS.equals(HueParams.NAVMETADATASERVER_SAML_PASSWORD)) {
        authority = "AUTH_NAVIGATOR";
      } else if (effectivePS.equals(MgmtParams.FIREHOSE_KEYCLOAK_ADAPTER_CONFIG)
                 || effectivePS.equals(MgmtParams.FIREHOSE_SERVICE_MONITOR_BIND_WILDCARD)
                 || effectivePS.equals(MgmtParams.FIREHOSE_HOST_MONITOR_BIND_WILDCARD)
                 || effectivePS.equals(MgmtParams.FIREHOSE_ACTIVITY_MONITOR_BIND_WILDCARD)
                 || effectivePS.equals(HadoopSSLParams.MGMT_SSL_CLIENT_TRUSTSTORE_PASSWORD)
                 || effectivePS.equals(HadoopSSLParams.MGMT_SSL_CLIENT_SAFETY_VALVE)
                 || effectivePS.equals(HadoopSSLParams.MGMT_SSL_CLIENT_TRUSTSTORE_LOCATION)) {
        // Management service side config requires ROLE_ADMIN.
        authority = "ROLE_ADMIN";
      }

      // The expected value may come from effectivePS, but the declared authority read is that of
      // ps, so a suppression spec must carry the same authority as its associated spec.
      Assert.assertEquals(String.format("ParamSpec %s::%s has wrong authority", name, ps.getTemplateName()),
          authority, ps.getAuthority());
    }
  }

  /**
   * Checks that extract falls back to a release-keyed default and that an explicit value beats it.
   */
  @Test
  public void testExtractConfigValueProvider() throws ParamParseException {
    ConfigValueProvider prov = Mockito.mock(ConfigValueProvider.class);

    Release one = Release.of("boo", 1, 0, 0);
    Release two = Release.of("boo", 2, 0, 0);

    // Each entry is a singleton range, so only exactly 1.0.0 maps to true and 2.0.0 to false; no
    // other release is covered.
    RangeMap<Release, Boolean> defaultValueMap = new ImmutableRangeMap.Builder<Release, Boolean>()
        .put(Range.singleton(one), true).put(Range.singleton(two), false)
        .build();

    BooleanParamSpec bps = BooleanParamSpec.builder().templateName("name")
        .displayNameKey("hmm").descriptionKey("umm")
        .defaultValue(defaultValueMap).build();

    Mockito.when(prov.getConfigRelease()).thenReturn(one);
    // getConfigValue is unstubbed, so the mock returns null and extract falls back to the default
    // for release one: true.
    Assert.assertEquals(true, bps.extract(prov));

    Mockito.when(prov.getConfigRelease()).thenReturn(two);
    // Switching the release to two selects false from the same map.
    Assert.assertEquals(false, bps.extract(prov));

    Mockito.when(prov.getConfigValue("name")).thenReturn("true");
    // Release two is still stubbed, so getting true shows the configured "true" overrides the
    // default false.
    Assert.assertEquals(true, bps.extract(prov));
  }

  /**
   * A safety-valve spec needs "safety valve" and "advanced configuration snippet" in its display
   * name and "safety" in its template name, with listed exemptions; any other spec must not
   * mention "safety" or "snippet" in either name.
   */
  private static class ValidSafetyValves implements ParamSpecChecker {
    /**
     * Compared with equals against the lowercased template name, so entries must be lowercase to
     * ever match.
     */
    private static final String[] misnamedTemplates = {
      "llama_config_valve",
      "smon_client_config_overrides",
      "default_query_options",
      "resourcemanager_fair_scheduler_configuration",
      "resourcemanager_capacity_scheduler_configuration",
      "mapred_fairscheduler_allocation",
      "mapred_capacity_scheduler_configuration"
    };

    /**
     * Compared with the template name as declared, not lowercased; a listed spec skips the
     * safety-valve branch and, not entering the else branch either, is checked for nothing.
     */
    private static final List<String> SKIP_SAFETY_VALVE_CHECK_TEMPLATES =
        Arrays.asList("agent_config_file");

    @Override
    public void check(ParamSpec<?> ps) {
      String templateName = ps.getTemplateName().toLowerCase();
      String displayName = ps.getDisplayName().toLowerCase();
      if (ps.isSafetyValve() &&
          !SKIP_SAFETY_VALVE_CHECK_TEMPLATES.contains(ps.getTemplateName())) {
        // Returning here also skips both display-name assertions below, not only the template-name
        // rule.
        if (displayName.contains("service monitor client config overrides")) {
          return;
        }
        Assert.assertTrue("Safety Valve displayname: " + displayName + " " + ps.toString(),
          displayName.contains("safety valve"));
        Assert.assertTrue("ACS displayname: " + displayName + " " + ps.toString(),
          displayName.contains("advanced configuration snippet"));
        // The exemption list is consulted only when "safety" is absent; "default_query_options"
        // returns early, any other such name reaches the assertion and fails.
        if (!templateName.contains("safety")) {
          for (String misname : misnamedTemplates) {
            if (misname.equals(templateName)) {
              return;
            }
          }
        }
        Assert.assertTrue("Stealth safety template: " + templateName + " " + ps.toString(),
          templateName.contains("safety"));
      } else {
        // Any template name containing "suppression" skips all four negative checks.
        if (templateName.contains("suppression")) {
          // Uses an associated Param Spec
          return;
        }
        Assert.assertFalse("Not actually safety valve template: " + templateName + " " + ps.toString(),
          templateName.contains("safety"));
        Assert.assertFalse("Not actually safety valve template: " + templateName + " " + ps.toString(),
          templateName.contains("snippet"));
        Assert.assertFalse("Not actually safety valve displayname: " + displayName + " " + ps.toString(),
          displayName.contains("safety"));
        Assert.assertFalse("Not actually safety valve displayname: " + displayName + " " + ps.toString(),
          displayName.contains("snippet"));
      }
    }
  }

  @Test
  public void testSafetyValveSanity() {
    forEachParamSpec(new ValidSafetyValves());
  }

  /**
   * Matching uses plain substrings of lowercased names: "password_min_length" contains "password"
   * but also an exception, so it counts as not passwordlike.
   */
  private static class ValidPasswords implements ParamSpecChecker {
    private static final String[] PASSWORDLIKE = {
      "password",
      "secret",
      "passwd",
      "pass phrase",
      "pw"
    };

    private static final String[] PASSWORDISH_EXCEPTIONS = {
      "htpassword_user",
      "password_hash",
      "password_salt",
      "passwd_file_readonly_user",
      "passwd_file_readwrite_user",
      "ad_password_properties",
      "active directory password properties",
      "minimum password length",
      "minimum number of", // "of digits", "of lower case"...
      "password_min_length", // password_min_length, etc
      "password_min_no_of_letters",
      "password_min_no_of_digits",
      "password_min_no_of_special_chars",
      "generate hadoop_credstore_password",
      "generate_jceks_password"
    };

    /**
     * Returns on the first hit; "pw" flags any text holding those two letters in a row.
     */
    private boolean isPasswordlike(String text) {
      for (String passwordish : PASSWORDLIKE) {
        if (text.contains(passwordish)) {
          return true;
        }
      }
      return false;
    }

    /**
     * True when nothing passwordlike appears, or when any exception appears anywhere in the text;
     * one exception such as "minimum number of" exempts the whole string.
     */
    private boolean notPasswordlike(String text) {
      if (!isPasswordlike(text)) {
        return true;
      }
      for (String exception : PASSWORDISH_EXCEPTIONS) {
        if (text.contains(exception)) {
          return true;
        }
      }
      return false;
    }

    @Override
    public void check(ParamSpec<?> ps) {
      String templateName = ps.getTemplateName().toLowerCase();
      String displayName = ps.getDisplayName().toLowerCase();
      // Hidden specs return before any type check, so they are exempt on both the password and
      // non-password sides.
      if (ps.isHidden()) {
        // Hidden params are not checked.
        return;
      }

      // Exceptions are not consulted here, so a password spec named "password_hash" would still
      // pass.
      if (ps instanceof PasswordParamSpec) {
          Assert.assertTrue("Password ParamSpec with template \"" + templateName +
              "\" that doesn't look like a password.  ps: " + ps.toString(),
            isPasswordlike(templateName));
          Assert.assertTrue("Password ParamSpec with display \"" + displayName +
              "\" that doesn't look like a password. ps: " + ps.toString(),
            isPasswordlike(displayName));
        } else {
          // Suppression specs are skipped only on the non-password side.
          if (ps instanceof NotificationSuppressionParamSpec) {
            return;
          }

          Assert.assertTrue("NON-Password ParamSpec with template \"" + templateName +
              "\" that does in fact look like a password. ps: " + ps.toString(),
            notPasswordlike(templateName));
          Assert.assertTrue("NON-Password ParamSpec with display \"" + displayName +
              "\" that does in fact look like a password. ps: " + ps.toString(),
            notPasswordlike(displayName));
      }

    }
  }

  @Test
  public void testPasswordSanity() {
    // Applies ValidPasswords to every spec that forEachParamSpec reaches, so a non-password spec
    // whose template or display name contains "pw" fails unless it is hidden or an exception
    // phrase also appears.
    forEachParamSpec(new ValidPasswords());
  }

}
