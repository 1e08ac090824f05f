/*
 * Periodically deletes activity audit records older than a retention window and reports how many
 * were removed. Each run sets the cutoff to now minus the retention period and deletes older
 * records in one transaction. On any exception it rolls back and records the error, and the entity
 * manager is closed in every case. reportState appends the retention period and the latest delete
 * count.
 */
package com.wellerix.navigator;

import com.wellerix.enterprise.PeriodicEnterpriseService;

import java.io.PrintWriter;

import javax.persistence.EntityManagerFactory;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service that purges older entries in the activity table.
 */
public class ActivityAuditPurgeService extends PeriodicEnterpriseService {
  private static final Logger LOG =
      LoggerFactory.getLogger(ActivityAuditPurgeService.class);

  private final EntityManagerFactory emf;
  private final Duration retentionPeriod;
  /**
   * Only assigned when the delete call returns, so a run whose delete throws leaves the previous
   * count in the report.
   */
  private int lastDeleteCount;

  /**
   * Create a purge service.
   *
   * @param runInterval The period between service runs.
   * @param retentionPeriod The retention period for records.
   */
  public ActivityAuditPurgeService(EntityManagerFactory emf,
      Duration runInterval, Duration retentionPeriod) {
    super(runInterval, ActivityAuditPurgeService.class.getSimpleName());
    this.emf = emf;
    this.retentionPeriod = retentionPeriod;
  }

  @Override
  public void run() {
    Instant now = new Instant();
    // For a 30-day retention, anything modified more than exactly 30 days before this run falls
    // before the cutoff.
    Instant cutoff = now.minus(retentionPeriod);

    NavigatorEntityManager gem = new NavigatorEntityManager(emf);

    try {
      gem.begin();
      lastDeleteCount = gem.deleteActivitiesOlderThan(cutoff);
      gem.commit();
    } catch (Exception ex) {
      gem.rollback();
      LOG.error("Failed to purge activities", ex);
      captureException(ex);
    } finally {
      gem.close();
    }
  }

  @Override
  public void reportState(PrintWriter writer) {
    super.reportState(writer);
    writer.append(String.format("<br>Retention period: %s.<br>Last deleted: %d",
        retentionPeriod, lastDeleteCount));
  }
}
