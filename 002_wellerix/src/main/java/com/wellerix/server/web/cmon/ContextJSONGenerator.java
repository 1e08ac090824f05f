package com.wellerix.server.web.cmon;

import com.wellerix.cmon.Context;

import java.io.CharArrayWriter;
import java.io.IOException;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;

/**
 * A class responsible for generating the JSON output of the
 * selected contexts.
 */
public class ContextJSONGenerator {

  /**
   * Field names.
   */
  static final class Fields {
    static final String ID = "id";
    static final String TYPE = "type";
  }

  /**
   * Generate JSON for Context data.
   *
   * @param contexts The contexts for which we are to generate JSON
   *
   * @return the context data represented in JSON
   *
   * @throws IOException if we have problems generating the JSON
   */
  public String generateJSONFromContexts(Iterable<Context> contexts) throws IOException {

    // Each call writes to its own fresh buffer, so one instance can be reused across calls.
    CharArrayWriter writer = new CharArrayWriter();
    JsonGenerator generator = new JsonFactory().createJsonGenerator(writer).useDefaultPrettyPrinter();
    generator.writeStartArray();
    // An empty iterable yields an empty JSON array.
    for (Context context : contexts) {
      generator.writeStartObject();
      generator.writeStringField(Fields.ID, context.getId());
      generator.writeStringField(Fields.TYPE, context.getType().toString());
      generator.writeEndObject();
    }
    generator.writeEndArray();
    // Closing flushes buffered output into the writer; reading the writer before this could return
    // incomplete JSON.
    generator.close();
    return writer.toString();
  }
}
