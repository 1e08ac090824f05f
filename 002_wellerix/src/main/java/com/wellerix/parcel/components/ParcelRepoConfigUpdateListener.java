/*
 * Queues a remote parcel repository sync whenever a configuration change includes the remote repo
 * URL list.
 */
package com.wellerix.parcel.components;

import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.config.ConfigChange;
import com.wellerix.cmf.service.config.ConfigUpdateListener;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.parcel.ParcelDownloader;
import com.wellerix.server.cmf.OperationsManager;
import com.google.common.collect.Multimap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Listener that listens for configuration updates to parcel repositories.
 */
@Component
public class ParcelRepoConfigUpdateListener implements ConfigUpdateListener {
    private static Logger LOG = LoggerFactory.getLogger(ParcelRepoConfigUpdateListener.class);

    private final ParcelUpdateService updateService;
    private final ParcelDownloader pd;

    @Autowired
    public ParcelRepoConfigUpdateListener(OperationsManager om, ParcelUpdateService updateService,
                                          ParcelDownloader pd) {
        this.updateService = updateService;
        this.pd = pd;
        // Self-registration in the constructor means the listener is active as soon as the bean is
        // created.
        om.addConfigUpdateListener(this, true);
    }

    @Override
    public void onConfigUpdate(CmfEntityManager em,
                               Multimap<ParamSpec<?>, ConfigChange> changedConfigs) {
        // Changes that do not touch PARCEL_REMOTE_REPO_URLS are ignored. The sync task is queued
        // on ParcelUpdateService rather than run inside the config update.
        if (!changedConfigs.keySet().contains(ScmParams.PARCEL_REMOTE_REPO_URLS)) {
            return;
        }

        LOG.debug("Triggering sync remote repo due to config change.");
        updateService.offerTask(pd.syncRemoteReposTask());
    }
}
