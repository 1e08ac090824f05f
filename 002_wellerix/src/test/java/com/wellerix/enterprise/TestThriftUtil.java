/*
 * Checks that ThriftUtil.thriftToJson turns a filled-in FileSearchResult into exactly the JSON
 * text kept in a test resource file.
 */
package com.wellerix.enterprise;

import com.wellerix.cmf.service.TestUtils;
import com.wellerix.headlamp.api.FileSearchResult;

import java.io.IOException;

import org.apache.thrift.TException;
import org.junit.Assert;
import org.junit.Test;

public class TestThriftUtil {
  @Test
  public void testThriftToJson() throws TException, IOException {
    FileSearchResult fsr = new FileSearchResult();
    fsr.atime = 123;
    fsr.diskspaceQuota = -1;
    fsr.fileCount = 1;
    fsr.group = "foo";
    fsr.mode = 123;
    fsr.mtime = 234;
    fsr.namespaceQuota = -1;
    // Quotes, a backslash, a hash, angle brackets and a non-ASCII character make the expected file
    // fix how each of them is escaped.
    fsr.owner = "b'\"ad\\cha#racte\u2603rs<>";
    fsr.path = "/user/natty";
    fsr.rawSize = 11786;
    fsr.size = 26;

    String jsonEncoded = ThriftUtil.thriftToJson(fsr);

    String expectedResourceName =
        "/com/wellerix/enterprise/ThriftUtilJSONGeneratorTest1.txt";
    // Only surrounding whitespace is trimmed before the exact comparison.
    String expected = TestUtils.getStringFromResource(expectedResourceName).
        trim();
    Assert.assertEquals(expected, jsonEncoded);
  }
}
