/*
 * Translates Jackson 1 annotations into the answers that Jackson 2's AnnotationIntrospector hooks
 * expect. Each override looks up a single Jackson 1 annotation on the annotated element. When the
 * annotation is absent, the override returns null, an empty value or the unchanged checker, which
 * leaves the decision to other introspectors and defaults. Enum settings cross between the two
 * versions by constant name, so each Jackson 1 constant needs a Jackson 2 constant of the same
 * name, or valueOf throws.
 */
package com.wellerix.server.web.common;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonCreator.Mode;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties.Value;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.AnnotationIntrospector;
import com.fasterxml.jackson.databind.PropertyName;
import com.fasterxml.jackson.databind.cfg.MapperConfig;
import com.fasterxml.jackson.databind.introspect.Annotated;
import com.fasterxml.jackson.databind.introspect.AnnotatedClass;
import com.fasterxml.jackson.databind.introspect.AnnotatedMember;
import com.fasterxml.jackson.databind.introspect.VisibilityChecker;
import com.google.common.collect.ImmutableSet;
import org.codehaus.jackson.annotate.JsonAnyGetter;
import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonPropertyOrder;
import org.codehaus.jackson.annotate.JsonSetter;
import org.codehaus.jackson.annotate.JsonValue;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Reads the Jackson 1 annotations ({@code org.codehaus.jackson}) that many of the classes the web
 * controllers answer with carry, for the Jackson 2 mapper of the web application, which pairs it
 * with its own annotations' introspector: names, ignored properties, visibility, inclusion, value,
 * any-getters and -setters, creators and property order.
 */
public class Jackson1AnnotationIntrospector extends AnnotationIntrospector {
  /**
   * AnnotationIntrospector is Serializable, so the subclass declares its own version id.
   */
  private static final long serialVersionUID = 1L;

  @Override
  public Version version() {
    return Version.unknownVersion();
  }

  @Override
  public PropertyName findNameForSerialization(Annotated a) {
    JsonProperty p = a.getAnnotation(JsonProperty.class);
    // Null means the element has no Jackson 1 name.
    return p == null ? null : PropertyName.construct(p.value());
  }

  @Override
  public PropertyName findNameForDeserialization(Annotated a) {
    JsonSetter s = a.getAnnotation(JsonSetter.class);
    // A JsonSetter name wins when deserializing. Otherwise the JsonProperty name serves both
    // directions.
    return s != null ? PropertyName.construct(s.value()) : findNameForSerialization(a);
  }

  @Override
  public boolean hasIgnoreMarker(AnnotatedMember m) {
    JsonIgnore i = m.getAnnotation(JsonIgnore.class);
    // JsonIgnore(false) does not count as a marker; only a true value does.
    return i != null && i.value();
  }

  @Override
  public Value findPropertyIgnorals(Annotated a) {
    JsonIgnoreProperties i = a.getAnnotation(JsonIgnoreProperties.class);
    // Passes the listed names and the ignoreUnknown flag. The three false arguments leave getters,
    // setters and merging off.
    return i == null ? Value.empty()
        : Value.construct(ImmutableSet.copyOf(i.value()), i.ignoreUnknown(), false, false, false);
  }

  @Override
  public VisibilityChecker<?> findAutoDetectVisibility(AnnotatedClass ac,
      VisibilityChecker<?> checker) {
    // With no annotation, the given checker is returned untouched. Otherwise five accessor kinds
    // are overridden by name, so Jackson 1 NONE maps to Jackson 2 NONE.
    JsonAutoDetect d = ac.getAnnotation(JsonAutoDetect.class);
    if (d == null) {
      return checker;
    }
    return checker.withGetterVisibility(Visibility.valueOf(d.getterVisibility().name()))
        .withIsGetterVisibility(Visibility.valueOf(d.isGetterVisibility().name()))
        .withSetterVisibility(Visibility.valueOf(d.setterVisibility().name()))
        .withCreatorVisibility(Visibility.valueOf(d.creatorVisibility().name()))
        .withFieldVisibility(Visibility.valueOf(d.fieldVisibility().name()));
  }

  @Override
  public JsonInclude.Value findPropertyInclusion(Annotated a) {
    JsonSerialize s = a.getAnnotation(JsonSerialize.class);
    // The include setting maps by name, for example NON_NULL to Include.NON_NULL, and content
    // inclusion is left unset. A JsonSerialize used only for other attributes still contributes
    // its include() default.
    return s == null ? JsonInclude.Value.empty() : JsonInclude.Value.construct(
        JsonInclude.Include.valueOf(s.include().name()), null);
  }

  @Override
  public Boolean hasAsValue(Annotated a) {
    JsonValue v = a.getAnnotation(JsonValue.class);
    // JsonValue(false) yields FALSE, which switches the value off, while null means the annotation
    // is absent.
    return v == null ? null : v.value();
  }

  @Override
  public Boolean hasAnyGetter(Annotated a) {
    // Answers only TRUE or null, never FALSE, so an absent annotation overrules nothing.
    return a.hasAnnotation(JsonAnyGetter.class) ? Boolean.TRUE : null;
  }

  @Override
  public Boolean hasAnySetter(Annotated a) {
    return a.hasAnnotation(JsonAnySetter.class) ? Boolean.TRUE : null;
  }

  @Override
  public Mode findCreatorAnnotation(MapperConfig<?> config, Annotated a) {
    // Jackson 1 JsonCreator has no mode, so DEFAULT lets Jackson choose between delegating and
    // property-based creation.
    return a.hasAnnotation(JsonCreator.class) ? Mode.DEFAULT : null;
  }

  @Override
  public String[] findSerializationPropertyOrder(AnnotatedClass ac) {
    JsonPropertyOrder o = ac.getAnnotation(JsonPropertyOrder.class);
    return o == null ? null : o.value();
  }

  @Override
  public Boolean findSerializationSortAlphabetically(Annotated a) {
    JsonPropertyOrder o = a.getAnnotation(JsonPropertyOrder.class);
    // The alphabetic flag of the same annotation decides whether properties missing from the
    // explicit order are sorted by name.
    return o == null ? null : o.alphabetic();
  }
}
