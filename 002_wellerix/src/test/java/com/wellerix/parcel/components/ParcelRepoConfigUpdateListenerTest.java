/*
 * Checks that ParcelRepoConfigUpdateListener starts a repository sync only when the changed
 * parameter is the remote repo URL list, and does nothing for the auto-download flag.
 * MockitoJUnitRunner injects fresh mocks into the annotated fields for each test.
 */
package com.wellerix.parcel.components;

import static org.mockito.Matchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DatabaseTask;
import com.wellerix.cmf.service.config.ConfigChange;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.parcel.ParcelDownloader;
import com.wellerix.server.cmf.OperationsManager;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class ParcelRepoConfigUpdateListenerTest {

  @Mock private ParcelUpdateService updateService;
  @Mock private ParcelDownloader downloader;
  @Mock private OperationsManager om;
  @Mock private CmfEntityManager em;

  @Test
  public void testYes() {
    test(ScmParams.PARCEL_REMOTE_REPO_URLS, 1);
  }

  @Test
  public void testNo() {
    test(ScmParams.PARCEL_DOWNLOAD_AUTOMATICALLY, 0);
  }

  /**
   * Sends the listener a single change for ps and expects syncRemoteReposTask and offerTask each
   * to be called the given number of times.
   */
  private void test(ParamSpec<?> ps, int times) {
    final ParcelRepoConfigUpdateListener listener =
        new ParcelRepoConfigUpdateListener(om, updateService, downloader);
    // Only the key matters here; the ConfigChange value is a bare mock.
    Multimap<ParamSpec<?>, ConfigChange> changedConfigs = HashMultimap.create();
    changedConfigs.put(ps, mock(ConfigChange.class));
    listener.onConfigUpdate(em, changedConfigs);
    verify(downloader, times(times)).syncRemoteReposTask();
    verify(updateService, times(times)).offerTask(any(DatabaseTask.class));
  }
}
