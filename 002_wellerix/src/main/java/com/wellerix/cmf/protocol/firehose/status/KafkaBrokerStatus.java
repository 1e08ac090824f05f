package com.wellerix.cmf.protocol.firehose.status;

import com.wellerix.cmon.firehose.nozzle.AvroKafkaBrokerStatus;
import com.wellerix.cmon.kaiser.kafka.KafkaBrokerControllerStatus;

/**
 * The status of a Kafka broker, with whether it is the active controller.
 */
public class KafkaBrokerStatus extends RoleStatus {

  public KafkaBrokerStatus(AvroKafkaBrokerStatus record) {
    super(record);
  }

  /** A status of unknown health, state and controller status. */
  public static KafkaBrokerStatus createUnknownKafkaBrokerStatus() {
    return new KafkaBrokerStatus(unknown(new AvroKafkaBrokerStatus()));
  }

  public KafkaBrokerControllerStatus getControllerStatus() {
    return KafkaBrokerControllerStatus.safeFromInt((Integer) get("controllerStatus"));
  }
}
