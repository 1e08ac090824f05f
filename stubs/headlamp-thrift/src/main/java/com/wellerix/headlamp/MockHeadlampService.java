/*
 * Stand-in for the reports server's in-process mock (the reports server is a separate program that
 * is not in this tree): answers the disk usage calls with a sample of ten users whose raw size is
 * three replicas of their size, indexed at 1234 ms after the epoch; one snapshot for each time
 * step of the requested range. The calls the tree never makes on the mock refuse.
 */
package com.wellerix.headlamp;

import com.wellerix.headlamp.api.AccessSearchRequest;
import com.wellerix.headlamp.api.AccessSearchResponse;
import com.wellerix.headlamp.api.AddWatchedDirectoriesRequest;
import com.wellerix.headlamp.api.DiskHistograms;
import com.wellerix.headlamp.api.DiskUsageHistoryRequest;
import com.wellerix.headlamp.api.FileSearchRequest;
import com.wellerix.headlamp.api.FileSearchResponse;
import com.wellerix.headlamp.api.FileSearchResult;
import com.wellerix.headlamp.api.GetFilesWithQuotasRequest;
import com.wellerix.headlamp.api.GetSummaryRequest;
import com.wellerix.headlamp.api.HeadlampOperationException;
import com.wellerix.headlamp.api.HeadlampService;
import com.wellerix.headlamp.api.HistogramTimeUnit;
import com.wellerix.headlamp.api.HistoricalDiskUsageEntry;
import com.wellerix.headlamp.api.HistoricalDiskUsageRequest;
import com.wellerix.headlamp.api.HistoricalDiskUsageResult;
import com.wellerix.headlamp.api.HistoricalDiskUsageSnapshot;
import com.wellerix.headlamp.api.ListWatchedDirectoriesRequest;
import com.wellerix.headlamp.api.ListWatchedDirectoriesResult;
import com.wellerix.headlamp.api.RemoveWatchedDirectoriesRequest;
import com.wellerix.headlamp.api.SetQuotaRequest;
import com.wellerix.headlamp.api.Summary;
import com.wellerix.headlamp.api.SummaryMap;
import com.wellerix.headlamp.api.UserGroupPair;
import com.google.common.collect.Maps;

import java.util.List;

public class MockHeadlampService implements HeadlampService.Iface {
  private static final MockHeadlampService INSTANCE = new MockHeadlampService();

  /** When the sample was indexed, in milliseconds. */
  static final long INDEX_TIMESTAMP = 1234L;
  private static final int USERS = 10;
  private static final long REPLICATION = 3;

  public static MockHeadlampService getInstance() {
    return INSTANCE;
  }

  private static String user(int i) {
    return "user" + i;
  }

  /** The bytes of user i: i + 1 MiB. */
  private static long bytes(int i) {
    return (i + 1) * 1024L * 1024L;
  }

  private static long files(int i) {
    return (i + 1) * 10L;
  }

  private static long seconds(HistogramTimeUnit unit) {
    switch (unit) {
    case HOURS:
      return 60L * 60L;
    case WEEKS:
      return 7L * 24L * 60L * 60L;
    default:
      return 24L * 60L * 60L;
    }
  }

  /**
   * One snapshot for each time step that fits in the range (at least one), the last at its end;
   * oldest first. Dates are in seconds.
   */
  @Override
  public HistoricalDiskUsageResult getHistoricalDiskUsage2(HistoricalDiskUsageRequest request) {
    long step = seconds(request.timeUnit == null ? HistogramTimeUnit.DAYS : request.timeUnit);
    long count = Math.max(1, (request.endDate - request.startDate) / step);
    HistoricalDiskUsageResult result = new HistoricalDiskUsageResult();
    result.indexTimestamp = INDEX_TIMESTAMP;
    for (long n = count - 1; n >= 0; n--) {
      HistoricalDiskUsageSnapshot snap = new HistoricalDiskUsageSnapshot();
      snap.setDate(request.endDate - n * step);
      for (int i = 0; i < USERS; i++) {
        snap.putToByOwner(user(i),
            new HistoricalDiskUsageEntry(bytes(i), REPLICATION * bytes(i), files(i)));
      }
      result.addToEntries(snap);
    }
    return result;
  }

  @Override
  public SummaryMap getPerUserGroupPairSummary() {
    SummaryMap map = new SummaryMap();
    map.summary = Maps.newHashMap();
    map.indexTimestamp = INDEX_TIMESTAMP;
    for (int i = 0; i < USERS; i++) {
      UserGroupPair pair = new UserGroupPair();
      pair.user = user(i);
      pair.group = user(i);
      Summary summary = new Summary();
      summary.bytes = bytes(i);
      summary.rawBytes = REPLICATION * bytes(i);
      summary.count = files(i);
      map.summary.put(pair, summary);
    }
    return map;
  }

  @Override
  public SummaryMap getPerUserGroupPairSummary2(GetSummaryRequest request) {
    return getPerUserGroupPairSummary();
  }

  /** The histograms carry nothing that the tree reads. */
  @Override
  public DiskHistograms getHistoricalDiskUsage(DiskUsageHistoryRequest request) {
    return new DiskHistograms();
  }

  private static HeadlampOperationException notServed(String call) {
    return new HeadlampOperationException(call + " is not served without a Reports Manager");
  }

  @Override
  public FileSearchResponse fileSearch2(FileSearchRequest request)
      throws HeadlampOperationException {
    throw notServed("File search");
  }

  @Override
  public AccessSearchResponse accessSearch(AccessSearchRequest request)
      throws HeadlampOperationException {
    throw notServed("Access search");
  }

  @Override
  public List<FileSearchResult> getFilesWithQuotas(GetFilesWithQuotasRequest request)
      throws HeadlampOperationException {
    throw notServed("Quota search");
  }

  @Override
  public void setNamespaceQuota2(SetQuotaRequest request) throws HeadlampOperationException {
    throw notServed("Setting a quota");
  }

  @Override
  public void setDiskspaceQuota2(SetQuotaRequest request) throws HeadlampOperationException {
    throw notServed("Setting a quota");
  }

  @Override
  public ListWatchedDirectoriesResult listWatchedDirectories(
      ListWatchedDirectoriesRequest request) throws HeadlampOperationException {
    throw notServed("Listing watched directories");
  }

  @Override
  public void addWatchedDirectories(AddWatchedDirectoriesRequest request)
      throws HeadlampOperationException {
    throw notServed("Watching directories");
  }

  @Override
  public void removeWatchedDirectories(RemoveWatchedDirectoriesRequest request)
      throws HeadlampOperationException {
    throw notServed("Watching directories");
  }
}
