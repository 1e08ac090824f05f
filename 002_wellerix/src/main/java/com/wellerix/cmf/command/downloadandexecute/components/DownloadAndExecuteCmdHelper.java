/*
 * Keeps per-command state for download-and-execute commands and runs their tasks in the
 * background. getCommandState looks up the state for a command id in a Guava cache and, if none is
 * found, stores and returns a new empty one. Entries are dropped after 60 minutes with no reads or
 * writes, so a later lookup gets a fresh state. enqueueTask hands callables to a fixed pool of
 * three threads and returns a ListenableFuture for the result.
 */
package com.wellerix.cmf.command.downloadandexecute.components;

import com.wellerix.cmf.command.downloadandexecute.DownloadAndExecuteState;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Component;

@Component
public class DownloadAndExecuteCmdHelper {

  private final ListeningExecutorService executorService;
  private Cache<Long, DownloadAndExecuteState> commandStates;

  public DownloadAndExecuteCmdHelper() {
    // Create Guava Cache for storing the states and setup the expiration time
    commandStates = CacheBuilder.newBuilder()
        .expireAfterAccess(60, TimeUnit.MINUTES).build();
    // At most three tasks run at once; extra submissions queue until a thread is free.
    executorService = MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(3));
  }

  public DownloadAndExecuteState getCommandState(long commandId) {
    DownloadAndExecuteState commandState =
        commandStates.getIfPresent(commandId);
    // A missing or expired entry is replaced by a new state, so callers never get null.
    if(commandState == null) {
      commandState = new DownloadAndExecuteState();
      commandStates.put(commandId, commandState);
    }
    return commandState;
  }

  public ListenableFuture<Void> enqueueTask(Callable<Void> callable) {
    return executorService.submit(callable);
  }
}
