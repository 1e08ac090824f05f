package com.wellerix.cmon;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Collections;
import java.util.LinkedHashMap;

/**
 * An attribute of a time series entity (for example the host name of a host or the role name of a
 * role). Attributes are registered by name in a global registry: the built-in ones by
 * {@link MonitoringTypes}, the others from service descriptors. Equality is by name.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE,
    isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class TimeSeriesAttribute {

  private static final Map<String, TimeSeriesAttribute> ATTRIBUTES =
      Collections.synchronizedMap(new LinkedHashMap<String, TimeSeriesAttribute>());

  private String name;
  private boolean valueCaseSensitive;
  private boolean builtIn;
  private boolean hidden;
  private String csdServiceName;
  private String displayName;
  private String description;

  // For JSON.
  private TimeSeriesAttribute() {
  }

  private TimeSeriesAttribute(Builder builder) {
    this.name = Preconditions.checkNotNull(builder.name);
    this.valueCaseSensitive = builder.valueCaseSensitive;
    this.builtIn = builder.builtIn;
    this.hidden = builder.hidden;
    this.csdServiceName = builder.csdServiceName;
    this.displayName = builder.displayName;
    this.description = builder.description;
  }

  public static class Builder {
    private String name;
    private boolean valueCaseSensitive;
    private boolean builtIn;
    private boolean hidden;
    private String csdServiceName;
    private String displayName;
    private String description;

    public Builder setAttributeName(String name) {
      this.name = name;
      return this;
    }

    public Builder setValueCaseSensitive(boolean valueCaseSensitive) {
      this.valueCaseSensitive = valueCaseSensitive;
      return this;
    }

    public Builder setBuiltIn(boolean builtIn) {
      this.builtIn = builtIn;
      return this;
    }

    public Builder setHidden(boolean hidden) {
      this.hidden = hidden;
      return this;
    }

    public Builder setCsdServiceName(String csdServiceName) {
      this.csdServiceName = csdServiceName;
      return this;
    }

    public Builder setDisplayName(String displayName) {
      this.displayName = displayName;
      return this;
    }

    public Builder setDescription(String description) {
      this.description = description;
      return this;
    }

    /** Builds the attribute and registers it; a name may be registered only once. */
    public TimeSeriesAttribute buildAndRegister() {
      TimeSeriesAttribute attribute = new TimeSeriesAttribute(this);
      register(attribute);
      return attribute;
    }
  }

  public static void register(TimeSeriesAttribute attribute) {
    Preconditions.checkNotNull(attribute);
    TimeSeriesAttribute existing = ATTRIBUTES.putIfAbsent(attribute.name, attribute);
    Preconditions.checkState(existing == null,
        "Attribute " + attribute.name + " is already registered");
  }

  public static void remove(String name) {
    ATTRIBUTES.remove(name);
  }

  /** @return the attribute registered under this name, or null. */
  public static TimeSeriesAttribute fromString(String name) {
    return name == null ? null : ATTRIBUTES.get(name);
  }

  public static Collection<TimeSeriesAttribute> getAllAttributes() {
    return snapshot();
  }

  public boolean isValueCaseSensitive() {
    return valueCaseSensitive;
  }

  public boolean isBuiltIn() {
    return builtIn;
  }

  /** Hidden attributes are internal and are not offered to users in queries. */
  public boolean isHidden() {
    return hidden;
  }

  public String getCsdServiceName() {
    return csdServiceName;
  }

  /** @return the display name, or the attribute name when none was given. */
  public String getDisplayName() {
    return displayName == null ? name : displayName;
  }

  public String getDescription() {
    return description == null ? getDisplayName() : description;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof TimeSeriesAttribute && name.equals(((TimeSeriesAttribute) o).name);
  }

  @Override
  public int hashCode() {
    return name.hashCode();
  }

  @Override
  public String toString() {
    return name;
  }

  private static List<TimeSeriesAttribute> snapshot() {
    synchronized (ATTRIBUTES) {
      return ImmutableList.copyOf(ATTRIBUTES.values());
    }
  }
}
