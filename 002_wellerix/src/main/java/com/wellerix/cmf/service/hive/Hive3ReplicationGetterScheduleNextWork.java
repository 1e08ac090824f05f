/*
 * Schedules the next run of the Hive 3 replication metrics getter. doWork loads the service by
 * serviceId, stretches the stored interval by half and passes the result as a Duration to
 * Hive3ReplicationMetricsGetterCommand.scheduleCommand, then reports success. The two fields are
 * Jackson properties, and of is the public way to build one.
 */
package com.wellerix.cmf.service.hive;

import com.wellerix.cmf.command.flow.AbstractCmdWork;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import org.joda.time.Duration;
import org.joda.time.Minutes;

/**
 * CmdWork that schedules the next run of the Hive3 replication metrics
 * getter command.
 */
public class Hive3ReplicationGetterScheduleNextWork extends AbstractCmdWork {


  private final Long serviceId;
  private final Integer duration;

  @JsonCreator
  private Hive3ReplicationGetterScheduleNextWork(
          @JsonProperty("serviceId") Long serviceId,
          @JsonProperty("duration") Integer duration) {
    this.serviceId = serviceId;
    this.duration = duration;
    // Rejects a null duration, since doWork unboxes it; serviceId is not checked.
    Preconditions.checkArgument(duration != null);
  }


  @Override
  public WorkOutput doWork(CmdWorkCtx ctx) {
    CmfEntityManager cmfEM = ctx.getCmfEM();
    ServiceDataProvider sdp = ctx.getServiceDataProvider();
    DbService hive3 = cmfEM.findService(serviceId);

    // Scales by 1.5 and truncates: 10 gives 15 minutes, and 5 gives 7.5, so 7.
    int next = (int)(this.duration * 1.5);

    // This local shadows the field, which is why the line above reads this.duration.
    Duration duration = Minutes.minutes(next).toStandardDuration();

    Hive3ReplicationMetricsGetterCommand.scheduleCommand(cmfEM, hive3,
            sdp.getScheduleManager(), duration);

    return WorkOutputs.success(
            "message.command.service.hive3.replicationMetricsGetterScheduleNext.success");
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs
            .of("message.command.service.hive3.replicationMetricsGetterScheduleNext.desc",
                    new String[0]);
  }

  @Override
  public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
    // No need to do anything on finish.
  }

  /**
   * Goes through the private constructor, so the same null check applies.
   */
  public static CmdWork of(Long serviceId, Integer duration) {
    return new Hive3ReplicationGetterScheduleNextWork(serviceId, duration);
  }
}
