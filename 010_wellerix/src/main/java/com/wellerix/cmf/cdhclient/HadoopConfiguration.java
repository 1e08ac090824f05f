package com.wellerix.cmf.cdhclient;

import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.MapConfiguration;
import org.apache.commons.io.input.CloseShieldInputStream;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A Hadoop configuration (the <code>configuration/property/name/value</code> XML of the
 * <code>*-site.xml</code> files) held as a map, outside any CDH class loader. Comma-separated
 * values are held as lists and written back joined by commas. Later loads override earlier ones,
 * as in Hadoop.
 */
public class HadoopConfiguration extends MapConfiguration {

  private static final String AUTHENTICATION_KEY = "hadoop.security.authentication";

  public HadoopConfiguration() {
    super(Maps.<String, Object>newHashMap());
  }

  /**
   * Parses one configuration XML document.
   */
  public HadoopConfiguration(String xml) {
    this();
    try {
      load(new ByteArrayInputStream(xml.getBytes(Charsets.UTF_8)));
    } catch (IOException e) {
      throw Throwables.propagate(e);
    }
  }

  /**
   * Reads a client configuration archive (zip): every entry whose name ends in ".xml" is loaded,
   * in archive order; other entries are skipped.
   */
  public HadoopConfiguration(byte[] zipData) {
    this();
    try {
      ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zipData));
      try {
        ZipEntry entry;
        while ((entry = zis.getNextEntry()) != null) {
          if (!entry.isDirectory() && entry.getName().endsWith(".xml")) {
            load(new CloseShieldInputStream(zis));
          }
        }
      } finally {
        zis.close();
      }
    } catch (IOException e) {
      throw Throwables.propagate(e);
    }
  }

  /**
   * Adds the properties of a configuration XML document, overriding those already set.
   */
  public void load(InputStream in) throws IOException {
    Document doc;
    try {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      dbf.setIgnoringComments(true);
      dbf.setNamespaceAware(false);
      DocumentBuilder builder = dbf.newDocumentBuilder();
      doc = builder.parse(in);
    } catch (IOException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException("Failed to parse Hadoop configuration.", e);
    }

    NodeList props = doc.getDocumentElement().getElementsByTagName("property");
    for (int i = 0; i < props.getLength(); i++) {
      Element prop = (Element) props.item(i);
      String name = childText(prop, "name");
      String value = childText(prop, "value");
      if (name == null) {
        continue;
      }
      if (value == null) {
        clearProperty(name.trim());
      } else {
        // A comma-separated value is stored as a list of its parts.
        setProperty(name.trim(), value);
      }
    }
  }

  private static String childText(Element parent, String tag) {
    NodeList children = parent.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      Node n = children.item(i);
      if (n.getNodeType() == Node.ELEMENT_NODE && tag.equals(n.getNodeName())) {
        return n.getTextContent();
      }
    }
    return null;
  }

  /**
   * Writes the configuration as a Hadoop configuration XML document in UTF-8.
   */
  public void save(OutputStream out) {
    try {
      Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      Element conf = doc.createElement("configuration");
      doc.appendChild(conf);
      for (Map.Entry<String, String> e : toStringMap(this).entrySet()) {
        Element prop = doc.createElement("property");
        Element name = doc.createElement("name");
        name.appendChild(doc.createTextNode(e.getKey()));
        Element value = doc.createElement("value");
        value.appendChild(doc.createTextNode(e.getValue()));
        prop.appendChild(name);
        prop.appendChild(value);
        conf.appendChild(prop);
      }
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.ENCODING, Charsets.UTF_8.name());
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      transformer.transform(new DOMSource(doc), new StreamResult(out));
    } catch (Exception e) {
      throw Throwables.propagate(e);
    }
  }

  /**
   * The configuration as an immutable map of strings, list values joined by commas.
   */
  public ImmutableMap<String, String> asStringMap() {
    return ImmutableMap.copyOf(toStringMap(this));
  }

  /**
   * Copies any configuration into a new, modifiable map of strings; list values are joined by
   * commas, the form Hadoop reads them in.
   */
  public static Map<String, String> toStringMap(Configuration config) {
    Map<String, String> result = Maps.newTreeMap();
    for (Iterator<String> it = config.getKeys(); it.hasNext(); ) {
      String key = it.next();
      Object value = config.getProperty(key);
      if (value == null) {
        continue;
      }
      if (value instanceof Collection) {
        result.put(key, Joiner.on(',').join((Collection<?>) value));
      } else {
        result.put(key, value.toString());
      }
    }
    return result;
  }

  /**
   * Whether the configuration turns on Kerberos authentication.
   */
  public static boolean isSecure(Configuration config) {
    return "kerberos".equalsIgnoreCase(config.getString(AUTHENTICATION_KEY, null));
  }
}
