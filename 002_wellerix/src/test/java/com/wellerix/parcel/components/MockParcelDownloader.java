/*
 * Stands in for the real parcel downloader in tests by overriding its repository-lookup, status
 * and future hooks so that they answer from values the test sets, rather than from HTTP.
 * Repository info comes from a URL-keyed map or from a single preset value. Status and future
 * overrides fall back to the parent when unset. Download requests record the requested ParcelInfo
 * and register the parcel in the shared downloadingParcels map under that map's lock. The parent's
 * update service and local parcel manager are Mockito mocks that return empty lists.
 */
package com.wellerix.parcel.components;

import static org.mockito.Mockito.any;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.Tuples;
import com.wellerix.cmf.event.publish.NullPublishClientFactory;
import com.wellerix.cmf.model.DbParcel;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DatabaseTask;
import com.wellerix.enterprise.SupportedLocale;
import com.wellerix.parcel.LocalParcelManager;
import com.wellerix.parcel.ParcelException;
import com.wellerix.parcel.ParcelRepositoryStatus;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.cmf.components.ScmDbValueStore;
import com.google.common.collect.ImmutableList;

import io.netty.handler.codec.http.HttpResponseStatus;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.asynchttpclient.ListenableFuture;
import org.asynchttpclient.Response;
import org.asynchttpclient.proxy.ProxyServer;
import org.mockito.Matchers;
import org.mockito.Mockito;

/**
 * Mock version of the parcel downloader to be used for testing.
 */
public class MockParcelDownloader extends ParcelDownloaderImpl {

  /**
   * Keyed by remote repository URL; a URL with no entry makes getRepositoryInfo return null
   * instead of a status tuple.
   */
  private final Map<String, RepositoryInfo> repos;

  /**
   * Returned by getRepoInfoFromFuture whatever future is passed in; while null, that method
   * returns null.
   */
  private RepositoryInfo repoInfoForFuture;

  private ParcelInfo lastRequestedParcelInfo;

  /**
   * Never cleared after use, so once set, every later status request returns it until a test sets
   * it back to null.
   */
  private ParcelRepositoryStatus lastParcelRepositoryStatus = null;

  /**
   * Also never cleared, so one preset future answers every later request until reset to null.
   */
  private ListenableFuture<Response> nextRepositoryInfoFuture = null;

  public MockParcelDownloader(CmfEntityManager cmfEM,
                              OperationsManager om,
                              Map<String, RepositoryInfo> repos) {
    // The mocks come from static helpers because no instance method can run before the super
    // constructor call completes.
    super(om, mockParcelUpdateService(), mockLocalParcelManager(),
        new NullPublishClientFactory(), SupportedLocale.ENGLISH,
            new ScmDbValueStore(null), cmfEM);
    this.repos = repos;
  }

  public Map<String, RepositoryInfo> getRepos() {
    return repos;
  }

  public ParcelInfo getLastRequestedParcelInfo() {
    return lastRequestedParcelInfo;
  }

  public void setRepoInfoForFuture(RepositoryInfo repoInfoForFuture) {
    this.repoInfoForFuture = repoInfoForFuture;
  }

  public void setNextParcelRepositoryStatus(ParcelRepositoryStatus lastParcelRepositoryStatus) {
    this.lastParcelRepositoryStatus = lastParcelRepositoryStatus;
  }

  public void setNextRepositoryInfoFuture(ListenableFuture<Response> nextRepositoryInfoFuture) {
    this.nextRepositoryInfoFuture = nextRepositoryInfoFuture;
  }

  // Methods that allow mocking a repository whose URL is remoteParcelRepoUrl.

  protected Tuples.BiTuple<Integer, RepositoryInfo> getRepositoryInfo(
          String remoteParcelRepoUrl,
          ProxyServer proxy,
          CmfEntityManager em) {
    // A URL present in repos yields the pair (200, that info); the status code is always OK for a
    // hit.
    RepositoryInfo result = repos.get(remoteParcelRepoUrl);
    return (result == null) ? null
        : Tuples.BiTuple.of(HttpResponseStatus.OK.code(), result);
  }

  protected Tuples.BiTuple<Integer, RepositoryInfo> getRepoInfoFromFuture(ListenableFuture<Response> repoInfoFuture) {
    return (repoInfoForFuture == null) ? null
        : Tuples.BiTuple.of(HttpResponseStatus.OK.code(), repoInfoForFuture);
  }

  @Override
  protected ParcelRepositoryStatus generateParcelRepositoryStatus(
          Tuples.BiTuple<String, String> repo,
          Response response,
          CmfEntityManager em) {
    // Only a null preset reaches the parent's real status generation.
    return (lastParcelRepositoryStatus != null) ? lastParcelRepositoryStatus
        : super.generateParcelRepositoryStatus(repo, response, em);
  }

  @Override
  protected ListenableFuture<Response> getRepositoryInfoFuture(String remoteParcelRepoUrl,
                                                        ProxyServer proxy,
                                                        CmfEntityManager em) throws IOException {
    return (nextRepositoryInfoFuture != null) ? nextRepositoryInfoFuture
        : super.getRepositoryInfoFuture(remoteParcelRepoUrl, proxy, em);
  }

  public void download(final CmfEntityManager em, String remoteParcelRepoUrl,
          ProxyServer p, File localParcelRepo, ParcelInfo pi) {
    // Saved before registration so tests can check which parcel was asked for; no transfer is
    // started here.
    lastRequestedParcelInfo = pi;
    // The nested synchronized in addToDownloadingParcels takes the same monitor again, which works
    // because Java locks are reentrant.
    synchronized (downloadingParcels) {
      try {
        String parcelName = pi.getParcelName();
        addToDownloadingParcels(parcelName, getParcelDownloadInfo(parcelName,
            null));
      } catch (IOException e) {
        // The method declares no checked exceptions, so an IOException from the info lookup is
        // rethrown unchecked.
        throw new RuntimeException(e);
      }
    }
  }

  public void addToDownloadingParcels(String parcelName) {
    // Registers a blank entry with zero total bytes, zero downloaded bytes and no future.
    addToDownloadingParcels(parcelName, new MutableParcelDownloadInfo(
        parcelName, 0L, 0L, null));
  }

  /**
   * Package-private so tests in this package can register a prepared entry, for example one
   * holding a mock future.
   */
  void addToDownloadingParcels(String parcelName, MutableParcelDownloadInfo pdi) {
    synchronized (downloadingParcels) {
      downloadingParcels.put(parcelName, pdi);
    }
  }

  public void download(CmfEntityManager em, String parcelName) throws ParcelException {
    final DbParcel parcel = em.findParcelByFileName(parcelName);
    // An unknown file name fails here before the DbParcel overload is reached.
    if (parcel == null) {
      throw new ParcelException("Parcel not found: " + parcelName);
    }

    download(em, parcel);
  }

  private static LocalParcelManager mockLocalParcelManager() {
    LocalParcelManager lpm = Mockito.mock(LocalParcelManager.class);
    DatabaseTask task = Mockito.mock(DatabaseTask.class);
    try {
      // run declares checked exceptions, hence the try; the stub makes the scan task return an
      // empty list for any entity manager.
      when(task.run(Mockito.<CmfEntityManager>any())).thenReturn(ImmutableList.of());
    } catch (Exception ignored) {}

    when(lpm.scanRepoTask()).thenReturn(task);
    return lpm;
  }

  public static ParcelUpdateService mockParcelUpdateService() {
    ParcelUpdateService pus = mock(ParcelUpdateService.class);
    com.google.common.util.concurrent.ListenableFuture future =
        mock(com.google.common.util.concurrent.ListenableFuture.class);
    try {
      // Any timed get on a future from offerTask yields an empty list, so callers waiting on
      // offered tasks get an empty result.
      doReturn(ImmutableList.of()).when(future).get(
          Mockito.anyLong(), any(TimeUnit.class));
    } catch (Exception ignored) {}
    when(pus.offerTask(Matchers.<DatabaseTask>any())).thenReturn(future);
    return pus;
  }
}
