package com.wellerix.navigator.shaded.avro.ipc.trace;

import com.wellerix.navigator.shaded.avro.Schema;
import com.wellerix.navigator.shaded.avro.specific.FixedSize;
import com.wellerix.navigator.shaded.avro.specific.SpecificFixed;

/**
 * Every ID holds exactly 8 bytes, matching the schema size below.
 */
@FixedSize(8)
@SuppressWarnings("all")
public class ID extends SpecificFixed {
  /**
   * The schema full name is org.apache.avro.ipc.trace.ID, not the Java package. Schema resolution
   * matches on that name.
   */
  public static final Schema SCHEMA$ = new Schema.Parser().parse("{\"type\":\"fixed\",\"name\":\"ID\",\"namespace\":\"org.apache.avro.ipc.trace\",\"size\":8}");
  /** Creates a new ID */
  public ID() {
    super();
  }
  /** Creates a new ID with the given bytes */
  public ID(byte[] bytes) {
    super(bytes);
  }
}
