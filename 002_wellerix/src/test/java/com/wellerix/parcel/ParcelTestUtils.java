package com.wellerix.parcel;

import com.wellerix.cmf.CDHResources;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbParcel;
import com.wellerix.cmf.model.DbRelease;
import com.wellerix.cmf.model.DbTestUtils;
import com.wellerix.cmf.model.ParcelServicesRestartInfo;
import com.wellerix.cmf.model.ParcelStatus;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.ParcelDownload;
import com.wellerix.cmf.protocol.ParcelInfo;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.version.Release;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.codec.digest.DigestUtils;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.joda.time.Interval;
import org.junit.Assert;

public class ParcelTestUtils {

  /**
   * Info about a parcel
   */
  public static class ParcelSpec {
    // Constants
    public static final String DOT_SHA = ".sha";
    public static final String DOT_TORRENT = ".torrent";
    public static final String DOT_SKIPHASH = ".skiphash";

    // For convenience - some access to the underlying Release 
    public final String version;
    public final String product;
    public final Release release;

    // Should be set
    public final String content;
    public final String hash;
    public final String fileName;
    public final String releaseNotes;
    public final String os;

    // Arbitrary attributes to set and make assertions about
    public HashMap<String, Object> attributes = new HashMap<String, Object>();

    public ParcelSpec(Release r, String os) {
      this.product = r.getProduct();
      this.release = r;
      this.os = os;
      // A release with patch 0 is named by major.minor only, so 4.3.0 gives version "4.3" while
      // 4.3.1 keeps the full "4.3.1"; the file name, content and hash all follow from this.
      if (r.patch() == 0) {
        this.version = r.majorMinor();
      } else {
        this.version = r.getVersion().toString();
      }

      // Content is built only from product and version, so two specs for the same release on
      // different OSes share content and hash and differ only in file name.
      this.content = r.getProduct() + version + "stuff";
      // The expected hash is the hex SHA-1 of the content, so a file written by createFile matches
      // this value.
      this.hash = DigestUtils.shaHex(content);
      this.fileName = r.getProduct() + "-" + version + "-" + os + ".parcel";
      this.releaseNotes = content + " Release Notes";
    }

    // Can set attributes on the underlying objects to be
    // compared with the actual produced values.
    // Names are property paths on the DbParcel, e.g. "release.releaseNotes".
    public ParcelSpec setAttr(String n, Object v) {
      attributes.put(n, v);
      return this;
    }

    public Object getAttr(String n) {
      return attributes.get(n);
    }

    // Very simple attribute accessor
    Object fetchAttribute(Object obj, String attrName) throws Exception {
      try {
        return PropertyUtils.getNestedProperty(obj, attrName);
      } catch (Exception e) {
        throw new Exception("Failed to get: " + attrName, e);
      }
    }

    /**
     * Assert that the given parcel matches this spec.  This compares the
     * attributes specified in `attributes' and the given tuples in `args`,
     * which is a list of attributes and values, alternating and beginning
     * with the name of the attribute. A null value removes the attribute
     * from the comparison.
     */
    public void assertParcel(DbParcel parcel, Object... args) {
      // Start with the attributes as defaults, then
      // correct with the params passed in
      Map<String, Object> attrs = (Map<String, Object>) this.attributes.clone();

      // Include some default params
      attrs.put("product", this.product);
      attrs.put("version", this.version);
      attrs.put("os", this.os);
      attrs.put("hash", this.hash);
      // Release notes are checked only when the parcel's release has some, which keeps parcels
      // created with null notes from failing the comparison.
      if (parcel.getRelease().getReleaseNotes() != null) {
        // Only check release notes when the release has some.
        attrs.put("release.releaseNotes", this.releaseNotes);
      }

      String key = null;
      // Arguments are read as name/value pairs; a trailing name with no value is dropped, and a
      // non-String in a name slot fails with ClassCastException.
      for (Object obj : args) {
        if (key == null) {
          key = (String)obj;
        } else {
          // A null value removes the attribute, so a caller can exclude a default such as "hash"
          // from the comparison.
          if (obj == null) {
            attrs.remove(key);
          } else {
            attrs.put(key, obj);
          }
          key = null;
        }
      }

      // Assert attrs from HashMap
      for (Map.Entry<String, Object> ent : attrs.entrySet()) {
        Object ret = null;
        try {
          // Keys are bean property paths, so "release.releaseNotes" walks
          // parcel.getRelease().getReleaseNotes().
          ret = fetchAttribute(parcel, ent.getKey());
        } catch (Exception e) {
          // A bad property path fails the test with the path named, not with a raw reflection
          // error.
          Assert.fail(String.format("Failed on %s: %s", ent.getKey(), e.getMessage()));
        }

        String msg = String.format("Comparing %s", ent.getKey());
        Assert.assertEquals(msg, ent.getValue(), ret);
      }
    }

    /**
     * Assert that the given DbParcel's download time is within ten minutes of
     * the target, or unset if the target is null.
     */
    public void assertDownloaded(DbParcel parcel, Instant target) {
      if (target == null) {
        Assert.assertEquals(null, parcel.getDownloaded());
      } else {
        // The window is 10 minutes on each side of the target, 20 minutes in all, to allow for the
        // delay between the download and the assertion.
        Interval downloadInterval = new Interval(
          target.minus(Duration.standardMinutes(10)),
          target.plus(Duration.standardMinutes(10))
        );
        Assert.assertTrue(downloadInterval.contains(parcel.getDownloaded()));
      }
    }

    /**
     * Get the source parcel file associated with this parcel
     */
    public File getFile(File base) {
      return new File(base, fileName);
    }

    /**
     * Get the source sha file associated with this parcel
     */
    public File getShaFile(File base) {
      return new File(base, fileName + DOT_SHA);
    }

    /**
     * Get the source bittorrent metadata file associated with this parcel
     */
    public File getTorrentFile(File base) {
      return new File(base, fileName + DOT_TORRENT);
    }

    /**
     * Create the parcel source file with content matching the expected metadata.
     * @param base Directory in which to place the files
     * @throws java.io.IOException
     */
    public File createFile(File base) throws IOException {
      return TestUtils.createFile(base, fileName.toString(), this.content, true);
    }
  }

  /**
   * Update all the hosts' heartbeats to advertise the given parcels as available
   */
  public static void setAvailableParcels(Multimap<DbHost, DbParcel> host2Parcels) {
    // Each host's heartbeat parcel info is replaced, not merged, with the parcels given for that
    // host.
    for (Map.Entry<DbHost, Collection<DbParcel>> entry : host2Parcels.asMap().entrySet()) {
      DbHost host = entry.getKey();
      setParcelInfo(host.getHeartbeat(), entry.getValue());
    }
  }

  /**
   * Remove the given parcel from the hosts' advertised parcels.
   */
  public static void removeAvailableParcels(List<DbHost> hosts, DbParcel parcel) {
    for (DbHost host : hosts) {
      Map<String, ParcelInfo> parcelInfo = host.getHeartbeat().getHostStatus().getParcelInfo()
          .get(parcel.getProduct());
      if (parcelInfo != null) {
        // Only the matching version is removed; the product's map stays even if it ends up empty.
        parcelInfo.remove(parcel.getVersion());
      }
    }
  }

  /**
   * Create an entry in the host's parcel list metrics.
   */
  public static void setParcelInfo(DbHostHeartbeat hb, Collection<DbParcel> parcels) {
    Map<String, Map<String, ParcelInfo>> allParcels = Maps.newHashMap();
    for (DbParcel p : parcels) {
      Map<String, ParcelInfo> oneParcel = Maps.newHashMap();
      ParcelInfo pi = new ParcelInfo();
      pi.setVersion(p.getVersion());
      oneParcel.put(p.getVersion(), pi);
      // Only one version per product survives: a later parcel of the same product replaces the
      // earlier one's map.
      allParcels.put(p.getProduct(), oneParcel);
    }
    hb.getHostStatus().setParcelInfo(allParcels);

  }

  public static void setParcelInfo(DbHost host, ProductVersion parcel) {
    DbHostHeartbeat hb = host.getHeartbeat();
    Map<String, Map<String, ParcelInfo>> allParcels = Maps.newHashMap();
    Map<String, ParcelInfo> oneParcel = Maps.newHashMap();
    ParcelInfo pi = new ParcelInfo();
    pi.setVersion(parcel.version);
    pi.setName(parcel.product);
    oneParcel.put(parcel.version, pi);
    allParcels.put(parcel.product, oneParcel);
    hb.getHostStatus().setParcelInfo(allParcels);
  }

  /**
   * Update the given host's metrics to display that a parcel is downloading.
   */
  public static void setDistributeProgress(DbHost host, String filename,
                                           int progress) {
    host.getHeartbeat().getHostStats().setParcelDownloads(ImmutableList.of(
        makeDownloading("http://localhost/" + filename, progress)));
  }

  /**
   * Calling this method will cause a host to report the given parcel as
   * available through its heartbeat.
   *
   * @param host    The host to setup.
   * @param product The product of the available parcel, or null for none.
   * @param version The version of the available parcel, or null for none.
   */
  public static void setAvailableParcels(DbHost host,
                                         String product, String version) {
    DbHostHeartbeat hb = host.getHeartbeat();
    // A host with no heartbeat gets a fresh one, but it is not attached to the host, so the parcel
    // info set below is not seen through the host.
    if (hb == null) {
      hb = DbTestUtils.makeHostHeartbeat();
    }
    Map<String, Map<String, ParcelInfo>> allParcels = Maps.newHashMap();
    // If product or version is null, the host advertises an empty parcel map, which clears any
    // earlier parcels.
    if (product != null && version != null) {
      Map<String, ParcelInfo> oneParcel = Maps.newHashMap();
      // Only the presence of the version key is recorded here; its ParcelInfo is null.
      oneParcel.put(version, null);
      allParcels.put(product, oneParcel);
    }
    hb.getHostStatus().setParcelInfo(allParcels);
  }

  public static void setAvailableParcels(CmfEntityManager em, List<String> hostIDs,
                                         String product, String version) {
    for (String hostId : hostIDs) {
      setAvailableParcels(em.findHostByHostId(hostId), product, version);
    }
  }


  /**
   * Create a {@link DbParcel} with the given release
   */
  public static DbParcel createParcel(DbRelease release, CDHResources.Distro distro,
      ParcelStatus status) {
    // The parcel is built by product and version, then bound to this exact release object,
    // replacing any release found in the database.
    DbParcel parcel = createParcel(release.getProduct(), release.getVersion(),
        distro, status);
    parcel.setRelease(release);
    return parcel;
  }

  /**
   * Create a {@link DbParcel} associated with the given product and version,
   * with no source URL.
   */
  public static DbParcel createParcel(String product, String version,
      CDHResources.Distro distro, ParcelStatus status) {
    return createParcel(product, version, distro, status, null);
  }

  /**
   * Create a {@link DbParcel} associated with the given product, version, and
   * release notes, with no source URL.
   */
  public static DbParcel createParcel(String product, String version, CDHResources.Distro distro,
      ParcelStatus status, String releaseNotes) {

    return createParcel(product, version, distro, status, null,
        releaseNotes, null);
  }

  /**
   * Create a {@link DbParcel} associated with the given product, version,
   * release notes, and source URL.
   */
  public static DbParcel createParcel(String product, String version, CDHResources.Distro distro,
      ParcelStatus status, String source, String releaseNotes,
      ParcelServicesRestartInfo servicesRestartInfo) {
    ParcelIdentity pid = ParcelIdentity.parcel(product, version, distro);
    DbParcel p = associateWithRelease(new DbParcel(
        pid.getProduct(), pid.getVersion(),
        pid.getDistro().getSuffix(), pid.getFileName(), "somehash",
        pid.isDiff(), status));
    // Without a current entity manager, associateWithRelease leaves the release unset, so an
    // unpersisted release is made here to carry the notes.
    if (p.getRelease() == null) {
      p.setRelease(new DbRelease(p.getProduct(), p.getVersion()));
    }
    p.getRelease().setReleaseNotes(releaseNotes);
    p.getRelease().setServicesRestartInfo(servicesRestartInfo);
    p.setSource(source);
    return p;
  }

  private static DbParcel associateWithRelease(DbParcel p) {
    // When an entity manager is active, the parcel is linked to the stored release for its product
    // and version, and a missing one is persisted first so the link refers to a saved row.
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    if (em != null) {
      DbRelease r = em.findReleaseByProductVersion(p.getProduct(), p.getVersion());
      if (r == null) {
        r = new DbRelease(p.getProduct(), p.getVersion());
        em.persistRelease(r);
      }
      p.setRelease(r);
    }
    return p;
  }

  public static DbParcel createDiff(DbParcel base, String version,
      CDHResources.Distro distro, ParcelStatus status) {
    ParcelIdentity pid = ParcelIdentity.diff(base.getProduct(), base.getVersion(), version, distro);
    DbParcel p = new DbParcel(
        pid.getProduct(), pid.getVersion(),
        pid.getDistro().getSuffix(), pid.getFileName(), "somehash",
        pid.isDiff(), status);
    return associateWithRelease(p);
  }

  public static ParcelDownload makeDownloading(String url, int progress) {
    // Total bytes is fixed at 100, so progress reads directly as a percentage.
    return ParcelDownload.newBuilder()
        .setUrl(url)
        .setState("unknown")
        .setActive(true)
        .setTotalBytes(100l)
        .setDownloadedBytes(progress)
        .setStartTime(System.currentTimeMillis())
        .setEndTime(null)
        .build();
  }
}
