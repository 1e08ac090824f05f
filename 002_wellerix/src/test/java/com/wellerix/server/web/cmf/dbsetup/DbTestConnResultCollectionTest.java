/*
 * Round-trips DbTestConnResultCollection against one text resource. testWrite serializes three
 * hand-built results and must reproduce the resource's trimmed text exactly, while testRead parses
 * that text and checks the fields back. Both tests share the resource, so a change to the
 * serialized form means updating the file and both tests together.
 */
package com.wellerix.server.web.cmf.dbsetup;

import com.wellerix.cmf.service.TestUtils;
import com.google.common.collect.Lists;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;

// CHECKSTYLE:OFF
public class DbTestConnResultCollectionTest {

  /**
   * Resource path read through TestUtils; both tests trim the text, so a trailing newline in the
   * file does not break equality.
   */
  private String resourceName1 =
      "/com/wellerix/server/web/cmf/DbTestConnResultCollectionTest1.txt";

  @Test
  public void testWrite() throws Throwable {
    List<DbTestConnResult> data = Lists.newArrayList();
    DbTestConnResultCollection c = new DbTestConnResultCollection();

    DbTestConnResult result = new DbTestConnResult();
    result.setCommandId(1L);
    result.setQualifiedType("serviceType1.roleType1");
    result.setMessage("bar1");
    result.setSuccess(Boolean.TRUE);
    data.add(result);

    result = new DbTestConnResult();
    result.setCommandId(2L);
    result.setMessage("bar2");
    result.setQualifiedType("serviceType2.roleType2");
    result.setSuccess(Boolean.FALSE);
    data.add(result);

    result = new DbTestConnResult();
    result.setCommandId(3L);
    result.setQualifiedType("serviceType3.roleType3");
    result.setMessage("bar3");
    // A null success covers the third state, which testRead then expects to read back as null.
    result.setSuccess(null);
    data.add(result);

    c.setData(data);

    String actual = c.writeValue();
    String expected = TestUtils.getStringFromResource(resourceName1).trim();
    Assert.assertEquals(expected, actual);
  }

  @Test
  public void testRead() throws Throwable {
    String inputString = TestUtils.getStringFromResource(resourceName1).trim();
    DbTestConnResultCollection c =
        DbTestConnResultCollection.readValue(inputString);

    // Make sure there are three messages in the collection and that the third
    // has no success value.
    Assert.assertEquals(3, c.getData().size());
    Assert.assertEquals("serviceType1.roleType1", c.getData().get(0).getQualifiedType());
    Assert.assertEquals(Boolean.TRUE, c.getData().get(0).getSuccess());
    Assert.assertEquals("serviceType3.roleType3", c.getData().get(2).getQualifiedType());
    Assert.assertNull(c.getData().get(2).getSuccess());
  }
}
// CHECKSTYLE:ON
