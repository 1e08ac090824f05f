package com.wellerix.navigator.filter;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Decides which audit events are kept. The rules are tried in order; the first rule whose fields
 * all match the event gives the action, and an event that no rule matches gets the default
 * action. In JSON:
 * <pre>
 * { "defaultAction" : "accept",
 *   "rules" : [ { "action" : "discard",
 *                 "fields" : [ { "name" : "username", "match" : "hive" } ] } ] }
 * </pre>
 * A field matches when the event's value of it (read through its getter) matches the whole
 * regular expression; a missing (null) value matches nothing.
 */
public class Filter {

  /** What happens to a matching event. */
  public enum Action {
    ACCEPT,
    DISCARD;

    @JsonCreator
    public static Action fromString(String value) {
      return valueOf(value.toUpperCase());
    }
  }

  /** A field of the event and the expression its value must match. */
  public static class Field {
    private final String name;
    private final Pattern match;

    @JsonCreator
    public Field(@JsonProperty("name") String name, @JsonProperty("match") String match) {
      Preconditions.checkArgument(name != null && !name.isEmpty(), "Missing field name.");
      Preconditions.checkArgument(match != null, "Missing match.");
      this.name = name;
      this.match = Pattern.compile(match);
    }

    void validate(Class<?> eventClass) throws NoSuchMethodException {
      getter(eventClass);
    }

    boolean matches(Object event) {
      Object value;
      try {
        value = getter(event.getClass()).invoke(event);
      } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
        throw new IllegalArgumentException(String.format("Cannot read field '%s' of %s.", name,
            event.getClass().getName()), e);
      }
      return value != null && match.matcher(value.toString()).matches();
    }

    private Method getter(Class<?> clazz) throws NoSuchMethodException {
      String suffix = Character.toUpperCase(name.charAt(0)) + name.substring(1);
      try {
        return clazz.getMethod("get" + suffix);
      } catch (NoSuchMethodException e) {
        return clazz.getMethod("is" + suffix);
      }
    }
  }

  /** An action and the fields an event must match for it. */
  public static class Rule {
    private final Action action;
    private final List<Field> fields;

    @JsonCreator
    public Rule(@JsonProperty("action") Action action,
        @JsonProperty("fields") List<Field> fields) {
      Preconditions.checkArgument(action != null, "Missing action.");
      this.action = action;
      this.fields = fields == null ? ImmutableList.<Field>of() : ImmutableList.copyOf(fields);
    }

    boolean matches(Object event) {
      for (Field field : fields) {
        if (!field.matches(event)) {
          return false;
        }
      }
      return true;
    }
  }

  private final Action defaultAction;
  private final List<Rule> rules;

  @JsonCreator
  public Filter(@JsonProperty("defaultAction") Action defaultAction,
      @JsonProperty("rules") List<Rule> rules) {
    Preconditions.checkArgument(defaultAction != null, "Missing default action.");
    this.defaultAction = defaultAction;
    this.rules = rules == null ? ImmutableList.<Rule>of() : ImmutableList.copyOf(rules);
  }

  /**
   * Checks that the events of the class have every field that the rules name.
   *
   * @throws NoSuchMethodException if a field does not exist in the event class
   */
  public void validate(Class<?> eventClass) throws NoSuchMethodException {
    for (Rule rule : rules) {
      for (Field field : rule.fields) {
        field.validate(eventClass);
      }
    }
  }

  /** Whether the event is kept. */
  public boolean accept(Object event) {
    for (Rule rule : rules) {
      if (rule.matches(event)) {
        return rule.action == Action.ACCEPT;
      }
    }
    return defaultAction == Action.ACCEPT;
  }
}
