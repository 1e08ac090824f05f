/*
 * Checks that every configuration parameter spec is documented properly. testI18nForAllParamSpecs
 * gathers specs from all service and role handlers (Greeter ones excepted), plus the host, scm and
 * cluster handlers. Each spec goes through validateParamSpec, and the failures are reported
 * together in one assertion. testExtraConfigProperties loads every config message key, removes the
 * keys that some spec refers to, and requires the leftover set to match a fixed list.
 * printConfigProperties walks the same handlers to write a CSV of the visible parameters.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.externalAccounts.ExternalAccountCategoryHandler;
import com.wellerix.cmf.externalAccounts.ExternalAccountTypeHandler;
import com.wellerix.cmf.model.DbExternalAccountCategory;
import com.wellerix.cmf.service.config.ConfigSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpecImpl;
import com.wellerix.cmf.service.greeter.GreeterServiceHandler;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.common.CsvInMemoryGenerator;
import com.wellerix.server.web.common.I18nTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Assert;
import org.junit.Test;

/**
 * Make sure all of the I18n stuff for ParamSpecs is done properly. There's currently only two checks:
 *
 * 1) If a param spec is "missing" the DisplayName, DisplayGroupKey, or description locale key.
 * 2) Only some basic HTML tags are allowed in the description locale string.
 */
public class ParamSpecI18nTest extends MockBaseTest {

  @Test
  public void testI18nForAllParamSpecs() {
    // Failures are collected instead of thrown, so one run reports every broken spec rather than
    // stopping at the first.
    List<String> allErrors = Lists.newArrayList();

    for (ServiceHandler handler : getAllServiceHandlers()) {
      if (handler instanceof GreeterServiceHandler) {
        // Greeter examples aren't obligated to follow the same I18n requirements
        continue;
      }

      for (ParamSpec<?> paramSpec : getParamSpecs(handler)) {
        allErrors.addAll(validateParamSpec(paramSpec));
      }
      for (RoleHandler rh : handler.getRoleHandlers()) {
        for (ParamSpec<?> paramSpec : getParamSpecs(rh)) {
          allErrors.addAll(validateParamSpec(paramSpec));
        }
      }
    }

    // Host, scm and cluster handlers are not returned by getAllServiceHandlers, so each of them is
    // visited explicitly here.
    HostHandler hostHandler = shr.getHostHandler();
    for (ParamSpec<?> paramSpec : hostHandler.getConfigSpec().getParams()) {
      allErrors.addAll(validateParamSpec(paramSpec));
    }
    ScmHandler scmHandler = shr.getScmHandler();
    for (ParamSpec<?> paramSpec : scmHandler.getConfigSpec().getParams()) {
      allErrors.addAll(validateParamSpec(paramSpec));
    }

    for (ClusterHandler ch : shr.getAllClusterHandlers()) {
      for (ParamSpec<?> paramSpec : ch.getConfigSpec().getParams()) {
        allErrors.addAll(validateParamSpec(paramSpec));
      }
    }

    // The message lists every error, so a single failing run shows all specs that need attention.
    Assert.assertTrue("Param errors: " + allErrors.toString(), allErrors.isEmpty());
  }

  /**
   * Runs three checks in order and turns the first AssertionError into a one-message list. A spec
   * that fails an earlier check is never tested by the later ones, so fixing one error can reveal
   * another.
   */
  private List<String> validateParamSpec(ParamSpec<?> paramSpec) {
    try {
      I18nKeyTestHelper.t(paramSpec);
      checkHtmlTagsInDescription(paramSpec);
      checkHtmlWelformnessInDescription(paramSpec);
    } catch (AssertionError e) {
      return ImmutableList.of(e.getMessage());
    }
    return ImmutableList.of();
  }

  /**
   * Matching is exact and lower-case. A tag with attributes is accepted only when a space follows
   * the name: "<br />" passes, but "<br/>" and "<B>" are rejected.
   */
  private static final List<String> ALLOWED_HTML_TAGS =
          ImmutableList.of("a", "p", "b", "i", "pre", "strong", "ul", "li", "code", "br");

  /**
   * Built once in the static block and shared by every well-formedness check. The finally clause
   * assigns it exactly once, which the final field requires.
   */
  private static final DocumentBuilder DOCUMENT_BUILDER;

  static {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    DocumentBuilder builder = null;
    try {
      builder = dbf.newDocumentBuilder();
    } catch (Throwable e) {
      /* no-op */
    } finally {
      DOCUMENT_BUILDER = builder;
    }
  }

  /**
   * Removes every allowed opening tag (bare or with attributes) and every allowed closing tag,
   * then treats any remaining '<' as an unsupported tag. Example: "<b>x</b> <span>y" becomes "x
   * <span>y", and the error shows "<span>y". A literal '<' in plain text is rejected in the same
   * way.
   */
  private void checkHtmlTagsInDescription(ParamSpec<?> paramSpec) {
    String d = paramSpec.getDescription();
    for (String allowedTag : ALLOWED_HTML_TAGS) {
      d = d.replaceAll("<" + allowedTag + ">", "");
      d = d.replaceAll("<" + allowedTag + " [^>]*>", "");
      d = d.replaceAll("</" + allowedTag + ">", "");
    }
    // Despite its name, this holds the index of the first leftover '<', not a slash.
    int slashPos = d.indexOf("<");
    if (slashPos != -1) {
      throw new AssertionError("==============\n" + paramSpec.getDisplayName()
              + " contains unsupported tags " + "starting at: \n" + d.substring(slashPos) + "\n\n");
    }
  }

  /**
   * Wrapping the description in a div gives the parser one root element, so several paragraphs or
   * bare text still parse. An unclosed "<p>" or a bare "&" makes parsing fail, and the parser
   * message is appended to the error.
   */
  private void checkHtmlWelformnessInDescription(ParamSpec<?> paramSpec) {
    String d = "<div>" + paramSpec.getDescription() + "</div>";
    try {
      DOCUMENT_BUILDER.parse(new ByteArrayInputStream(d.getBytes("UTF-8")));
    } catch (Throwable t) {
      throw new AssertionError("==============\n" + paramSpec.getDisplayName()
              + " contains description that is not well-formed: \n" + d
              + "\n" + t.getMessage() + "\n\n");
    }
  }

  /**
   * Copies the params into a new list, so callers never iterate the ConfigSpec's own collection
   * directly.
   */
  private List<ParamSpec<?>> getParamSpecs(ConfigSpec cs) {
    return Lists.newArrayList(cs.getParams());
  }

  private List<ParamSpec<?>> getParamSpecs(ServiceHandler sh) {
    return getParamSpecs(sh.getConfigSpec());
  }

  private List<ParamSpec<?>> getParamSpecs(RoleHandler rh) {
    return getParamSpecs(rh.getConfigSpec());
  }

  @Test
  public void testExtraConfigProperties() throws IOException {
    // read all the message properties
    Map<String, String> configResourceMap = Maps.newHashMap();
    // All files are merged into one map, and a key found in several files is kept once. Only the
    // key set is used afterwards.
    for (String configPropertyFilename : I18nTest.CONFIG_PROPERTY_FILES) {
      collectConfigProperties(configPropertyFilename, configResourceMap);
    }

    // Every key that a known spec refers to is removed, so only keys that no spec uses are left in
    // the map.
    for (ServiceHandler handler : getAllServiceHandlers()) {
      removeKnownConfigProperties(handler, configResourceMap);
      for (RoleHandler rh : handler.getRoleHandlers()) {
        removeKnownConfigProperties(rh, configResourceMap);
      }
    }

    HostHandler hostHandler = shr.getHostHandler();
    removeKnownConfigProperties(hostHandler.getConfigSpec(), configResourceMap);
    ScmHandler scmHandler = shr.getScmHandler();
    removeKnownConfigProperties(scmHandler.getConfigSpec(), configResourceMap);
    for (ClusterHandler ch : shr.getAllClusterHandlers()) {
      removeKnownConfigProperties(ch.getConfigSpec(), configResourceMap);
    }

    // These are not in handlers per-se, but they should be known to us anyway
    for (DbExternalAccountCategory category : DbExternalAccountCategory.values()) {
      ExternalAccountCategoryHandler handler =
          shr.getExternalAccountCategoryHandler(category);
      for (ExternalAccountTypeHandler typeHandler : handler.getTypeHandlers().values()) {
        removeKnownConfigProperties(typeHandler.getConfigSpec(), configResourceMap);
      }
    }

    // These keys are expected to remain with no spec referring to them. The assertion compares the
    // sets exactly, so a new orphan key fails the test, and so does an expected key that a spec
    // starts using.
    Set<String> expected = ImmutableSet.of(
        "config.stacks_collection",
        "config.stacks_collection",
        "config.common.health.test.enable.description",
        "config.common.health.test.enable.display_name",
        "config.common.csd.glog_logbuflevel.description",
        "config.common.csd.glog_logbuflevel.display_name",
        "config.common.csd.glog_maxlogsize.description",
        "config.common.csd.glog_maxlogsize.display_name",
        "config.common.csd.glog_minloglevel.description",
        "config.common.csd.glog_minloglevel.display_name",
        "config.common.csd.glog_verbose.description",
        "config.common.csd.glog_verbose.display_name",
        "config.common.csd.log_dir.description",
        "config.common.csd.log_dir.display_name",
        "config.common.csd.logback_safety_valve.display_name",
        "config.common.csd.logback_safety_valve.description",
        "config.common.csd.stop_timeout.description",
        "config.common.csd.stop_timeout.display_name",
        "config.common.feature_flag.description",
        "config.common.feature_flag.display_name",
        "config.common.csd.lineage_log_dir.description",
        "config.common.csd.lineage_log_dir.display_name",
        "config.common.log_dir.description",
        "config.common.log_dir.display_name",
        "config.common.role_specific.process.groupname.description",
        "config.common.role_specific.process.groupname.display_name",
        "config.common.role_specific.process.username.description",
        "config.common.role_specific.process.username.display_name",
        "config.common.rm_custom_resources.soft_conform_msg",
        "config.common.ssl.ssl_client_pem_truststore_location.description",
        "config.common.ssl.ssl_client_pem_truststore_location.display_name",
        "config.common.csd.role_diagnostics_timeout.description",
        "config.common.csd.role_diagnostics_timeout.display_name",
        "config.hdfs.hdfs_verify_ec_with_topology.display_name",
        "config.hdfs.hdfs_verify_ec_with_topology.description"
      );

    // validator keys are dynamically generated so parameterize them away
    Set<String> actual = Sets.newHashSet();
    for (String s : configResourceMap.keySet()) {
      // Keys with these two prefixes are excluded from the comparison altogether, whether or not a
      // spec uses them.
      if (!s.startsWith("config.common.validator") && !s.startsWith("config.common.actionable")) {
        actual.add(s);
      }
    }

    // The message shows unexpected leftovers first, then expected keys that were not left over, so
    // both directions of mismatch are visible.
    Assert.assertEquals("Leftover config properties: "
        + Sets.difference(actual, expected).toString() + '\n'
            + Sets.difference(expected, actual), expected, actual);
  }

  private void collectConfigProperties(String filename, Map<String, String> configResourceMap) throws IOException {
    Properties prop = TestUtils.getPropertiesFromFile(filename);
    Enumeration<?> keys = prop.propertyNames();

    while (keys.hasMoreElements()) {
      String key = keys.nextElement().toString();
      String value = prop.getProperty(key);
      // Keys ending in ".free" are never collected, so they can never count as leftovers.
      if (!key.endsWith(".free")) {
        configResourceMap.put(key, value);
      }
    }
  }

  /**
   * Removes only service-level keys; role keys are removed by the caller, which iterates the role
   * handlers itself.
   */
  private void removeKnownConfigProperties(ServiceHandler sh, Map<String, String> props) {
    for (ParamSpec<?> paramSpec : getParamSpecs(sh)) {
      removeKnownConfigProperties(paramSpec, props);
    }
  }

  private void removeKnownConfigProperties(RoleHandler rh, Map<String, String> props) {
    for (ParamSpec<?> paramSpec : getParamSpecs(rh)) {
      removeKnownConfigProperties(paramSpec, props);
    }
  }

  private void removeKnownConfigProperties(ConfigSpec cs, Map<String, String> props) {
    for (ParamSpec<?> paramSpec : getParamSpecs(cs)) {
      removeKnownConfigProperties(paramSpec, props);
    }
  }

  /**
   * Removes all three keys a spec can refer to. Removing a key that is absent, or a key already
   * removed by another spec that shares it, has no effect.
   */
  private void removeKnownConfigProperties(ParamSpec<?> paramSpec, Map<String, String> props) {
    String displayNameKey = getDisplayNameKey(paramSpec);
    props.remove(displayNameKey);

    String descriptionKey = getDescriptionKey(paramSpec);
    props.remove(descriptionKey);

    String displayGroupKey = getDisplayGroupKey(paramSpec);
    props.remove(displayGroupKey);
  }

  private String getDisplayNameKey(ParamSpec<?> paramSpec) {
    return getParamSpecImpl(paramSpec).getDisplayNameKey();
  }

  private String getDescriptionKey(ParamSpec<?> paramSpec) {
    return getParamSpecImpl(paramSpec).getDescriptionKey();
  }

  private String getDisplayGroupKey(ParamSpec<?> paramSpec) {
    return paramSpec.getDisplayGroupKey();
  }

  /**
   * Display-name and description keys are only available on ParamSpecImpl, so any other
   * implementation fails the test. Assert.fail throws, so the null return is never reached.
   */
  private ParamSpecImpl<?> getParamSpecImpl(ParamSpec<?> paramSpec) {
    if (paramSpec instanceof ParamSpecImpl) {
      return (ParamSpecImpl<?>)paramSpec;
    }

    Assert.fail("Unknown paramSpec: " + paramSpec);
    return null;
  }

  private Set<ServiceHandler> getAllServiceHandlers() {
    return shr.getAllIncludingDisabled();
  }

  /**
   * Writes a table of all visible configuration parameters to out.csv, e.g. for documentation.
   */
  private void printConfigProperties() throws IOException {
    // Rows are built in memory and written to out.csv in the working directory once every handler
    // has been visited.
    CsvInMemoryGenerator csv = new CsvInMemoryGenerator();

    for (ServiceHandler handler : shr.getAllIncludingDisabled()) {
      // A title row for each service, and one for each role, marks where that group's parameter
      // rows begin.
      csv.currentRow().addCell(handler.getServiceType() + " Configurations");
      csv.addNewLine();
      printKnownConfigProperties(handler, csv);
      for (RoleHandler rh : handler.getRoleHandlers()) {
        csv.currentRow().addCell(rh.getRoleName() + " Configurations");
        csv.addNewLine();
        printKnownConfigProperties(rh, csv);
      }
    }

    HostHandler hostHandler = shr.getHostHandler();
    csv.currentRow().addCell("Host Configurations");
    csv.addNewLine();
    printKnownConfigProperties(hostHandler.getConfigSpec(), csv);

    ScmHandler scmHandler = shr.getScmHandler();
    csv.currentRow().addCell("Server Settings");
    csv.addNewLine();
    printKnownConfigProperties(scmHandler.getConfigSpec(), csv);

    FileWriter fstream = new FileWriter("out.csv");
    BufferedWriter out = new BufferedWriter(fstream);
    out.write(csv.toString());
    out.close();
  }

  private void printKnownConfigProperties(ServiceHandler sh, CsvInMemoryGenerator csv) {
    for (ParamSpec<?> paramSpec : getParamSpecs(sh)) {
      printKnownConfigProperties(paramSpec, csv);
    }
    for (RoleHandler rh : sh.getRoleHandlers()) {
      printKnownConfigProperties(rh, csv);
    }
  }

  private void printKnownConfigProperties(RoleHandler rh, CsvInMemoryGenerator csv) {
    for (ParamSpec<?> paramSpec : getParamSpecs(rh)) {
      printKnownConfigProperties(paramSpec, csv);
    }
  }

  private void printKnownConfigProperties(ConfigSpec cs, CsvInMemoryGenerator csv) {
    for (ParamSpec<?> paramSpec : getParamSpecs(cs)) {
      printKnownConfigProperties(paramSpec, csv);
    }
  }

  private void printKnownConfigProperties(ParamSpec<?> paramSpec, CsvInMemoryGenerator csv) {
    // Hidden specs are skipped. Each visible spec becomes one row of display group, display name
    // and description.
    if (!paramSpec.isHidden()) {
      csv.currentRow().addCell(paramSpec.getDisplayGroup()).addCell(paramSpec.getDisplayName()).addCell(
        paramSpec.getDescription());
      csv.addNewLine();
    }
  }
}
