package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.Sets;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Param spec over an enum, mapping each allowed literal to and from its config-file string.
 */
public class EnumParamSpec<T extends Enum<T>> extends
    MultipleChoiceParamSpec<T> {

  private Class<T> enumClass;
  private final BiMap<String, T> configValueToEnum;

  protected EnumParamSpec(Builder<?, T> builder) {
    super(builder);
    this.enumClass = builder.enumClass;
    // With no explicit valid values, every literal of the enum is allowed.
    Set<T> validValues = builder.validValues == null ?
        EnumSet.allOf(enumClass) : builder.validValues;

    // Map the config file string of each valid literal back to the literal
    this.configValueToEnum = HashBiMap.create(validValues.size());
    for (T literal : validValues) {
      configValueToEnum.put(toConfigFileString(literal), literal);
    }
  }

  public Class<T> getEnumClass() {
    return enumClass;
  }

  public Set<T> getEnumValues() {
    return configValueToEnum.values();
  }

  public Set<Enum<?>> getRawEnumValues() {
    // A TreeSet orders the values by their declaration order, since enums compare by ordinal.
    Set<Enum<?>> values = Sets.newTreeSet();
    for (T val : getEnumValues()) {
      values.add(val);
    }
    return values;
  }

  public static String getEnumDescription(Enum<?> e) {
    EnumParamLiteral annot = getEnumParamLiteralAnnotation(e);
    // Without a description key, the literal name is shown as is.
    if (null == annot || annot.descriptionKey().isEmpty()) {
      return e.name();
    }

    EnumParamClass classAnnot = getEnumParamClassAnnotation(e);
    String descKey = null;
    if (null == classAnnot) {
      descKey = annot.descriptionKey();
    } else {
      // Example: prefix "mychart:" and key "line" give the i18n key "mychart:line".
      descKey = classAnnot.descriptionKeyPrefix() + annot.descriptionKey();
    }
    return I18n.t(descKey);
  }

  public static class Builder<S extends Builder<S, T>,
      T extends Enum<T>> extends MultipleChoiceParamSpec.Builder<S,T> {

    private Class<T> enumClass;
    private EnumSet<T> validValues;

    protected Builder(Class<T> enumClass) {
      this.enumClass = enumClass;
      // The parent's valid values start as the whole enum, while this builder's own set stays null
      // until addValidValue narrows it.
      super.validValues(EnumSet.allOf(enumClass));
    }

    public S addValidValue(T valid) {
      Preconditions.checkNotNull(valid);
      if (this.validValues == null) {
        // The first added value replaces the implicit "all literals" default with a one-element
        // set.
        this.validValues = EnumSet.of(valid);
      } else {
        this.validValues.add(valid);
      }
      return (S) this;
    }

    @Override
    public EnumParamSpec<T> build() {
      return new EnumParamSpec<T>(this);
    }
  }

  /**
   * Annotation providing additional information about an enum literal: the
   * string written to the config file for it, and the i18n key of its
   * description. If neither is given, the enum literal name is used.
   */
  @Retention(RetentionPolicy.RUNTIME)
  @Target({ElementType.FIELD})
  public @interface EnumParamLiteral {

    /**
     * Description key of the enum value. If not provided the enum name is used by default.
     */
    String descriptionKey() default "";

    /**
     * The config value for this literal.
     */
    String configValue() default "";

  }


  @Retention(RetentionPolicy.RUNTIME)
  @Target({ElementType.TYPE})
  public @interface EnumParamClass {

    /**
     * This prefix is prepended to the description key in EnumParamLiteral to
     * come up with i18n descriptions for the given enumeration values. For example,
     *
     * @EnumParamClass(descriptionKeyPrefix = "mychart:")
     * public enum ChartType {
     *  @EnumParamLiteral(descriptionKey = "line")
     *  LINE_CHART,
     *  @EnumParamLiteral(descriptionKey = "bar")
     *  BAR_CHART
     * }
     *
     * uses the i18n keys "mychart:line" and "mychart:bar".
     */
    String descriptionKeyPrefix() default "";

  }

  public static <T extends Enum<T>> Builder<?, T> builder(
      Class<T> enumClass) {
    Preconditions.checkNotNull(enumClass);
    return new Builder<>(enumClass);
  }

  @Override
  public T parse(String value) throws ParamParseException {
    // Matching is exact on the config-file string, not on the literal name when a configValue is
    // given.
    T result = configValueToEnum.get(value);
    if (null != result) {
      return result;
    }

    throw new ParamParseException(this, value, getEnumValues().toString());
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr, ValidationContext context, Object value) {
    if (value == null) {
      return super.validate(shr, context, value);
    }
    T enumValue = (T) value;
    // A literal outside the restricted set is an error even though it is a real enum constant.
    if (getEnumValues().contains(enumValue)) {
      return Collections.singleton(Validation.check(context));
    } else {
      return Collections.singleton(Validation.error(context,
          MessageWithArgs.of(enumValue + " is not one of the allowed values: " + getEnumValues().toString())));
    }
  }

  /**
   * Enum values that don't provide a specific config value to write will have
   * the enum literal name written into the config file.
   */
  @Override
  public String toConfigFileString(T value) {
    return getEnumConfigFileString(value);
  }

  public static String getEnumConfigFileString(Enum<?> value) {
    EnumParamLiteral annot = getEnumParamLiteralAnnotation(value);
    if (annot != null && !annot.configValue().isEmpty()) {
      return annot.configValue();
    }
    return value.name();
  }

  private static EnumParamLiteral getEnumParamLiteralAnnotation(Enum<?> e) {
    try {
      // Each enum literal is a public field of its own name, so reflection finds its annotation; a
      // literal with a body is a subclass and the lookup then fails.
      EnumParamLiteral annot = e.getClass().getField(e.name()).
          getAnnotation(EnumParamLiteral.class);
      return annot;
    } catch (SecurityException ex) {
      throw new RuntimeException(ex);
    } catch (NoSuchFieldException ex) {
      throw new RuntimeException(ex);
    }
  }

  private static EnumParamClass getEnumParamClassAnnotation(Enum<?> e) {
    return e.getClass().getAnnotation(EnumParamClass.class);
  }

  @Override
  public boolean isSuppressible() {
    return false;
  }
}
