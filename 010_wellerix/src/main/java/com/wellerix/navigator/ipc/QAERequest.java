package com.wellerix.navigator.ipc;

import com.wellerix.navigator.shaded.avro.AvroRuntimeException;
import com.wellerix.navigator.shaded.avro.Schema;
import com.wellerix.navigator.shaded.avro.data.RecordBuilder;
import com.wellerix.navigator.shaded.avro.specific.SpecificRecord;
import com.wellerix.navigator.shaded.avro.specific.SpecificRecordBase;
import com.wellerix.navigator.shaded.avro.specific.SpecificRecordBuilderBase;

/**
 * * Simple request with AND of various terms.
 */
@SuppressWarnings("all")
public class QAERequest  extends SpecificRecordBase implements SpecificRecord {
  /**
   * QueryPart, CompareType and QueryOrdering are defined inline here, and QueryOrdering refers
   * back to Attribute by name. A part's value is a union of long or string. Only orderBy has a
   * default, so it is the only field build can leave unset.
   */
  public static final Schema SCHEMA$ = new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"QAERequest\",\"namespace\":\"com.wellerix.navigator.ipc\",\"doc\":\"* Simple request with AND of various terms.\",\"fields\":[{\"name\":\"parts\",\"type\":{\"type\":\"array\",\"items\":{\"type\":\"record\",\"name\":\"QueryPart\",\"fields\":[{\"name\":\"attribute\",\"type\":{\"type\":\"enum\",\"name\":\"Attribute\",\"symbols\":[\"EVENT_TIME\",\"USERNAME\",\"SOURCE\",\"DESTINATION\",\"OPERATION\",\"IP_ADDRESS\",\"ALLOWED\",\"SERVICE_NAME\",\"TABLE_NAME\",\"FAMILY\",\"QUALIFIER\",\"OPERATION_TEXT\",\"DATABASE_NAME\",\"OBJECT_TYPE\",\"IMPERSONATOR\",\"RESOURCE_PATH\"]}},{\"name\":\"compareType\",\"type\":{\"type\":\"enum\",\"name\":\"CompareType\",\"symbols\":[\"LT\",\"GT\",\"EQ\",\"EQ_WITH_OR\",\"NE\",\"LTE\",\"GTE\",\"LIKE\"]}},{\"name\":\"value\",\"type\":[\"long\",{\"type\":\"string\",\"avro.java.string\":\"String\"}]}]}}},{\"name\":\"offset\",\"type\":\"int\"},{\"name\":\"limit\",\"type\":\"int\"},{\"name\":\"orderBy\",\"type\":[\"null\",{\"type\":\"record\",\"name\":\"QueryOrdering\",\"fields\":[{\"name\":\"ascending\",\"type\":\"boolean\"},{\"name\":\"attribute\",\"type\":\"Attribute\"}]}],\"default\":null}]}");
  /**
   * List order follows the array order on the wire; the schema doc describes the parts as being
   * combined with AND.
   */
  @Deprecated public java.util.List<com.wellerix.navigator.ipc.QueryPart> parts;
  /**
   * Primitive int; unset reads as 0.
   */
  @Deprecated public int offset;
  /**
   * Primitive int; unset reads as 0.
   */
  @Deprecated public int limit;
  /**
   * Null when no ordering is requested, which is also the schema default.
   */
  @Deprecated public com.wellerix.navigator.ipc.QueryOrdering orderBy;

  /**
   * Default constructor.
   */
  public QAERequest() {}

  public Schema getSchema() { return SCHEMA$; }
  // Used by DatumWriter.  Applications should not call.
  public Object get(int field$) {
    // Indexes follow field order in SCHEMA$: parts 0, offset 1, limit 2, orderBy 3.
    switch (field$) {
    case 0: return parts;
    case 1: return offset;
    case 2: return limit;
    case 3: return orderBy;
    default: throw new AvroRuntimeException("Bad index");
    }
  }
  // Used by DatumReader.  Applications should not call.
  @SuppressWarnings(value="unchecked")
  public void put(int field$, Object value$) {
    switch (field$) {
    // The list is stored as given, so later changes by its owner show up in this record.
    case 0: parts = (java.util.List<com.wellerix.navigator.ipc.QueryPart>)value$; break;
    // A null Integer throws NullPointerException on unboxing.
    case 1: offset = (Integer)value$; break;
    case 2: limit = (Integer)value$; break;
    case 3: orderBy = (com.wellerix.navigator.ipc.QueryOrdering)value$; break;
    default: throw new AvroRuntimeException("Bad index");
    }
  }

  /**
   * Gets the value of the 'parts' field.
   */
  public java.util.List<com.wellerix.navigator.ipc.QueryPart> getParts() {
    // Returns the stored list itself, so changes made through it affect this record.
    return parts;
  }

  /**
   * Sets the value of the 'parts' field.
   * @param value the value to set.
   */
  public void setParts(java.util.List<com.wellerix.navigator.ipc.QueryPart> value) {
    this.parts = value;
  }

  /**
   * Gets the value of the 'offset' field.
   */
  public Integer getOffset() {
    return offset;
  }

  /**
   * Sets the value of the 'offset' field.
   * @param value the value to set.
   */
  public void setOffset(Integer value) {
    // A null argument throws NullPointerException on unboxing.
    this.offset = value;
  }

  /**
   * Gets the value of the 'limit' field.
   */
  public Integer getLimit() {
    return limit;
  }

  /**
   * Sets the value of the 'limit' field.
   * @param value the value to set.
   */
  public void setLimit(Integer value) {
    // A null argument throws NullPointerException on unboxing.
    this.limit = value;
  }

  /**
   * Gets the value of the 'orderBy' field.
   */
  public com.wellerix.navigator.ipc.QueryOrdering getOrderBy() {
    return orderBy;
  }

  /**
   * Sets the value of the 'orderBy' field.
   * @param value the value to set.
   */
  public void setOrderBy(com.wellerix.navigator.ipc.QueryOrdering value) {
    this.orderBy = value;
  }

  /** Creates a new QAERequest RecordBuilder */
  public static Builder newBuilder() {
    return new Builder();
  }
  
  /** Creates a new QAERequest RecordBuilder by copying an existing Builder */
  public static Builder newBuilder(Builder other) {
    return new Builder(other);
  }
  
  /** Creates a new QAERequest RecordBuilder by copying an existing QAERequest instance */
  public static Builder newBuilder(QAERequest other) {
    return new Builder(other);
  }
  
  /**
   * RecordBuilder for QAERequest instances.
   */
  public static class Builder extends SpecificRecordBuilderBase<QAERequest>
    implements RecordBuilder<QAERequest> {

    private java.util.List<com.wellerix.navigator.ipc.QueryPart> parts;
    private int offset;
    private int limit;
    private com.wellerix.navigator.ipc.QueryOrdering orderBy;

    /** Creates a new Builder */
    private Builder() {
      super(QAERequest.SCHEMA$);
    }
    
    /** Creates a Builder by copying an existing Builder */
    private Builder(Builder other) {
      super(other);
      this.parts = (java.util.List<com.wellerix.navigator.ipc.QueryPart>) data().deepCopy(fields()[0].schema(), other.parts);
      this.offset = other.offset;
      this.limit = other.limit;
      this.orderBy = (com.wellerix.navigator.ipc.QueryOrdering) data().deepCopy(fields()[3].schema(), other.orderBy);
    }
    
    /** Creates a Builder by copying an existing QAERequest instance */
    private Builder(QAERequest other) {
            // Fields are deep-copied, so the builder does not share the source's parts list or
            // orderBy record.
            super(QAERequest.SCHEMA$);
      // A null parts list fails validation, leaving the flag unset, and build will then fail for
      // lack of a default.
      if (isValidValue(fields()[0], other.parts)) {
        this.parts = (java.util.List<com.wellerix.navigator.ipc.QueryPart>) data().deepCopy(fields()[0].schema(), other.parts);
        fieldSetFlags()[0] = true;
      }
      if (isValidValue(fields()[1], other.offset)) {
        this.offset = (Integer) data().deepCopy(fields()[1].schema(), other.offset);
        fieldSetFlags()[1] = true;
      }
      if (isValidValue(fields()[2], other.limit)) {
        this.limit = (Integer) data().deepCopy(fields()[2].schema(), other.limit);
        fieldSetFlags()[2] = true;
      }
      // orderBy is nullable, so a null passes validation and is copied as null with its flag set.
      if (isValidValue(fields()[3], other.orderBy)) {
        this.orderBy = (com.wellerix.navigator.ipc.QueryOrdering) data().deepCopy(fields()[3].schema(), other.orderBy);
        fieldSetFlags()[3] = true;
      }
    }

    /** Gets the value of the 'parts' field */
    public java.util.List<com.wellerix.navigator.ipc.QueryPart> getParts() {
      return parts;
    }
    
    /** Sets the value of the 'parts' field */
    public com.wellerix.navigator.ipc.QAERequest.Builder setParts(java.util.List<com.wellerix.navigator.ipc.QueryPart> value) {
      // A null list fails validation here because the array field is not nullable.
      validate(fields()[0], value);
      // The list is kept by reference, not copied.
      this.parts = value;
      fieldSetFlags()[0] = true;
      return this; 
    }
    
    /** Checks whether the 'parts' field has been set */
    public boolean hasParts() {
      return fieldSetFlags()[0];
    }
    
    /** Clears the value of the 'parts' field */
    public com.wellerix.navigator.ipc.QAERequest.Builder clearParts() {
      parts = null;
      fieldSetFlags()[0] = false;
      return this;
    }

    /** Gets the value of the 'offset' field */
    public Integer getOffset() {
      return offset;
    }
    
    /** Sets the value of the 'offset' field */
    public com.wellerix.navigator.ipc.QAERequest.Builder setOffset(int value) {
      validate(fields()[1], value);
      this.offset = value;
      fieldSetFlags()[1] = true;
      return this; 
    }
    
    /** Checks whether the 'offset' field has been set */
    public boolean hasOffset() {
      return fieldSetFlags()[1];
    }
    
    /** Clears the value of the 'offset' field */
    public com.wellerix.navigator.ipc.QAERequest.Builder clearOffset() {
      // Without a default for offset, build fails after this until setOffset is called again.
      fieldSetFlags()[1] = false;
      return this;
    }

    /** Gets the value of the 'limit' field */
    public Integer getLimit() {
      return limit;
    }
    
    /** Sets the value of the 'limit' field */
    public com.wellerix.navigator.ipc.QAERequest.Builder setLimit(int value) {
      validate(fields()[2], value);
      this.limit = value;
      fieldSetFlags()[2] = true;
      return this; 
    }
    
    /** Checks whether the 'limit' field has been set */
    public boolean hasLimit() {
      return fieldSetFlags()[2];
    }
    
    /** Clears the value of the 'limit' field */
    public com.wellerix.navigator.ipc.QAERequest.Builder clearLimit() {
      // Without a default for limit, build fails after this until setLimit is called again.
      fieldSetFlags()[2] = false;
      return this;
    }

    /** Gets the value of the 'orderBy' field */
    public com.wellerix.navigator.ipc.QueryOrdering getOrderBy() {
      return orderBy;
    }
    
    /** Sets the value of the 'orderBy' field */
    public com.wellerix.navigator.ipc.QAERequest.Builder setOrderBy(com.wellerix.navigator.ipc.QueryOrdering value) {
      validate(fields()[3], value);
      this.orderBy = value;
      fieldSetFlags()[3] = true;
      return this; 
    }
    
    /** Checks whether the 'orderBy' field has been set */
    public boolean hasOrderBy() {
      return fieldSetFlags()[3];
    }
    
    /** Clears the value of the 'orderBy' field */
    public com.wellerix.navigator.ipc.QAERequest.Builder clearOrderBy() {
      orderBy = null;
      fieldSetFlags()[3] = false;
      return this;
    }

    /**
     * parts, offset and limit must each be set, because they have no schema default; only orderBy
     * may be left unset, and it falls back to null.
     */
    @Override
    public QAERequest build() {
      try {
        QAERequest record = new QAERequest();
        record.parts = fieldSetFlags()[0] ? this.parts : (java.util.List<com.wellerix.navigator.ipc.QueryPart>) defaultValue(fields()[0]);
        // With the flag unset, the default lookup throws and the catch below reports it as
        // AvroRuntimeException.
        record.offset = fieldSetFlags()[1] ? this.offset : (Integer) defaultValue(fields()[1]);
        record.limit = fieldSetFlags()[2] ? this.limit : (Integer) defaultValue(fields()[2]);
        // An unset orderBy resolves to the schema default of null.
        record.orderBy = fieldSetFlags()[3] ? this.orderBy : (com.wellerix.navigator.ipc.QueryOrdering) defaultValue(fields()[3]);
        return record;
      } catch (Exception e) {
        throw new AvroRuntimeException(e);
      }
    }
  }
}
