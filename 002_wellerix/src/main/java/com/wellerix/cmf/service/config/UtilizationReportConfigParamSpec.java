/*
 * Validates a paragraph parameter holding a JSON list of utilization report configurations.
 * validate runs the paragraph checks first and returns them unchanged if any of them is an error
 * or if the value is null. Otherwise validateConfigs parses the JSON and walks the entries. A
 * naming problem or a JSON parse failure becomes a single warning rather than an error.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.reports.UtilizationReportConfig;
import com.wellerix.server.web.common.Util;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.type.TypeReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UtilizationReportConfigParamSpec extends ParagraphParamSpec {
  private static Logger LOG = LoggerFactory.getLogger(UtilizationReportConfigParamSpec.class);

  public static Builder<?> builder() {
    return new Builder<>();
  }

  public static class Builder<S extends Builder<S>> extends ParagraphParamSpec.Builder<Builder<S>> {
    @Override
    public UtilizationReportConfigParamSpec build() {
      return new UtilizationReportConfigParamSpec(this);
    }
  }

  protected UtilizationReportConfigParamSpec(Builder<?> builder) {
    super(builder);
  }

  @Override
  protected Collection<Validation> validate(ServiceHandlerRegistry shr,
                                            ValidationContext context,
                                            Object value) {
    Preconditions.checkNotNull(shr);
    Collection<Validation> validations = super.validate(shr, context, value);

    // Any ERROR from the parent stops validation here, before the JSON is parsed.
    for (Validation validation : validations) {
      if (validation.getState() == Validation.ValidationState.ERROR) {
        return validations;
      }
    }

    if (value == null) {
      return validations;
    }

    Validation v;
    try {
      validateConfigs((String)value);
      v = Validation.check(context);
    } catch (UtilizationReportConfigException ex) {
      // The exception's message is already translated and is passed as the message with no
      // arguments.
      v = Validation.warning(context, MessageWithArgs.of(ex.getMessage(), new String[0]));
    } catch (JsonUtil.JsonRuntimeException ex) {
      LOG.warn("Failed to parse JSON for report configuration", ex);
      v = Validation.warning(context, MessageWithArgs.of("error.reports.bad_json", new String[0]));
    }

    // The single check or warning replaces the parent's non-error validations rather than adding
    // to them.
    return Collections.singleton(v);
  }

  private void validateConfigs(String value) throws UtilizationReportConfigException {
    Preconditions.checkNotNull(value);
    Set<String> namesEncountered = Sets.newHashSet();
    // A malformed value surfaces as JsonRuntimeException, which validate catches.
    List<UtilizationReportConfig> configs = JsonUtil.valueFromString(
        new TypeReference<List<UtilizationReportConfig>>() {}, value);
    // Entries are checked in order, and the first problem ends the walk, with missing tenant type
    // tested before duplicates. For example, two entries both named "a" with tenant types set
    // raise a duplicate-name error for "a". An empty list passes.
    for (UtilizationReportConfig config : configs) {
      if (!StringUtils.isEmpty(config.getName()) && Util.isNameValid(config.getName())) {
        if (config.getTenantType() == null) {
          throw UtilizationReportConfigException.newMissingTenantType(config.getName());
        } else if (namesEncountered.contains(config.getName())) {
          throw UtilizationReportConfigException.newDuplicateName(config.getName());
        } else {
          namesEncountered.add(config.getName());
        }
      } else {
        // A name that is null, empty or rejected by Util.isNameValid is reported without the name
        // itself.
        throw UtilizationReportConfigException.newInvalidName();
      }
    }
  }
}
