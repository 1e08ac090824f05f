/*
 * Background task for the download phase: it fetches manifest.json from the remote repository into
 * the working directory, then reads the tarball path from that local copy and downloads the
 * tarball beside it. A read-only entity manager is opened for the lookups that the downloads need
 * and is always closed when the task ends.
 */
package com.wellerix.cmf.command.downloadandexecute;

import com.wellerix.cmf.persist.CmfEntityManager;

import java.util.concurrent.Callable;

import javax.persistence.EntityManagerFactory;

/**
 * This class is responsible for downloading the manifest and the tarball
 */
class DownloadCallable implements Callable<Void> {

    private static final DownloadAndExecuteHelper HELPER = new DownloadAndExecuteHelper();
    private final DownloadAndExecuteArgs cmdArgs;
    private final EntityManagerFactory emf;

    DownloadCallable(DownloadAndExecuteArgs cmdArgs, EntityManagerFactory emf) {
        this.cmdArgs = cmdArgs;
        this.emf = emf;
    }

    @Override
    public Void call() throws Exception {
        CmfEntityManager cmfEM = new CmfEntityManager(emf);
        try {
            // The transaction is only for reading proxy, SSL and credential settings, so it is
            // opened for rollback and read-only.
            cmfEM.beginForRollbackAndReadonly();
            String manifestUrl = HELPER.getManifestUrlFromPath(cmdArgs.getRemoteRepoUrl());
            HELPER.download(manifestUrl, cmdArgs.getWorkingDirectory(), cmfEM);

            // The manifest must already be on disk here, because the tarball URL comes from its
            // path property.
            String tarballUrl = HELPER.retrieveTarballUrl(cmdArgs.getRemoteRepoUrl(), cmdArgs.getWorkingDirectory());
            HELPER.download(tarballUrl, cmdArgs.getWorkingDirectory(), cmfEM);
        } finally {
            cmfEM.close();
        }

        return null;
    }
}
