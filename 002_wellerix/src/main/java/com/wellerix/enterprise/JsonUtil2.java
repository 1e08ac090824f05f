package com.wellerix.enterprise;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.Deserializers;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.module.SimpleSerializers;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.google.common.base.Charsets;
import com.google.common.collect.RangeMap;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.specific.SpecificRecordBase;
import org.apache.commons.io.IOUtils;

/**
 * Utility class for serialization and deserialization of JSON objects. This is
 * mostly a wrapper around the basic functionality provided by the
 * <code>ObjectMapper</code> and <code>ObjectWriter</code> of Jackson JSON
 * library.
 */
public class JsonUtil2 {

  /**
   * Wraps an exception from JSON processing in a runtime exception.
   */
  public static class JsonRuntimeException extends RuntimeException {
    public JsonRuntimeException(Throwable e) {
      super(e);
    }

    /**
     * The message of the JSON fault for a user: that of the Jackson exception without the
     * location in the input that Jackson appends.
     */
    public String getUserFacingMessage() {
      Throwable cause = getCause();
      if (cause instanceof JsonProcessingException) {
        return ((JsonProcessingException) cause).getOriginalMessage();
      }
      return cause == null ? getMessage() : cause.getMessage();
    }
  }

  /**
   * Shared by all callers; built by createObjectMapper before any method of
   * this class can run.
   */
  private static final ObjectMapper OBJECT_MAPPER = createObjectMapper();

  /** Carries the same settings and modules as the mapper. */
  private static final ObjectWriter OBJECT_WRITER =
      OBJECT_MAPPER.writerWithDefaultPrettyPrinter();

  /**
   * A new mapper with the settings of this class: properties in alphabetical
   * order (so the same object always gives the same text), Avro records
   * without their schema, Joda-Time values.
   */
  public static ObjectMapper createObjectMapper() {
    ObjectMapper mapper = new ObjectMapper();
    mapper.configure(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY, true);

    // Applies the mix-in below to every Avro SpecificRecordBase subclass, so generated records
    // serialize without their schema; RangeMaps are written and read in their SerializableMap form.
    mapper.registerModule(new SimpleModule() {
      @Override
      public void setupModule(Module.SetupContext context) {
        context.setMixInAnnotations(
            SpecificRecordBase.class, AvroNoSchemaFieldMixIn.class);
        SimpleSerializers serializers = new SimpleSerializers();
        serializers.addSerializer(RangeMap.class, new RangeMapSerializer());
        context.addSerializers(serializers);
        context.addDeserializers(new RangeMapDeserializers());
      }
    });

    // Lets Joda-Time values be read and written as JSON.
    mapper.registerModule(new JodaModule());
    return mapper;
  }

  /**
   * Writes a RangeMap in the form of {@link SerializableRange#convertFromRangeMap}.
   */
  @SuppressWarnings("rawtypes")
  static class RangeMapSerializer extends JsonSerializer<RangeMap> {
    @SuppressWarnings("unchecked")
    @Override
    public void serialize(RangeMap value, JsonGenerator jgen, SerializerProvider provider)
        throws IOException {
      provider.defaultSerializeValue(SerializableRange.convertFromRangeMap(value), jgen);
    }
  }

  /** Reads a RangeMap of the key and value types of the target type. */
  static class RangeMapDeserializers extends Deserializers.Base {
    @Override
    public JsonDeserializer<?> findBeanDeserializer(JavaType type, DeserializationConfig config,
        BeanDescription beanDesc) {
      if (!RangeMap.class.isAssignableFrom(type.getRawClass())) {
        return null;
      }
      TypeFactory tf = config.getTypeFactory();
      JavaType keyType = type.containedTypeOrUnknown(0);
      JavaType valueType = type.containedTypeOrUnknown(1);
      final JavaType serializable = tf.constructParametricType(SerializableMap.class,
          tf.constructParametricType(SerializableRange.class, keyType), valueType);
      return new JsonDeserializer<RangeMap<?, ?>>() {
        @SuppressWarnings({"unchecked", "rawtypes"})
        @Override
        public RangeMap<?, ?> deserialize(JsonParser jp, DeserializationContext ctxt)
            throws IOException {
          return SerializableRange.convertToRangeMap(
              (SerializableMap) ctxt.readValue(jp, serializable));
        }
      };
    }
  }

  /**
   * Marks getSchema as ignored; the method body never runs and exists only to carry the
   * annotation.
   */
  public static class AvroNoSchemaFieldMixIn {
    @SuppressWarnings("unused")
    @JsonIgnore
    public Schema getSchema() { return null; }
  }

  /**
   * A null or empty string yields an empty, immutable list rather than a parse error.
   */
  public static List<String> jsonStringToList(String strArray) {
    if (strArray == null || strArray.length() == 0) {
      return Collections.emptyList();
    } else {
      return valueFromString(new TypeReference<List<String>>() {}, strArray);
    }
  }

  /**
   * Construct an object from its json representation.
   *
   * @param typeRef The type of the object the byte array needs to be turned in
   * to.
   * @param bytes A byte array containing the json for an object of type T.
   * @return The actual object that was deserialized from the byte array.
   */
  public static <T> T valueFromBytes(TypeReference<T> typeRef, byte[] bytes) {
    // Decodes as UTF-8, like the Class-based overload further down.
    return valueFromString(typeRef, new String(bytes, Charsets.UTF_8));
  }

  /**
   * Every Jackson failure comes back as the unchecked JsonRuntimeException.
   */
  public static <T> T valueFromString(TypeReference<T> typeRef, String str) {
    try {
      return OBJECT_MAPPER.readValue(str, typeRef);
    } catch (JsonParseException e) {
      throw new JsonRuntimeException(e);
    } catch (JsonMappingException e) {
      throw new JsonRuntimeException(e);
    } catch (IOException e) {
      throw new JsonRuntimeException(e);
    }
  }

  public static <T> T valueFromString(Class<T> clazz, String str) {
    try {
      return OBJECT_MAPPER.readValue(str, clazz);
    } catch (JsonParseException e) {
      throw new JsonRuntimeException(e);
    } catch (JsonMappingException e) {
      throw new JsonRuntimeException(e);
    } catch (IOException e) {
      throw new JsonRuntimeException(e);
    }
  }

  /**
   * Always closes the stream, even when parsing fails; failures come back as a plain
   * RuntimeException, not JsonRuntimeException.
   */
  public static <T> T valueFromStream(Class<T> clazz, InputStream is) {
    try {
      return OBJECT_MAPPER.readValue(is, clazz);
    } catch (IOException ioe) {
      throw new RuntimeException(ioe);
    } finally {
      IOUtils.closeQuietly(is);
    }
  }

  public static <T> T valueFromStream(TypeReference<T> typeRef, InputStream is) {
    try {
      return OBJECT_MAPPER.readValue(is, typeRef);
    } catch (IOException ioe) {
      throw new RuntimeException(ioe);
    } finally {
      IOUtils.closeQuietly(is);
    }
  }

  public static byte[] valueAsBytes(Object data) {
    // Encodes as UTF-8, like the two-argument overload.
    return valueAsString(data).getBytes(Charsets.UTF_8);
  }

  public static String valueAsString(Object data) {
    return valueAsString(data, false);
  }

  /**
   * The pretty form only adds whitespace; property order matches the compact form.
   */
  public static String valueAsString(Object data, boolean usePrettyFormat) {
    try {
      if (usePrettyFormat) {
        return OBJECT_WRITER.writeValueAsString(data);
      } else {
        return OBJECT_MAPPER.writeValueAsString(data);
      }
    } catch (JsonGenerationException e) {
      throw new JsonRuntimeException(e);
    } catch (JsonMappingException e) {
      throw new JsonRuntimeException(e);
    } catch (IOException e) {
      throw new JsonRuntimeException(e);
    }
  }

  public static String listToJsonString(List<String> data) {
    return valueAsString(data);
  }

  public static String mapToJsonString(Map<String, String> data) {
    return valueAsString(data);
  }

  /**
   * A null or empty string yields an empty, immutable map.
   */
  public static Map<String, String> jsonStringToMap(String strMap) {
    if (strMap == null || strMap.length() == 0) {
      return Collections.emptyMap();
    } else {
      return valueFromString(new TypeReference<Map<String, String>>() {}, strMap);
    }
  }

  public static byte[] valueAsBytes(Object data, boolean usePrettyFormat) {
    return valueAsString(data, usePrettyFormat).getBytes(Charsets.UTF_8);
  }

  /**
   * Construct an object from its json representation.
   *
   * @param clazz A class of the object the byte array needs to be turned into.
   * @param utf8Data A byte array containing the utf8 json for an object of type
   * T.
   * @return The actual object that was deserialized from the byte array.
   */
  public static <T> T valueFromBytes(Class<T> clazz, byte[] utf8Data) {
    return valueFromString(clazz, new String(utf8Data, Charsets.UTF_8));
  }

}
