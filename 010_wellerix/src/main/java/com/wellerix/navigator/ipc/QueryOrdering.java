/*
 * Holds one sort key for a query as an Avro specific record: a direction flag and the attribute to
 * sort by, as described by SCHEMA$. Avro serialization reaches the fields by position through get
 * and put, while other code uses the accessors or the nested Builder. The Builder records which
 * fields were set in fieldSetFlags, and build uses those values or else the schema default.
 * Positions 0 and 1 must keep the same order in get, put, the Builder and the schema.
 */
package com.wellerix.navigator.ipc;

import com.wellerix.navigator.shaded.avro.AvroRuntimeException;
import com.wellerix.navigator.shaded.avro.Schema;
import com.wellerix.navigator.shaded.avro.data.RecordBuilder;
import com.wellerix.navigator.shaded.avro.specific.SpecificRecord;
import com.wellerix.navigator.shaded.avro.specific.SpecificRecordBase;
import com.wellerix.navigator.shaded.avro.specific.SpecificRecordBuilderBase;

@SuppressWarnings("all")
public class QueryOrdering extends SpecificRecordBase implements SpecificRecord {
  /**
   * Parsed once when the class loads; declares ascending as a boolean and then attribute as an
   * enum of 16 symbols, with no default for either field.
   */
  public static final Schema SCHEMA$ = new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"QueryOrdering\",\"namespace\":\"com.wellerix.navigator.ipc\",\"fields\":[{\"name\":\"ascending\",\"type\":\"boolean\"},{\"name\":\"attribute\",\"type\":{\"type\":\"enum\",\"name\":\"Attribute\",\"symbols\":[\"EVENT_TIME\",\"USERNAME\",\"SOURCE\",\"DESTINATION\",\"OPERATION\",\"IP_ADDRESS\",\"ALLOWED\",\"SERVICE_NAME\",\"TABLE_NAME\",\"FAMILY\",\"QUALIFIER\",\"OPERATION_TEXT\",\"DATABASE_NAME\",\"OBJECT_TYPE\",\"IMPERSONATOR\",\"RESOURCE_PATH\"]}}]}");
  @Deprecated public boolean ascending;
  @Deprecated public com.wellerix.navigator.ipc.Attribute attribute;

  @Override
  public Schema getSchema() { return SCHEMA$; }
  
  @Override
  public Object get(final int field$) {
    // Position 0 is ascending and 1 is attribute, matching the schema field order; any other
    // index, including a negative one, throws.
    switch (field$) {
      case 0: return this.ascending;
      case 1: return this.attribute;
      default: throw new AvroRuntimeException("Bad index");
    }
  }
  
  @Override
  public void put(final int field$, final Object value$) {
    // The casts expect a value of the field's own type, so a wrong type fails with
    // ClassCastException, and a null at position 0 fails when the Boolean is unboxed.
    switch (field$) {
      case 0:
        this.ascending = (Boolean) value$;
        break;
      case 1:
        this.attribute = (com.wellerix.navigator.ipc.Attribute) value$;
        break;
      default: throw new AvroRuntimeException("Bad index");
    }
  }
  
  
  public Boolean getAscending() { return ascending; }
  /**
   * The argument is unboxed into the primitive field, so it must not be null.
   */
  public void setAscending(Boolean value) { this.ascending = value; }
  
  public com.wellerix.navigator.ipc.Attribute getAttribute() { return attribute; }
  public void setAttribute(com.wellerix.navigator.ipc.Attribute value) { this.attribute = value; }
  
  /** Creates a new QueryOrdering RecordBuilder */
  public static QueryOrdering.Builder newBuilder() {
    return new QueryOrdering.Builder();
  }
  
  /** Creates a new QueryOrdering RecordBuilder by copying an existing Builder */
  public static QueryOrdering.Builder newBuilder(QueryOrdering.Builder other) {
    return new QueryOrdering.Builder(other);
  }
  
  /** Creates a new QueryOrdering RecordBuilder by copying an existing QueryOrdering instance */
  public static QueryOrdering.Builder newBuilder(QueryOrdering other) {
    return new QueryOrdering.Builder(other);
  }
  
  /**
   * RecordBuilder for QueryOrdering instances.
   */
  public static class Builder extends SpecificRecordBuilderBase<QueryOrdering>
    implements RecordBuilder<QueryOrdering> {

    /**
     * These values count in build only while their matching flag in fieldSetFlags is true.
     */
    private boolean ascending;
    private com.wellerix.navigator.ipc.Attribute attribute;

    /** Creates a new Builder */
    private Builder() {
      super(com.wellerix.navigator.ipc.QueryOrdering.SCHEMA$);
    }
    
    /** Creates a Builder by copying an existing Builder */
    private Builder(QueryOrdering.Builder other) {
      super(other);
      // The boolean value is autoboxed and so never null, which makes this check pass; for
      // attribute below, a null fails the check because the enum admits no null, and that field
      // stays unset.
      if (isValidValue(fields()[0], other.ascending)) {
        this.ascending = data().deepCopy(fields()[0].schema(), other.ascending);
        fieldSetFlags()[0] = true;
      }
      if (isValidValue(fields()[1], other.attribute)) {
        this.attribute = data().deepCopy(fields()[1].schema(), other.attribute);
        fieldSetFlags()[1] = true;
      }
    }
    
    /** Creates a Builder by copying an existing QueryOrdering instance */
    private Builder(QueryOrdering other) {
            // Starts from fresh schema state, so every flag begins false and only the checks below
            // set them.
            super(com.wellerix.navigator.ipc.QueryOrdering.SCHEMA$);
      if (isValidValue(fields()[0], other.ascending)) {
        this.ascending = data().deepCopy(fields()[0].schema(), other.ascending);
        fieldSetFlags()[0] = true;
      }
      if (isValidValue(fields()[1], other.attribute)) {
        this.attribute = data().deepCopy(fields()[1].schema(), other.attribute);
        fieldSetFlags()[1] = true;
      }
    }

    /** Gets the value of the 'ascending' field */
    public Boolean getAscending() {
      return ascending;
    }
    
    /** Sets the value of the 'ascending' field */
    public QueryOrdering.Builder setAscending(boolean value) {
      // The value is checked against the field schema before it is stored; setting the flag then
      // makes build use it instead of the default.
      validate(fields()[0], value);
      this.ascending = value;
      fieldSetFlags()[0] = true;
      return this; 
    }
    
    /** Checks whether the 'ascending' field has been set */
    public boolean hasAscending() {
      return fieldSetFlags()[0];
    }
    
    /** Clears the value of the 'ascending' field */
    public QueryOrdering.Builder clearAscending() {
      // Only the flag is reset; the old value stays in the primitive field, but build ignores it
      // while the flag is false.
      fieldSetFlags()[0] = false;
      return this;
    }

    /** Gets the value of the 'attribute' field */
    public com.wellerix.navigator.ipc.Attribute getAttribute() {
      return attribute;
    }
    
    /** Sets the value of the 'attribute' field */
    public QueryOrdering.Builder setAttribute(com.wellerix.navigator.ipc.Attribute value) {
      validate(fields()[1], value);
      this.attribute = value;
      fieldSetFlags()[1] = true;
      return this; 
    }
    
    /** Checks whether the 'attribute' field has been set */
    public boolean hasAttribute() {
      return fieldSetFlags()[1];
    }
    
    /** Clears the value of the 'attribute' field */
    public QueryOrdering.Builder clearAttribute() {
      attribute = null;
      fieldSetFlags()[1] = false;
      return this;
    }
    
    @Override
    public QueryOrdering build() {
      try {
        QueryOrdering record = new QueryOrdering();
        // A set flag picks the builder value and an unset one asks for the schema default, which
        // SCHEMA$ does not declare, so any failure there is wrapped in AvroRuntimeException.
        record.ascending = fieldSetFlags()[0] ? this.ascending : (Boolean) defaultValue(fields()[0]);
        record.attribute = fieldSetFlags()[1] ? this.attribute : (com.wellerix.navigator.ipc.Attribute) defaultValue(fields()[1]);
        return record;
      } catch (Exception e) {
        throw new AvroRuntimeException(e);
      }
    }
  }
}
