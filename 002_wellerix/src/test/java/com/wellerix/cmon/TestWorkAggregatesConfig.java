/*
 * Tests WorkAggregatesConfig.fromJson, which takes a JSON list of ConfigJson entries for a work
 * type and service. Each entry pairs an attribute name with aggregation targets, and the result is
 * a list of WorkAggregatesConfig objects carrying metric names, units and resolved targets. Each
 * test serializes a ConfigJson with JsonUtil, passes it to fromJson, and checks either the
 * exception message or the built config. Rejections cover unknown attribute names, attributes that
 * are not numeric counters, and unknown targets. The last argument supplies extra attribute
 * metadata, which is how YARN counter names become valid.
 */
package com.wellerix.cmon;

import com.wellerix.cmf.model.Work;
import com.wellerix.cmf.service.config.WorkAggregatesConfigException;
import com.wellerix.cmon.firehose.YarnApplicationFilterHandlerFactory;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.enterprise.SupportedLocale;
import com.wellerix.enterprise.Translator;
import com.wellerix.ipe.rules.AttributeMetadata;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.codehaus.jackson.map.JsonMappingException;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class TestWorkAggregatesConfig {
  /**
   * Service name passed with every IMPALA_QUERY config; testValidConfig shows that metric names
   * take the work type as their prefix, not this name.
   */
  private static final String IMPALA_SERVICE = "impala-1";
  
  @BeforeClass
  public static void beforeTestWorkAggregatesConfig() {
    // Runs before the tests; MonitoringTypes.USER_ENTITY_TYPE is what a USER target resolves to in
    // testValidConfig.
    MonitoringTypes.touch();
  }

  /**
   * Builds the extra metadata fromJson needs for YARN. The default counter descriptions are turned
   * into AttributeMetadata and keyed by name, so an attribute in the JSON can be looked up by its
   * name. If a name repeats, only the last entry is kept.
   */
  private Map<String, AttributeMetadata> getDefaultYarnMapreduceCountersMetadataMap() {
    List<YarnCounterDescription> counters = YarnCounterDescription.getDefaultCounterDescriptions();
    Map<String, AttributeMetadata> counterMetadata = Maps.newHashMap();
    for (AttributeMetadata metadata : YarnApplicationFilterHandlerFactory.getCounterAttributeMetadata(counters)) {
      counterMetadata.put(metadata.getName(), metadata);
    }
    return counterMetadata;
  }

  @BeforeClass
  public static void init() {
    // The expected exception messages are compared as English text, so the translator and the I18n
    // locale are fixed to English before any test.
    Translator.initializeMessages(SupportedLocale.ENGLISH);
    I18n.setLocale(new Locale("en"));
  }
  
  @Test
  public void testInvalidMetadata() throws WorkAggregatesConfigException, JsonMappingException {
    boolean threwException = false;
    // bad_name matches no IMPALA_QUERY attribute and the metadata map is empty, so parsing fails
    // on the name check.
    WorkAggregatesConfig.ConfigJson config = WorkAggregatesConfig.ConfigJson.create("bad_name", Lists.newArrayList("USER"));
    try {
      WorkAggregatesConfig.fromJson(JsonUtil.valueAsString(Lists.newArrayList(config)),
                                    Work.WorkType.IMPALA_QUERY, IMPALA_SERVICE, 1L, ImmutableMap.<String,AttributeMetadata>of());
    } catch (Exception e) {
      threwException = true;
      Assert.assertEquals("Invalid attribute name: 'bad_name'", e.getMessage());
    }
    Assert.assertTrue(threwException);

    threwException = false;
    // pool is a known attribute but not a numeric counter, so it passes the name check and fails
    // on the counter check.
    config = WorkAggregatesConfig.ConfigJson.create("pool", Lists.newArrayList("USER"));
    try {
      WorkAggregatesConfig.fromJson(JsonUtil.valueAsString(Lists.newArrayList(config)),
                                    Work.WorkType.IMPALA_QUERY, IMPALA_SERVICE, 1L, ImmutableMap.<String,AttributeMetadata>of());
    } catch (Exception e) {
      threwException = true;
      Assert.assertEquals("Attribute must be a numeric counter attribute: 'pool'", e.getMessage());
    }

    threwException = false;
    // This known attribute also fails the counter check, with the same message format as pool.
    config = WorkAggregatesConfig.ConfigJson.create("hdfs_scanner_average_bytes_read_per_second",
        Lists.newArrayList("USER"));
    try {
      WorkAggregatesConfig.fromJson(JsonUtil.valueAsString(Lists.newArrayList(config)),
                                    Work.WorkType.IMPALA_QUERY, IMPALA_SERVICE, 1L, ImmutableMap.<String,AttributeMetadata>of());
    } catch (Exception e) {
      threwException = true;
      Assert.assertEquals("Attribute must be a numeric counter attribute: 'hdfs_scanner_average_bytes_read_per_second'",
               e.getMessage());
    }

  threwException = false;
  // combine_input_records is unknown for IMPALA_QUERY when the metadata is empty. The same config
  // is accepted below for YARN_APPLICATION once the default YARN counter metadata is passed, so
  // names are resolved per work type and metadata map.
  config = WorkAggregatesConfig.ConfigJson.create("combine_input_records",
      Lists.newArrayList("USER"));
  try {
    WorkAggregatesConfig.fromJson(JsonUtil.valueAsString(Lists.newArrayList(config)),
                                  Work.WorkType.IMPALA_QUERY, IMPALA_SERVICE, 1L, ImmutableMap.<String,AttributeMetadata>of());
  } catch (Exception e) {
    threwException = true;
    Assert.assertEquals("Invalid attribute name: 'combine_input_records'", e.getMessage());
  }
    List<WorkAggregatesConfig> configs = WorkAggregatesConfig.fromJson(JsonUtil.valueAsString(Lists.newArrayList(config)),
                                                                       Work.WorkType.YARN_APPLICATION, "yarn-1", 1L,
                                                                       getDefaultYarnMapreduceCountersMetadataMap());
    Assert.assertEquals(1, configs.size());
  }
  
  @Test
  public void testBadAggregationTarget() throws WorkAggregatesConfigException {
    boolean threwException = false;
    // hdfs_bytes_read is accepted in testValidConfig, so the failure here comes only from the
    // target.
    WorkAggregatesConfig.ConfigJson config = WorkAggregatesConfig.ConfigJson.create("hdfs_bytes_read",
                             Lists.newArrayList("BAD_TARGET"));
    try {
      WorkAggregatesConfig.fromJson(JsonUtil.valueAsString(Lists.newArrayList(config)),
                                    Work.WorkType.IMPALA_QUERY, IMPALA_SERVICE, 1L, ImmutableMap.<String,AttributeMetadata>of());
    } catch (Exception e) {
      threwException = true;
      Assert.assertEquals("Invalid aggregation target 'BAD_TARGET' specified. Valid aggregation targets include USER, YARN_POOL, and the service.",
               e.getMessage());
    }
    Assert.assertTrue(threwException);
  }
  
  @Test
  public void testValidConfig() throws WorkAggregatesConfigException, JsonMappingException {
    WorkAggregatesConfig.ConfigJson config = WorkAggregatesConfig.ConfigJson.create("hdfs_bytes_read",
                                                Lists.newArrayList("USER"));
    // A single entry yields a single config. Its metric name is the lower-case work type joined to
    // the attribute, the read name adds _rate, and USER resolves to
    // MonitoringTypes.USER_ENTITY_TYPE.
    List<WorkAggregatesConfig> configs = WorkAggregatesConfig.fromJson(JsonUtil.valueAsString(Lists.newArrayList(config)),
                                                                       Work.WorkType.IMPALA_QUERY, IMPALA_SERVICE, 1L, ImmutableMap.<String,AttributeMetadata>of());
    Assert.assertEquals(1L, configs.size());
    Assert.assertEquals("impala_query_hdfs_bytes_read", configs.get(0).getMetricName());
    Assert.assertEquals("impala_query_hdfs_bytes_read_rate", configs.get(0).getMetricNameForRead());
    Assert.assertEquals("bytes", configs.get(0).getUnits());
    Assert.assertEquals(1L, configs.get(0).getAggregationTargets().size());
    Assert.assertEquals(MonitoringTypes.USER_ENTITY_TYPE, configs.get(0).getAggregationTargets().get(0));
  }
  
  @Test
  public void testWrongServiceName() {
    // YARN is not an accepted target here; the message lists USER, YARN_POOL and the service
    // itself as the valid choices.
    WorkAggregatesConfig.ConfigJson config = WorkAggregatesConfig.ConfigJson.create("hdfs_bytes_read",
                                                                                    Lists.newArrayList("YARN"));
    boolean threwException = false;
    try {
      WorkAggregatesConfig.fromJson(JsonUtil.valueAsString(Lists.newArrayList(config)),
                                    Work.WorkType.IMPALA_QUERY, IMPALA_SERVICE, 1L, ImmutableMap.<String,AttributeMetadata>of());
    } catch (Exception e) {
      threwException = true;
      Assert.assertEquals("Invalid aggregation target 'YARN' specified. Valid aggregation targets include USER, YARN_POOL, and the" +
                 " service.", e.getMessage());
    }
    Assert.assertTrue(threwException);
  }
}
