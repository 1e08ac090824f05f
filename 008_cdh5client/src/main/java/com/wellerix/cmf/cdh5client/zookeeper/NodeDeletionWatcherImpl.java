package com.wellerix.cmf.cdh5client.zookeeper;

import com.wellerix.cmf.cdhclient.common.zookeeper.ZooKeeperEventWatcher;
import com.wellerix.cmf.cdhclient.common.zookeeper.ZooKeeperEventWatcherImpl;

import java.util.List;

import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;

// Waits for the deletion of a list of paths set from the caller. When a
// watchedEvent is fired, its path is checked against the list passed in
public class NodeDeletionWatcherImpl extends ZooKeeperEventWatcherImpl implements ZooKeeperEventWatcher, Watcher {
  private final List<String> pathsToBeDeleted;

  /**
   * The latch count is the list size, so each listed path must be deleted once for the wait to
   * finish. Duplicates in the list need a matching number of deletion events, and an empty list
   * ends at once.
   */
  NodeDeletionWatcherImpl(List<String> pathsToBeDeleted, long timeoutMillis) {
    super(pathsToBeDeleted.toString(), ZooKeeperEventWatcher.Event.NODE_DELETION, timeoutMillis,
        pathsToBeDeleted.size());
    this.pathsToBeDeleted = pathsToBeDeleted;
  }

  /**
   * ZooKeeper watches fire once, so each path needs its own watch set for its deletion to be
   * counted.
   */
  @Override
  public void process(WatchedEvent event) {
    // If the event is a node deletion event,
    // and the path contained in the event is one we are watching for deletion,
    // count down the latch.

    if (event.getType().equals(Watcher.Event.EventType.NodeDeleted) &&
        pathsToBeDeleted.contains(event.getPath())) {
      latch.countDown();
    }
  }
}
