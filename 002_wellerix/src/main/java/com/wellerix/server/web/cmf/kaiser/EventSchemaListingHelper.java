/*
 * Prints the static event schema map, keyed by event code, to a stream as indented JSON; main
 * sends it to standard output.
 */
package com.wellerix.server.web.cmf.kaiser;

import com.wellerix.cmf.event.EventCode;
import com.wellerix.cmf.event.EventDescriptor;
import com.wellerix.cmf.event.EventSchema;

import java.io.PrintStream;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.codehaus.jackson.map.annotate.JsonSerialize;

public class EventSchemaListingHelper {

  public static void dumpEventSchema(PrintStream str) throws Exception {
    ObjectMapper mapper = new ObjectMapper();
    // Bean properties are written in alphabetical order instead of declaration order, so the
    // property order does not depend on how the descriptor classes are laid out.
    mapper.configure(SerializationConfig.Feature.SORT_PROPERTIES_ALPHABETICALLY, true);
    mapper.configure(SerializationConfig.Feature.INDENT_OUTPUT, true);
    Map<EventCode, EventDescriptor> eventSchema = EventSchema.SCHEMA;

    // Properties whose value is null are left out of the JSON.
    mapper.getSerializationConfig().setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
    str.println(mapper.writeValueAsString(eventSchema));
  }

  public static void main(String[] args) throws Exception {
    dumpEventSchema(System.out);
  }
}
