/*
 * Drives a parcel download handler by hand and checks the progress it reports. After syncing the
 * mock repositories, it sends the handler a headers mock giving a Content-Length of 1337. It then
 * sends two body parts of 337 and 1000 bytes, and checks the recorded total and downloaded byte
 * counts after each step.
 */
package com.wellerix.parcel.components;

import static com.wellerix.parcel.components.ParcelDownloaderImplTest.FAKE_PARCEL_1_SPEC;
import static com.wellerix.parcel.components.ParcelDownloaderImplTest.PARCEL_BASE_SPEC;
import static com.wellerix.parcel.components.ParcelDownloaderImplTest.parcelRepo;
import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.collect.Lists;

import io.netty.handler.codec.http.HttpHeaders;

import org.asynchttpclient.HttpResponseBodyPart;
import org.mockito.Mockito;

class ParcelDownloaderImplTestClosure13 implements
    AbstractBaseTest.RunnableWithCmfEM {
  final ParcelDownloaderImplTest outer;

  ParcelDownloaderImplTestClosure13(ParcelDownloaderImplTest outer) {
    this.outer = outer;
  }

  @Override
  public void run(CmfEntityManager cmfEM) {
    try {
      // makeMockDownloader supplies the repository setup; the sync below is expected to yield
      // three entries.
      MockParcelDownloader downloader = outer.makeMockDownloader(cmfEM);              // setup a repository, sync it, and fire up a download of PARCEL_1
      assertEquals(3, downloader.syncRemoteRepos(parcelRepo, cmfEM).size());
      // Before any response arrives, both the total and the downloaded byte counts are expected at
      // 0.
      outer.assertDownloadState(downloader, FAKE_PARCEL_1_SPEC.fileName, 0, 0);
      Lists.newArrayList();
      HttpHeaders headers = Mockito.mock(HttpHeaders.class);
      // Stubbed as a string, as the header API returns it; the handler takes the total size from
      // this value.
      when(headers.get("Content-Length")).thenReturn("1337");
      ParcelDownloaderImpl.ParcelDownloadAsyncHandler parcelDownloadHandler =
          downloader.new ParcelDownloadAsyncHandler(parcelRepo, new ParcelDownloaderImpl.ParcelInfo(FAKE_PARCEL_1_SPEC.fileName,  // remoteParcelFileName
              FAKE_PARCEL_1_SPEC.hash,      // expectedHash
              FAKE_PARCEL_1_SPEC.product,   // product
              FAKE_PARCEL_1_SPEC.version),  // version
              "http://foo.com/" + PARCEL_BASE_SPEC.fileName);
      parcelDownloadHandler.onHeadersReceived(headers);
      // After the headers, the total reads 1337 while nothing has been downloaded.
      outer.assertDownloadState(downloader, FAKE_PARCEL_1_SPEC.fileName, 1337L, 0);
      HttpResponseBodyPart bodyPart = Mockito.mock(HttpResponseBodyPart.class);
      // Consecutive calls return 337 bytes and then 1000 bytes, adding up to the 1337 announced.
      when(bodyPart.getBodyPartBytes())
          .thenReturn(new byte[337])
          .thenReturn(new byte[1000]);
      parcelDownloadHandler.onBodyPartReceived(bodyPart);
      outer.assertDownloadState(downloader, FAKE_PARCEL_1_SPEC.fileName, 1337L, 337L);
      parcelDownloadHandler.onBodyPartReceived(bodyPart);
      // 337 + 1000 = 1337, so the second part brings the downloaded count up to the total.
      outer.assertDownloadState(downloader, FAKE_PARCEL_1_SPEC.fileName, 1337L, 1337L);
    } catch (Exception ex) {
      // run declares no checked exceptions, so failures surface as unchecked exceptions.
      throw new RuntimeException(ex);
    }
  }
}
