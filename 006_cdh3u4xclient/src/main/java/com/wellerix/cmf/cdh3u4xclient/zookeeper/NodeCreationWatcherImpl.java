/*
 * Waits for one node to appear: the latch count is 1, and it counts down when a NodeCreated event
 * names exactly the target path.
 */
package com.wellerix.cmf.cdh3u4xclient.zookeeper;

import com.wellerix.cmf.cdhclient.common.zookeeper.ZooKeeperEventWatcher;
import com.wellerix.cmf.cdhclient.common.zookeeper.ZooKeeperEventWatcherImpl;

import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;

public class NodeCreationWatcherImpl extends ZooKeeperEventWatcherImpl
  implements ZooKeeperEventWatcher, Watcher {

  NodeCreationWatcherImpl(String path, long timeoutMillis) {
    // A single node is awaited, so the latch count is 1
    super(path, ZooKeeperEventWatcher.Event.NODE_CREATION, timeoutMillis, 1);
  }

  public void process(WatchedEvent event) {
    // The type is tested first, so events of other types never reach the path comparison.
    if (event.getType().equals(Watcher.Event.EventType.NodeCreated)
      && event.getPath().equals(getTarget())) {
      latch.countDown();
    }
  }
}
