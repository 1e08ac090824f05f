/*
 * Tests the HBase snapshot model: equals checks each of its five fields one at a time, toString
 * prints all of them including a null location, and checkJsonXML round-trips a snapshot with every
 * field set.
 */
package com.wellerix.api.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wellerix.api.model.ApiHBaseSnapshot;
import com.wellerix.api.model.ApiHBaseSnapshot.Storage;
import com.wellerix.api.model.ApiModelTest;

import java.util.Date;

import org.junit.Test;

public class ApiHBaseSnapshotTest {
  @Test
  public void testEquals() {
    ApiHBaseSnapshot s1 = new ApiHBaseSnapshot("s1", "t1", new Date(12));
    ApiHBaseSnapshot s2 = new ApiHBaseSnapshot("s1", "t1", new Date(12));

    assertTrue(s1.equals(s2));
    assertEquals(s1.hashCode(), s2.hashCode());

    // Each field is changed, checked and then restored before the next one, so every assertFalse
    // below isolates a single field.
    s2.setSnapshotName("s2");
    assertFalse(s1.equals(s2));
    s2.setSnapshotName(s1.getSnapshotName());

    s2.setTableName("t2");
    assertFalse(s1.equals(s2));
    s2.setTableName(s1.getTableName());

    s2.setCreationTime(new Date(1234));
    assertFalse(s1.equals(s2));
    s2.setCreationTime(s1.getCreationTime());

    // The three-argument constructor sets no storage explicitly, so giving one snapshot LOCAL must
    // make the two differ.
    s2.setStorage(Storage.LOCAL);
    assertFalse(s1.equals(s2));
    s2.setStorage(s1.getStorage());

    s2.setStorageLocation("/foo/bar");
    assertFalse(s1.equals(s2));
    s2.setStorageLocation(s1.getStorageLocation());
  }

  @Test
  public void testToString() {
    // The expected text embeds date.toString() rather than a literal, because that string depends
    // on the JVM's default time zone.
    Date date = new Date(1234567890L);
    ApiHBaseSnapshot snapshot = new ApiHBaseSnapshot("s1", "t1", date, Storage.REMOTE_S3);
    String expected = String.format("ApiHBaseSnapshot{" +
        "snapshotName=s1, tableName=t1, creationTime=%s, storage=REMOTE_S3, storageLocation=null}", date.toString());
    assertEquals(expected, snapshot.toString());

    // The storage location printed null before; setting it must show up in the next toString.
    snapshot.setStorageLocation("/foo/bar");
    expected = String.format("ApiHBaseSnapshot{" +
        "snapshotName=s1, tableName=t1, creationTime=%s, storage=REMOTE_S3, storageLocation=/foo/bar}", date.toString());
    assertEquals(expected, snapshot.toString());
  }

  @Test
  public void testSerialization() throws Exception {
    // The five-argument constructor fills every field, so the round trip also covers storage and
    // storage location.
    ApiHBaseSnapshot s = new ApiHBaseSnapshot("s1", "t1", new Date(12), Storage.REMOTE_S3, "/foo/bar");
    ApiModelTest.checkJsonXML(s);
  }
}
