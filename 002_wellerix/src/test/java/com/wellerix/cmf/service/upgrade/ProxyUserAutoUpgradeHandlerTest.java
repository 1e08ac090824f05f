/*
 * Checks that ProxyUserAutoUpgradeHandler collects proxy-user settings and writes them as
 * core-site safety-valve XML into the MAPREDUCE, YARN, HIVE and HBASE services, with the note
 * "Centralized all proxy users in HDFS.". Each test mocks per-service configs under names from
 * makeProxyTemplateName, runs upgrade once, then checks the service update calls. Expected configs
 * are rebuilt with the handler's own getSafetyValve and SERVICE_TO_PROXY map, so those tests pin
 * the flow of values; only testGetSafetyValve pins the XML text.
 */
package com.wellerix.cmf.service.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.anyString;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.model.ApiServiceConfig;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class ProxyUserAutoUpgradeHandlerTest extends BaseAutoUpgradeHandlerTest {
  /**
   * JUnit 4 creates a fresh test instance for each test method, so each test gets its own handler.
   */
  private ProxyUserAutoUpgradeHandler upgrader
    = new ProxyUserAutoUpgradeHandler();

  private ApiService hdfs;
  private ApiService mr;
  private ApiService yarn;
  private ApiService hive;
  private ApiService hbase;

  /**
   * This runs before each test, so every test sees all five services.
   */
  @Before
  public void setupServices() {
    hdfs = mockService("HDFS", "hdfs1");
    mr = mockService("MAPREDUCE", "mr1");
    yarn = mockService("YARN", "yarn1");
    hive = mockService("HIVE", "hive1");
    hbase = mockService("HBASE", "hbase1");
  }

  @Test
  public void testGetSafetyValve() {
    final String expected =
      "<property>\n" +
      "  <name>hadoop.proxyuser.pUser.pType</name>\n" +
      "  <value>fooValue</value>\n" +
      "</property>";
    // The proxy user and type go into the property name, and the value is copied unchanged into
    // the value element.
    assertEquals(expected, upgrader.getSafetyValve("pUser", "pType", "fooValue"));
  }

  // value of a proxy user config for the given service
  private String makeValue(ApiService service, String pUser, String pType) {
    // For example, the HDFS service with user "hive" and type "groups" gives "hdfs_hive_groups",
    // so each service holds a distinct value.
    return String.format("%s_%s_%s", service.getType().toLowerCase(), pUser, pType);
  }

  // mocks a proxy user config for a given service
  private void addConfig(ApiService service, String pUser, String pType) {
    mockConfig(service, upgrader.makeProxyTemplateName(pUser, pType), makeValue(service, pUser, pType));
  }

  /**
   * Builds the single safety-valve config the handler should write for a service. The order,
   * groups before hosts for each user in map order, must match the handler's output because the
   * verification uses equals.
   */
  private ApiServiceConfig makeExpectedCfg(ApiService service) {
    ApiServiceConfig cfg = new ApiServiceConfig();

    List<String> safetyValves = Lists.newArrayList();

    for (String s : ProxyUserAutoUpgradeHandler.SERVICE_TO_PROXY.get(service.getType())) {
      safetyValves.add(upgrader.getSafetyValve(s, "groups", makeValue(service, s, "groups")));
      safetyValves.add(upgrader.getSafetyValve(s, "hosts", makeValue(service, s, "hosts")));
    }
    // Guards against a map entry with no users, which would make the expected config trivially
    // empty.
    assertFalse(safetyValves.isEmpty());

    // For MAPREDUCE the name becomes "mapreduce_core_site_safety_valve", and the entries are
    // joined by single newlines.
    cfg.add(new ApiConfig(
        service.getType().toLowerCase() + "_core_site_safety_valve", Joiner.on('\n').join(safetyValves)));

    return cfg;
  }

  @Test
  public void testUpgrader() {
    // Create fake proxyuser config data.
    addConfig(hdfs, "hive", "groups");
    addConfig(hdfs, "hive", "hosts");
    addConfig(mr, "hive", "groups");
    addConfig(mr, "hive", "hosts");
    addConfig(yarn, "hive", "groups");
    addConfig(yarn, "hive", "hosts");
    addConfig(hdfs, "oozie", "groups");
    addConfig(hdfs, "oozie", "hosts");
    addConfig(mr, "oozie", "groups");
    addConfig(mr, "oozie", "hosts");
    addConfig(yarn, "oozie", "groups");
    addConfig(yarn, "oozie", "hosts");
    addConfig(hive, "oozie", "groups");
    addConfig(hive, "oozie", "hosts");
    addConfig(hbase, "oozie", "groups");
    addConfig(hbase, "oozie", "hosts");
    addConfig(hdfs, "hdfs", "groups");
    addConfig(hdfs, "hdfs", "hosts");
    addConfig(mr, "hdfs", "groups");
    addConfig(mr, "hdfs", "hosts");
    addConfig(yarn, "hdfs", "groups");
    addConfig(yarn, "hdfs", "hosts");
    addConfig(hdfs, "hue", "groups");
    addConfig(hdfs, "hue", "hosts");
    addConfig(mr, "hue", "groups");
    addConfig(mr, "hue", "hosts");
    addConfig(yarn, "hue", "groups");
    addConfig(yarn, "hue", "hosts");
    addConfig(hbase, "hue", "groups");
    addConfig(hbase, "hue", "hosts");

    // Only the four non-HDFS services are verified afterwards; no check is made on the HDFS
    // service.
    upgrader.upgrade(api);

    verify(servicesResource).updateServiceConfigRaw(
        mr.getName(),
        "Centralized all proxy users in HDFS.",
        makeExpectedCfg(mr));

    verify(servicesResource).updateServiceConfigRaw(
        yarn.getName(),
        "Centralized all proxy users in HDFS.",
        makeExpectedCfg(yarn));

    verify(servicesResource).updateServiceConfigRaw(
        hive.getName(),
        "Centralized all proxy users in HDFS.",
        makeExpectedCfg(hive));

    verify(servicesResource).updateServiceConfigRaw(
        hbase.getName(),
        "Centralized all proxy users in HDFS.",
        makeExpectedCfg(hbase));
  }

  /**
   * Unlike makeValue, this puts one value on every service.
   */
  private void addConfigWithFixedValue(ApiService service, String pUser, String pType) {
    mockConfig(service, upgrader.makeProxyTemplateName(pUser, pType), "some_fixed_value");
  }

  @Test
  public void testNoOp() {
    // fixed value that doesn't depend on service
    addConfigWithFixedValue(hdfs, "hive", "groups");
    addConfigWithFixedValue(hdfs, "hive", "hosts");
    addConfigWithFixedValue(mr, "hive", "groups");
    addConfigWithFixedValue(mr, "hive", "hosts");
    addConfigWithFixedValue(yarn, "hive", "groups");
    addConfigWithFixedValue(yarn, "hive", "hosts");
    addConfigWithFixedValue(hive, "hive", "groups");

    upgrader.upgrade(api);
    // With the same value everywhere, the handler is expected to issue no service config update at
    // all.
    verify(servicesResource, never())
        .updateServiceConfigRaw(anyString(), anyString(), any(ApiServiceConfig.class));
  }
}
