package com.wellerix.navigator.tracker;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.google.common.base.Preconditions;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reads one named property of an event through its getter ("getName", or "isName" for booleans).
 * In a tracker's JSON it is written as <code>{ "type" : "value", "name" : "username" }</code>.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({ @JsonSubTypes.Type(value = FieldEvaluator.class, name = "value") })
public class FieldEvaluator {

  private final String name;

  @JsonCreator
  public FieldEvaluator(@JsonProperty("name") String name) {
    Preconditions.checkArgument(name != null && !name.isEmpty(), "Missing field name.");
    this.name = name;
  }

  public String getName() {
    return name;
  }

  /**
   * Checks that events of the given class have the field.
   *
   * @throws NoSuchMethodException if the class has no getter for the field
   */
  public void validate(Class<?> eventClass) throws NoSuchMethodException {
    getter(eventClass, name);
  }

  /**
   * Returns the field's value in the given event.
   */
  public Object evaluate(Object event) {
    return getValue(event, name);
  }

  static Object getValue(Object event, String name) {
    try {
      return getter(event.getClass(), name).invoke(event);
    } catch (NoSuchMethodException | IllegalAccessException e) {
      throw new IllegalArgumentException(String.format("Cannot read field '%s' of %s.", name,
          event.getClass().getName()), e);
    } catch (InvocationTargetException e) {
      throw new IllegalStateException(e.getCause());
    }
  }

  static Method getter(Class<?> clazz, String name) throws NoSuchMethodException {
    String suffix = Character.toUpperCase(name.charAt(0)) + name.substring(1);
    try {
      return clazz.getMethod("get" + suffix);
    } catch (NoSuchMethodException e) {
      Method m = clazz.getMethod("is" + suffix);
      if (m.getReturnType() != boolean.class && m.getReturnType() != Boolean.class) {
        throw e;
      }
      return m;
    }
  }
}
