/*
 * Builds a pretty-printed JSON object from a Properties set, with one string field per key, by
 * writing through a Jackson generator into an in-memory writer.
 */
package com.wellerix.server.web.common;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;

/**
 * Generates a JSON representation of resource bundle stored in Properties.
 */
public class ResourcesJSONGenerator {

  /**
   * Returns the json representation for the key value pairs in the properties.
   */
  public String generateJSON(Properties properties) throws IOException {
    final CharArrayWriter writer = new CharArrayWriter();
    final JsonGenerator generator =
            new JsonFactory().createJsonGenerator(writer).useDefaultPrettyPrinter();

    generator.writeStartObject();
    // Field order follows the hash-table iteration order of Properties, not the order of lines in
    // the file.
    for (Map.Entry<Object, Object> prop :  properties.entrySet()) {
      generateEntry(generator, prop);
    }
    generator.writeEndObject();

    // Closing flushes the generator's buffered output into the writer; reading the writer before
    // this could return incomplete JSON.
    generator.close();
    return writer.toString();
  }

  private void generateEntry(JsonGenerator generator,
                             Map.Entry<Object, Object> prop)
                             throws IOException {
    String key = prop.getKey().toString();
    // The value written is the translation looked up by the key, not the value stored in the
    // properties; the file only supplies the list of keys.
    String actualValue = I18n.t(key);

    generator.writeStringField(key, actualValue);
  }
}
