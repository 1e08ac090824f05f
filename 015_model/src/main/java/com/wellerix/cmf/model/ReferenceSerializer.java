/*
 * Jackson serializer that writes a referenced entity as just its numeric id, so the JSON holds the
 * id instead of the nested object.
 */
package com.wellerix.cmf.model;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;

public class ReferenceSerializer
  extends JsonSerializer<DbBase>
{
  public void serialize(DbBase value, JsonGenerator jgen, SerializerProvider provider)
    throws IOException, JsonProcessingException
  {
    jgen.writeNumber(value.getId().longValue());
  }
}
