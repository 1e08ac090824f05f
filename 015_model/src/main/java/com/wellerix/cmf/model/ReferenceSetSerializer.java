/*
 * Jackson serializer that writes a set of entities as a JSON array of their numeric ids, in the
 * set's iteration order; an empty set gives an empty array.
 */
package com.wellerix.cmf.model;

import java.io.IOException;
import java.util.Set;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;

public class ReferenceSetSerializer
  extends JsonSerializer<Set<DbBase>>
{
  public void serialize(Set<DbBase> value, JsonGenerator jgen, SerializerProvider provider)
    throws IOException, JsonProcessingException
  {
    jgen.writeStartArray();
    for (DbBase entity : value)
      jgen.writeNumber(entity.getId().longValue());
    jgen.writeEndArray();
  }
}
