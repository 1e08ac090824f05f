/*
 * Checks a monitoring definitions descriptor and records each broken rule in the inherited Errors
 * collector. The top-level metrics, each role's metrics and each entity type's metrics all go
 * through checkMetrics, with a dotted path that says where the list sits. Role names are checked
 * for duplicates across the descriptor, and metric names within each list. New entity attributes
 * are compared against the built-in names from the supplier.
 */
package com.wellerix.csd.validation;

import com.wellerix.csd.descriptors.MetricDescriptor;
import com.wellerix.csd.descriptors.MetricEntityAttributeDescriptor;
import com.wellerix.csd.descriptors.MetricEntityTypeDescriptor;
import com.wellerix.csd.descriptors.MetricType;
import com.wellerix.csd.descriptors.RoleMonitoringDefinitionsDescriptor;
import com.wellerix.csd.descriptors.ServiceMonitoringDefinitionsDescriptor;
import com.wellerix.csd.validation.monitoring.MonitoringConventions;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import javax.validation.MessageInterpolator;

/**
 * The rules of the monitoring definitions language: a service has a name and version; metric
 * names follow the monitoring conventions, a counter has no denominator and a rate has one;
 * role names are unique; new entity attributes don't take the name of a built-in one.
 */
public class MdlValidator extends AbstractDescriptorValidator<ServiceMonitoringDefinitionsDescriptor> {

  /**
   * Asked for the built-in names once per check call, and only when the descriptor defines entity
   * attributes.
   */
  private final Supplier<Set<String>> builtInAttributes;

  public MdlValidator(MessageInterpolator interpolator, Supplier<Set<String>> builtInAttributes) {
    super(interpolator);
    this.builtInAttributes = Preconditions.checkNotNull(builtInAttributes);
  }

  @Override
  void check(ServiceMonitoringDefinitionsDescriptor mdl, Errors errors) {
    errors.required("name", mdl.getName());
    errors.required("version", mdl.getVersion());
    checkMetrics("metricDefinitions", mdl.getMetricDefinitions(), errors);

    if (mdl.getRoles() != null) {
      List<String> names = Lists.newArrayList();
      for (RoleMonitoringDefinitionsDescriptor role : mdl.getRoles()) {
        errors.required("roles.name", role.getName());
        // The role name goes into the path even when it is null, giving
        // "roles.null.metricDefinitions"; the required check above reports the missing name
        // itself.
        checkMetrics("roles." + role.getName() + ".metricDefinitions",
            role.getMetricDefinitions(), errors);
        names.add(role.getName());
      }
      // Null names are added to the list, but unique skips nulls, so a nameless role is reported
      // only once, by required.
      errors.unique("roles", names);
    }

    if (mdl.getMetricEntityAttributeDefinitions() != null) {
      Set<String> builtIn = builtInAttributes.get();
      for (MetricEntityAttributeDescriptor attribute : mdl.getMetricEntityAttributeDefinitions()) {
        errors.required("metricEntityAttributeDefinitions.name", attribute.getName());
        if (builtIn.contains(attribute.getName())) {
          errors.add("metricEntityAttributeDefinitions", "message.csd.validation.builtInAttribute",
              attribute.getName());
        }
      }
    }

    if (mdl.getMetricEntityTypeDefinitions() != null) {
      for (MetricEntityTypeDescriptor type : mdl.getMetricEntityTypeDefinitions()) {
        errors.required("metricEntityTypeDefinitions.name", type.getName());
        checkMetrics("metricEntityTypeDefinitions." + type.getName() + ".metricDefinitions",
            type.getMetricDefinitions(), errors);
      }
    }
  }

  @SuppressWarnings("deprecation")
  private void checkMetrics(String path, List<MetricDescriptor> metrics, Errors errors) {
    if (metrics == null) {
      return;
    }
    List<String> names = Lists.newArrayList();
    for (MetricDescriptor metric : metrics) {
      String name = metric.getName();
      // A badly formed name is reported and skipped, so it joins neither the duplicate check nor
      // the denominator checks.
      if (!MonitoringConventions.isValidMetricNameFormat(name)) {
        errors.add(path, "message.csd.validation.metricName", name);
        continue;
      }
      names.add(name);
      // Either the counter flag or a COUNTER type makes the metric a counter.
      boolean counter = metric.isCounter() || metric.getType() == MetricType.COUNTER;
      if (counter
          && !MonitoringConventions.isValidDenominatorForCounterMetric(metric.getDenominatorUnit())) {
        errors.add(path, "message.csd.validation.counterDenominator", name);
      }
      // Runs for every well-formed metric, counter or not; the name and the denominator unit
      // together decide whether the rate rule holds.
      if (!MonitoringConventions.isValidDenominatorForMetricWithRateEnding(
          name, metric.getDenominatorUnit())) {
        errors.add(path, "message.csd.validation.rateDenominator", name);
      }
    }
    // Duplicates are found only among the well-formed names of this one list; the same name in two
    // different lists is not reported.
    errors.unique(path, names);
  }
}
