/*
 * Builds JSON from a one-entry Properties set and compares it with an expected text resource on
 * the classpath, so any change to the generator's output must be mirrored in that file.
 */
package com.wellerix.server.web.common;

import com.wellerix.cmf.service.TestUtils;

import java.io.IOException;
import java.util.Properties;

import org.junit.Assert;
import org.junit.Test;

public class ResourcesJSONGeneratorTest {
  @Test
  public void testUIResources() throws IOException {
    String expectedResourceName =
        "/com/wellerix/server/web/common/ResourcesJSONGeneratorTest1.txt";
    String expected = TestUtils.getStringFromResource(expectedResourceName);

    Properties properties = new Properties();
    properties.setProperty("ui.customDate", "Unused Value");
    // The comparison is an exact string match, so whitespace and ordering in the output matter.
    String actual = new ResourcesJSONGenerator().generateJSON(properties);

    Assert.assertEquals(expected, actual);
  }
}
