/*
 * Checks that a JSON query request parses through JsonUtil into a QAERequest, keeping the order of
 * its parts, its limit and a part value written as a bare number.
 */
package com.wellerix.server.web.navigator;

import com.wellerix.enterprise.JsonUtil;
import com.wellerix.navigator.ipc.QAERequest;

import org.junit.Assert;
import org.junit.Test;

public class NavigatorControllerTest {
  @Test
  public void testJsonToAvro() {
    String json = "{ "
        + "\"offset\": 10, \"limit\": 11, \"parts\":"
        + " [ "
        + " {\"compareType\": \"LTE\", \"attribute\": \"USERNAME\", \"value\": \"bob\"},   "
        + "{\"compareType\": \"EQ\",  \"attribute\": \"EVENT_TIME\", \"value\": 1234}]}";
    QAERequest avro = JsonUtil.valueFromString(QAERequest.class, json);
    // The second part's value is a JSON number, not a string, so it is expected back as an Integer
    // equal to 1234.
    Assert.assertEquals(new Integer(1234), avro.getParts().get(1).getValue());
    Assert.assertEquals(2L, avro.getParts().size());
    Assert.assertEquals(11, avro.getLimit().intValue());
  }
}
