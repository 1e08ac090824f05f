/*
 * Holds, for one download-and-execute command, the background future of each phase keyed by phase
 * name, so the step that enqueues a phase and the step that waits on it share the same future.
 */
package com.wellerix.cmf.command.downloadandexecute;

import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.Map;

/**
 * Tracks the future of each phase of a download-and-execute command.
 */
public class DownloadAndExecuteState {
    private String productName;
    private Map<String, ListenableFuture<Void>> phaseToFuture = Maps.newHashMap();

    void setFuture(String phase, ListenableFuture<Void> future) {
        phaseToFuture.put(phase, future);
    }

    ListenableFuture<Void> getFuture(String phase) {
        return phaseToFuture.get(phase);
    }

}
