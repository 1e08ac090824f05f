package com.wellerix.navigator.filter;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * Reads audit event filters from their JSON form (see {@link Filter}).
 */
public class FilterFactory {
  private final ObjectMapper mapper = new ObjectMapper();

  /**
   * @throws com.fasterxml.jackson.core.JsonParseException if the text is not JSON
   * @throws com.fasterxml.jackson.databind.JsonMappingException if it is no filter; its cause is
   *         a PatternSyntaxException if a field's expression is not valid
   */
  public Filter createFilter(String json) throws IOException {
    return mapper.readValue(json, Filter.class);
  }
}
