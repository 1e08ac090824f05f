package com.wellerix.cmf.cdh3client.zookeeper;

import com.wellerix.cmf.cdhclient.common.zookeeper.ZooKeeperEventWatcher;
import com.wellerix.cmf.cdhclient.common.zookeeper.ZooKeeperEventWatcherImpl;

import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;

/**
 * Watches a new ZooKeeper session; fires once, when the client reports that it is connected to
 * the server. The target is the server address.
 */
public class ZooKeeperServerConnectionWatcherImpl extends ZooKeeperEventWatcherImpl
    implements ZooKeeperEventWatcher, Watcher {

  public ZooKeeperServerConnectionWatcherImpl(String serverAddr, long timeoutMillis) {
    super(serverAddr, ZooKeeperEventWatcher.Event.CONNECTION_CREATION, timeoutMillis, 1);
  }

  @Override
  public void process(WatchedEvent event) {
    // Session events carry no path; only the connected state ends the wait.
    if (event.getType() == Watcher.Event.EventType.None
        && event.getState() == Watcher.Event.KeeperState.SyncConnected) {
      latch.countDown();
    }
  }
}
