package com.wellerix.cmon.firehose;

import com.wellerix.cmon.firehose.nozzle.AvroImpalaRuntimeProfile;
import com.wellerix.ipe.rules.ImpalaRuntimeProfile;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Builds the Avro records that the monitoring hands out from its own types.
 */
public class CmonAvroUtil {

  private CmonAvroUtil() {
  }

  /** The Avro form of a runtime profile: the query id and the profile, still compressed. */
  public static AvroImpalaRuntimeProfile toAvroImpalaRuntimeProfile(ImpalaRuntimeProfile profile)
      throws IOException {
    Preconditions.checkNotNull(profile);
    return AvroImpalaRuntimeProfile.newBuilder()
        .setQueryId(profile.getQueryId())
        .setCompressedRuntimeProfile(ByteBuffer.wrap(profile.getCompressedProfile()))
        .build();
  }
}
