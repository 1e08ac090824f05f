package com.wellerix.navigator.ipc;

import com.wellerix.navigator.shaded.avro.AvroRuntimeException;
import com.wellerix.navigator.shaded.avro.Schema;
import com.wellerix.navigator.shaded.avro.data.RecordBuilder;
import com.wellerix.navigator.shaded.avro.specific.SpecificRecord;
import com.wellerix.navigator.shaded.avro.specific.SpecificRecordBase;
import com.wellerix.navigator.shaded.avro.specific.SpecificRecordBuilderBase;

/**
 * Avro schema for HDFS audit events.
 */
@SuppressWarnings("all")
public class AvroHdfsAuditEvent  extends SpecificRecordBase implements SpecificRecord {
  /**
   * Field order in this schema fixes the indexes used by get, put, the Builder flags and build; a
   * field added anywhere but the end shifts all of them together. Only impersonator and
   * delegationTokenId carry a null default, so they are the only fields a reader can fill in when
   * the writer's schema lacks them.
   */
  public static final Schema SCHEMA$ = new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"AvroHdfsAuditEvent\",\"namespace\":\"com.wellerix.navigator.ipc\",\"fields\":[{\"name\":\"allowed\",\"type\":\"boolean\"},{\"name\":\"serviceName\",\"type\":{\"type\":\"string\",\"avro.java.string\":\"String\"}},{\"name\":\"username\",\"type\":{\"type\":\"string\",\"avro.java.string\":\"String\"}},{\"name\":\"src\",\"type\":{\"type\":\"string\",\"avro.java.string\":\"String\"}},{\"name\":\"eventTime\",\"type\":\"long\"},{\"name\":\"ipAddress\",\"type\":[{\"type\":\"string\",\"avro.java.string\":\"String\"},\"null\"]},{\"name\":\"operation\",\"type\":[{\"type\":\"string\",\"avro.java.string\":\"String\"},\"null\"]},{\"name\":\"dest\",\"type\":[{\"type\":\"string\",\"avro.java.string\":\"String\"},\"null\"]},{\"name\":\"permissions\",\"type\":[{\"type\":\"string\",\"avro.java.string\":\"String\"},\"null\"]},{\"name\":\"impersonator\",\"type\":[\"null\",{\"type\":\"string\",\"avro.java.string\":\"String\"}],\"default\":null},{\"name\":\"delegationTokenId\",\"type\":[\"null\",{\"type\":\"string\",\"avro.java.string\":\"String\"}],\"default\":null}]}");
  /**
   * Primitive boolean, so a record from the no-arg constructor holds false here, never null.
   */
  @Deprecated public boolean allowed;
  @Deprecated public String serviceName;
  @Deprecated public String username;
  @Deprecated public String src;
  /**
   * Primitive long; an unset value reads as 0 rather than null.
   */
  @Deprecated public long eventTime;
  /**
   * The union lists string before null and gives no default, so a reader must find this field in
   * the writer's data.
   */
  @Deprecated public String ipAddress;
  @Deprecated public String operation;
  @Deprecated public String dest;
  @Deprecated public String permissions;
  /**
   * The union lists null first, which is what lets its default be null.
   */
  @Deprecated public String impersonator;
  @Deprecated public String delegationTokenId;

  /**
   * Default constructor.
   */
  public AvroHdfsAuditEvent() {}

  public Schema getSchema() { return SCHEMA$; }
  // Used by DatumWriter.  Applications should not call.
  public Object get(int field$) {
    // Each case number is the field's position in SCHEMA$; primitive fields come back boxed.
    switch (field$) {
    case 0: return allowed;
    case 1: return serviceName;
    case 2: return username;
    case 3: return src;
    case 4: return eventTime;
    case 5: return ipAddress;
    case 6: return operation;
    case 7: return dest;
    case 8: return permissions;
    case 9: return impersonator;
    case 10: return delegationTokenId;
    // Any index outside 0 to 10 fails here rather than returning null.
    default: throw new AvroRuntimeException("Bad index");
    }
  }
  // Used by DatumReader.  Applications should not call.
  @SuppressWarnings(value="unchecked")
  public void put(int field$, Object value$) {
    // The casts assume the reader passes values matching the schema types; a wrong type throws
    // ClassCastException.
    switch (field$) {
    // Passing null here throws NullPointerException when the Boolean unboxes into the primitive
    // field.
    case 0: allowed = (Boolean)value$; break;
    case 1: serviceName = (String)value$; break;
    case 2: username = (String)value$; break;
    case 3: src = (String)value$; break;
    // As with allowed, a null Long fails on unboxing.
    case 4: eventTime = (Long)value$; break;
    case 5: ipAddress = (String)value$; break;
    case 6: operation = (String)value$; break;
    case 7: dest = (String)value$; break;
    case 8: permissions = (String)value$; break;
    case 9: impersonator = (String)value$; break;
    case 10: delegationTokenId = (String)value$; break;
    default: throw new AvroRuntimeException("Bad index");
    }
  }

  /**
   * Gets the value of the 'allowed' field.
   */
  public Boolean getAllowed() {
    // Always non-null, since the value is boxed from the primitive field.
    return allowed;
  }

  /**
   * Sets the value of the 'allowed' field.
   * @param value the value to set.
   */
  public void setAllowed(Boolean value) {
    // A null argument throws NullPointerException on unboxing.
    this.allowed = value;
  }

  /**
   * Gets the value of the 'serviceName' field.
   */
  public String getServiceName() {
    return serviceName;
  }

  /**
   * Sets the value of the 'serviceName' field.
   * @param value the value to set.
   */
  public void setServiceName(String value) {
    this.serviceName = value;
  }

  /**
   * Gets the value of the 'username' field.
   */
  public String getUsername() {
    return username;
  }

  /**
   * Sets the value of the 'username' field.
   * @param value the value to set.
   */
  public void setUsername(String value) {
    this.username = value;
  }

  /**
   * Gets the value of the 'src' field.
   */
  public String getSrc() {
    return src;
  }

  /**
   * Sets the value of the 'src' field.
   * @param value the value to set.
   */
  public void setSrc(String value) {
    this.src = value;
  }

  /**
   * Gets the value of the 'eventTime' field.
   */
  public Long getEventTime() {
    return eventTime;
  }

  /**
   * Sets the value of the 'eventTime' field.
   * @param value the value to set.
   */
  public void setEventTime(Long value) {
    // A null argument throws NullPointerException on unboxing.
    this.eventTime = value;
  }

  /**
   * Gets the value of the 'ipAddress' field.
   */
  public String getIpAddress() {
    return ipAddress;
  }

  /**
   * Sets the value of the 'ipAddress' field.
   * @param value the value to set.
   */
  public void setIpAddress(String value) {
    this.ipAddress = value;
  }

  /**
   * Gets the value of the 'operation' field.
   */
  public String getOperation() {
    return operation;
  }

  /**
   * Sets the value of the 'operation' field.
   * @param value the value to set.
   */
  public void setOperation(String value) {
    this.operation = value;
  }

  /**
   * Gets the value of the 'dest' field.
   */
  public String getDest() {
    return dest;
  }

  /**
   * Sets the value of the 'dest' field.
   * @param value the value to set.
   */
  public void setDest(String value) {
    this.dest = value;
  }

  /**
   * Gets the value of the 'permissions' field.
   */
  public String getPermissions() {
    return permissions;
  }

  /**
   * Sets the value of the 'permissions' field.
   * @param value the value to set.
   */
  public void setPermissions(String value) {
    this.permissions = value;
  }

  /**
   * Gets the value of the 'impersonator' field.
   */
  public String getImpersonator() {
    return impersonator;
  }

  /**
   * Sets the value of the 'impersonator' field.
   * @param value the value to set.
   */
  public void setImpersonator(String value) {
    this.impersonator = value;
  }

  /**
   * Gets the value of the 'delegationTokenId' field.
   */
  public String getDelegationTokenId() {
    return delegationTokenId;
  }

  /**
   * Sets the value of the 'delegationTokenId' field.
   * @param value the value to set.
   */
  public void setDelegationTokenId(String value) {
    this.delegationTokenId = value;
  }

  /** Creates a new AvroHdfsAuditEvent RecordBuilder */
  public static Builder newBuilder() {
    return new Builder();
  }
  
  /** Creates a new AvroHdfsAuditEvent RecordBuilder by copying an existing Builder */
  public static Builder newBuilder(Builder other) {
    return new Builder(other);
  }
  
  /** Creates a new AvroHdfsAuditEvent RecordBuilder by copying an existing AvroHdfsAuditEvent instance */
  public static Builder newBuilder(AvroHdfsAuditEvent other) {
    return new Builder(other);
  }
  
  /**
   * RecordBuilder for AvroHdfsAuditEvent instances.
   */
  public static class Builder extends SpecificRecordBuilderBase<AvroHdfsAuditEvent>
    implements RecordBuilder<AvroHdfsAuditEvent> {

    /**
     * Each field below pairs with a flag in fieldSetFlags() at the same schema index; build reads
     * the field only when that flag is set.
     */
    private boolean allowed;
    private String serviceName;
    private String username;
    private String src;
    private long eventTime;
    private String ipAddress;
    private String operation;
    private String dest;
    private String permissions;
    private String impersonator;
    private String delegationTokenId;

    /** Creates a new Builder */
    private Builder() {
      super(AvroHdfsAuditEvent.SCHEMA$);
    }
    
    /** Creates a Builder by copying an existing Builder */
    private Builder(Builder other) {
      super(other);
      this.allowed = other.allowed;
      this.serviceName = other.serviceName;
      this.username = other.username;
      this.src = other.src;
      this.eventTime = other.eventTime;
      this.ipAddress = other.ipAddress;
      this.operation = other.operation;
      this.dest = other.dest;
      this.permissions = other.permissions;
      this.impersonator = other.impersonator;
      this.delegationTokenId = other.delegationTokenId;
    }
    
    /** Creates a Builder by copying an existing AvroHdfsAuditEvent instance */
    private Builder(AvroHdfsAuditEvent other) {
            // The fields are copied one by one, each only if it passes validation against its
            // schema, so an invalid field stays unset and build later falls back to the schema
            // default.
            super(AvroHdfsAuditEvent.SCHEMA$);
      // A primitive field always passes this check, since it can never be null.
      if (isValidValue(fields()[0], other.allowed)) {
        this.allowed = (Boolean) data().deepCopy(fields()[0].schema(), other.allowed);
        fieldSetFlags()[0] = true;
      }
      // A null here fails validation for a non-null string field, so the flag stays false.
      if (isValidValue(fields()[1], other.serviceName)) {
        this.serviceName = (String) data().deepCopy(fields()[1].schema(), other.serviceName);
        fieldSetFlags()[1] = true;
      }
      if (isValidValue(fields()[2], other.username)) {
        this.username = (String) data().deepCopy(fields()[2].schema(), other.username);
        fieldSetFlags()[2] = true;
      }
      if (isValidValue(fields()[3], other.src)) {
        this.src = (String) data().deepCopy(fields()[3].schema(), other.src);
        fieldSetFlags()[3] = true;
      }
      if (isValidValue(fields()[4], other.eventTime)) {
        this.eventTime = (Long) data().deepCopy(fields()[4].schema(), other.eventTime);
        fieldSetFlags()[4] = true;
      }
      if (isValidValue(fields()[5], other.ipAddress)) {
        this.ipAddress = (String) data().deepCopy(fields()[5].schema(), other.ipAddress);
        fieldSetFlags()[5] = true;
      }
      if (isValidValue(fields()[6], other.operation)) {
        this.operation = (String) data().deepCopy(fields()[6].schema(), other.operation);
        fieldSetFlags()[6] = true;
      }
      if (isValidValue(fields()[7], other.dest)) {
        this.dest = (String) data().deepCopy(fields()[7].schema(), other.dest);
        fieldSetFlags()[7] = true;
      }
      if (isValidValue(fields()[8], other.permissions)) {
        this.permissions = (String) data().deepCopy(fields()[8].schema(), other.permissions);
        fieldSetFlags()[8] = true;
      }
      // This nullable field passes validation even when null, so its flag is set and build copies
      // the null instead of the default.
      if (isValidValue(fields()[9], other.impersonator)) {
        this.impersonator = (String) data().deepCopy(fields()[9].schema(), other.impersonator);
        fieldSetFlags()[9] = true;
      }
      if (isValidValue(fields()[10], other.delegationTokenId)) {
        this.delegationTokenId = (String) data().deepCopy(fields()[10].schema(), other.delegationTokenId);
        fieldSetFlags()[10] = true;
      }
    }

    /** Gets the value of the 'allowed' field */
    public Boolean getAllowed() {
      return allowed;
    }
    
    /** Sets the value of the 'allowed' field */
    public com.wellerix.navigator.ipc.AvroHdfsAuditEvent.Builder setAllowed(boolean value) {
      // Validation runs before the assignment, so a rejected value leaves both the field and its
      // flag unchanged.
      validate(fields()[0], value);
      this.allowed = value;
      fieldSetFlags()[0] = true;
      return this; 
    }
    
    /** Checks whether the 'allowed' field has been set */
    public boolean hasAllowed() {
      return fieldSetFlags()[0];
    }
    
    /** Clears the value of the 'allowed' field */
    public com.wellerix.navigator.ipc.AvroHdfsAuditEvent.Builder clearAllowed() {
      // Only the flag is reset; the old value remains in the field but build ignores it.
      fieldSetFlags()[0] = false;
      return this;
    }

    /** Gets the value of the 'serviceName' field */
    public String getServiceName() {
      return serviceName;
    }
    
    /** Sets the value of the 'serviceName' field */
    public com.wellerix.navigator.ipc.AvroHdfsAuditEvent.Builder setServiceName(String value) {
      validate(fields()[1], value);
      this.serviceName = value;
      fieldSetFlags()[1] = true;
      return this; 
    }
    
    /** Checks whether the 'serviceName' field has been set */
    public boolean hasServiceName() {
      return fieldSetFlags()[1];
    }
    
    /** Clears the value of the 'serviceName' field */
    public com.wellerix.navigator.ipc.AvroHdfsAuditEvent.Builder clearServiceName() {
      // Reference fields are also nulled so the builder stops holding on to the cleared value.
      serviceName = null;
      fieldSetFlags()[1] = false;
      return this;
    }

    /** Gets the value of the 'username' field */
    public String getUsername() {
      return username;
    }
    
    /** Sets the value of the 'username' field */
    public com.wellerix.navigator.ipc.AvroHdfsAuditEvent.Builder setUsername(String value) {
      validate(fields()[2], value);
      this.username = value;
      fieldSetFlags()[2] = true;
      return this; 
    }
    
    /** Checks whether the 'username' field has been set */
    public boolean hasUsername() {
      return fieldSetFlags()[2];
    }
    
    /** Clears the value of the 'username' field */
    public com.wellerix.navigator.ipc.AvroHdfsAuditEvent.Builder clearUsername() {
      username = null;
      fieldSetFlags()[2] = false;
      return this;
    }

    /** Gets the value of the 'src' field */
    public String getSrc() {
      return src;
    }
    
    /** Sets the value of the 'src' field */
    public com.wellerix.navigator.ipc.AvroHdfsAuditEvent.Builder setSrc(String value) {
      validate(fields()[3], value);
      this.src = value;
      fieldSetFlags()[3] = true;
      return this; 
    }
    
    /** Checks whether the 'src' field has been set */
    public boolean hasSrc() {
      return fieldSetFlags()[3];
    }
    
    /** Clears the value of the 'src' field */
    public com.wellerix.navigator.ipc.AvroHdfsAuditEvent.Builder clearSrc() {
      src = null;
      fieldSetFlags()[3] = false;
      return this;
    }

    /** Gets the value of the 'eventTime' field */
    public Long getEventTime() {
      return eventTime;
    }
    
    /** Sets the value of the 'eventTime' field */
    public com.wellerix.navigator.ipc.AvroHdfsAuditEvent.Builder setEventTime(long value) {
      validate(fields()[4], value);
      this.eventTime = value;
      fieldSetFlags()[4] = true;
      return this; 
    }
    
    /** Checks whether the 'eventTime' field has been set */
    public boolean hasEventTime() {
      return fieldSetFlags()[4];
    }
    
    /** Clears the value of the 'eventTime' field */
    public com.wellerix.navigator.ipc.AvroHdfsAuditEvent.Builder clearEventTime() {
      // Only the flag is reset; build then asks for the schema default, which this field does not
      // have.
      fieldSetFlags()[4] = false;
      return this;
    }

    /** Gets the value of the 'ipAddress' field */
    public String getIpAddress() {
      return ipAddress;
    }
    
    /** Sets the value of the 'ipAddress' field */
    public com.wellerix.navigator.ipc.AvroHdfsAuditEvent.Builder setIpAddress(String value) {
      validate(fields()[5], value);
      this.ipAddress = value;
      fieldSetFlags()[5] = true;
      return this; 
    }
    
    /** Checks whether the 'ipAddress' field has been set */
    public boolean hasIpAddress() {
      return fieldSetFlags()[5];
    }
    
    /** Clears the value of the 'ipAddress' field */
    public com.wellerix.navigator.ipc.AvroHdfsAuditEvent.Builder clearIpAddress() {
      ipAddress = null;
      fieldSetFlags()[5] = false;
      return this;
    }

    /** Gets the value of the 'operation' field */
    public String getOperation() {
      return operation;
    }
    
    /** Sets the value of the 'operation' field */
    public com.wellerix.navigator.ipc.AvroHdfsAuditEvent.Builder setOperation(String value) {
      validate(fields()[6], value);
      this.operation = value;
      fieldSetFlags()[6] = true;
      return this; 
    }
    
    /** Checks whether the 'operation' field has been set */
    public boolean hasOperation() {
      return fieldSetFlags()[6];
    }
    
    /** Clears the value of the 'operation' field */
    public com.wellerix.navigator.ipc.AvroHdfsAuditEvent.Builder clearOperation() {
      operation = null;
      fieldSetFlags()[6] = false;
      return this;
    }

    /** Gets the value of the 'dest' field */
    public String getDest() {
      return dest;
    }
    
    /** Sets the value of the 'dest' field */
    public com.wellerix.navigator.ipc.AvroHdfsAuditEvent.Builder setDest(String value) {
      validate(fields()[7], value);
      this.dest = value;
      fieldSetFlags()[7] = true;
      return this; 
    }
    
    /** Checks whether the 'dest' field has been set */
    public boolean hasDest() {
      return fieldSetFlags()[7];
    }
    
    /** Clears the value of the 'dest' field */
    public com.wellerix.navigator.ipc.AvroHdfsAuditEvent.Builder clearDest() {
      dest = null;
      fieldSetFlags()[7] = false;
      return this;
    }

    /** Gets the value of the 'permissions' field */
    public String getPermissions() {
      return permissions;
    }
    
    /** Sets the value of the 'permissions' field */
    public com.wellerix.navigator.ipc.AvroHdfsAuditEvent.Builder setPermissions(String value) {
      validate(fields()[8], value);
      this.permissions = value;
      fieldSetFlags()[8] = true;
      return this; 
    }
    
    /** Checks whether the 'permissions' field has been set */
    public boolean hasPermissions() {
      return fieldSetFlags()[8];
    }
    
    /** Clears the value of the 'permissions' field */
    public com.wellerix.navigator.ipc.AvroHdfsAuditEvent.Builder clearPermissions() {
      permissions = null;
      fieldSetFlags()[8] = false;
      return this;
    }

    /** Gets the value of the 'impersonator' field */
    public String getImpersonator() {
      return impersonator;
    }
    
    /** Sets the value of the 'impersonator' field */
    public com.wellerix.navigator.ipc.AvroHdfsAuditEvent.Builder setImpersonator(String value) {
      validate(fields()[9], value);
      this.impersonator = value;
      fieldSetFlags()[9] = true;
      return this; 
    }
    
    /** Checks whether the 'impersonator' field has been set */
    public boolean hasImpersonator() {
      return fieldSetFlags()[9];
    }
    
    /** Clears the value of the 'impersonator' field */
    public com.wellerix.navigator.ipc.AvroHdfsAuditEvent.Builder clearImpersonator() {
      impersonator = null;
      fieldSetFlags()[9] = false;
      return this;
    }

    /** Gets the value of the 'delegationTokenId' field */
    public String getDelegationTokenId() {
      return delegationTokenId;
    }
    
    /** Sets the value of the 'delegationTokenId' field */
    public com.wellerix.navigator.ipc.AvroHdfsAuditEvent.Builder setDelegationTokenId(String value) {
      validate(fields()[10], value);
      this.delegationTokenId = value;
      fieldSetFlags()[10] = true;
      return this; 
    }
    
    /** Checks whether the 'delegationTokenId' field has been set */
    public boolean hasDelegationTokenId() {
      return fieldSetFlags()[10];
    }
    
    /** Clears the value of the 'delegationTokenId' field */
    public com.wellerix.navigator.ipc.AvroHdfsAuditEvent.Builder clearDelegationTokenId() {
      delegationTokenId = null;
      fieldSetFlags()[10] = false;
      return this;
    }

    /**
     * Unset fields with no schema default, such as serviceName or eventTime, make defaultValue
     * fail, and the catch below rethrows that as AvroRuntimeException. Set values are passed to
     * the record by reference, not copied.
     */
    @Override
    public AvroHdfsAuditEvent build() {
      try {
        AvroHdfsAuditEvent record = new AvroHdfsAuditEvent();
        // For a primitive field, a null default would throw on unboxing; the catch turns this into
        // an AvroRuntimeException as well.
        record.allowed = fieldSetFlags()[0] ? this.allowed : (Boolean) defaultValue(fields()[0]);
        record.serviceName = fieldSetFlags()[1] ? this.serviceName : (String) defaultValue(fields()[1]);
        record.username = fieldSetFlags()[2] ? this.username : (String) defaultValue(fields()[2]);
        record.src = fieldSetFlags()[3] ? this.src : (String) defaultValue(fields()[3]);
        record.eventTime = fieldSetFlags()[4] ? this.eventTime : (Long) defaultValue(fields()[4]);
        record.ipAddress = fieldSetFlags()[5] ? this.ipAddress : (String) defaultValue(fields()[5]);
        record.operation = fieldSetFlags()[6] ? this.operation : (String) defaultValue(fields()[6]);
        record.dest = fieldSetFlags()[7] ? this.dest : (String) defaultValue(fields()[7]);
        record.permissions = fieldSetFlags()[8] ? this.permissions : (String) defaultValue(fields()[8]);
        record.impersonator = fieldSetFlags()[9] ? this.impersonator : (String) defaultValue(fields()[9]);
        record.delegationTokenId = fieldSetFlags()[10] ? this.delegationTokenId : (String) defaultValue(fields()[10]);
        return record;
      } catch (Exception e) {
        // Every failure inside build, checked or not, comes out as the unchecked
        // AvroRuntimeException.
        throw new AvroRuntimeException(e);
      }
    }
  }
}
