/*
 * Checks how AggDownloadDetail merges DownloadDetail records: total and downloaded bytes are
 * summed, the start time is the earliest one, and errors are collected. The end time is the latest
 * one, but it stays null while any added download has no end. Three fixtures, each of 100 total
 * bytes, are set up before every test: started (unfinished), ended (fully downloaded) and error
 * (partial, with one error).
 */
package com.wellerix.parcel;

import com.wellerix.cmf.command.flow.MockUtil;
import com.wellerix.cmf.model.DbHost;
import com.google.common.collect.Lists;

import org.joda.time.DateTime;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mockito;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class AggDownloadDetailTest {
  private DbHost host = mockHost();
  private DownloadDetail started = new DownloadDetail();
  private DownloadDetail ended = new DownloadDetail();
  private DownloadDetail error = new DownloadDetail();

  /**
   * JUnit makes a new instance for each test, so agg starts empty every time.
   */
  private AggDownloadDetail agg = new AggDownloadDetail();

  /**
   * getName() is read before its stub is installed, so the stubbed name wraps the mock's original
   * name.
   */
  private DbHost mockHost() {
    DbHost h = MockUtil.mockHost();
    Mockito.doReturn("host-id-" + h.getId()).when(h).getHostId();
    Mockito.doReturn("host-name-" + h.getName()).when(h).getName();
    return h;
  }

  @Before
  public void before() {
    started.setTotalBytes(100);
    started.setDownloadedBytes(21);
    // Starts are staggered: started three minutes ago, ended two and error one, so started is
    // always the earliest.
    started.setStartTime(DateTime.now().minusMinutes(3));

    ended.setTotalBytes(100);
    ended.setDownloadedBytes(100);
    ended.setStartTime(DateTime.now().minusMinutes(2));
    ended.setEndTime(ended.getStartTime().plusMinutes(1));

    error.setTotalBytes(100);
    error.setDownloadedBytes(55);
    error.setStartTime(DateTime.now().minusMinutes(1));
    error.setEndTime(error.getStartTime().plusMinutes(1));
    error.getErrors().add(new ParcelError("404", "Where did it go", host));
  }

  @Test
  public void testEnded() throws Exception {
    agg.addDownload(ended);

    Assert.assertEquals(100, agg.getTotalBytes());
    Assert.assertEquals(100, agg.getDownloadedBytes());
    Assert.assertEquals(ended.getStartTime(), agg.getStartTime());
    Assert.assertEquals(ended.getEndTime(), agg.getEndTime());
    Assert.assertEquals(Lists.newArrayList(), agg.getErrors());
  }

  @Test
  public void testStartedEnded() throws Exception {
    agg.addDownload(started);
    agg.addDownload(ended);

    Assert.assertEquals(200, agg.getTotalBytes());
    // 21 + 100 downloaded bytes out of 100 + 100.
    Assert.assertEquals(121, agg.getDownloadedBytes());
    Assert.assertEquals(started.getStartTime(), agg.getStartTime());
    // started has no end time, so the aggregate has none.
    Assert.assertNull(agg.getEndTime());
    Assert.assertEquals(Lists.newArrayList(), agg.getErrors());
  }


  @Test
  public void testEndedError() throws Exception {
    agg.addDownload(ended);
    agg.addDownload(error);

    Assert.assertEquals(200, agg.getTotalBytes());
    Assert.assertEquals(155, agg.getDownloadedBytes());
    Assert.assertEquals(ended.getStartTime(), agg.getStartTime());
    // error ends about now, one minute after ended does, so its end time is the later one.
    Assert.assertEquals(error.getEndTime(), agg.getEndTime());
    Assert.assertEquals(error.getErrors(), agg.getErrors());
  }

  @Test
  public void testStartedEndedError() throws Exception {
    agg.addDownload(started);
    agg.addDownload(ended);
    agg.addDownload(error);

    Assert.assertEquals(300, agg.getTotalBytes());
    // 21 + 100 + 55 = 176 of 300 bytes.
    Assert.assertEquals(176, agg.getDownloadedBytes());
    Assert.assertEquals(started.getStartTime(), agg.getStartTime());
    Assert.assertNull(agg.getEndTime());
    Assert.assertEquals(error.getErrors(), agg.getErrors());
  }
}
