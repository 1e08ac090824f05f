/*
 * Checks that JsonUtil.valueFromString turns a nested JSON document into
 * ParcelServicesRestartInfo: a versionInfo map keyed by version string, whose entry carries a
 * serviceInfo map from service name to RestartScope plus parentVersion and childVersion strings.
 */
package com.wellerix.cmf.model;

import com.wellerix.enterprise.JsonUtil;

import org.junit.Assert;
import org.junit.Test;

public class ParcelServicesRestartInfoTest {

  @Test
  public void testParse() {
    // The document has exactly one versionInfo entry, and its serviceInfo has one service; the
    // whitespace in the string does not affect parsing.
    ParcelServicesRestartInfo info = JsonUtil.valueFromString(
        ParcelServicesRestartInfo.class,
        "{\n" +
            "                \"versionInfo\": {\n" +
            "                    \"5.5.0-1.cdh5.5.0.p0.931\": {\n" +
            "                        \"serviceInfo\": {\n" +
            "                            \"HBASE\": \"SERVICE_AND_DEPENDENTS\"\n" +
            "                        },\n" +
            "                        \"parentVersion\" : \"foo\",\n" +
            "                        \"childVersion\" : \"bar\"\n" +
            "                    }" +
            "                }\n" +
            "            }\n");

    // Exactly one entry is expected under the given version key.
    Assert.assertEquals(1L, info.getVersionInfo().size());
    Assert.assertTrue(info.getVersionInfo().containsKey("5.5.0-1.cdh5.5.0.p0.931"));

    ParcelServicesRestartInfo.VersionInfo vi =
        info.getVersionInfo().get("5.5.0-1.cdh5.5.0.p0.931");
    Assert.assertEquals("foo", vi.getParentVersion());
    Assert.assertEquals("bar", vi.getChildVersion());

    Assert.assertTrue(vi.getServiceInfo().containsKey("HBASE"));
    // The JSON string SERVICE_AND_DEPENDENTS must come out as the enum constant of that name, not
    // as a plain string.
    Assert.assertEquals(ParcelServicesRestartInfo.VersionInfo.RestartScope.SERVICE_AND_DEPENDENTS,
        vi.getServiceInfo().get("HBASE"));
  }
}
