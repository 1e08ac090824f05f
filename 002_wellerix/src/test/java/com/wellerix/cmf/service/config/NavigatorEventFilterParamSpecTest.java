/*
 * Checks two things: that a filter param spec accepts or rejects JSON filter definitions for a
 * given event class with the expected message key, and that the shipped HDFS and HBase default
 * filters accept or reject sample audit events. Validation cases go through one helper that runs
 * the spec against a raw JSON string. The filter cases load the default JSON for a release, turn
 * it into a Filter through FilterFactory, and call accept on Avro audit events that differ only in
 * user, path, operation or table.
 */
package com.wellerix.cmf.service.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.Validation.ValidationState;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.NavigatorEventFilterParamSpec.I18nKeys;
import com.wellerix.cmf.service.hbase.HbaseParams;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.navigator.filter.Filter;
import com.wellerix.navigator.filter.FilterFactory;
import com.wellerix.navigator.ipc.AvroHBaseAuditEvent;
import com.wellerix.navigator.ipc.AvroHdfsAuditEvent;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.Iterables;

import java.io.IOException;

import org.junit.Test;

public class NavigatorEventFilterParamSpecTest extends BaseTest {

  /**
   * Serves as the event class for the spec under test. Its only public getter is getFoo, and the
   * valid JSON below names field foo while the invalid-field JSON names bar.
   */
  private static class TestObject {
    @SuppressWarnings("unused")
    public String getFoo() {
      return "";
    }
  }

  /**
   * Iterables.getOnlyElement throws unless validate returns exactly one Validation, so each case
   * must produce a single result. A null expectedMessage skips the message check. Otherwise the
   * expected message is built from the key alone, so a message carrying arguments would not match.
   */
  private void validate(NavigatorEventFilterParamSpec spec, String json, ValidationState expectedState, I18nKey expectedMessage) {
    // The context is built with a null DbConfig, so validation sees only the JSON string passed in
    // and no stored config row.
    ValidationContext context = ValidationContext.of().detail(spec, (DbConfig) null);
    Validation v = Iterables.getOnlyElement(spec.validate(sdp.getServiceHandlerRegistry(), context, json));

    assertEquals(expectedState, v.getState());
    if (expectedMessage != null) {
      assertEquals(MessageWithArgs.of(expectedMessage.getKey()), v.getMessageWithArgs());
    }
  }

  @Test
  public void testValidation() {
    // A discard-by-default filter with one accept rule whose field foo must match the pattern bar.
    String VALID =
        "{ " +
        "  \"defaultAction\" : \"discard\"," +
        "  \"rules\" : [" +
        "    {" +
        "      \"action\" : \"accept\"," +
        "      \"fields\" : [" +
        "        {" +
        "          \"name\" : \"foo\"," +
        "          \"match\" : \"bar\"" +
        "        }" +
        "      ]" +
        "    }" +
        "  ]" +
        "}";

    // Malformed because of the trailing comma after the last member.
    String INVALID_JSON =
        "{ " +
        "  \"defaultAction\" : \"discard\"," +
        "}";

    // Well-formed JSON whose only property is not a filter property, so it should fail as a filter
    // rather than as JSON.
    String INVALID_FILTER =
      "{ " +
      "  \"invalidFilterField\" : \"discard\"" +
      "}";

    String INVALID_FIELD =
        "{ " +
        "  \"defaultAction\" : \"discard\"," +
        "  \"rules\" : [" +
        "    {" +
        "       \"action\" : \"accept\"," +
        "      \"fields\" : [" +
        "        {" +
        "          \"name\" : \"bar\"," +
        "          \"match\" : \"bar\"" +
        "        }" +
        "      ]" +
        "    }" +
        "  ]" +
        "}";

    // The pattern "[*" opens a character class that is never closed, so it cannot compile as a
    // Java regex.
    String INVALID_REGEX =
      "{ " +
      "  \"defaultAction\" : \"discard\"," +
      "  \"rules\" : [" +
      "    {" +
      "       \"action\" : \"accept\"," +
      "      \"fields\" : [" +
      "        {" +
      "          \"name\" : \"foo\"," +
      "          \"match\" : \"[*\"" +
      "        }" +
      "      ]" +
      "    }" +
      "  ]" +
      "}";


    NavigatorEventFilterParamSpec spec = NavigatorEventFilterParamSpec.<TestObject> builder()
        .i18nKeyPrefix("foo")
        .templateName("foo")
        .eventClass(TestObject.class)
        .build();

    // A null value is expected to pass as CHECK, not ERROR.
    validate(spec, null, ValidationState.CHECK, null);
    validate(spec, VALID, ValidationState.CHECK, null);
    validate(spec, INVALID_JSON, ValidationState.ERROR, I18nKeys.INVALID_JSON);
    validate(spec, INVALID_FILTER, ValidationState.ERROR, I18nKeys.INVALID_FILTER);
    validate(spec, INVALID_FIELD, ValidationState.ERROR, I18nKeys.INVALID_FIELD);
    validate(spec, INVALID_REGEX, ValidationState.ERROR, I18nKeys.INVALID_REGEX);

  }

  @Test
  public void testI18nKeys() {
    for (I18nKey k: I18nKeys.values()) {
      I18nKeyTestHelper.t(k);
    }
  }

  /**
   * Uses the CDH4_0_0 default and asserts it is present before parsing, so a release without a
   * default fails here rather than inside FilterFactory.
   */
  private Filter newFilter(StringParamSpec pspec) throws IOException {
    String json = pspec.getDefaultValue(CdhReleases.CDH4_0_0);
    assertNotNull(json);
    return new FilterFactory().createFilter(json);
  }

  /**
   * Same as the four-argument form with the operation fixed to open.
   */
  private boolean acceptHdfs(Filter filter, String username, String path) {
    return acceptHdfs(filter, username, path, "open");
  }

  /**
   * Every other field is fixed, so the filter's decision can depend only on operation, username
   * and src.
   */
  private boolean acceptHdfs(Filter filter, String username, String path, String operation) {
    return filter.accept(AvroHdfsAuditEvent.newBuilder()
        .setAllowed(true)
        .setServiceName("foo")
        .setIpAddress(null)
        .setEventTime(1)
        .setDest(null)
        .setPermissions(null)
        .setOperation(operation)
        .setUsername(username)
        .setSrc(path)
        .build());
  }

  @Test
  public void testHdfsDefault() throws IOException {
    // Ordinary users are accepted, and so is the hdfs user for open, but not for listStatus. The
    // hbase, hive and mapred users are rejected. Under /tmp a path is rejected, while one under
    // /user is accepted.
    Filter filter = newFilter(HdfsParams.NAVIGATOR_EVENT_FILTER);
    assertTrue(acceptHdfs(filter, "myself", "/some/path"));
    assertTrue(acceptHdfs(filter, "hdfs", "/some/path"));
    assertFalse(acceptHdfs(filter, "hdfs", "/some/path", "listStatus"));
    assertFalse(acceptHdfs(filter, "hbase", "/some/path"));
    assertFalse(acceptHdfs(filter, "hive", "/some/path"));
    assertFalse(acceptHdfs(filter, "mapred", "/some/path"));
    assertFalse(acceptHdfs(filter, "myself", "/tmp/some/file"));
    assertTrue(acceptHdfs(filter, "myself", "/user/myself/some/file"));
  }

  private boolean acceptHbase(Filter filter, String username, String table) {
    return filter.accept(AvroHBaseAuditEvent.newBuilder()
        .setAllowed(true)
        .setServiceName("foo")
        .setIpAddress(null)
        .setEventTime(1)
        .setFamily(null)
        .setQualifier(null)
        .setOperation("open")
        .setUsername(username)
        .setTableName(table)
        .build());
  }

  @Test
  public void testHBaseDefault() throws IOException {
    // Both the plain hbase user and a principal-style hbase/host@realm name are accepted. The
    // -ROOT-, .META. and _acl_ tables are rejected even for an ordinary user.
    Filter filter = newFilter(HbaseParams.NAVIGATOR_EVENT_FILTER);
    assertTrue(acceptHbase(filter, "myself", "myTable"));
    assertTrue(acceptHbase(filter, "hbase", "myTable"));
    assertTrue(acceptHbase(filter, "hbase/host@realm", "myTable"));

    assertFalse(acceptHbase(filter, "myself", "-ROOT-"));
    assertFalse(acceptHbase(filter, "myself", ".META."));
    assertFalse(acceptHbase(filter, "myself", "_acl_"));
  }
}
