package com.wellerix.enterprise;

import com.google.common.base.Charsets;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.specific.SpecificRecordBase;
import org.apache.commons.io.IOUtils;
import com.google.common.collect.RangeMap;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.Version;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.BeanDescription;
import org.codehaus.jackson.map.BeanProperty;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.DeserializerProvider;
import org.codehaus.jackson.map.Deserializers;
import org.codehaus.jackson.map.JsonDeserializer;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.Module;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ObjectWriter;
import org.codehaus.jackson.map.SerializationConfig;
import org.codehaus.jackson.map.SerializerProvider;
import org.codehaus.jackson.map.module.SimpleSerializers;
import org.codehaus.jackson.map.type.TypeFactory;
import org.codehaus.jackson.type.JavaType;
import org.codehaus.jackson.map.module.SimpleModule;
import org.codehaus.jackson.type.TypeReference;

/**
 * Serialization to and from JSON with Jackson 1 (org.codehaus). Properties
 * are written in alphabetical order, so the same object always gives the
 * same text; Avro records are written without their schema. Every JSON
 * failure comes back as the unchecked {@link JsonRuntimeException}.
 */
public class JsonUtil {

  /**
   * Wraps an exception from JSON processing in a runtime exception.
   */
  public static class JsonRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public JsonRuntimeException(Throwable e) {
      super(e);
    }
  }

  /**
   * Leaves out the schema of Avro records: getSchema is marked ignored. The
   * method only carries the annotation.
   */
  public static class AvroNoSchemaFieldMixIn {
    @JsonIgnore
    public Schema getSchema() {
      return null;
    }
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
        DeserializerProvider provider, BeanDescription beanDesc, BeanProperty property)
        throws JsonMappingException {
      if (!RangeMap.class.isAssignableFrom(type.getRawClass())) {
        return null;
      }
      TypeFactory tf = config.getTypeFactory();
      JavaType keyType = type.containedTypeCount() > 0
          ? type.containedType(0) : tf.constructType(Object.class);
      JavaType valueType = type.containedTypeCount() > 1
          ? type.containedType(1) : tf.constructType(Object.class);
      JavaType serializable = tf.constructParametricType(SerializableMap.class,
          tf.constructParametricType(SerializableRange.class, keyType), valueType);
      final JsonDeserializer<Object> delegate =
          provider.findValueDeserializer(config, serializable, property);
      return new JsonDeserializer<RangeMap<?, ?>>() {
        @SuppressWarnings({"unchecked", "rawtypes"})
        @Override
        public RangeMap<?, ?> deserialize(JsonParser jp, DeserializationContext ctxt)
            throws IOException {
          return SerializableRange.convertToRangeMap((SerializableMap) delegate.deserialize(jp, ctxt));
        }
      };
    }
  }

  /** The settings that every mapper of this class has; register it on other mappers. */
  public static final Module MODULE =
      new SimpleModule("JsonUtil", new Version(1, 0, 0, null)) {
        @Override
        public void setupModule(SetupContext context) {
          super.setupModule(context);
          context.setMixInAnnotations(SpecificRecordBase.class,
              AvroNoSchemaFieldMixIn.class);
          SimpleSerializers serializers = new SimpleSerializers();
          serializers.addSerializer(RangeMap.class, new RangeMapSerializer());
          context.addSerializers(serializers);
          context.addDeserializers(new RangeMapDeserializers());
        }
      };

  private static final ObjectMapper OBJECT_MAPPER = createObjectMapper();
  private static final ObjectWriter PRETTY_WRITER =
      OBJECT_MAPPER.writerWithDefaultPrettyPrinter();

  private JsonUtil() {
  }

  /** A new mapper with the settings of this class. */
  public static ObjectMapper createObjectMapper() {
    ObjectMapper mapper = new ObjectMapper();
    mapper.configure(SerializationConfig.Feature.SORT_PROPERTIES_ALPHABETICALLY, true);
    mapper.registerModule(MODULE);
    return mapper;
  }

  public static String valueAsString(Object data) {
    return valueAsString(data, false);
  }

  public static String valueAsString(Object data, boolean usePrettyFormat) {
    try {
      return usePrettyFormat
          ? PRETTY_WRITER.writeValueAsString(data)
          : OBJECT_MAPPER.writeValueAsString(data);
    } catch (IOException e) {
      throw new JsonRuntimeException(e);
    }
  }

  public static byte[] valueAsBytes(Object data) {
    return valueAsBytes(data, false);
  }

  /** UTF-8 bytes of the JSON text. */
  public static byte[] valueAsBytes(Object data, boolean usePrettyFormat) {
    return valueAsString(data, usePrettyFormat).getBytes(Charsets.UTF_8);
  }

  /** Writes the JSON text to the stream, which stays open. */
  public static void writeValue(OutputStream os, Object data, boolean usePrettyFormat) {
    try {
      if (usePrettyFormat) {
        PRETTY_WRITER.writeValue(os, data);
      } else {
        OBJECT_MAPPER.writeValue(os, data);
      }
    } catch (IOException e) {
      throw new JsonRuntimeException(e);
    }
  }

  public static <T> T valueFromString(Class<T> clazz, String str) {
    try {
      return valueFromStringUnsafe(clazz, str);
    } catch (IOException e) {
      throw new JsonRuntimeException(e);
    }
  }

  /** Like valueFromString, but hands on the checked exception. */
  public static <T> T valueFromStringUnsafe(Class<T> clazz, String str)
      throws IOException {
    return OBJECT_MAPPER.readValue(str, clazz);
  }

  public static <T> T valueFromString(TypeReference<T> typeRef, String str) {
    try {
      return OBJECT_MAPPER.<T>readValue(str, typeRef);
    } catch (IOException e) {
      throw new JsonRuntimeException(e);
    }
  }

  /** From UTF-8 bytes. */
  public static <T> T valueFromBytes(Class<T> clazz, byte[] utf8Data) {
    return valueFromString(clazz, new String(utf8Data, Charsets.UTF_8));
  }

  public static <T> T valueFromBytes(TypeReference<T> typeRef, byte[] utf8Data) {
    return valueFromString(typeRef, new String(utf8Data, Charsets.UTF_8));
  }

  /** Reads the stream to its end and closes it, even on failure. */
  public static <T> T valueFromStream(Class<T> clazz, InputStream is) {
    try {
      return OBJECT_MAPPER.readValue(is, clazz);
    } catch (IOException e) {
      throw new JsonRuntimeException(e);
    } finally {
      IOUtils.closeQuietly(is);
    }
  }

  public static <T> T valueFromStream(TypeReference<T> typeRef, InputStream is) {
    try {
      return OBJECT_MAPPER.<T>readValue(is, typeRef);
    } catch (IOException e) {
      throw new JsonRuntimeException(e);
    } finally {
      IOUtils.closeQuietly(is);
    }
  }

  public static String listToJsonString(List<String> data) {
    return valueAsString(data);
  }

  public static String mapToJsonString(Map<String, String> data) {
    return valueAsString(data);
  }

  /** A null or empty string gives an empty list. */
  public static List<String> jsonStringToList(String strArray) {
    if (strArray == null || strArray.isEmpty()) {
      return Collections.emptyList();
    }
    return valueFromString(new TypeReference<List<String>>() {}, strArray);
  }

  /** A null or empty string gives an empty map. */
  public static Map<String, String> jsonStringToMap(String strMap) {
    if (strMap == null || strMap.isEmpty()) {
      return Collections.emptyMap();
    }
    return valueFromString(new TypeReference<Map<String, String>>() {}, strMap);
  }

  /** Like jsonStringToList, but null instead of an exception on bad input. */
  public static List<String> safeListFromString(String strArray) {
    try {
      return jsonStringToList(strArray);
    } catch (JsonRuntimeException e) {
      return null;
    }
  }

  /** The JSON text of the list; null for a null list or on failure. */
  public static String safeStringFromList(List<String> data) {
    if (data == null) {
      return null;
    }
    try {
      return listToJsonString(data);
    } catch (JsonRuntimeException e) {
      return null;
    }
  }

  /** The JSON text of the map; null for a null map or on failure. */
  public static String safeStringFromMap(Map<String, String> data) {
    if (data == null) {
      return null;
    }
    try {
      return mapToJsonString(data);
    } catch (JsonRuntimeException e) {
      return null;
    }
  }
}
