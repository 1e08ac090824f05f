/*
 * Defines five fixed host plans, one per cluster size bucket, and gathers them into the set
 * CLUSTERS. Each plan is built once when the class loads through ClusterAssignment's builder, with
 * all 32 host setters called, so build succeeds. Each bucket's upper bound equals the next larger
 * bucket's lower bound. Read as half-open ranges [lower, upper), they cover every size from 1 to
 * Integer.MAX_VALUE - 1 without gaps or overlap.
 */
package com.wellerix.cmf.rules;

import com.google.common.collect.ImmutableSet;

import java.util.Collection;

/**
 * Holds only constants; nothing here picks a bucket for a given cluster size.
 */
public class ClusterAssignments {

  /**
   * The only public plan, and so the only one readable from outside the package. It spreads roles
   * over host numbers 0 through 13, 14 in all, with zkHosts and hbmHosts sharing the same five
   * hosts.
   */
  public static final ClusterAssignment XLARGE = ClusterAssignment.builder()
      .name("XLARGE")
      .lowerBound(81)
      .upperBound(Integer.MAX_VALUE)

      .nnHosts(0L)
      .balancerHosts(0L)
      .snnHosts(1L)

      .zkHosts(0L, 1L, 3L, 4L, 6L) // Spread ZK out

      .jtHosts(2L)
      .rmHosts(2L)

      .jhHosts(6L)

      .hbmHosts(0L, 1L, 3L, 4L, 6L)

      .hueHosts(5L)
      .hiveMetastoreHosts(5L)
      .hiveServer2Hosts(5L)
      .oozieHosts(6L)
      .sqoopHosts(6L)
      .amonHosts(7L)
      .smonHosts(8L)

      .repmanHosts(9L)
      .eventsrvHosts(10L)
      .alertpubHosts(10L)
      .hostmonHosts(11L)
      .cdxHosts(11L)
      .navigatorHosts(12L)
      .navigatorMetaServerHosts(13L)

      // Impala
      .statestoreHosts(2L)
      .catalogServerHosts(2L)
      .llamaHosts(2L)

      // Cloudera Search
      .solrServerHosts(3L)
      .hbaseIndexerHosts(3L)

      // Spark
      .sparkMasterHosts(2L)
      .sparkYarnHistoryServerHosts(2L)

      // Sentry
      .sentryServerHosts(5L)

      // Auth Service: 3 service hosts, 1 load balancer host
      .authServiceHosts(7L, 10L, 11L)
      .authLBHosts(7L)
      .build();

  /**
   * Uses host numbers 0 to 5; its lower bound 41 equals MEDIUM's upper bound, and its upper bound
   * 81 equals XLARGE's lower bound. zkHosts and hbmHosts share hosts 0, 1 and 3, and
   * authServiceHosts lists three hosts, with authLBHosts on one of them, host 4.
   */
  static final ClusterAssignment LARGE = ClusterAssignment.builder()
      .name("LARGE")
      .lowerBound(41)
      .upperBound(81)
      .nnHosts(0L)
      .balancerHosts(0L)
      .snnHosts(1L)
      .zkHosts(0L, 1L, 3L)
      .jtHosts(2L)
      .rmHosts(2L)
      .jhHosts(3L)
      .hbmHosts(0L, 1L, 3L)
      .hueHosts(3L)
      .hiveMetastoreHosts(3L)
      .hiveServer2Hosts(3L)
      .oozieHosts(3L)
      .sqoopHosts(3L)
      .amonHosts(4L)
      .smonHosts(5L)
      .repmanHosts(5L)
      .eventsrvHosts(5L)
      .alertpubHosts(5L)
      .hostmonHosts(5L)
      .cdxHosts(5L)
      .navigatorHosts(5L)
      .navigatorMetaServerHosts(5L)

      // Impala
      .statestoreHosts(2L)
      .catalogServerHosts(2L)
      .llamaHosts(2L)

      // Cloudera Search
      .solrServerHosts(3L)
      .hbaseIndexerHosts(3L)

      // Spark
      .sparkMasterHosts(2L)
      .sparkYarnHistoryServerHosts(2L)


      // Sentry
      .sentryServerHosts(3L)

      // Auth Service
      .authServiceHosts(3L, 4L, 5L)
      .authLBHosts(4L)
      .build();

  /**
   * Uses host numbers 0 to 3, with three zkHosts but only two hbmHosts, 1 and 2. Host 2 carries
   * more roles than any other host, and authServiceHosts uses hosts 2 and 3, with authLBHosts on
   * host 3.
   */
  static final ClusterAssignment MEDIUM = ClusterAssignment.builder()
      .name("MEDIUM")
      .lowerBound(21)
      .upperBound(41)
      .nnHosts(0L)
      .balancerHosts(0L)
      .snnHosts(1L)
      .zkHosts(0L , 1L, 2L)
      .jtHosts(2L)
      .rmHosts(2L)
      .jhHosts(2L)
      .hbmHosts(1L, 2L)
      .hueHosts(2L)
      .hiveMetastoreHosts(2L)
      .hiveServer2Hosts(2L)
      .oozieHosts(2L)
      .sqoopHosts(2L)
      .amonHosts(3L)
      .smonHosts(3L)
      .repmanHosts(3L)
      .eventsrvHosts(3L)
      .alertpubHosts(3L)
      .hostmonHosts(3L)
      .cdxHosts(3L)
      .navigatorHosts(3L)
      .navigatorMetaServerHosts(3L)

      // Impala
      .statestoreHosts(2L)
      .catalogServerHosts(2L)
      .llamaHosts(2L)

      // Cloudera Search
      .solrServerHosts(2L)
      .hbaseIndexerHosts(2L)

      // Spark
      .sparkMasterHosts(2L)
      .sparkYarnHistoryServerHosts(2L)

      // Sentry
      .sentryServerHosts(2L)

      // Auth Service
      .authServiceHosts(2L, 3L)
      .authLBHosts(3L)
      .build();

  // Every role is assigned to host 0.
  static final ClusterAssignment SMALL = ClusterAssignment.builder()
      .name("SMALL")
      .lowerBound(2)
      .upperBound(21)
      .nnHosts(0L)
      .balancerHosts(0L)
      .snnHosts(0L)
      .zkHosts(0L)
      .jtHosts(0L)
      .rmHosts(0L)
      .jhHosts(0L)
      .hbmHosts(0L)
      .hueHosts(0L)
      .hiveMetastoreHosts(0L)
      .hiveServer2Hosts(0L)
      .oozieHosts(0L)
      .sqoopHosts(0L)
      .amonHosts(0L)
      .smonHosts(0L)
      .repmanHosts(0L)
      .eventsrvHosts(0L)
      .alertpubHosts(0L)
      .hostmonHosts(0L)
      .cdxHosts(0L)
      .navigatorHosts(0L)
      .navigatorMetaServerHosts(0L)

      // Impala
      .statestoreHosts(0L)
      .catalogServerHosts(0L)
      .llamaHosts(0L)

      // Cloudera Search
      .solrServerHosts(0L)
      .hbaseIndexerHosts(0L)

      // Spark
      .sparkMasterHosts(0L)
      .sparkYarnHistoryServerHosts(0L)

      // Sentry
      .sentryServerHosts(0L)

      // Auth Service
      .authServiceHosts(0L)
      .authLBHosts(0L)
      .build();

  // Single host: every role is colocated on host 0.
  static final ClusterAssignment XSMALL = ClusterAssignment.builder()
      .name("XSMALL")
      .lowerBound(1)
      .upperBound(2)
      .colocate(true)
      .nnHosts(0L)
      .balancerHosts(0L)
      .snnHosts(0L)
      .zkHosts(0L)
      .jtHosts(0L)
      .rmHosts(0L)
      .jhHosts(0L)
      .hbmHosts(0L)
      .hueHosts(0L)
      .hiveMetastoreHosts(0L)
      .hiveServer2Hosts(0L)
      .oozieHosts(0L)
      .sqoopHosts(0L)
      .amonHosts(0L)
      .smonHosts(0L)
      .repmanHosts(0L)
      .eventsrvHosts(0L)
      .alertpubHosts(0L)
      .hostmonHosts(0L)
      .cdxHosts(0L)
      .navigatorHosts(0L)
      .navigatorMetaServerHosts(0L)

      // Impala
      .statestoreHosts(0L)
      .catalogServerHosts(0L)
      .llamaHosts(0L)

      // Cloudera Search
      .solrServerHosts(0L)
      .hbaseIndexerHosts(0L)

      // Spark
      .sparkMasterHosts(0L)
      .sparkYarnHistoryServerHosts(0L)

      // Sentry
      .sentryServerHosts(0L)

      // Auth Service
      .authServiceHosts(0L)
      .authLBHosts(0L)
      .build();

  /**
   * ImmutableSet keeps the listed order, largest bucket first. ClusterAssignment does not override
   * equals, so the five distinct instances give five elements. SMALL and XSMALL both place every
   * role on host 0. Besides their names, they differ only in bounds, 2 to 21 versus 1 to 2, and in
   * colocate, which only XSMALL sets.
   */
  static final Collection<ClusterAssignment> CLUSTERS = ImmutableSet.of(
      XLARGE, LARGE, MEDIUM, SMALL, XSMALL
  );
}
