/*
 * Adapts a ZooKeeper handle, built elsewhere, to the common client interface. It creates, reads,
 * lists and deletes nodes and hands out creation and deletion watchers. Checked ZooKeeper and
 * interruption exceptions are wrapped in ZooKeeperException, most of them with a message key
 * naming the operation and the cause. Watchers passed in must be the Watcher-implementing classes
 * this client builds, because they are cast before use. The server address is only stored, to be
 * reported through getServerAddr and toString.
 */
package com.wellerix.cmf.cdh3client.zookeeper;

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

public class ZooKeeperClientImpl implements ZooKeeperClient {

  private final ZooKeeper zooKeeper;
  private final String serverAddr;

  public ZooKeeperClientImpl(ZooKeeper zooKeeper, String serverAddr) {
    this.zooKeeper = zooKeeper;
    this.serverAddr = serverAddr;
  }

  @Override
  public String getServerAddr() {
    return serverAddr;
  }

  @Override
  public ZooKeeperEventWatcher getNodeCreationWatcher(String nodePath,
                                                      long timeoutMillis) {
    return new NodeCreationWatcherImpl(nodePath, timeoutMillis);
  }


  @Override
  public void createPersistentNode(String path, byte[] contents)
      throws ZooKeeperException {
    createNode(path, contents, CreateMode.PERSISTENT);
  }

  @Override
  public void createEphemeralNode(String path, byte[] contents)
      throws ZooKeeperException {
    createNode(path, contents, CreateMode.EPHEMERAL);
  }

  public void createNode(String path, byte[] contents, CreateMode createMode)
      throws ZooKeeperException {
    try {
      // Every node is created with the open ACL, which lets any client read or change it; creating
      // a node that already exists surfaces as a wrapped KeeperException.
      zooKeeper.create(path, contents, ZooDefs.Ids.OPEN_ACL_UNSAFE, createMode);
    } catch (KeeperException e) {
      throw new ZooKeeperException("createNodeKeeperExceptionFailure", e);
    } catch (InterruptedException e) {
      throw new ZooKeeperException("createNodeInterruptedExceptionFailure", e);
    }
  }

  @Override
  public Object nodeExists(String path, ZooKeeperEventWatcher watcher)
      throws ZooKeeperException {
    try {
      // Returns the node's Stat, or null when the node is absent, typed as Object so that callers
      // need no ZooKeeper type; a non-null watcher is registered in both cases.
      return zooKeeper.exists(path, (Watcher) watcher);
    } catch (KeeperException ke) {
      throw new ZooKeeperException("ZooKeeper operation failed ", ke);
    } catch (InterruptedException ie) {
      throw new ZooKeeperException("ZooKeeper operation failed ", ie);
    }
  }

  @Override
  public void sync(String path) {
    // Asynchronous with no callback: the call returns before the sync completes and reports
    // neither a result nor an error.
    zooKeeper.sync(path, null, null);
  }

  @Override
  public ZooKeeperEventWatcher
  getNodeDeletionWatcher(List<String> pathsToBeDeleted, long timeoutMillis) {
    return new NodeDeletionWatcherImpl(pathsToBeDeleted, timeoutMillis);
  }

  @Override
  public void deleteNode(String path) throws ZooKeeperException {
    try {
      // Version -1 deletes whatever version the node has; a missing node, or a node that has
      // children, fails as a wrapped KeeperException.
      zooKeeper.delete(path, -1);
    } catch (InterruptedException e) {
      throw new ZooKeeperException("deleteNodeInterruptedExceptionFailure", e);
    } catch (KeeperException e) {
      throw new ZooKeeperException("deleteNodeKeeperExceptionFailure", e);
    }
  }

  @Override
  public byte[] getNodeData(String path, ZooKeeperEventWatcher watcher)
      throws ZooKeeperException {
    try {
      // The null Stat argument means only the node's bytes are returned, without its metadata.
      byte[] data = zooKeeper.getData(path, (Watcher) watcher, null);
      return data;
    } catch (KeeperException e) {
      throw new ZooKeeperException("getNodeDataKeeperExceptionFailure", e);
    } catch (InterruptedException e) {
      throw new ZooKeeperException("getNodeDataInterruptedExceptionFailure", e);
    }
  }

  @Override
  public List<String> getNodeChildren(String path) throws ZooKeeperException{
    try {
      // Passing null leaves no watch on the list of children.
      List<String> children = zooKeeper.getChildren(path, null);
      return children;
    } catch (KeeperException e) {
      throw new ZooKeeperException("getNodeChildrenKeeperExceptionFailure", e);
    } catch (InterruptedException e) {
      throw new ZooKeeperException("getNodeChildrenInterruptedExceptionFailure", e);
    }
  }

  @Override
  public void close() throws IOException, InterruptedException {
    // Tolerates a null handle, which the constructor does not reject.
    if (zooKeeper != null) {
      zooKeeper.close();
    }
  }

  @Override
  public String toString() {
    return serverAddr;
  }
}
