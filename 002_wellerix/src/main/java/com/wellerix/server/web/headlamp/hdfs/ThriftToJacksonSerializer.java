/*
 * Lets Jackson write Thrift objects: each value is turned into a JSON string by ThriftUtil and
 * written into the output as it is.
 */
package com.wellerix.server.web.headlamp.hdfs;

import com.wellerix.enterprise.ThriftUtil;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

import org.apache.thrift.TBase;
import org.apache.thrift.TException;

/**
 * Serializes thrift objects to json using Jackson.
 */
class ThriftToJacksonSerializer extends JsonSerializer<TBase<?, ?>> {
  @Override
  public void serialize(TBase<?, ?> value, JsonGenerator jgen, SerializerProvider provider)
      throws IOException, JsonProcessingException {
    String json;
    try {
      json = ThriftUtil.thriftToJson(value);
      // writeRawValue copies the string without escaping or checking it, so it must already be
      // valid JSON.
      jgen.writeRawValue(json);
    } catch (TException e) {
      // Wraps the TException so the failure fits the IOException signature Jackson expects.
      throw new JsonGenerationException(e);
    }
  }
}
