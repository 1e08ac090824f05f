package com.wellerix.server.web.cmf.dbsetup;

import java.io.IOException;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ObjectWriter;
import org.codehaus.jackson.map.SerializationConfig;

/**
 * Class for holding a list of DbTestConnResults as a JSON string.
 * A wrapper in an object isn't strictly necessary, but keeps the list under
 * a named field in the JSON form.
 */
public class DbTestConnResultCollection {

  private List<DbTestConnResult> data;

  /**
   * One shared mapper and writer serve every instance; they are set up only in this static block
   * and not changed afterwards.
   */
  private static final ObjectMapper mapper = new ObjectMapper();
  static {
    // Sorted keys give a stable field order in the output.
    mapper.configure(SerializationConfig.Feature.SORT_PROPERTIES_ALPHABETICALLY,
        true);
  }

  /**
   * Must follow the configure call, since the writer is created from the mapper's configuration at
   * that point.
   */
  private static final ObjectWriter writer = mapper
      .defaultPrettyPrintingWriter();

  public List<DbTestConnResult> getData() {
    return data;
  }

  public void setData(List<DbTestConnResult> data) {
    this.data = data;
  }

  /**
   * Generate a DbTestConnResultCollection from the JSON string.
   * @param data the JSON string.
   * @return Returns an instance.
   * @throws IOException on I/O error.
   */
  public static DbTestConnResultCollection
      readValue(String data) throws IOException {
    // Throws IOException on malformed JSON; an empty or missing data list would make the caller's
    // loops fail.
    return mapper.readValue(data, DbTestConnResultCollection.class);
  }

  /**
   * Generate the JSON string for the given instance.
   * @return Returns a JSON string.
   */
  public String writeValue() throws IOException {
    return writer.writeValueAsString(this);
  }
}
