package com.wellerix.cmf.service;

import com.google.common.base.Charsets;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the properties of a Hadoop configuration file (a {@code *-site.xml}) as written, values
 * unchanged; a later property of the same name wins.
 */
public class HadoopConfParser {
  private final Map<String, String> props = Maps.newLinkedHashMap();

  public HadoopConfParser(String xml) {
    try {
      Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
          .parse(new ByteArrayInputStream(xml.getBytes(Charsets.UTF_8)));
      NodeList nodes = doc.getDocumentElement().getElementsByTagName("property");
      for (int i = 0; i < nodes.getLength(); i++) {
        Element prop = (Element) nodes.item(i);
        String name = childText(prop, "name");
        if (name != null) {
          props.put(name.trim(), childText(prop, "value"));
        }
      }
    } catch (Exception e) {
      throw Throwables.propagate(e);
    }
  }

  private static String childText(Element parent, String tag) {
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() == Node.ELEMENT_NODE && tag.equals(n.getNodeName())) {
        return n.getTextContent();
      }
    }
    return null;
  }

  public boolean contains(String name) {
    return props.containsKey(name);
  }

  /** The value as written, or null if the file does not set the property. */
  public String getRaw(String name) {
    return props.get(name);
  }

  public Map<String, String> asMap() {
    return ImmutableMap.copyOf(Maps.filterValues(props, v -> v != null));
  }
}
