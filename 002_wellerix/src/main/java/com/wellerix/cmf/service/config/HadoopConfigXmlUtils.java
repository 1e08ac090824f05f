/*
 * Converts between property snippets in the Hadoop configuration XML format and DOM documents.
 * parse wraps a snippet of property elements in a configuration root and builds a Document.
 * Callers then read the names and values of the nodes returned by getProperties, or change values
 * in place. toXmlString serializes the document and cuts the root tags back off, so a snippet goes
 * in and a snippet comes out. Each call creates its own factory, builder or transformer, and the
 * class holds no shared state.
 */
package com.wellerix.cmf.service.config;

import com.google.common.base.Preconditions;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class HadoopConfigXmlUtils {
  public static final String CONFIGURATION_ELEMENT = "configuration";
  public static final String PROPERTY_ELEMENT = "property";

  public static final String NAME_ELEMENT = "name";
  public static final String VALUE_ELEMENT = "value";
  
  private static final String DISALLOW_DOCTYPE_DECL = "http://apache.org/xml/features/disallow-doctype-decl";
  private static final String CONFIGURATION_START_TAG = "<" + CONFIGURATION_ELEMENT + ">";
  private static final String CONFIGURATION_END_TAG = "</" + CONFIGURATION_ELEMENT + ">";

  private HadoopConfigXmlUtils() {
  }
  
  /**
   * No escaping or validation happens here; the snippet is concatenated as is, so an empty snippet
   * yields an empty configuration element.
   */
  public static String wrapPropertiesSnippet(String xmlSnippet) {
    return CONFIGURATION_START_TAG + xmlSnippet + CONFIGURATION_END_TAG;
  }


  public static Document parse(String xmlSnippet)
      throws ParserConfigurationException, IOException, SAXException {
    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
    // Rejects any DOCTYPE declaration, so a snippet carrying one fails with a SAXException instead
    // of having its declarations processed.
    dbFactory.setFeature(DISALLOW_DOCTYPE_DECL, true);
    DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
    // A snippet of several sibling property elements has no single root on its own, and this
    // wrapper supplies one. The text is encoded as UTF-8 bytes before parsing.
    InputStream xmlInputStream = new ByteArrayInputStream(wrapPropertiesSnippet(xmlSnippet).getBytes("utf-8"));
    Document doc = dBuilder.parse(xmlInputStream);
    return doc;
  }

  public static NodeList getProperties(Document doc) {
    return doc.getElementsByTagName(PROPERTY_ELEMENT);
  }

  public static String getPropertyName(Node propertyNode) {
    return getNodeValueByTag(propertyNode, NAME_ELEMENT);
  }

  /**
   * Searches all descendants, not only direct children, and takes the first match in document
   * order. Returns null when the tag is absent, and throws IllegalArgumentException when the node
   * is not an Element.
   */
  private static String getNodeValueByTag(Node node, String tagName) {
    Preconditions.checkArgument(node instanceof Element);
    Element elem = (Element) node;
    node = elem.getElementsByTagName(tagName).item(0);
    if (node != null) {
      return node.getTextContent();
    }
    return null;
  }

  public static String getPropertyValue(Node propertyNode) {
    return getNodeValueByTag(propertyNode, VALUE_ELEMENT);
  }

  public static void updatePropertyValue(Node propertyNode, String newValue) {
    setPropertyValue(propertyNode, newValue, false);
  }

  public static void setPropertyValue(Node propertyNode, String newValue) {
    setPropertyValue(propertyNode, newValue, true);
  }

  /**
   * With canCreate false, a property without a value element is left untouched. With canCreate
   * true, a new value element is appended as the last child before its text is set.
   */
  private static void setPropertyValue(Node propertyNode, String newValue,
      boolean canCreate) {
    Preconditions.checkArgument(propertyNode instanceof Element);
    Element elem = (Element) propertyNode;
    Node node = elem.getElementsByTagName(VALUE_ELEMENT).item(0);
    if ((node == null) && (canCreate)) {
      node = elem.getOwnerDocument().createElement(VALUE_ELEMENT);
      elem.appendChild(node);
    }
    if (node != null) {
      node.setTextContent(newValue);
    }
  }

  public static String toXmlString(Document doc) throws TransformerException {
    TransformerFactory tf = TransformerFactory.newInstance();
    Transformer transformer = tf.newTransformer();
    transformer.setOutputProperty("omit-xml-declaration", "yes");
    StringWriter writer = new StringWriter();
    transformer.transform(new DOMSource(doc), new StreamResult(writer));
    String output = writer.getBuffer().toString();
    // The returned snippet starts right after the first opening tag and ends right before the last
    // closing tag. For example, output containing <configuration><property/></configuration>
    // yields <property/>.
    int openIdx = output.indexOf(CONFIGURATION_START_TAG)
        + CONFIGURATION_START_TAG.length();
    int closeIdx = output.lastIndexOf(CONFIGURATION_END_TAG);
    if (openIdx == -1 || closeIdx == -1) {
      throw new RuntimeException(
          "Expected hadoop_config XML document: could not find opening or closing tags ("
              + CONFIGURATION_START_TAG + ")");
    }
    output = output.substring(openIdx, closeIdx);
    return output;
  }
}
