/*
 * Moves a list of test results to and from JSON. A single shared mapper is configured once, with
 * alphabetic property order and pretty printing.
 */
package com.wellerix.server.web.cmf;

import java.io.IOException;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ObjectWriter;
import org.codehaus.jackson.map.SerializationConfig;

/** Represents the collection of database test results, in JSON format */
public class DbTestConnResultCollection {
  /**
   * Static and shared by every call, so it must not be reconfigured after class initialization.
   */
  private static final ObjectMapper mapper = new ObjectMapper();
  private static final ObjectWriter writer;

  static {
    // Turn on alpha-betic sorting of fields
    mapper.configure(SerializationConfig.Feature.SORT_PROPERTIES_ALPHABETICALLY, true);
    // The writer is made after the sort feature is enabled, so its output keeps properties in
    // alphabetic order.
    writer = mapper.defaultPrettyPrintingWriter();
  }

  private List<DbTestConnResult> data;

  public List<DbTestConnResult> getData() {
    return data;
  }

  public void setData(List<DbTestConnResult> data) {
    this.data = data;
  }

  /**
   * Throws IOException when the input is not valid JSON for this shape.
   */
  public static DbTestConnResultCollection readValue(String data) throws IOException {
    return mapper.readValue(data, DbTestConnResultCollection.class);
  }

  public String writeValue() throws IOException {
    return writer.writeValueAsString(this);
  }
}
