/*
 * Holds a fixed table of service types whose upgrade is blocked between given release ranges.
 * getDisallowedServiceTypes returns each type whose source range contains the old release and
 * whose target range contains the new release. Entries are built through a small builder that
 * requires all three fields.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.version.Release;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;

import java.util.List;
import java.util.Set;

import org.apache.commons.compress.utils.Lists;

/**
 * List of services where Major CMF upgrades are disallowed
 */

public class BlockUpgradeForServices {
  /**
   * One blocking rule: the service type plus the release range it may not upgrade from and the
   * range it may not upgrade to. Both ranges must match for the rule to apply.
   */
  static class DisallowedService {
    final String serviceType;
    final Range<Release> fromRange;
    final Range<Release> toRange;

    /**
     * Each null check fails fast with a NullPointerException, so a builder missing any field
     * cannot produce an entry.
     */
    public DisallowedService(Builder builder) {
      Preconditions.checkNotNull(builder.serviceType);
      Preconditions.checkNotNull(builder.fromRange);
      Preconditions.checkNotNull(builder.toRange);
      this.serviceType = builder.serviceType;
      this.fromRange = builder.fromRange;
      this.toRange = builder.toRange;
    }

    public static Builder builder() {
      return new Builder();
    }

    static class Builder {
      String serviceType;
      Range<Release> fromRange;
      Range<Release> toRange;

      public DisallowedService build() {
        return new DisallowedService(this);
      }

      Builder serviceType(String serviceType) {
        this.serviceType = serviceType;
        return this;
      }

      Builder fromRange(Range<Release> fromRange) {
        this.fromRange = fromRange;
        return this;
      }

      Builder toRange(Range<Release> toRange) {
        this.toRange = toRange;
        return this;
      }
    }
  }

  /**
   * Two rules exist: "FLUME" between the CDH5 and CDH7 ranges, and "OZONE" between the 7.0 and 7.1
   * ranges of Constants.
   */
  private static final Set<DisallowedService> disallowedServiceEntries = ImmutableSet
      .of(
          // CDH5 -> CDH7
          DisallowedService.builder()
              .serviceType("FLUME")
              .fromRange(Constants.SERVICE_CDH5_VERSION_RANGE)
              .toRange(Constants.SERVICE_CDH7_VERSION_RANGE)
              .build(),
          // CDH7.0 -> CDH7.1
          DisallowedService.builder()
              .serviceType("OZONE")
              .fromRange(Constants.SERVICE_VERSIONS_FROM_CDH7_0_0_TO_CDH7_1_0)
              .toRange(Constants.SERVICE_VERSIONS_FROM_CDH7_1_0_TO_CDH7_2_0)
              .build()
      );

  /**
   * For example, an old release inside SERVICE_CDH5_VERSION_RANGE and a new release inside
   * SERVICE_CDH7_VERSION_RANGE give ["FLUME"]. If no rule matches, the method returns a new empty
   * list.
   */
  public static List<String> getDisallowedServiceTypes(Release oldRelease,
                                                       Release newRelease) {
    List<String> disallowedServices = Lists.newArrayList();
    for (DisallowedService service : disallowedServiceEntries) {
      if (service.fromRange.contains(oldRelease) &&
          service.toRange.contains(newRelease)) {
        disallowedServices.add(service.serviceType);
      }
    }

    return disallowedServices;
  }
}
