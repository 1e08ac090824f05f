/*
 * Watches for the creation of one exact path. The base class holds the path and timeout plus a
 * latch of count one. The latch is released only by a NodeCreated event whose path equals the
 * target.
 */
package com.wellerix.cmf.cdh5client.zookeeper;

import com.wellerix.cmf.cdhclient.common.zookeeper.ZooKeeperEventWatcher;
import com.wellerix.cmf.cdhclient.common.zookeeper.ZooKeeperEventWatcherImpl;

import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;

public class NodeCreationWatcherImpl extends ZooKeeperEventWatcherImpl implements ZooKeeperEventWatcher, Watcher {
  NodeCreationWatcherImpl(String path, long timeoutMillis) {
    super(path, ZooKeeperEventWatcher.Event.NODE_CREATION, timeoutMillis, 1);
  }
  @Override
  public void process(WatchedEvent event) {
    if (event.getType().equals(Watcher.Event.EventType.NodeCreated) && event.getPath().equals(getTarget())) {
      latch.countDown();
    }
  }
}
