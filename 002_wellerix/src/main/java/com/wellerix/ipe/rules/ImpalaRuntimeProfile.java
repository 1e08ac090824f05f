package com.wellerix.ipe.rules;

import com.wellerix.impala.thrift.TRuntimeProfileTree;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileTree;
import com.wellerix.ipe.util.ImpalaRuntimeProfileUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.transport.TMemoryInputTransport;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * The runtime profile of one Impala query as Impala hands it out: the zlib-compressed Thrift
 * profile (compact protocol), with the name of the Impala service and the id of the host whose
 * daemon coordinated the query.
 */
public class ImpalaRuntimeProfile {

  /** The info string of the summary node that holds the start time of the query. */
  public static final String START_TIME_INFO_STRING = "Start Time";

  /**
   * The formats of the start and end times in profiles: the daemon's local time with up to
   * nanoseconds (only milliseconds are kept), or with whole seconds.
   */
  public static final ImmutableList<DateTimeFormatter> DEFAULT_TIME_FORMATS = ImmutableList.of(
      DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSSSSSSSS"),
      DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss"));

  private final byte[] compressedProfile;
  private final String serviceName;
  private final String frontEndHostId;
  private ImpalaRuntimeProfileTree tree;

  public ImpalaRuntimeProfile(byte[] compressedProfile, String serviceName,
      String frontEndHostId) {
    this.compressedProfile = Preconditions.checkNotNull(compressedProfile);
    this.serviceName = Preconditions.checkNotNull(serviceName);
    this.frontEndHostId = Preconditions.checkNotNull(frontEndHostId);
  }

  /** Reads a decompressed Thrift profile; bytes that are no profile fail with an IOException. */
  public static TRuntimeProfileTree generateThriftProfile(byte[] decompressedProfile)
      throws IOException {
    Preconditions.checkNotNull(decompressedProfile);
    TRuntimeProfileTree profile = new TRuntimeProfileTree();
    try {
      profile.read(new TCompactProtocol(new TMemoryInputTransport(decompressedProfile)));
    } catch (TException e) {
      throw new IOException("Failed to read the Impala runtime profile", e);
    }
    return profile;
  }

  /** Decompresses and reads the profile. */
  public TRuntimeProfileTree generateThriftProfile() throws IOException {
    return generateThriftProfile(
        ImpalaRuntimeProfileUtils.decompressProfile(compressedProfile));
  }

  private ImpalaRuntimeProfileTree getTree() throws IOException {
    if (tree == null) {
      tree = ImpalaRuntimeProfileUtils.convertThriftProfileToTree(generateThriftProfile());
    }
    return tree;
  }

  /** The id of the query that the profile describes. */
  public String getQueryId() throws IOException {
    String queryId = getTree().getQueryId();
    if (queryId == null) {
      throw new IllegalStateException("The runtime profile names no query id");
    }
    return queryId;
  }

  /**
   * The first of {@link #DEFAULT_TIME_FORMATS} that reads the start time of the query in this
   * profile; the first of them if none does.
   */
  public DateTimeFormatter getMillisecondTimeFormatter() throws IOException {
    String startTime = getTree().getSummaryInfoString(START_TIME_INFO_STRING);
    if (startTime != null) {
      for (DateTimeFormatter format : DEFAULT_TIME_FORMATS) {
        try {
          format.parseDateTime(startTime.trim());
          return format;
        } catch (IllegalArgumentException e) {
          // Try the next format.
        }
      }
    }
    return DEFAULT_TIME_FORMATS.get(0);
  }

  public byte[] getCompressedProfile() {
    return compressedProfile;
  }

  public String getServiceName() {
    return serviceName;
  }

  public String getFrontEndHostId() {
    return frontEndHostId;
  }
}
