package com.wellerix.cmf.model;

import com.google.common.base.Throwables;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.avro.io.BinaryDecoder;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.DecoderFactory;
import org.apache.avro.io.EncoderFactory;
import org.apache.avro.specific.SpecificDatumReader;
import org.apache.avro.specific.SpecificDatumWriter;
import org.apache.avro.specific.SpecificRecord;

/**
 * Base of the heartbeats kept in the database: the Avro records an agent reports are stored as
 * Avro binary.
 */
public abstract class AbstractDbHeartbeat {

  /**
   * The record in Avro binary; null for null.
   */
  public static byte[] serialize(SpecificRecord record) {
    if (record == null) {
      return null;
    }
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      BinaryEncoder encoder = EncoderFactory.get().binaryEncoder(out, null);
      new SpecificDatumWriter<SpecificRecord>(record.getSchema()).write(record, encoder);
      encoder.flush();
      return out.toByteArray();
    } catch (IOException e) {
      throw Throwables.propagate(e);
    }
  }

  /**
   * Reads a record of the class back from Avro binary; null for null.
   */
  public static <T extends SpecificRecord> T deserialize(byte[] data, Class<T> clazz) {
    if (data == null) {
      return null;
    }
    try {
      BinaryDecoder decoder = DecoderFactory.get().binaryDecoder(data, null);
      return new SpecificDatumReader<T>(clazz).read(null, decoder);
    } catch (IOException e) {
      throw Throwables.propagate(e);
    }
  }
}
