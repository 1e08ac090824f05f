/*
 * Turns the platform bean server's contents into one JSON document. write parses the query into an
 * object name pattern and asks the server for the matching names. It sorts the names, then emits
 * each bean's name and every readable attribute it can fetch, with writeValue turning each value
 * into JSON recursively. getAll is write with no pattern, and the only state is the pretty-print
 * flag fixed at construction.
 */
package com.wellerix.enterprise.debug;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Array;
import java.util.Set;
import java.util.TreeSet;

import javax.management.JMException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularData;

/**
 * Writes the JMX beans of the JVM, with their readable attributes, as JSON:
 * {"beans": [{"name": ..., "attribute": value, ...}, ...]}.
 */
public class JmxJsonWriter {
  private final boolean pretty;

  public JmxJsonWriter(boolean pretty) {
    this.pretty = pretty;
  }

  /** Writes all beans. */
  public void getAll(Writer out) throws IOException {
    write(out, null);
  }

  /** Writes the beans matching the query (an object name pattern); all if null. */
  public void write(Writer out, String query) throws IOException {
    MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    ObjectName pattern;
    try {
      // A null pattern makes queryNames return every bean. A malformed pattern becomes an
      // IOException, the only checked exception write declares.
      pattern = query == null ? null : new ObjectName(query);
    } catch (JMException e) {
      throw new IOException("Bad bean name pattern: " + query, e);
    }
    JsonGenerator g = new JsonFactory().createGenerator(out);
    if (pretty) {
      g.useDefaultPrettyPrinter();
    }
    g.writeStartObject();
    g.writeArrayFieldStart("beans");
    // The TreeSet orders the names, so repeated calls list the beans in the same order.
    Set<ObjectName> names = new TreeSet<ObjectName>(server.queryNames(pattern, null));
    for (ObjectName name : names) {
      MBeanAttributeInfo[] attrs;
      try {
        attrs = server.getMBeanInfo(name).getAttributes();
      } catch (JMException e) {
        // A bean that vanished or whose info cannot be read is skipped whole, before its JSON
        // object is opened.
        continue;
      }
      g.writeStartObject();
      g.writeStringField("name", name.toString());
      for (MBeanAttributeInfo attr : attrs) {
        if (!attr.isReadable()) {
          continue;
        }
        Object value;
        try {
          value = server.getAttribute(name, attr.getName());
        } catch (Exception e) {
          // Some attributes cannot be read (unsupported, or failing): left out.
          continue;
        }
        // The field name is written only after the value was read, so a failed read leaves no
        // dangling key.
        g.writeFieldName(attr.getName());
        writeValue(g, value);
      }
      g.writeEndObject();
    }
    g.writeEndArray();
    g.writeEndObject();
    // The generator buffers its output, and flush pushes the text to out. The writer out is not
    // closed here.
    g.flush();
  }

  private static void writeValue(JsonGenerator g, Object value) throws IOException {
    if (value == null) {
      g.writeNull();
    } else if (value instanceof Number) {
      // Writing the number's text keeps its digits exactly as the number prints them, whatever its
      // numeric type.
      g.writeNumber(value.toString());
    } else if (value instanceof Boolean) {
      g.writeBoolean((Boolean) value);
    } else if (value.getClass().isArray()) {
      g.writeStartArray();
      for (int i = 0; i < Array.getLength(value); i++) {
        writeValue(g, Array.get(value, i));
      }
      g.writeEndArray();
    } else if (value instanceof CompositeData) {
      CompositeData cd = (CompositeData) value;
      g.writeStartObject();
      for (String key : cd.getCompositeType().keySet()) {
        g.writeFieldName(key);
        writeValue(g, cd.get(key));
      }
      g.writeEndObject();
    } else if (value instanceof TabularData) {
      // Each row of tabular data is itself composite data, so a table becomes an array of objects.
      g.writeStartArray();
      for (Object row : ((TabularData) value).values()) {
        writeValue(g, row);
      }
      g.writeEndArray();
    } else {
      // Anything else, such as a String or an ObjectName, falls back to its toString.
      g.writeString(value.toString());
    }
  }
}
