package com.wellerix.parcel;

import com.wellerix.cmf.CDHResources;
import com.wellerix.cmf.model.DbParcel;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.CdhSupportedHelper;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.NotImplementedException;

/**
 * Class which tracks various pieces information related to the download-ed-ness
 * of a parcel.
 */
public class ParcelAvailStatus {
  /**
   * The order getStatus applies is UNAVAILABLE by diff, then AVAILABLE, then DOWNLOADING, then
   * AVAILABLE_REMOTELY, and UNAVAILABLE otherwise.
   */
  public static enum Status {
    AVAILABLE_REMOTELY, // Has a remote source, not downloaded
    DOWNLOADING, // Actively downloading
    AVAILABLE,
    UNAVAILABLE;

  }

  /**
   * This class is tied to a specific parcel type, marked with the ProductVersion.
   * Contains size and availability information of the parcel.
   */
  public class Info implements ParcelInfo {
    private final ProductVersionDetails parcel;
    private int downloadingCount;
    private AggDownloadDetail detail = new AggDownloadDetail();
    private boolean downloadable;
    private boolean unavailableDiff;

    // For a parcel, keeps track of if the relevant distros are available.
    private Set<CDHResources.Distro> availableDistros = Sets.newHashSet();

    private final Set<CDHResources.Distro> missingDistros;

    private Map<String, Throwable> name2Error = Maps.newHashMap();

    private Info(ProductVersionDetails parcel) {
      this.parcel = parcel;
      // Starts with every relevant distro missing; evaluateParcel removes each distro that has a
      // matching parcel row, whatever that row's status.
      this.missingDistros = Sets.newHashSet(relevantDistros);
    }

    @Override
    public String toString() {
      return MoreObjects.toStringHelper(this)
          .add("parcel", parcel)
          .add("downloadingCount", downloadingCount)
          .add("detail", detail)
          .add("downloadable", downloadable)
          .add("unavailableDiff", unavailableDiff)
          .add("availableDistros", Joiner.on(',').join(availableDistros))
          .toString();
    }

    public ProductVersionDetails getParcel() {
      return parcel;
    }

    public int getRequiredParcelCount() {
      // There wasn't a relevant details object, default to showing everything
      int relevantDistrosSize = relevantDistros.size();
      // With no relevant distros given, the requirement is whatever distros turned out available,
      // so any available distro counts as complete.
      return relevantDistrosSize > 0 ? relevantDistrosSize : availableDistros.size();
    }

    /**
     * Attach info regarding a download task for a particular parcel
     */
    private void trackDownload(ParcelDownloader.ParcelDownloadInfo di) {
      detail.addDownload(di.getDetail());
      if (!di.isStopped()) {
        // Only running downloads are counted; a stopped download records its error under the
        // parcel file name and nothing else.
        downloadingCount++;
      } else if (di.getError() != null) {

        name2Error.put(di.getParcelName(), di.getError());
      }
    }

    /**
     * Helper function that examines the contents of this object and returns
     * the current status of the aggregated parcels.
     */
    public Status getStatus() {
      if (unavailableDiff) {
        return Status.UNAVAILABLE;
      }

      int numAvailableDistros = availableDistros.size();
      // Availability needs at least one available distro, plus available and missing together
      // equal to the required count. With 3 relevant distros, 2 available and 1 missing, the
      // parcel is AVAILABLE even though one distro can never be fetched.
      if (numAvailableDistros > 0 && numAvailableDistros + missingDistros.size() ==
                                     getRequiredParcelCount()) {
        return Status.AVAILABLE;
      }

      if (downloadingCount > 0) {
        return Status.DOWNLOADING;
      } else if (downloadable) {
        return Status.AVAILABLE_REMOTELY;
      }

      // Not downloaded, not downloading and cannot be downloaded.
      return Status.UNAVAILABLE;
    }

    @Override
    public String getDescription() {
      StringBuilder sb = new StringBuilder();
      sb.append(I18n.t("message.parcel.avail.description", availableDistros.size(),
          getRequiredParcelCount()));
      if (detail.getDownloadedBytes() > 0) {
        sb.append(" ").append(I18n.t("message.parcel.avail.description.downloading",
            Humanize.humanizeBytes(detail.getDownloadedBytes()),
            Humanize.humanizeBytes(detail.getTotalBytes())));
      }
      return sb.toString();
    }

    public int getAvailableCount() {
      return availableDistros.size();
    }

    public long getBytesDownloaded() {
      return detail.getDownloadedBytes();
    }

    public long getBytesTotal() {
      // Reports the larger of downloaded and total, so progress never goes past 100% when the
      // downloaded count exceeds the expected size.
      return detail.getDownloadedBytes() > detail.getTotalBytes() ?
        detail.getDownloadedBytes() : detail.getTotalBytes();
    }

    public Map<String, Throwable> getErrors() {
      return name2Error;
    }

    public void setUnavailableDiff(boolean diff) {
      unavailableDiff = diff;
    }

    public DownloadDetail getDetail() {
      return detail;
    }
  }

  private final Map<String, ParcelDownloader.ParcelDownloadInfo> downloadInfos;
  private final Set<CDHResources.Distro> relevantDistros;
  // Map of parcel product->parcel statuses for this cluster
  private final Map<ProductVersionDetails, Info> parcel2info =
        Maps.newHashMap();
  private final boolean ignoreDiffs;

  private ParcelAvailStatus(Map<String, ParcelDownloader.ParcelDownloadInfo> downloadInfos,
        Set<CDHResources.Distro> relevantDistros,
        boolean ignoreDiffs) {
    this.downloadInfos = downloadInfos;
    this.relevantDistros = relevantDistros;
    this.ignoreDiffs = ignoreDiffs;
  }

  public Info get(ProductVersion parcel) {
    return parcel2info.get(parcel);
  }

  public Set<ProductVersionDetails> getParcels() {
    return parcel2info.keySet();
  }

  public Collection<Info> getInfos() {
    return parcel2info.values();
  }

  private Info getOrCreate(ProductVersionDetails parcel) {
    Info info;
    info = parcel2info.get(parcel);
    if (info == null) {
      info = new Info(parcel);
      parcel2info.put(parcel, info);
    }
    return info;
  }

  private void evaluateParcel(DbParcel parcel) {
    ProductVersionDetails pv = new ProductVersionDetails(parcel.getProduct(),
        parcel.getVersion(), parcel.getDisplayName(), parcel.getDescription());
    // The info is created before the distro filter, so parcels only for other OSes still show up,
    // with nothing available.
    Info info = getOrCreate(pv);

    // Only include the parcels for the specified OS's (unless nothing is
    // specified)
    if (!relevantDistros.isEmpty() &&
        !relevantDistros.contains(CDHResources.Distro.valueOfSuffix(parcel.getOs()))) {
      return;
    }

    info.missingDistros.remove(CDHResources.Distro.valueOfSuffix(parcel.getOs()));

    // If any OS has a binary diff, then mark the entire parcel as a binary diff
    if (parcel.isBinaryDiff()) {
      // ignoreDiffs is true only when no base parcel errors were passed, so in that case a binary
      // diff makes the whole parcel UNAVAILABLE.
      info.setUnavailableDiff(ignoreDiffs);
    }

    // If any distro parcel has a source, that is sufficient enough to mark it downloadable.
    if (parcel.getSource() != null) {
      info.downloadable = true;
    }
    // Assume is available if AVAILABLE
    switch (parcel.getStatus()) {
      case AVAILABLE:
        info.availableDistros.add(CDHResources.Distro.valueOfSuffix(parcel.getOs()));
        break;
      case INVALID_HASH:
        info.name2Error.put(parcel.getFilename(),
            new ParcelException(I18n.t("message.parcel.avail.error.invalidHash")));
        break;
      case HASH_FILE_NOT_FOUND:
        info.name2Error.put(parcel.getFilename(),
            new ParcelException(I18n.t("message.parcel.avail.error.hashFileNotFound")));
        break;
      case MISSING:
        info.name2Error.put(parcel.getFilename(),
            new ParcelException(I18n.t("message.parcel.avail.error.missing")));
        break;
      case AVAILABLE_REMOTELY:
      case DELETED:
        // NOP
        break;
      default:
        // New parcel status values must be added here, or evaluating any parcel that has one
        // throws.
        throw new NotImplementedException(String.format("Unhandled enum value: %s",
            parcel.getStatus()));
    }

    // Track the download task for this parcel file, if there is one
    ParcelDownloader.ParcelDownloadInfo di = downloadInfos.get(parcel.getFilename());
    if (di != null) {
      info.trackDownload(di);
    }

    // Track if CM is compatible with this CDH release, only for CDH parcels
    if ("CDH".equals(parcel.getProduct())) {
      Release cdhRelease = Release.parse(parcel.getProduct(), parcel.getVersion());
      boolean installAllowed = CdhSupportedHelper.checkCdhInstallSupported(cdhRelease);
      // && binds tighter than ||: this branch is taken when the install is allowed and
      // checkIfSupported returns null, or when this file already has a recorded error, so an
      // earlier hash or missing error is not replaced.
      if (installAllowed &&
          CdhSupportedHelper.checkIfSupported(cdhRelease) == null ||
          info.name2Error.containsKey(parcel.getFilename())) {
        // Supported, or an error is already recorded for this parcel
      } else {
        String msgId;
        // The first failing check picks the message: a failed 6.0 support check wins over a
        // disallowed install, and tooNew covers the rest.
        if (!CdhSupportedHelper.checkCM60xCdhIsSupported(cdhRelease)) {
          msgId = "message.parcel.avail.error.unsupported_6";
        } else if (!installAllowed) {
          msgId = "message.parcel.avail.error.unsupported_cdh_install";
        } else {
          msgId = "message.parcel.avail.error.tooNew";
        }
        info.name2Error.put(parcel.getFilename(), new ParcelException(
            I18n.t(msgId, parcel.getVersion(), cdhRelease.toString())));
      }
    }
  }

  private void checkMissingDistros() {
    for (Info info : getInfos()) {
      for (CDHResources.Distro distro : info.missingDistros) {
        String msgId = distro == CDHResources.Distro.UNKNOWN ?
            "message.parcel.avail.error.unknownDistro" :
            "message.parcel.avail.error.unavailableForDistro";

        // Error keys take the form "<parcel>-<distro suffix>", so they stay apart from the
        // file-name keys used elsewhere.
        info.name2Error.put(String.format("%s-%s",
            info.getParcel().toString(), distro.getSuffix()),
            new ParcelException(I18n.t(msgId, distro.toString())));
      }
    }
  }

  private void appendBaseParcelErrors(Map<DbParcel, Throwable> baseParcelErrors) {
    for (Map.Entry<DbParcel, Throwable> e : baseParcelErrors.entrySet()) {
      DbParcel parcel = e.getKey();
      ProductVersion pv = new ProductVersion(parcel.getProduct(),
          parcel.getVersion());
      for (Info info : getInfos()) {
        // info.getParcel() is a ProductVersionDetails compared to a plain ProductVersion; the
        // first match takes the error and stops the search.
        if (info.getParcel().equals(pv)) {
          info.setUnavailableDiff(true);
          info.name2Error.put(pv.toString(), e.getValue());
          break;
        }
      }
    }
  }

  /**
   * Retrieves the availability status of the parcels, given an OS.
   *
   * @param parcels the parcels in question
   * @param downloadInfos info on parcels that are in the middle of downloading
   * @param relevantDistros list of OS distros relevant to the host.
   * @return the aggregated parcel status
   */
  public static ParcelAvailStatus of(List<DbParcel> parcels,
      Map<String, ParcelDownloader.ParcelDownloadInfo> downloadInfos,
      Set<CDHResources.Distro> relevantDistros) {
    return of(parcels, downloadInfos, relevantDistros, null);
  }

  /**
   * Retrieves the availability status of the parcels, given an OS. Allows
   * for the specification of base parcel download errors for each parcel.
   *
   * @param parcels the parcels in question
   * @param downloadInfos download info for parcels that are currently
   * downloading
   * @param relevantDistros list of OS distros relevant to the host.
   * @param baseParcelErrors errors of base parcel downloads, or null to
   * ignore binary diffs
   * @return the aggregated parcel status
   */
  public static ParcelAvailStatus of(List<DbParcel> parcels,
      Map<String, ParcelDownloader.ParcelDownloadInfo> downloadInfos,
      Set<CDHResources.Distro> relevantDistros,
      Map<DbParcel, Throwable> baseParcelErrors) {
    ParcelAvailStatus status = new ParcelAvailStatus(
        downloadInfos, relevantDistros, baseParcelErrors == null);
    for (DbParcel parcel : parcels) {
      status.evaluateParcel(parcel);
    }
    // Missing distros are only reported when a distro filter was given; with an empty filter every
    // missingDistros set is empty anyway.
    if (!relevantDistros.isEmpty()) {
      status.checkMissingDistros();
    }
    if (baseParcelErrors != null) {
      status.appendBaseParcelErrors(baseParcelErrors);
    }
    return status;
  }

}
