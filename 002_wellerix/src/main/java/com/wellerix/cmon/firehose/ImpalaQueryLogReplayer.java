package com.wellerix.cmon.firehose;

import com.wellerix.cmon.firehose.event.AgentAvroImpalaRuntimeProfile;
import com.wellerix.cmon.firehose.event.AgentMessageServiceIPC;
import com.wellerix.cmon.firehose.event.AgentMessages;
import com.wellerix.cmon.firehose.event.AgentMsg;
import com.wellerix.cmon.firehose.event.ImpalaQueryUpdate;
import com.wellerix.cmon.firehose.event.MetricValue;
import com.wellerix.cmon.firehose.event.RoleUpdate;
import com.wellerix.ipe.rules.ImpalaRuntimeProfile;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.io.BaseEncoding;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import org.apache.avro.ipc.HttpTransceiver;
import org.apache.avro.ipc.specific.SpecificRequestor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Replays Impala's query profile logs into a monitoring role: reads every file of a directory,
 * whose lines are "&lt;time&gt; &lt;query id&gt; &lt;Base64 compressed profile&gt;", and sends
 * the profiles to the role's firehose as Impala query updates of the given Impala service. The
 * queries are attributed to a coordinator host with the given id, so that they can be found
 * again by it.
 */
public class ImpalaQueryLogReplayer {
  private static final Logger LOG = LoggerFactory.getLogger(ImpalaQueryLogReplayer.class);
  private static final int TIMEOUT_MS = 60 * 1000;
  private static final int BATCH_SIZE = 100;
  private static final String IMPALAD_ROLE_TYPE = "IMPALAD";

  /** What a replay did. */
  public static class Results {
    /** The profiles read and sent. */
    public int profilesParsed;
    /** The lines that were no readable profile. */
    public int parseExceptions;
    /** The earliest start time of the queries sent, in milliseconds; null if none was sent. */
    public Long startTimeOfFirstQuery;
    /** The latest end time of the queries sent, in milliseconds; null if none ended. */
    public Long endTimeOfLastQuery;
  }

  private final File directory;
  private final String host;
  private final int port;
  private final String serviceName;
  private final String coordinatorHostId;

  public ImpalaQueryLogReplayer(String directory, String host, int port, String serviceName,
      String coordinatorHostId) {
    this.directory = new File(Preconditions.checkNotNull(directory));
    this.host = Preconditions.checkNotNull(host);
    this.port = port;
    this.serviceName = Preconditions.checkNotNull(serviceName);
    this.coordinatorHostId = Preconditions.checkNotNull(coordinatorHostId);
  }

  /** Reads the logs and sends their profiles. */
  public Results play() throws IOException {
    Preconditions.checkArgument(directory.isDirectory(), "Not a directory: %s", directory);
    Results results = new Results();
    List<AgentAvroImpalaRuntimeProfile> executing = Lists.newArrayList();
    List<AgentAvroImpalaRuntimeProfile> completed = Lists.newArrayList();
    HttpTransceiver transceiver = new HttpTransceiver(new URL("http", host, port, "/"));
    try {
      transceiver.setTimeout(TIMEOUT_MS);
      AgentMessageServiceIPC proxy =
          SpecificRequestor.getClient(AgentMessageServiceIPC.class, transceiver);
      File[] files = directory.listFiles();
      Arrays.sort(files);
      for (File file : files) {
        if (!file.isFile()) {
          continue;
        }
        for (String line : Files.readLines(file, Charsets.UTF_8)) {
          if (line.trim().isEmpty()) {
            continue;
          }
          AgentAvroImpalaRuntimeProfile profile = parse(line, results);
          if (profile == null) {
            continue;
          }
          if (profile.getEndTimeMs() == null) {
            executing.add(profile);
          } else {
            completed.add(profile);
          }
          if (executing.size() + completed.size() >= BATCH_SIZE) {
            send(proxy, executing, completed);
          }
        }
      }
      if (!executing.isEmpty() || !completed.isEmpty()) {
        send(proxy, executing, completed);
      }
    } finally {
      transceiver.close();
    }
    return results;
  }

  /** The profile of a log line, counted in the results; null if the line holds none. */
  private AgentAvroImpalaRuntimeProfile parse(String line, Results results) {
    try {
      List<String> fields = Splitter.on(' ').omitEmptyStrings().trimResults().splitToList(line);
      Preconditions.checkArgument(fields.size() == 3, "Expected 3 fields, got %s", fields.size());
      byte[] compressed = BaseEncoding.base64().decode(fields.get(2));
      ImpalaQuery query = ImpalaQuery.fromProfile(
          new ImpalaRuntimeProfile(compressed, serviceName, coordinatorHostId));
      long start = query.getStartTime().getMillis();
      Long end = query.getEndTime() == null ? null : query.getEndTime().getMillis();
      results.profilesParsed++;
      if (results.startTimeOfFirstQuery == null || start < results.startTimeOfFirstQuery) {
        results.startTimeOfFirstQuery = start;
      }
      if (end != null &&
          (results.endTimeOfLastQuery == null || end > results.endTimeOfLastQuery)) {
        results.endTimeOfLastQuery = end;
      }
      return AgentAvroImpalaRuntimeProfile.newBuilder()
          .setQueryId(query.getQueryId())
          .setStartTimeMs(start)
          .setEndTimeMs(end)
          .setCompressedProfile(ByteBuffer.wrap(compressed))
          .build();
    } catch (IOException | RuntimeException e) {
      LOG.warn("Skipping an unreadable Impala profile log line", e);
      results.parseExceptions++;
      return null;
    }
  }

  /** Sends the queries as the update of an Impala daemon on the coordinator host, and clears them. */
  private void send(AgentMessageServiceIPC proxy, List<AgentAvroImpalaRuntimeProfile> executing,
      List<AgentAvroImpalaRuntimeProfile> completed) throws IOException {
    long nowSecs = System.currentTimeMillis() / 1000;
    RoleUpdate roleUpdate = RoleUpdate.newBuilder()
        .setRolename(coordinatorHostId)
        .setRoletype(IMPALAD_ROLE_TYPE)
        .setServiceName(serviceName)
        .setTsSecs(nowSecs)
        .setMetrics(ImmutableList.<MetricValue>of())
        .setImpalaQueryUpdate(ImpalaQueryUpdate.newBuilder()
            .setExecutingQueries(Lists.newArrayList(executing))
            .setCompletedQueries(Lists.newArrayList(completed))
            .build())
        .build();
    AgentMsg message = AgentMsg.newBuilder()
        .setHostname(coordinatorHostId)
        .setHostId(coordinatorHostId)
        .setTsSecs(nowSecs)
        .setRoleMetrics(ImmutableList.of(roleUpdate))
        .build();
    proxy.send(AgentMessages.newBuilder().setAgentMsgs(ImmutableList.of(message)).build());
    executing.clear();
    completed.clear();
  }
}
