/*
 * Waits for a group of ZooKeeper nodes to be deleted. The base watcher receives the list's string
 * form as its target and one count per path. Each NodeDeleted event for a listed path counts down
 * once.
 */
package com.wellerix.cmf.cdh3client.zookeeper;

import com.wellerix.cmf.cdhclient.common.zookeeper.ZooKeeperEventWatcher;
import com.wellerix.cmf.cdhclient.common.zookeeper.ZooKeeperEventWatcherImpl;

import java.util.List;

import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;

public class NodeDeletionWatcherImpl extends ZooKeeperEventWatcherImpl
    implements ZooKeeperEventWatcher, Watcher {
  private final List<String> pathsToBeDeleted;

  NodeDeletionWatcherImpl(List<String> pathsToBeDeleted, long timeoutMillis) {
    super(pathsToBeDeleted.toString(),
        ZooKeeperEventWatcher.Event.NODE_DELETION,
        timeoutMillis,
        pathsToBeDeleted.size());
    this.pathsToBeDeleted = pathsToBeDeleted;
  }

  @Override
  public void process(WatchedEvent event) {
    // Events for unlisted paths, or of other types, leave the count unchanged; with three paths
    // the count starts at 3 and reaches 0 after three matching deletions.
    if (event.getType().equals(Watcher.Event.EventType.NodeDeleted) &&
        pathsToBeDeleted.contains(event.getPath())) {
      latch.countDown();
    }
  }

}
