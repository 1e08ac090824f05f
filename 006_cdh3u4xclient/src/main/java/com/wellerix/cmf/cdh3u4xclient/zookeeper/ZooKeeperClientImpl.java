/*
 * Wraps a connected ZooKeeper handle and its server address. Each node operation turns
 * KeeperException and InterruptedException into a ZooKeeperException that carries a per-operation
 * message key. The watcher factories return objects that are also ZooKeeper Watchers, so they can
 * be passed back into nodeExists or getNodeData, where they are cast and registered. The caller
 * then waits on the watcher's latch.
 */
package com.wellerix.cmf.cdh3u4xclient.zookeeper;

import com.wellerix.cmf.cdhclient.common.zookeeper.ZooKeeperClient;
import com.wellerix.cmf.cdhclient.common.zookeeper.ZooKeeperEventWatcher;
import com.wellerix.cmf.cdhclient.common.zookeeper.ZooKeeperException;

import java.io.IOException;
import java.util.List;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;

/**
 * A wrapper class for the ZooKeeper client.
 */
public class ZooKeeperClientImpl implements ZooKeeperClient {
  private final ZooKeeper zooKeeper;
  private final String serverAddr;

  public ZooKeeperClientImpl(
    ZooKeeper zooKeeper,
    String serverAddr) {
    this.zooKeeper = zooKeeper;
    this.serverAddr = serverAddr;
  }

  public String getServerAddr() {
    return serverAddr;
  }

  public ZooKeeperEventWatcher getNodeCreationWatcher(String nodePath, long timeoutMillis) {
    return new NodeCreationWatcherImpl(nodePath, timeoutMillis);
  }

  public void createPersistentNode(String path, byte[] contents)
    throws ZooKeeperException {
    createNode(path, contents, CreateMode.PERSISTENT);
  }

  public void createEphemeralNode(String path, byte[] contents)
    throws ZooKeeperException {
    createNode(path, contents, CreateMode.EPHEMERAL);
  }

  /**
   * Every node is created with the open ACL, and createMode alone decides whether the node
   * outlives the session.
   */
  public void createNode(String path, byte[] contents, CreateMode createMode)
    throws ZooKeeperException {
    try {
      zooKeeper.create(path,
        contents,
        ZooDefs.Ids.OPEN_ACL_UNSAFE,
        createMode);

    } catch (KeeperException e) {
      // Node creation failed.
      throw new ZooKeeperException("createNodeKeeperExceptionFailure",e);
    } catch (InterruptedException e) {
      // Node creation failed.
      throw new ZooKeeperException("createNodeInterruptedExceptionFailure",e);
    }

  }

  public Object nodeExists(String path, ZooKeeperEventWatcher watcher) throws ZooKeeperException {
    try {
      // The watcher must come from one of the factories here or otherwise implement Watcher, or
      // the cast fails. The result is ZooKeeper's Stat for an existing node and null when the node
      // is absent, so a caller can set a creation watch and then wait only when null is returned.
      return zooKeeper.exists(path, (Watcher) watcher);
    } catch (KeeperException ke) {
      throw new ZooKeeperException("ZooKeeper operation failed ",ke);
    } catch (InterruptedException ie) {
      throw new ZooKeeperException("ZooKeeper operation failed ",ie);
    }
  }

  public void sync(String path) {
    // Asynchronous sync without a callback or context
    zooKeeper.sync(path, null, null);
  }


  public ZooKeeperEventWatcher getNodeDeletionWatcher(List<String> pathsToBeDeleted, long timeoutInMsec) {
    return new NodeDeletionWatcherImpl(pathsToBeDeleted, timeoutInMsec);
  }

  public void deleteNode(String path) throws ZooKeeperException {
    try {
      // Version -1 deletes the node whatever its current version is, so concurrent updates do not
      // make the delete fail.
      zooKeeper.delete(path,-1);
    } catch (InterruptedException e) {
      throw new ZooKeeperException("deleteNodeInterruptedExceptionFailure",e);
    } catch (KeeperException e) {
      throw new ZooKeeperException("deleteNodeKeeperExceptionFailure",e);
    }
  }

  public byte[] getNodeData(String path, ZooKeeperEventWatcher watcher) throws ZooKeeperException {
    try {
      // The null Stat argument means the node's metadata is not returned, only its bytes. The
      // watcher is cast as in nodeExists.
      return zooKeeper.getData(path, (Watcher) watcher, null);
    }  catch (KeeperException e) {
      throw new ZooKeeperException("getNodeDataKeeperExceptionFailure",e);
    } catch (InterruptedException e) {
      throw new ZooKeeperException("getNodeDataInterruptedExceptionFailure",e);
    }
  }

  public List<String> getNodeChildren(String path) throws ZooKeeperException {
    try {
      // A null watcher leaves no watch on the children.
      return zooKeeper.getChildren(path, null);
    } catch (KeeperException e) {
      throw new ZooKeeperException("getNodeChildrenKeeperExceptionFailure",e);
    } catch (InterruptedException e) {
      throw new ZooKeeperException("getNodeChildrenInterruptedExceptionFailure",e);
    }
  }

  public void close() throws IOException, InterruptedException {
    // This guard lets close run even if the wrapper was built without a handle.
    if (zooKeeper != null) {
      zooKeeper.close();
    }
  }

  @Override
  public String toString() {
    // The string form is just the server address.
    return serverAddr;
  }
}
