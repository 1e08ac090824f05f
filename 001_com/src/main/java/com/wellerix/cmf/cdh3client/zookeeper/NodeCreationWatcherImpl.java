/*
 * Waits for one ZooKeeper node to be created. The base watcher is built with a count of 1, and
 * only a NodeCreated event whose path equals the target counts it down. Events of other types or
 * for other paths are ignored.
 */
package com.wellerix.cmf.cdh3client.zookeeper;

import com.wellerix.cmf.cdhclient.common.zookeeper.ZooKeeperEventWatcher;
import com.wellerix.cmf.cdhclient.common.zookeeper.ZooKeeperEventWatcherImpl;

import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;

public class NodeCreationWatcherImpl extends ZooKeeperEventWatcherImpl
    implements ZooKeeperEventWatcher, Watcher {

  NodeCreationWatcherImpl(String path, long timeoutMillis) {
    super(path, ZooKeeperEventWatcher.Event.NODE_CREATION, timeoutMillis, 1);
  }

  @Override
  public void process(WatchedEvent event) {
    if (event.getType().equals(Watcher.Event.EventType.NodeCreated) &&
        event.getPath().equals(getTarget())) {
      latch.countDown();
    }
  }

}
