/*
 * Checks the states of DownloadDetail. A new one has no times, zero bytes and no errors. It is
 * active once a start time is set without an end time. It is completed, and no longer active, once
 * start, end and equal byte counts are set.
 */
package com.wellerix.parcel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class DownloadDetailTest {

  /**
   * JUnit creates a new test instance for each test method, so every test starts from an untouched
   * DownloadDetail.
   */
  private DownloadDetail download = new DownloadDetail();

  @Test
  public void testNew() throws Exception {

    assertNull(download.getStartTime());
    assertNull(download.getEndTime());
    assertEquals(0, download.getDownloadedBytes());
    assertEquals(0, download.getTotalBytes());
    assertFalse(download.isActive());
    assertFalse(download.isCompleted());
    assertTrue(download.getErrors().isEmpty());
  }

  @Test
  public void testIsActive() throws Exception {

    download.setStartTime(new DateTime());

    assertNotNull(download.getStartTime());
    assertNull(download.getEndTime());
    assertEquals(0, download.getDownloadedBytes());
    assertEquals(0, download.getTotalBytes());
    assertTrue(download.isActive());
    assertFalse(download.isCompleted());
  }

  @Test
  public void testIsCompleted() throws Exception {

    // DateTime(0) and DateTime(10) are instants in epoch milliseconds, so the end falls 10 ms
    // after the start. With the end time set, isActive is expected to be false.
    download.setStartTime(new DateTime(0));
    download.setTotalBytes(100);
    download.setDownloadedBytes(100);
    download.setEndTime(new DateTime(10));

    assertNotNull(download.getStartTime());
    assertNotNull(download.getEndTime());
    assertEquals(100, download.getDownloadedBytes());
    assertEquals(100, download.getTotalBytes());
    assertFalse(download.isActive());
    assertTrue(download.isCompleted());
  }
}
