package com.wellerix.enterprise.config;

import com.google.common.base.Charsets;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.configuration.MapConfiguration;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Hadoop-style configuration files: an XML document of
 * {@code <configuration><property><name/><value/></property>...</configuration>}.
 */
public class ConfigUtil {
  private static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
  private static final String EMPTY_DOC = XML_HEADER + "<configuration>\n</configuration>\n";

  private ConfigUtil() {
  }

  /**
   * A whole configuration document for a snippet that users type into a
   * safety valve: a complete document is kept as it is, a series of
   * property elements is wrapped in a configuration element, and anything
   * that still does not parse as XML gives an empty configuration.
   */
  public static String getValidXmlDocForHadoopConfSnippet(String snippet) {
    if (snippet == null || snippet.trim().isEmpty()) {
      return EMPTY_DOC;
    }
    String trimmed = snippet.trim();
    if (trimmed.startsWith("<?xml")) {
      int end = trimmed.indexOf("?>");
      trimmed = end < 0 ? "" : trimmed.substring(end + 2).trim();
    }
    Document doc = tryParse(trimmed);
    if (doc != null && "configuration".equals(doc.getDocumentElement().getTagName())) {
      return XML_HEADER + trimmed + "\n";
    }
    String wrapped = "<configuration>\n" + trimmed + "\n</configuration>\n";
    if (tryParse(wrapped) != null) {
      return XML_HEADER + wrapped;
    }
    return EMPTY_DOC;
  }

  private static Document tryParse(String xml) {
    try {
      return parse(new ByteArrayInputStream(xml.getBytes(Charsets.UTF_8)));
    } catch (IOException e) {
      return null;
    }
  }

  private static Document parse(InputStream in) throws IOException {
    try {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      f.setExpandEntityReferences(false);
      DocumentBuilder b = f.newDocumentBuilder();
      b.setErrorHandler(null);
      return b.parse(in);
    } catch (SAXException e) {
      throw new IOException("Not a valid XML document", e);
    } catch (ParserConfigurationException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * The properties of a configuration document, by name. The stream is not
   * closed.
   */
  public static MapConfiguration loadConfig(InputStream in) throws IOException {
    Document doc = parse(new NonClosingInputStream(in));
    Map<String, Object> props = Maps.newLinkedHashMap();
    NodeList nodes = doc.getDocumentElement().getElementsByTagName("property");
    for (int i = 0; i < nodes.getLength(); i++) {
      Element prop = (Element) nodes.item(i);
      String name = childText(prop, "name");
      String value = childText(prop, "value");
      if (name != null) {
        props.put(name.trim(), value == null ? "" : value);
      }
    }
    MapConfiguration conf = new MapConfiguration(props);
    // Values are taken as they are: no splitting at commas.
    conf.setDelimiterParsingDisabled(true);
    return conf;
  }

  /** Like {@link #loadConfig}, for a document in a string. */
  public static MapConfiguration loadFromString(String xml) throws IOException {
    return loadConfig(new ByteArrayInputStream(xml.getBytes(Charsets.UTF_8)));
  }

  private static String childText(Element parent, String tag) {
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element && tag.equals(((Element) n).getTagName())) {
        return n.getTextContent();
      }
    }
    return null;
  }

  /** The comma-separated items of the string, trimmed, without empty ones. */
  public static String[] split(String s) {
    return split(s, ",");
  }

  /** The items of the string between the separators, trimmed, without empty ones. */
  public static String[] split(String s, String separator) {
    if (s == null) {
      return new String[0];
    }
    return Iterables.toArray(
        Splitter.on(separator).trimResults().omitEmptyStrings().split(s), String.class);
  }

  /** Leaves the underlying stream open when the XML parser closes it. */
  private static class NonClosingInputStream extends java.io.FilterInputStream {
    NonClosingInputStream(InputStream in) {
      super(in);
    }

    @Override
    public void close() {
    }
  }
}
