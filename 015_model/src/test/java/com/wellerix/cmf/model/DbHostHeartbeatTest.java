/*
 * Tests DbHostHeartbeat in three ways: how it derives one host-wide CDH version from the component
 * info of its HostStatus, how it computes time since last seen against a pinned Joda clock, and
 * how HostStatus and HostStats survive an Avro binary write and read. The version test keeps one
 * HostStatus attached to the heartbeat and edits it in place between assertions, so each result
 * reflects the current component list. The clock tests fix DateTimeUtils before calling the
 * heartbeat and put system time back afterwards so later tests see a real clock.
 */
package com.wellerix.cmf.model;

import com.wellerix.cmf.protocol.CDHVersion;
import com.wellerix.cmf.protocol.ComponentInfo;
import com.wellerix.cmf.protocol.HostStats;
import com.wellerix.cmf.protocol.HostStatus;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

import org.apache.avro.io.BinaryDecoder;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.DatumReader;
import org.apache.avro.io.DatumWriter;
import org.apache.avro.io.DecoderFactory;
import org.apache.avro.io.EncoderFactory;
import org.apache.avro.specific.SpecificDatumReader;
import org.apache.avro.specific.SpecificDatumWriter;
import org.joda.time.DateTimeUtils;
import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Test;

public class DbHostHeartbeatTest {

  @Test
  public void testHostCDHVersion() {
    DbHostHeartbeat testBeat = new DbHostHeartbeat();
    HostStatus testStatus = new HostStatus();
    testBeat.setHostStatus(testStatus);

    // Without any component info set, the version is expected to be UNKNOWN, which is distinct
    // from the NONE expected for an empty list just below.
    Assert.assertEquals(Enums.HostCDHVersion.UNKNOWN, testBeat.getHostCDHVersion());

    testStatus.setComponentInfo(Lists.<ComponentInfo>newArrayList());
    Assert.assertEquals(Enums.HostCDHVersion.NONE, testBeat.getHostCDHVersion());

    // Components are added to the list obtained from the status, not to a new list, so each add is
    // seen by the next getHostCDHVersion call.
    List<ComponentInfo> testInfoList = testStatus.getComponentInfo();

    ComponentInfo testInfo1 = new ComponentInfo();
    testInfo1.setActive(true);
    testInfoList.add(testInfo1);
    testInfo1.setCdhVersion(CDHVersion.CDH3);
    Assert.assertEquals(Enums.HostCDHVersion.CDH3, testBeat.getHostCDHVersion());

    testInfo1.setCdhVersion(CDHVersion.CDH4);
    Assert.assertEquals(Enums.HostCDHVersion.CDH4, testBeat.getHostCDHVersion());

    testInfo1.setCdhVersion(CDHVersion.CDH5);
    Assert.assertEquals(Enums.HostCDHVersion.CDH5, testBeat.getHostCDHVersion());

    testInfo1.setCdhVersion(CDHVersion.BAD_VERSION_FILE);
    // A single active component with an unreadable version file makes the whole host SUSPECT.
    Assert.assertEquals(Enums.HostCDHVersion.SUSPECT, testBeat.getHostCDHVersion());

    ComponentInfo testInfo2 = new ComponentInfo();
    testInfo2.setActive(true);
    testInfoList.add(testInfo2);
    testInfo1.setCdhVersion(CDHVersion.CDH4);
    testInfo2.setCdhVersion(CDHVersion.CDH3);
    // Two active components on different releases (CDH4 and CDH3) give MIXED rather than either
    // release.
    Assert.assertEquals(Enums.HostCDHVersion.MIXED, testBeat.getHostCDHVersion());

    testInfo1.setCdhVersion(CDHVersion.CDH4);
    testInfo2.setCdhVersion(CDHVersion.CDH5);
    Assert.assertEquals(Enums.HostCDHVersion.MIXED, testBeat.getHostCDHVersion());

    testInfo1.setCdhVersion(CDHVersion.BAD_VERSION_FILE);
    testInfo2.setCdhVersion(CDHVersion.CDH5);
    // SUSPECT wins over MIXED: one bad version file next to a CDH5 component still yields SUSPECT.
    Assert.assertEquals(Enums.HostCDHVersion.SUSPECT, testBeat.getHostCDHVersion());
  }


  @Test
  public void shouldNotReturnNegativeLastSeenDuration() {
    DbHostHeartbeat subject = new DbHostHeartbeat();

    // The clock reads 2000 ms while last seen is 3000 ms, a time 1000 ms in the future, which
    // would give -1000 without clamping.
    DateTimeUtils.setCurrentMillisFixed(2000);
    subject.setLastSeen(new Instant(3000));

    // Both the millisecond and the second value are expected to clamp to 0 instead of going
    // negative.
    Assert.assertEquals(0, subject.getMillisSinceLastSeen());
    Assert.assertEquals(0, subject.getSecondsSinceLastSeen());

    // set to system time
    DateTimeUtils.setCurrentMillisSystem();
  }

  @Test
  public void shouldCalculateLastSeenInMillisAndSeconds() {
    DbHostHeartbeat subject = new DbHostHeartbeat();

    DateTimeUtils.setCurrentMillisFixed(2345);
    // CHECKSTYLE:OFF

    // 1) check for fractions
    // 2) be careful with integer algebra
    subject.setLastSeen(new Instant(1000));

    // 2345 - 1000 = 1345 ms since last seen.
    Assert.assertEquals(1345, subject.getMillisSinceLastSeen());
    // 1345 ms is 1.345 s, and the expected 1 means the fraction is dropped rather than rounded.
    Assert.assertEquals(1, subject.getSecondsSinceLastSeen());
    // CHECKSTYLE:ON

    // set to system time
    DateTimeUtils.setCurrentMillisSystem();
  }


  @Test
  public void testHostStatusSerialization() throws Exception {
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    // Every collection field is given an empty value before writing, so the record carries no
    // unset collections.
    HostStatus testStatus = new HostStatus();
    testStatus.setActiveParcels(ImmutableMap.<String, String>of("k1","v1","k2","v2"));
    testStatus.setAgentUrl("http://test/url");
    testStatus.setHostName("host1");
    testStatus.setIpAddress("10.0.0.1");
    testStatus.setFilesystemInfo(Collections.emptyList());
    testStatus.setAgentToken(ByteBuffer.wrap(new byte[0]));
    testStatus.setComponentInfo(Collections.<ComponentInfo>emptyList());
    testStatus.setParcelsDirectory("/tmp/dir");
    testStatus.setParcelInfo(Collections.emptyMap());
    testStatus.setParcelErr(Collections.emptyMap());
    testStatus.setEphemeralPortRange(Collections.<Long>emptyList());

    // The binary encoder buffers its output, which is why it is flushed before bout's bytes are
    // read.
    BinaryEncoder binaryEncoder = EncoderFactory.get().binaryEncoder(bout, null);
    DatumWriter<HostStatus> writer = new SpecificDatumWriter<>(HostStatus.class);
    writer.write(testStatus, binaryEncoder);
    binaryEncoder.flush();

    DatumReader<HostStatus> reader = new SpecificDatumReader<>(HostStatus.class);
    BinaryDecoder decoder = DecoderFactory.get().binaryDecoder(
        bout.toByteArray(), null);
    // Passing null as the reuse object makes the reader build a fresh HostStatus from the bytes.
    HostStatus testStatus1 = reader.read(null, decoder);

    Assert.assertEquals("http://test/url", testStatus1.getAgentUrl());
    Assert.assertEquals("host1", testStatus1.getHostName());
    Assert.assertEquals("10.0.0.1", testStatus1.getIpAddress());
    // The expected map is typed with CharSequence to match the type of the decoded activeParcels
    // getter.
    Assert.assertEquals(ImmutableMap.<CharSequence, CharSequence>of("k1","v1","k2","v2"),
        testStatus1.getActiveParcels());
  }

  @Test
  public void testHostStatsSerialization() throws Exception {
    ByteArrayOutputStream bout = new ByteArrayOutputStream();

    HostStats testStats = new HostStats();
    testStats.setLoadAvg(ImmutableList.<Float>of(1f,2f,3f));
    testStats.setMountpointAvailableSpaceBytes(Collections.<String,Long>emptyMap());
    testStats.setParcelDownloads(Collections.emptyList());

    BinaryEncoder binaryEncoder = EncoderFactory.get().binaryEncoder(bout, null);
    DatumWriter<HostStats> writer = new SpecificDatumWriter<>(HostStats.class);
    writer.write(testStats, binaryEncoder);
    binaryEncoder.flush();

    DatumReader<HostStats> reader = new SpecificDatumReader<>(HostStats.class);
    BinaryDecoder decoder = DecoderFactory.get().binaryDecoder(
        bout.toByteArray(), null);
    HostStats testStats1 = reader.read(null, decoder);

    // The three float load averages are expected back unchanged and in order.
    Assert.assertEquals(ImmutableList.<Float>of(1f, 2f, 3f), testStats1.getLoadAvg());
  }
}
