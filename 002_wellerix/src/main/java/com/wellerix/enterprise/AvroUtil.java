package com.wellerix.enterprise;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.DecoderFactory;
import org.apache.avro.io.EncoderFactory;
import org.apache.avro.io.JsonEncoder;
import org.apache.avro.reflect.ReflectData;
import org.apache.avro.specific.SpecificData;
import org.apache.avro.specific.SpecificDatumReader;
import org.apache.avro.specific.SpecificDatumWriter;
import org.apache.avro.specific.SpecificRecord;

/**
 * Avro records to and from their JSON and binary encodings.
 */
public class AvroUtil {

  private AvroUtil() {
  }

  /**
   * Loads and initializes Avro's data models up front, in one thread, so
   * that the first requests served in parallel do not race to do it.
   */
  public static void ensureAvroClassesLoaded() {
    Schema.create(Schema.Type.NULL);
    GenericData.get();
    SpecificData.get();
    ReflectData.get();
    EncoderFactory.get();
    DecoderFactory.get();
  }

  /** The record in Avro's JSON encoding. */
  public static String specificToJson(SpecificRecord record) {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      JsonEncoder encoder = EncoderFactory.get().jsonEncoder(record.getSchema(), out);
      new SpecificDatumWriter<SpecificRecord>(record.getSchema()).write(record, encoder);
      encoder.flush();
      return out.toString("UTF-8");
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Reads a value of the schema from Avro's JSON encoding.
   *
   * @throws RuntimeException if the text does not match the schema.
   */
  public static <T> T specificFromJson(Schema schema, String json) {
    try {
      SpecificDatumReader<T> reader = new SpecificDatumReader<T>(schema);
      return reader.read(null, DecoderFactory.get().jsonDecoder(schema, json));
    } catch (IOException e) {
      throw new RuntimeException(e);
    } catch (org.apache.avro.AvroTypeException e) {
      throw new RuntimeException(e);
    }
  }

  /** The record in Avro's binary encoding. */
  public static byte[] specificToBinary(SpecificRecord record) {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      BinaryEncoder encoder = EncoderFactory.get().binaryEncoder(out, null);
      new SpecificDatumWriter<SpecificRecord>(record.getSchema()).write(record, encoder);
      encoder.flush();
      return out.toByteArray();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /** Reads one record of the class from Avro's binary encoding. */
  public static <T extends SpecificRecord> T specificFromBinary(Class<T> clazz,
      InputStream in) throws IOException {
    SpecificDatumReader<T> reader = new SpecificDatumReader<T>(clazz);
    return reader.read(null, DecoderFactory.get().binaryDecoder(in, null));
  }

  public static <T extends SpecificRecord> T specificFromBinary(Class<T> clazz,
      byte[] data) throws IOException {
    SpecificDatumReader<T> reader = new SpecificDatumReader<T>(clazz);
    return reader.read(null, DecoderFactory.get().binaryDecoder(data, null));
  }
}
