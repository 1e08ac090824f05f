package com.wellerix.cmf.protocol.firehose.status;

import com.wellerix.cmon.firehose.nozzle.AvroLlamaApplicationMasterStatus;
import com.wellerix.cmon.kaiser.impala.LlamaApplicationMasterHAState;

/**
 * The status of a Llama application master, with its HA state.
 */
public class LlamaApplicationMasterStatus extends RoleStatus {

  public LlamaApplicationMasterStatus(AvroLlamaApplicationMasterStatus record) {
    super(record);
  }

  /** A status of unknown health, state and HA state. */
  public static LlamaApplicationMasterStatus createUnknownLlamaApplicationMasterStatus() {
    return new LlamaApplicationMasterStatus(unknown(new AvroLlamaApplicationMasterStatus()));
  }

  public LlamaApplicationMasterHAState getLlamaApplicationMasterHAState() {
    return LlamaApplicationMasterHAState.safeFromInt((Integer) get("llamaApplicationMasterHAState"));
  }
}
