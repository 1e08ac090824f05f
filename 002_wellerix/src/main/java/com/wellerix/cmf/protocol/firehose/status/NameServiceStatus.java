package com.wellerix.cmf.protocol.firehose.status;

import com.wellerix.cmf.model.DisplayStatus;
import com.wellerix.cmon.firehose.nozzle.AvroNameServiceStatusV2;
import com.wellerix.cmon.kaiser.HealthTestResult.Summary;

/**
 * The status of an HDFS nameservice: its health, the results of its health tests, and the status
 * of the HDFS service it belongs to.
 */
public class NameServiceStatus extends AbstractSubjectWithHealthStatus {

  private final ServiceStatus hdfsStatus;

  public NameServiceStatus(AvroNameServiceStatusV2 record) {
    super(record);
    if (record.getHdfsStatus() == null) {
      record.setHdfsStatus(ServiceStatus.newUnknownRecord());
    }
    // Shares the embedded record, so changes to the HDFS status encode with the nameservice.
    this.hdfsStatus = new ServiceStatus(record.getHdfsStatus());
  }

  /** A status of unknown health, in an HDFS service of unknown status. */
  public static NameServiceStatus createUnknownNameServiceStatus() {
    return new NameServiceStatus(AvroNameServiceStatusV2.newBuilder()
        .setNameServiceHealthSummary(Summary.NOT_AVAIL.value)
        .setHealthResults(noHealthResults())
        .setHdfsStatus(ServiceStatus.newUnknownRecord())
        .build());
  }

  public static byte[] encode(AvroNameServiceStatusV2 record) {
    return encodeRecord(record);
  }

  public Summary getNameServiceHealthSummary() {
    return getSummary("nameServiceHealthSummary");
  }

  public void setNameServiceHealthSummary(Summary summary) {
    setSummary("nameServiceHealthSummary", summary);
  }

  /** The status of the HDFS service of the nameservice. */
  public ServiceStatus getHdfsStatus() {
    return hdfsStatus;
  }

  /** The status to show: the state of the HDFS service and the health of the nameservice. */
  public DisplayStatus getDisplayStatus() {
    return DisplayStatus.create(hdfsStatus.getScmServiceState(), getNameServiceHealthSummary());
  }
}
