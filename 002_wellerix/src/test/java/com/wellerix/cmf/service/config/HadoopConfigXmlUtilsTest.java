/*
 * Tests the XML helpers on a bare list of property elements that has no root. parse wraps them in
 * a configuration element, and getProperties lists them in document order. The get, update and set
 * helpers read or change one property's value, and toXmlString serializes back to the same
 * rootless, unformatted text.
 */
package com.wellerix.cmf.service.config;

import org.junit.Assert;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class HadoopConfigXmlUtilsTest {

  /**
   * This fragment has no root element, and its third property has no value element, which the null
   * and add cases rely on.
   */
  private static final String XML1 =
    "<property><name>unit.test.prop1</name><value>foo</value></property>"
      + "<property><name>unit.test.prop2</name><value>bar</value></property>"
      + "<property><name>unit.test.no_value</name></property>";

  /**
   * Identical to XML1 except prop2's value, so toXmlString must add no declaration, root wrapper
   * or whitespace.
   */
  private static final String XML1_CHANGED =
    "<property><name>unit.test.prop1</name><value>foo</value></property>"
      + "<property><name>unit.test.prop2</name><value>changed_it</value></property>"
      + "<property><name>unit.test.no_value</name></property>";

  @Test
  public void shouldParse() throws Exception {
    Document doc = HadoopConfigXmlUtils.parse(XML1);

    Assert.assertNotNull(doc);
    // The parsed root is configuration even though XML1 has none, so parse supplies the wrapper.
    Assert.assertEquals("configuration", doc.getDocumentElement().getNodeName());
  }

  @Test
  public void shouldGetPropertyNodes() throws Exception {
    Document doc = HadoopConfigXmlUtils.parse(XML1);
    NodeList props = HadoopConfigXmlUtils.getProperties(doc);

    Assert.assertNotNull(props);
    // All three properties count, including the one with no value element.
    Assert.assertEquals(3, props.getLength());
  }

  @Test
  public void shouldGetPropertyName() throws Exception {
    Document doc = HadoopConfigXmlUtils.parse(XML1);
    NodeList props = HadoopConfigXmlUtils.getProperties(doc);

    Assert.assertEquals("unit.test.prop1", HadoopConfigXmlUtils
      .getPropertyName(props.item(0)));
    Assert.assertEquals("unit.test.prop2", HadoopConfigXmlUtils
      .getPropertyName(props.item(1)));
  }

  @Test
  public void shouldGetPropertyValueAsString() throws Exception {
    Document doc = HadoopConfigXmlUtils.parse(XML1);
    NodeList props = HadoopConfigXmlUtils.getProperties(doc);

    Assert.assertEquals("foo", HadoopConfigXmlUtils.getPropertyValue(props.item(0)));
    Assert.assertEquals("bar", HadoopConfigXmlUtils.getPropertyValue(props.item(1)));
  }

  @Test
  public void shouldUpdatePropertyValue() throws Exception {
    Document doc = HadoopConfigXmlUtils.parse(XML1);
    NodeList props = HadoopConfigXmlUtils.getProperties(doc);

    Assert.assertEquals("foo", HadoopConfigXmlUtils.getPropertyValue(props.item(0)));
    HadoopConfigXmlUtils.updatePropertyValue(props.item(0), "modified");
    Assert.assertEquals("modified", HadoopConfigXmlUtils.getPropertyValue(props.item(0)));
  }

  @Test
  public void shouldAddNewPropertyValue() throws Exception {
    Document doc = HadoopConfigXmlUtils.parse(XML1);
    NodeList props = HadoopConfigXmlUtils.getProperties(doc);

    // A property with no value element gives null, not an empty string.
    Assert.assertNull(HadoopConfigXmlUtils.getPropertyValue(props.item(2)));
    // setPropertyValue creates the missing value element, where updatePropertyValue was used above
    // on an existing one.
    HadoopConfigXmlUtils.setPropertyValue(props.item(2), "added");
    Assert.assertEquals("added", HadoopConfigXmlUtils.getPropertyValue(props.item(2)));
  }

  @Test
  public void shouldConvertDocumentToXmlString() throws Exception {
    Document doc = HadoopConfigXmlUtils.parse(XML1);
    NodeList props = HadoopConfigXmlUtils.getProperties(doc);
    // setPropertyValue also replaces an existing value, turning bar into changed_it.
    HadoopConfigXmlUtils.setPropertyValue(props.item(1), "changed_it");
    // The comparison is on exact strings, so element order and formatting must match XML1_CHANGED
    // character for character.
    Assert.assertEquals(
      XML1_CHANGED,
      HadoopConfigXmlUtils.toXmlString(doc));
  }
}
