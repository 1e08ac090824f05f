package com.wellerix.parcel;

import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.config.ConfigChange;
import com.wellerix.cmf.service.config.ConfigUpdateListener;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.scm.ScmParams;
import com.google.common.collect.Multimap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A global config update listener class that listens for parcel repo config changes
 * (currently only SCM configs affect this class).
 */
public class ParcelRepoConfigUpdateListener implements ConfigUpdateListener {
  private static Logger LOG = LoggerFactory.getLogger(ParcelRepoConfigUpdateListener.class);
  private final ParcelManager pm;

  public ParcelRepoConfigUpdateListener(ParcelManager pm) {
    this.pm = pm;
  }

  @Override
  public void onConfigUpdate(CmfEntityManager em,
      Multimap<ParamSpec<?>, ConfigChange> changedConfigs) {

    // This checks only the keys, so any change entry for the repo URL triggers a sync, even one
    // that sets the same value. Every other change is ignored.
    if (!changedConfigs.keySet().contains(ScmParams.PARCEL_REMOTE_REPO_URLS)) {
      return;
    }

    // If the remote repo URLs changed, trigger async update
    LOG.debug("Triggering sync remote repo due to config change.");
    // The sync runs asynchronously and is not tied to the transaction of the em passed in here.
    pm.syncRemoteRepoAsync();
  }
}
