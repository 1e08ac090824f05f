/*
 * Checks that HostRolesJSONGenerator turns the dummy hosts, their roles and their host status into
 * exactly the JSON stored in a test resource file. The role map and the status are both built from
 * the same fixed instant, so the output repeats from run to run and can be compared as one whole
 * string.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.web.cmf.debug.HardwareHostsDummyData;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Test;

/**
 * Unit tests for {@link HostRolesJSONGenerator}.
 */
public class HostRolesJSONGeneratorTest extends BaseTest {

  @Test
  public void testBasic() throws IOException {
    Instant now = new Instant(1000000L);
    Map<DbHost, List<DbRole>> hostRolesMap = HardwareHostsDummyData.getRolesByHost(now);
    HostRolesJSONGenerator generator = new HostRolesJSONGenerator(shr, hostRolesMap);
    String json = generator.generateJSON(HardwareHostsDummyData.getHostStatus(now));

    String testFileName = "/com/wellerix/server/web/cmf/HostRolesJSONGeneratorTest1.txt";
    // The expected text is trimmed so trailing newlines in the resource file don't break the exact
    // match; the generated string is not trimmed, so it must have no surrounding whitespace.
    String expected = TestUtils.getStringFromResource(testFileName).trim();
    Assert.assertEquals(expected, json);
  }
}
