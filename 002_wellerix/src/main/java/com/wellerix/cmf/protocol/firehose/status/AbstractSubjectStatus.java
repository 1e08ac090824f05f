package com.wellerix.cmf.protocol.firehose.status;

import com.wellerix.cmf.model.CommissionState;
import com.wellerix.cmon.firehose.nozzle.AvroHealthResults;
import com.wellerix.cmon.firehose.nozzle.AvroMaintenanceModeStatus;
import com.wellerix.cmon.firehose.nozzle.AvroStatusHealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestResult.Summary;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;

import org.apache.avro.Schema;
import org.apache.avro.io.BinaryDecoder;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.DecoderFactory;
import org.apache.avro.io.EncoderFactory;
import org.apache.avro.specific.SpecificDatumReader;
import org.apache.avro.specific.SpecificDatumWriter;
import org.apache.avro.specific.SpecificRecord;

/**
 * The status of a monitored subject (host, role, service, nameservice or cluster) as the
 * monitoring nozzles report it. A status wraps the Avro record that travels, encoded, in a
 * {@code SubjectStatusResult}; its accessors read and write that record, so that a changed status
 * encodes with its changes.
 */
public abstract class AbstractSubjectStatus {

  private final SpecificRecord record;

  protected AbstractSubjectStatus(SpecificRecord record) {
    this.record = Preconditions.checkNotNull(record);
  }

  /**
   * The Avro record behind this status.
   *
   * @throws ClassCastException if the record is not of the given class
   */
  public <T extends SpecificRecord> T getAvroRecord(Class<T> clazz) {
    return clazz.cast(record);
  }

  /** The binary Avro encoding of this status' record. */
  public byte[] encode() {
    return encodeRecord(record);
  }

  /** The binary Avro encoding of a status record. */
  protected static byte[] encodeRecord(SpecificRecord record) {
    Preconditions.checkNotNull(record);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    BinaryEncoder encoder = EncoderFactory.get().binaryEncoder(out, null);
    try {
      new SpecificDatumWriter<SpecificRecord>(record.getSchema()).write(record, encoder);
      encoder.flush();
    } catch (IOException e) {
      // Only a failing stream throws, and a byte array stream does not fail.
      throw new UncheckedIOException(e);
    }
    return out.toByteArray();
  }

  /** Reads a status record of the given class from its binary Avro encoding. */
  static <T extends SpecificRecord> T decodeRecord(Class<T> clazz, ByteBuffer bytes)
      throws IOException {
    ByteBuffer buf = bytes.duplicate();
    byte[] data = new byte[buf.remaining()];
    buf.get(data);
    BinaryDecoder decoder = DecoderFactory.get().binaryDecoder(data, null);
    return new SpecificDatumReader<T>(clazz).read(null, decoder);
  }

  /** The value of a field of the record. */
  protected Object get(String field) {
    return record.get(pos(field));
  }

  /** Sets a field of the record. */
  protected void put(String field, Object value) {
    record.put(pos(field), value);
  }

  private int pos(String field) {
    Schema.Field f = record.getSchema().getField(field);
    Preconditions.checkArgument(f != null, "%s has no field %s",
        record.getSchema().getName(), field);
    return f.pos();
  }

  protected Summary getSummary(String field) {
    Summary summary = Summary.safeFromInt((Integer) get(field));
    return summary == null ? Summary.NOT_AVAIL : summary;
  }

  protected void setSummary(String field, Summary summary) {
    put(field, Preconditions.checkNotNull(summary).value);
  }

  protected CommissionState getCommissionStateField() {
    int value = (Integer) get("commissionState");
    CommissionState[] states = CommissionState.values();
    return value >= 0 && value < states.length ? states[value] : CommissionState.UNKNOWN;
  }

  protected void setCommissionStateField(CommissionState state) {
    put("commissionState", Preconditions.checkNotNull(state).ordinal());
  }

  private AvroMaintenanceModeStatus maintenanceModeStatus() {
    AvroMaintenanceModeStatus status = (AvroMaintenanceModeStatus) get("maintenanceModeStatus");
    if (status == null) {
      status = notInMaintenance();
      put("maintenanceModeStatus", status);
    }
    return status;
  }

  protected boolean isInActualMaintenanceModeField() {
    return maintenanceModeStatus().getInActualMaintenanceMode();
  }

  protected void setInActualMaintenanceModeField(boolean on) {
    maintenanceModeStatus().setInActualMaintenanceMode(on);
  }

  protected boolean isInEffectiveMaintenanceModeField() {
    return maintenanceModeStatus().getInEffectiveMaintenanceMode();
  }

  protected void setInEffectiveMaintenanceModeField(boolean on) {
    maintenanceModeStatus().setInEffectiveMaintenanceMode(on);
  }

  /** An empty set of health test results. */
  static AvroHealthResults noHealthResults() {
    return AvroHealthResults.newBuilder()
        .setResults(Maps.<String, AvroStatusHealthTestResult>newHashMap())
        .build();
  }

  /** Maintenance mode off. */
  static AvroMaintenanceModeStatus notInMaintenance() {
    return AvroMaintenanceModeStatus.newBuilder()
        .setInActualMaintenanceMode(false)
        .setInEffectiveMaintenanceMode(false)
        .build();
  }
}
