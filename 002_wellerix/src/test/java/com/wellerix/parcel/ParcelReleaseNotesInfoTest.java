/*
 * Checks that ParcelReleaseNotesInfo.of, built from a list of parcels, returns release notes by
 * product and version. It returns null for a parcel created without notes and for a version absent
 * from the list.
 */
package com.wellerix.parcel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.wellerix.cmf.CDHResources;
import com.wellerix.cmf.model.DbParcel;
import com.wellerix.cmf.model.ParcelStatus;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class ParcelReleaseNotesInfoTest {

  private String releaseNote = "This is a note";

  private DbParcel parcelNotes = ParcelTestUtils.createParcel("CDH", "1.1",
      CDHResources.Distro.RHEL6, ParcelStatus.AVAILABLE,
      releaseNote);

  /**
   * Created with null notes, so its lookup must return null.
   */
  private DbParcel parcelNoNotes = ParcelTestUtils.createParcel("CDH", "1.2",
      CDHResources.Distro.RHEL6, ParcelStatus.AVAILABLE,
      null);

  private ProductVersion pv1 = new ProductVersion("CDH", "1.1");
  private ProductVersion pv2 = new ProductVersion("CDH", "1.2");
  /**
   * No parcel in the list has version 1.3, so this one covers a missing key.
   */
  private ProductVersion pv3 = new ProductVersion("CDH", "1.3");
  /**
   * The parcel without notes comes first, so lookups depend on the version rather than list
   * position.
   */
  private List<DbParcel> parcels = ImmutableList.of(parcelNoNotes, parcelNotes);

  @Test
  public void testConstruction() {
    ParcelReleaseNotesInfo info = ParcelReleaseNotesInfo.of(parcels);
    assertEquals(releaseNote, info.getReleaseNotes(pv1));
    assertNull(info.getReleaseNotes(pv2));
  }

  @Test
  public void testGetReleaseNoteBadPV() {
    ParcelReleaseNotesInfo info = ParcelReleaseNotesInfo.of(parcels);
    assertNull(info.getReleaseNotes(pv3));
  }
}
