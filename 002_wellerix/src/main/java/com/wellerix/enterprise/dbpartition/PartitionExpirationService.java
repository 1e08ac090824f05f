package com.wellerix.enterprise.dbpartition;

import com.wellerix.enterprise.PeriodicEnterpriseService;
import com.wellerix.enterprise.dbutil.DbUtil;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.persistence.EntityManagerFactory;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drops the partitions whose whole span is older than the hours that their
 * table retains; runs every interval.
 */
public class PartitionExpirationService extends PeriodicEnterpriseService {
  private static final Logger LOG = LoggerFactory.getLogger(PartitionExpirationService.class);

  private final EntityManagerFactory emf;
  private final Map<Class<?>, Duration> retained;

  /**
   * @param retained the partitioned entity classes and how long each keeps its data.
   * @param interval how often to look for partitions to drop.
   */
  public PartitionExpirationService(EntityManagerFactory emf,
      Map<? extends Class<?>, Duration> retained, Duration interval) {
    super(interval, PartitionExpirationService.class.getSimpleName());
    this.emf = emf;
    this.retained = ImmutableMap.<Class<?>, Duration>copyOf(retained);
  }

  @Override
  public void run() {
    PartitionEntityManager pem = new PartitionEntityManager(emf) { };
    try {
      pem.begin();
      for (Map.Entry<Class<?>, Duration> e : retained.entrySet()) {
        Class<?> clazz = e.getKey();
        Instant oldestKept = new Instant().minus(e.getValue());
        for (String partition : pem.getAllAvailablePartitions(clazz)) {
          Instant end = PartitionDesignator.getPartitionEnd(clazz, partition);
          if (end != null && end.isBefore(oldestKept)) {
            DbUtil.checkSafeName(partition);
            LOG.info("Dropping expired partition {}", partition);
            pem.executeUpdate("DROP TABLE " + partition);
          }
        }
      }
      pem.commit();
    } finally {
      pem.close();
    }
  }
}
