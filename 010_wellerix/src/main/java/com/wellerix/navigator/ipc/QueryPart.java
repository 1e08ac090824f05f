/*
 * Holds one query condition as an Avro specific record: an attribute, a comparison operator and a
 * value that is either a long or a string. Avro reads and writes the three fields by position
 * through get and put, while other code uses the accessors or the nested Builder. The Builder
 * keeps its own copies plus a flag per field; build takes each flagged value and falls back to the
 * schema default for the others. Positions 0 to 2 must stay in the same order in get, put, the
 * Builder and SCHEMA$.
 */
package com.wellerix.navigator.ipc;

import com.wellerix.navigator.shaded.avro.AvroRuntimeException;
import com.wellerix.navigator.shaded.avro.Schema;
import com.wellerix.navigator.shaded.avro.data.RecordBuilder;
import com.wellerix.navigator.shaded.avro.specific.SpecificRecord;
import com.wellerix.navigator.shaded.avro.specific.SpecificRecordBase;
import com.wellerix.navigator.shaded.avro.specific.SpecificRecordBuilderBase;

@SuppressWarnings("all")
public class QueryPart extends SpecificRecordBase implements SpecificRecord {
  /**
   * The value field is a union of long and string, and the avro.java.string property makes Avro
   * produce string branches as java.lang.String rather than its own Utf8 type; neither enum field
   * nor the union has a default.
   */
  public static final Schema SCHEMA$ = new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"QueryPart\",\"namespace\":\"com.wellerix.navigator.ipc\",\"fields\":[{\"name\":\"attribute\",\"type\":{\"type\":\"enum\",\"name\":\"Attribute\",\"symbols\":[\"EVENT_TIME\",\"USERNAME\",\"SOURCE\",\"DESTINATION\",\"OPERATION\",\"IP_ADDRESS\",\"ALLOWED\",\"SERVICE_NAME\",\"TABLE_NAME\",\"FAMILY\",\"QUALIFIER\",\"OPERATION_TEXT\",\"DATABASE_NAME\",\"OBJECT_TYPE\",\"IMPERSONATOR\",\"RESOURCE_PATH\"]}},{\"name\":\"compareType\",\"type\":{\"type\":\"enum\",\"name\":\"CompareType\",\"symbols\":[\"LT\",\"GT\",\"EQ\",\"EQ_WITH_OR\",\"NE\",\"LTE\",\"GTE\",\"LIKE\"]}},{\"name\":\"value\",\"type\":[\"long\",{\"type\":\"string\",\"avro.java.string\":\"String\"}]}]}");
  @Deprecated public com.wellerix.navigator.ipc.Attribute attribute;
  @Deprecated public com.wellerix.navigator.ipc.CompareType compareType;
  /**
   * Typed as Object because the union has two branches, so a reader must check for Long or String
   * before use.
   */
  @Deprecated public java.lang.Object value;

  @Override
  public Schema getSchema() { return SCHEMA$; }
  
  @Override
  public Object get(final int field$) {
    // Index 0 is attribute, 1 is compareType and 2 is value, in schema order; any other index
    // throws.
    switch (field$) {
      case 0: return this.attribute;
      case 1: return this.compareType;
      case 2: return this.value;
      default: throw new AvroRuntimeException("Bad index");
    }
  }
  
  @Override
  public void put(final int field$, final Object value$) {
    // The enum positions cast and fail with ClassCastException on a wrong type, but position 2
    // accepts any object here, so keeping value a Long or String is up to the caller.
    switch (field$) {
      case 0:
        this.attribute = (com.wellerix.navigator.ipc.Attribute) value$;
        break;
      case 1:
        this.compareType = (com.wellerix.navigator.ipc.CompareType) value$;
        break;
      case 2:
        this.value = (java.lang.Object) value$;
        break;
      default: throw new AvroRuntimeException("Bad index");
    }
  }
  
  
  public com.wellerix.navigator.ipc.Attribute getAttribute() { return attribute; }
  public void setAttribute(com.wellerix.navigator.ipc.Attribute value) { this.attribute = value; }
  
  public com.wellerix.navigator.ipc.CompareType getCompareType() { return compareType; }
  public void setCompareType(com.wellerix.navigator.ipc.CompareType value) { this.compareType = value; }
  
  public java.lang.Object getValue() { return value; }
  /**
   * No check is made here, so an object of another type is only rejected later, when the record is
   * written against the union.
   */
  public void setValue(java.lang.Object value) { this.value = value; }
  
  /** Creates a new QueryPart RecordBuilder */
  public static QueryPart.Builder newBuilder() {
    return new QueryPart.Builder();
  }
  
  /** Creates a new QueryPart RecordBuilder by copying an existing Builder */
  public static QueryPart.Builder newBuilder(QueryPart.Builder other) {
    return new QueryPart.Builder(other);
  }
  
  /** Creates a new QueryPart RecordBuilder by copying an existing QueryPart instance */
  public static QueryPart.Builder newBuilder(QueryPart other) {
    return new QueryPart.Builder(other);
  }
  
  /**
   * RecordBuilder for QueryPart instances.
   */
  public static class Builder extends SpecificRecordBuilderBase<QueryPart>
    implements RecordBuilder<QueryPart> {

    /**
     * Builder-side copies of the three fields; each is used by build only while its flag in
     * fieldSetFlags is true.
     */
    private com.wellerix.navigator.ipc.Attribute attribute;
    private com.wellerix.navigator.ipc.CompareType compareType;
    private java.lang.Object value;

    /** Creates a new Builder */
    private Builder() {
      super(com.wellerix.navigator.ipc.QueryPart.SCHEMA$);
    }
    
    /** Creates a Builder by copying an existing Builder */
    private Builder(QueryPart.Builder other) {
      // The base constructor takes over the schema state of other; each field below is then copied
      // only if it is valid for its schema, and its flag is set.
      super(other);
      // A null attribute or compareType fails this check because the enums admit no null, and
      // neither does the long-or-string union, so a null field is skipped and stays unset.
      if (isValidValue(fields()[0], other.attribute)) {
        this.attribute = data().deepCopy(fields()[0].schema(), other.attribute);
        fieldSetFlags()[0] = true;
      }
      if (isValidValue(fields()[1], other.compareType)) {
        this.compareType = data().deepCopy(fields()[1].schema(), other.compareType);
        fieldSetFlags()[1] = true;
      }
      if (isValidValue(fields()[2], other.value)) {
        // deepCopy uses the union schema, so it copies whichever branch the value holds, a Long or
        // a String.
        this.value = data().deepCopy(fields()[2].schema(), other.value);
        fieldSetFlags()[2] = true;
      }
    }
    
    /** Creates a Builder by copying an existing QueryPart instance */
    private Builder(QueryPart other) {
            // Fresh schema state means every flag starts false, so a field of other that is null
            // ends up unset rather than null.
            super(com.wellerix.navigator.ipc.QueryPart.SCHEMA$);
      if (isValidValue(fields()[0], other.attribute)) {
        this.attribute = data().deepCopy(fields()[0].schema(), other.attribute);
        fieldSetFlags()[0] = true;
      }
      if (isValidValue(fields()[1], other.compareType)) {
        this.compareType = data().deepCopy(fields()[1].schema(), other.compareType);
        fieldSetFlags()[1] = true;
      }
      if (isValidValue(fields()[2], other.value)) {
        this.value = data().deepCopy(fields()[2].schema(), other.value);
        fieldSetFlags()[2] = true;
      }
    }

    /** Gets the value of the 'attribute' field */
    public com.wellerix.navigator.ipc.Attribute getAttribute() {
      return attribute;
    }
    
    /** Sets the value of the 'attribute' field */
    public QueryPart.Builder setAttribute(com.wellerix.navigator.ipc.Attribute value) {
      validate(fields()[0], value);
      this.attribute = value;
      fieldSetFlags()[0] = true;
      return this; 
    }
    
    /** Checks whether the 'attribute' field has been set */
    public boolean hasAttribute() {
      return fieldSetFlags()[0];
    }
    
    /** Clears the value of the 'attribute' field */
    public QueryPart.Builder clearAttribute() {
      attribute = null;
      fieldSetFlags()[0] = false;
      return this;
    }

    /** Gets the value of the 'compareType' field */
    public com.wellerix.navigator.ipc.CompareType getCompareType() {
      return compareType;
    }
    
    /** Sets the value of the 'compareType' field */
    public QueryPart.Builder setCompareType(com.wellerix.navigator.ipc.CompareType value) {
      validate(fields()[1], value);
      this.compareType = value;
      fieldSetFlags()[1] = true;
      return this; 
    }
    
    /** Checks whether the 'compareType' field has been set */
    public boolean hasCompareType() {
      return fieldSetFlags()[1];
    }
    
    /** Clears the value of the 'compareType' field */
    public QueryPart.Builder clearCompareType() {
      compareType = null;
      fieldSetFlags()[1] = false;
      return this;
    }

    /** Gets the value of the 'value' field */
    public java.lang.Object getValue() {
      return value;
    }
    
    /** Sets the value of the 'value' field */
    public QueryPart.Builder setValue(java.lang.Object value) {
      // The value is checked against the long-or-string union before it is stored; for example
      // setValue(1000L) and setValue("x") both match a branch, and the flag then makes build use
      // the value.
      validate(fields()[2], value);
      this.value = value;
      fieldSetFlags()[2] = true;
      return this; 
    }
    
    /** Checks whether the 'value' field has been set */
    public boolean hasValue() {
      return fieldSetFlags()[2];
    }
    
    /** Clears the value of the 'value' field */
    public QueryPart.Builder clearValue() {
      // Clearing nulls the stored value as well as the flag, so getValue returns null until the
      // field is set again.
      value = null;
      fieldSetFlags()[2] = false;
      return this;
    }
    
    @Override
    public QueryPart build() {
      try {
        QueryPart record = new QueryPart();
        // For example, setAttribute(Attribute.EVENT_TIME), setCompareType(CompareType.GT) and
        // setValue(1000L) set all three flags, so the record takes all three values; an unset
        // field asks the schema for a default that it does not declare.
        record.attribute = fieldSetFlags()[0] ? this.attribute : (com.wellerix.navigator.ipc.Attribute) defaultValue(fields()[0]);
        record.compareType = fieldSetFlags()[1] ? this.compareType : (com.wellerix.navigator.ipc.CompareType) defaultValue(fields()[1]);
        record.value = fieldSetFlags()[2] ? this.value : (java.lang.Object) defaultValue(fields()[2]);
        return record;
      } catch (Exception e) {
        // Any failure while building, including one from defaultValue, reaches the caller as an
        // unchecked AvroRuntimeException.
        throw new AvroRuntimeException(e);
      }
    }
  }
}
