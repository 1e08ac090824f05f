/*
 * Computes the metric id sets that the metric filter can merge in for a role. One set holds the
 * ids behind the default dashboards for the service type and role type. The other holds the ids
 * required by every health test that applies to the role. Names are resolved against the current
 * metric schema, and unknown names are logged and skipped rather than failing, so each method
 * returns whatever subset could be resolved.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.kaiser.AllTestDescriptors;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.HealthTestRunner;
import com.wellerix.cmon.kaiser.HealthTestRunnerFactory;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.cmon.kaiser.csd.CsdInfoBasedHealthTestDescriptors;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetricFilterSetProviderImpl implements MetricFilterSetProvider {
  private static final Logger LOG = LoggerFactory.getLogger(MetricFilterSetProviderImpl.class);

  @Override
public ImmutableSet<Integer> getDashboardMetricSet(DbService dbService, DbRole dbRole) {
  Preconditions.checkNotNull(dbService);
  Preconditions.checkNotNull(dbRole);
    // Dashboard metrics are the union of service-level and role-level names, and the union view
    // drops duplicate names.
    Set<String> serviceMetricNames = DefaultDashboardMetrics.getServiceMetricNames(dbService.getServiceType());
    Set<String> roleMetricNames = DefaultDashboardMetrics.getRoleMetricNames(dbService.getServiceType(), dbRole.getRoleType());
    Set<String> metricNames = Sets.union(serviceMetricNames, roleMetricNames);

    return toMetricIdSet(metricNames, dbService, dbRole);
}

@Override
public ImmutableSet<Integer> getHealthTestMetricSet(DbService service, DbRole role) {
  Preconditions.checkNotNull(service);
  Preconditions.checkNotNull(role);
    ImmutableSet.Builder<Integer> result = ImmutableSet.builder();
    // The subject combines the role's subject type, role name and service version, and it decides
    // which health test descriptors apply.
    HealthTestSubject healthTestSubject = new HealthTestSubject(
        SubjectType.fromRoleType(service.getServiceType(), role.getRoleType()), role.getName(), service.getServiceVersion());

    CsdInfoBasedHealthTestDescriptors csdInfoBasedHealthTestDescriptors = CsdInfoBasedHealthTestDescriptors.getInstance();
    Map<HealthTestDescriptor, com.wellerix.csd.descriptors.health.HealthTestDescriptor> descriptorToCsdDescriptor =
        csdInfoBasedHealthTestDescriptors.getTestDescriptorToCsd();

    for (HealthTestDescriptor descriptor: AllTestDescriptors.getAll()) {
      if (!descriptor.isApplicableForSubject(healthTestSubject)) {
        continue;
      }

      // CSD-based tests declare their required metrics by name; others get them from their runner
      com.wellerix.csd.descriptors.health.HealthTestDescriptor csdDescriptor = descriptorToCsdDescriptor.get(descriptor);
      if (csdDescriptor != null) {
        result.addAll(toMetricIdSet(csdDescriptor.getRequiredMetrics(), service, role));
      } else {
        HealthTestRunner runner = HealthTestRunnerFactory.getRunner(descriptor);
        // A non-CSD test without a runner contributes nothing; it is logged and the loop moves to
        // the next descriptor.
        if (runner == null) {
          LOG.warn("Health test runner not found for descriptor: {}", descriptor.getUniqueName());
          continue;
        }

        // Every metrics type is queried, so the result covers each metric the runner needs for
        // this subject. These metrics arrive as enums that carry ids, so no schema lookup is
        // needed.
        for (com.wellerix.cmon.kaiser.HealthTestRunner.MetricsType metricType : com.wellerix.cmon.kaiser.HealthTestRunner.MetricsType.values()) {
          for (MetricEnum metric : runner.getRequiredMetrics(metricType, healthTestSubject)) {
            result.add(metric.getUniqueMetricId());
          }
        }
      }
    }

    // ImmutableSet.Builder drops repeated ids, so a metric shared by several tests appears once.
    return result.build();
}

  private ImmutableSet<Integer> toMetricIdSet(Collection<String> metricNames, DbService dbService, DbRole dbRole) {
    ImmutableSet.Builder<Integer> result = ImmutableSet.builder();

    for (String metricName : metricNames) {
      MetricInfo metricInfo = MetricSchema.getCurrentSchema().getMetricInfoByName(metricName);
      if (metricInfo == null) {
        // A missing name is only logged, together with the service and role, so a stale name in a
        // dashboard list or a CSD descriptor does not break config generation.
        LOG.warn(String.format("Metric %s not found. Service: %s, Role: %s", metricName, dbService, dbRole));
        continue;
      }
      result.add(metricInfo.getUniqueMetricId());
    }

    return result.build();
  }

}
