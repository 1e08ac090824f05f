/*
 * Checks ParamSpecUtils in two areas: collecting role types while leaving out an excluded set, and
 * redacting parameter values for the API and for the UI. API redaction runs on fixed param specs
 * and needs no setup. The UI and sensitive-field tests build specs inside an AppContextTestUtil,
 * calling before and addParamSpecBeans first and after in a finally block. The constants pair each
 * input with its expected redacted output, and multi-line inputs are joined with newlines so every
 * line is checked.
 */
package com.wellerix.cmf.service.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.service.HadoopSSLParams;
import com.wellerix.cmf.service.SSLParams;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler;
import com.wellerix.server.web.cmf.AppContextTestUtil;
import com.wellerix.server.web.cmf.AuthScope;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.junit.Test;
import org.mockito.Mockito;

public class ParamSpecUtilsTest {

  @Test
  public void testCollectRoleTypes() {
    // Both role-name enums are passed with MapReduce GATEWAY in the excluded set, so the result
    // should be their union minus only GATEWAY.
    Set<Enum<? extends Enum<?>>> r = ParamSpecUtils.collectRoleTypes(
        ImmutableSet.of(MapReduceServiceHandler.RoleNames.GATEWAY),
        HdfsServiceHandler.RoleNames.values(),
        MapReduceServiceHandler.RoleNames.values());
    // The expected size is the sum of both enum lengths minus one, so a lost duplicate or a second
    // dropped value fails here.
    assertEquals(HdfsServiceHandler.RoleNames.values().length +
        MapReduceServiceHandler.RoleNames.values().length - 1,
        r.size());
    assertFalse(r.contains(MapReduceServiceHandler.RoleNames.GATEWAY));
    assertTrue(r.contains(MapReduceServiceHandler.RoleNames.JOBTRACKER));
    assertTrue(r.contains(MapReduceServiceHandler.RoleNames.TASKTRACKER));
    for (HdfsServiceHandler.RoleNames rn : HdfsServiceHandler.RoleNames.values()) {
      assertTrue(r.contains(rn));
    }
  }

  private static final String P1 = "<property>";
  private static final String P2 = "</property>";
  private static final String VALr = "<value>REDACTED</value>";
  /**
   * Each XMLn/XMLnr pair is an input and its expected API output: a property keeps foo/bar as is
   * but has its value replaced when the name (awskey) or the value (secretkey) holds a sensitive
   * keyword.
   */
  private static final String XML1 = "<property><name>foo</name><value>bar</value></property>";
  private static final String XML1r = XML1;
  private static final String XML2 = "<property><name>awskey</name><value>hello</value></property>";
  private static final String XML2r = "<property><name>awskey</name><value>REDACTED</value></property>";
  private static final String XML3 = "<property><name>hello</name><value>secretkey</value></property>";
  private static final String XML3r = "<property><name>hello</name><value>REDACTED</value></property>";
  /**
   * The three properties are joined into one multi-line value, and XMLr is the expected result for
   * the whole block.
   */
  private static final String XML = Joiner.on("\n").join(XML1, XML2, XML3);
  private static final String XMLr = Joiner.on("\n").join(XML1r, XML2r, XML3r);
  /**
   * This is the UI form of the same block, where masked values become six asterisks instead of
   * REDACTED.
   */
  private static final String XMLr_ui =
          "<property><name>foo</name><value>bar</value></property>\n" +
          "<property><name>awskey</name><value>******</value></property>\n" +
          "<property><name>hello</name><value>******</value></property>";

  /**
   * These are tag edge cases: only the text of a value element is replaced, so a tag named key, a
   * name of key with no value, and empty elements all stay unchanged.
   */
  private static final String XMLT1 = "<property><key></key></property>";
  private static final String XMLT2 = "<property><name>key</name></property>";
  private static final String XMLT3 = "<property><value>key</value></property>";
  private static final String XMLT3r = "<property><value>REDACTED</value></property>";
  private static final String XMLT4 = "<property><key></key><name></name><value></value></property>";

  /**
   * In the text form, a name=value line keeps everything up to and including = and replaces the
   * rest, and comment lines pass through.
   */
  private static final String TXT1 = "foo=bar";
  private static final String TXT1r = TXT1;
  private static final String TXT2 = "awskey=hello";
  private static final String TXT2r = "awskey=REDACTED";
  private static final String TXT3 = "# comment";
  private static final String TXT3r = TXT3;
  private static final String TXT4 = "hello=secretkey";
  private static final String TXT4r = "hello=REDACTED";
  /**
   * An empty value after a keyword name is still filled with REDACTED.
   */
  private static final String TXT5 = "password=";
  private static final String TXT5r = "password=REDACTED";
  // A bare keyword line is redacted completely.
  private static final String TXT6 = "password";
  private static final String TXT6r = "REDACTED";
  /**
   * Six lines are joined so that each line is redacted on its own; TXTok holds only the harmless
   * lines and should come back unchanged.
   */
  private static final String TXT = Joiner.on("\n").join(TXT1, TXT2, TXT3, TXT4, TXT5, TXT6);
  private static final String TXTr = Joiner.on("\n").join(TXT1r, TXT2r, TXT3r, TXT4r, TXT5r, TXT6r);
  private static final String TXTok = Joiner.on("\n").join(TXT1, TXT3);

  /**
   * This is an INI-style block with spaces around =, and only the password line's value should
   * change. ACTUAL_HUE_2 swaps every = for : to show that a colon works as the separator too.
   */
  private static final String ACTUAL_HUE = "[[database]]\nhost = 127.0.0.1\nport = 5432\nengine = postgresql_psycopg2\nuser = hue\npassword = thisshouldberedacted\nname = hue";
  private static final String ACTUAL_HUE_REDACTED = ACTUAL_HUE.replaceAll("thisshouldberedacted", "REDACTED");
  private static final String ACTUAL_HUE_2 = ACTUAL_HUE.replaceAll("=", ":");
  private static final String ACTUAL_HUE_2_REDACTED = ACTUAL_HUE_REDACTED.replaceAll("=", ":");

  /**
   * Tests various custom redaction logic for redactions returned in the api.
   */
  @Test
  public void testApiRedaction() {
    ParamSpec<?> ps1 = HdfsParams.NAMENODE_JAVA_OPTS; // a harmless PS w/o redaction strategy
    ParamSpec<?> ps2 = HadoopSSLParams.CORE_SSL_SERVER_KEYSTORE_PASSWORD; // superSensitive PS w/o redaction strategy.
    ParamSpec<?> ps3 = HdfsParams.NAMENODE_CONFIG_SAFETY_VALVE; // an XML PS w/ redaction strategy
    ParamSpec<?> ps4 = HdfsParams.HDFS_CLIENT_CONFIG_ENV_SAFETY_VALVE; // A text PS w/ redaction strategy.
    String r;

    // Null input => null output
    r = ParamSpecUtils.redactInApi(ps1, null); assertNull(r);

    // Redaction depending on the sensitivity flag of the param spec.
    r = ParamSpecUtils.redactInApi(ps2, null); assertEquals(null, r);
    // For a sensitive spec, an empty string passes through unchanged, while any non-empty value
    // becomes exactly REDACTED.
    r = ParamSpecUtils.redactInApi(ps2, ""); assertEquals("", r);
    r = ParamSpecUtils.redactInApi(ps2, "happy"); assertEquals("REDACTED", r);

    r = ParamSpecUtils.redactInApi(ps3, null); assertNull(r);
    r = ParamSpecUtils.redactInApi(ps3, ""); assertEquals("", r);
    // Plain text with no keywords passes through the XML safety valve untouched.
    r = ParamSpecUtils.redactInApi(ps3, TXTok); assertEquals(TXTok, r);
    r = ParamSpecUtils.redactInApi(ps3, XML1); assertEquals(XML1r, r);

    // These assertions assume substring based redaction.
    r = ParamSpecUtils.redactInApi(ps4, "password=hello"); assertEquals(TXT5r, r);
    // A keyword found only in the value (lackey holds key) redacts the line just as one in the
    // name does.
    r = ParamSpecUtils.redactInApi(ps4, "accidental=lackey"); assertEquals("accidental=REDACTED", r);
    r = ParamSpecUtils.redactInApi(ps4, "aws-key=superbad"); assertEquals("aws-key=REDACTED", r);
    r = ParamSpecUtils.redactInApi(ps4, "oauth2.thing=alsobad"); assertEquals("oauth2.thing=REDACTED", r);

    r = ParamSpecUtils.redactInApi(ps3, XML); assertEquals(XMLr, r);
    r = ParamSpecUtils.redactInApi(ps4, TXT); assertEquals(TXTr, r);

    // The line splits at its first =, and everything after it is replaced, so the whole
    // -Dkey=glarch part is absorbed into REDACTED.
    r = ParamSpecUtils.redactInApi(ps4, "-Dfoo=bar -Dkey=glarch"); assertEquals("-Dfoo=REDACTED", r);
    // A sensitive line with no = or : separator is replaced entirely.
    r = ParamSpecUtils.redactInApi(ps4, "Random line with key in it."); assertEquals("REDACTED", r);
    // Matching ignores case, so KEY triggers redaction, and a leading < still leaves the line
    // handled as name=value text.
    r = ParamSpecUtils.redactInApi(ps4, "<invvalidKEY=xxx"); assertEquals("<invvalidKEY=REDACTED", r);
    // A colon also splits name from value, and the whitespace before the value is kept, giving
    // keyhueini : REDACTED.
    r = ParamSpecUtils.redactInApi(ps4, "keyhueini : canusecolon"); assertEquals("keyhueini : REDACTED", r);
    r = ParamSpecUtils.redactInApi(ps4, "keyhueinispace:canusecolon"); assertEquals("keyhueinispace:REDACTED", r);

    r = ParamSpecUtils.redactInApi(ps4, ACTUAL_HUE); assertEquals(ACTUAL_HUE_REDACTED, r);
    r = ParamSpecUtils.redactInApi(ps4, ACTUAL_HUE_2); assertEquals(ACTUAL_HUE_2_REDACTED, r);

    // The mention of property alone must not cause redaction.
    r = ParamSpecUtils.redactInApi(ps4, "fakeout = <property>"); assertEquals("fakeout = <property>", r);
    // This should be redacted despite the mention of property.
    r = ParamSpecUtils.redactInApi(ps4, "key = <property>"); assertEquals("key = REDACTED", r);

    r = ParamSpecUtils.redactInApi(ps3, "<property><key></key></property>"); assertEquals(XMLT1, r);
    r = ParamSpecUtils.redactInApi(ps3, "<property><name>key</name></property>"); assertEquals(XMLT2, r);
    // This is the only tag case here that changes, because the keyword sits inside the value
    // element.
    r = ParamSpecUtils.redactInApi(ps3, "<property><value>key</value></property>"); assertEquals(XMLT3r, r);
    r = ParamSpecUtils.redactInApi(ps3, "<property><key></key><name></name><value></value></property>"); assertEquals(XMLT4, r);

    // The sets of strings we deal with must satisfy a single assumption. All strings we look for are lowercase,
    // because we always put the input into lower case.
    for (String s : RedactionStrategy.SAFETY_VALVE_SENSITIVE_KEYWORDS) {
      assertEquals(s, s.toLowerCase());
    }
  }

  /**
   * Tests various custom redaction logic for redactions shown in the UI
   * when the user is authorized to view the "normal" values.
   */
  @Test
  public void testUIRedactionForAuthorized() {
    // If after is skipped, the context set up by before and addParamSpecBeans stays in place, so
    // it runs in finally even when an assertion fails.
    AppContextTestUtil ctx = new AppContextTestUtil();
    try {
      ctx.before();
      ctx.addParamSpecBeans();
      ParamSpec<?> ps1 = newPasswordParamSpec();
      ParamSpec<?> ps2 = newEnvSafetyValve();
      ParamSpec<?> ps3 = newXmlSafetyValve();

      // Mockito.when works only if these specs are Mockito mocks or spies. Returning false marks
      // the baseline config as visible.
      Mockito.when(ps1.isDisabled(Mockito.any(AuthScope.class))).thenReturn(false); // param baseline config is visible
      Mockito.when(ps2.isDisabled(Mockito.any(AuthScope.class))).thenReturn(false); // param baseline config is visible
      Mockito.when(ps3.isDisabled(Mockito.any(AuthScope.class))).thenReturn(false); // param baseline config is visible

      String r;
      // A password spec is masked with six asterisks even for an authorized user, while both
      // safety valves below come back unchanged.
      r = ParamSpecUtils.redactInUI(ps1, "password123");
      assertEquals("******", r);
      r = ParamSpecUtils.redactInUI(ps2, "PWD=password123");
      assertEquals("PWD=password123", r);
      r = ParamSpecUtils.redactInUI(ps3, XML);
      assertEquals(XML, r);
    } finally {
      ctx.after();
    }
  }

  /**
   * Tests various custom redaction logic for redactions shown in the UI
   * when the user is not authorized to view the "normal" values.
   */
  @Test
  public void testUIRedactionForNonAuthorized() {
    AppContextTestUtil ctx = new AppContextTestUtil();
    try {
      ctx.before();
      ctx.addParamSpecBeans();
      // Turning off authorization and stubbing isDisabled to true is the path where safety-valve
      // contents get masked.
      ctx.setAuthorized(false);
      ParamSpec<?> ps1 = newPasswordParamSpec();
      ParamSpec<?> ps2 = newEnvSafetyValve();
      ParamSpec<?> ps3 = newXmlSafetyValve();

      Mockito.when(ps1.isDisabled(Mockito.any(AuthScope.class))).thenReturn(true); // param baseline config is not visible
      Mockito.when(ps2.isDisabled(Mockito.any(AuthScope.class))).thenReturn(true); // param baseline config is not visible
      Mockito.when(ps3.isDisabled(Mockito.any(AuthScope.class))).thenReturn(true); // param baseline config is not visible

      String r;
      r = ParamSpecUtils.redactInUI(ps1, "password123"); assertEquals("******", r);
      // The env safety valve keeps the name and masks only the value, like the API text rule but
      // with asterisks.
      r = ParamSpecUtils.redactInUI(ps2, "PWD=password123");  assertEquals("PWD=******", r);
      // Each sensitive XML value becomes six asterisks, and the foo property stays as is.
      r = ParamSpecUtils.redactInUI(ps3, XML); assertEquals(XMLr_ui, r);
    } finally {
      ctx.after();
    }
  }

  /**
   * Tests that API redaction is insensitive to the user's authorization context (i.e., does redaction
   * of sensitive values).
   */
  @Test
  public void testAPIRedactionForSensitiveFields() {
    AppContextTestUtil ctx = new AppContextTestUtil();
    try {
      ctx.before();
      ctx.addParamSpecBeans();
      ParamSpec<?> ps = newPasswordParamSpec();

      // With no isDisabled stub and no authorization change, null and empty password values still
      // pass through API redaction unchanged.
      String redactedValue = ParamSpecUtils.redactInApi(ps, null);
      assertNull(redactedValue);

      redactedValue = ParamSpecUtils.redactInApi(ps, "");
      assertEquals("", redactedValue);
    } finally {
      ctx.after();
    }
  }

  /**
   * Tests that the UI redaction for password fields that are not set doesn't break things.
   */
  @Test
  public void testUIRedactionForPassword() {
    AppContextTestUtil ctx = new AppContextTestUtil();
    try {
      ctx.before();
      ctx.addParamSpecBeans();
      ParamSpec<?> ps = newPasswordParamSpec();

      // An unset password must yield null rather than asterisks, and an empty one yields an empty
      // string.
      String redactedValue = ParamSpecUtils.redactInUI(ps, null);
      assertNull(redactedValue);

      redactedValue = ParamSpecUtils.redactInUI(ps, "");
      assertEquals("", redactedValue);
    } finally {
      ctx.after();
    }
  }

  private ParamSpec<?> newPasswordParamSpec() {
    // This builds a keystore-password spec for HDFS that the UI tests expect to be masked as a
    // password.
    return (ParamSpec<?>) SSLParams.serverJksKeystorePasswordBuilder("HDFS")
        .templateName("test__keystore_password")
        .build();
  }

  private ParamSpec<?> newEnvSafetyValve() {
    // This builds an env-style safety valve named test.envSafetyValve, whose values are redacted
    // as name=value text.
    return CommonParamSpecs.envSafetyValve("", "test.envSafetyValve", "");
  }

  private ParamSpec<?> newXmlSafetyValve() {
    // This builds an HDFS XML safety valve for test-config.xml, passing an empty set as the last
    // argument.
    return CommonParamSpecs.serviceSafetyValve("HDFS",
        "test_xml_service_config_safety_valve", "test-config.xml", ImmutableSet.of());
  }
}
