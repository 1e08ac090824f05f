/*
 * Param spec for a raw fair scheduler XML paragraph. Validation runs the text through a shared
 * legacy-syntax serializer's normalizeAndValidateXML. It returns one check result on success or
 * one error carrying the exception message on failure; a null value gets only the superclass
 * validation.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.yarn.FSSerializer;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

public class FSParamSpec extends XmlParagraphParamSpec {

  private static final FSSerializer SERIALIZER = new FSSerializer(true);

  public static FSParamSpec.Builder<?> builder() {
    return new FSParamSpec.Builder<>();
  }

  public static class Builder<T extends FSParamSpec.Builder<T>> extends
      XmlParagraphParamSpec.Builder<T> {

    @Override
    public FSParamSpec build() {
      return new FSParamSpec(this);
    }
  }

  public FSParamSpec(Builder<?> builder) {
    super(builder);
  }

  @Override
  protected Collection<Validation> validate(
      ServiceHandlerRegistry shr, ValidationContext context, Object value) {

    if (value == null) {
      return super.validate(shr, context, value);
    }
    final List<Validation> result = Lists.newArrayList();
    final String stringValue = (String) value;

    try {
      // Only whether this call throws matters; its return value is not used.
      SERIALIZER.normalizeAndValidateXML(stringValue);
      result.add(Validation.check(context));
    } catch (Exception e) {
      // The message is built from plain text plus the exception message rather than an I18n key.
      result.add(Validation.error(context,
          MessageWithArgs.of(
          "Invalid FairScheduler XML: " + e.getMessage())));
    }
    return result;
  }

}
