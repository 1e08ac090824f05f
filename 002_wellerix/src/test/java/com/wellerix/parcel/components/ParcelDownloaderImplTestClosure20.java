/*
 * Checks that stopping a parcel download cancels its future and marks it stopped. It then checks
 * that the handler's cancellation callback removes the parcel from the downloading map. A partial
 * ".part" file exists beforehand, and the parcel is registered with a mock future so that the
 * cancel call can be verified.
 */
package com.wellerix.parcel.components;

import static com.wellerix.parcel.components.ParcelDownloaderImplTest.PARCEL_BASE_SPEC;
import static com.wellerix.parcel.components.ParcelDownloaderImplTest.PARCEL_INFO;
import static com.wellerix.parcel.components.ParcelDownloaderImplTest.parcelRepo;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.server.cmf.AbstractBaseTest;

import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;

import org.mockito.Mockito;

class ParcelDownloaderImplTestClosure20 implements AbstractBaseTest.RunnableWithCmfEM {
  final ParcelDownloaderImplTest outer;

  ParcelDownloaderImplTestClosure20(ParcelDownloaderImplTest outer) {
    this.outer = outer;
  }

  @Override
  public void run(CmfEntityManager cmfEM) {
    try {
      // pre-create a part file and start up another parcel handler.
      TestUtils.createFile(parcelRepo, PARCEL_BASE_SPEC.fileName + ".part",
          PARCEL_BASE_SPEC.content, false);
      // The downloader is created after the part file exists, so it starts with that file already
      // in the repository.
      MockParcelDownloader downloader = outer.makeMockDownloader(cmfEM);
      ParcelDownloaderImpl.ParcelDownloadAsyncHandler parcelDownloadHandler =
          downloader.new ParcelDownloadAsyncHandler(parcelRepo, PARCEL_INFO,
              "http://foo.com/" + PARCEL_BASE_SPEC.fileName);
      Future<?> mockFuture = Mockito.mock(Future.class);
      // Zero total and downloaded bytes; the mock future is what stopDownload is expected to
      // cancel.
      ParcelDownloaderImpl.MutableParcelDownloadInfo pdi = new ParcelDownloaderImpl.MutableParcelDownloadInfo(
          PARCEL_BASE_SPEC.fileName, 0L, 0L, mockFuture);
      downloader.addToDownloadingParcels(PARCEL_BASE_SPEC.fileName, pdi);

      // stopping this parcel should place a stop order
      downloader.stopDownload(cmfEM, PARCEL_BASE_SPEC.fileName);
      // cancel is expected with true, asking that a running task be interrupted.
      Mockito.verify(mockFuture).cancel(true);
      // The entry itself must record the stop as well as the future being cancelled.
      assertTrue(pdi.isStopped());

      // and immediately cancel from the point of view of the parcel downloader
      parcelDownloadHandler.onThrowable(new CancellationException());
      // After the cancellation the parcel must no longer be listed as downloading.
      assertFalse(
          downloader.getDownloadingParcels().containsKey(
              PARCEL_BASE_SPEC.fileName));
      outer.assertDownloaderState(false, false, false);
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }
}
