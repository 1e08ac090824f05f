/*
 * Waits for several nodes to be removed by counting a latch down once per matching NodeDeleted
 * event. Events of other types, or for paths not in the list, are ignored.
 */
package com.wellerix.cmf.cdh3u4xclient.zookeeper;

import com.wellerix.cmf.cdhclient.common.zookeeper.ZooKeeperEventWatcher;
import com.wellerix.cmf.cdhclient.common.zookeeper.ZooKeeperEventWatcherImpl;

import java.util.List;

import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;

public class NodeDeletionWatcherImpl extends ZooKeeperEventWatcherImpl
  implements ZooKeeperEventWatcher, Watcher {

  private final List<String> pathsToBeDeleted;

  NodeDeletionWatcherImpl(List<String> pathsToBeDeleted, long timeoutMillis) {
    // The list's string form is the target, and its size is the latch count, so three paths need
    // three matching deletion events before the latch reaches zero.
    super(pathsToBeDeleted.toString(), ZooKeeperEventWatcher.Event.NODE_DELETION, timeoutMillis, pathsToBeDeleted.size());
    this.pathsToBeDeleted = pathsToBeDeleted;
  }

  public void process(WatchedEvent event) {
    if (event.getType().equals(Watcher.Event.EventType.NodeDeleted)
      && pathsToBeDeleted.contains(event.getPath())) {

      latch.countDown();
    }
  }
}
