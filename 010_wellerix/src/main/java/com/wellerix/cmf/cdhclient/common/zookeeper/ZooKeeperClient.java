package com.wellerix.cmf.cdhclient.common.zookeeper;

import java.io.IOException;
import java.util.List;

/**
 * A client for interacting with ZooKeeper.
 */
public interface ZooKeeperClient {

  /**
   * Return the server address that the connection is associated with.
   */
  String getServerAddr();

  /**
   * Return a ZooKeeperEventWatcher that will block until a notification of a
   * node creation is received, or the watcher times out.
   * @param nodePrefix the full node path of the node to be watched for
   *                   creation or any prefix of an immediate child of that
   *                   path. Cannot be null or empty string.
   * @param timeoutMillis the number of milliseconds in which the watcher
   *                      must receive notification or it will time out.
   * @return Return a ZooKeeperEventWatcher that will block until a notification of a
   * node creation is received, or the watcher times out.
   */
  ZooKeeperEventWatcher getNodeCreationWatcher(
    String nodePrefix, long timeoutMillis);

  /**
   * Creates a persistent node in zookeeper that does not go away when the
   * session is lost.
   * @param nodePath Full path to the node to create
   * @param data data to store in the node
   * @throws ZooKeeperException
   */
  void createPersistentNode(String nodePath, byte[] data) throws ZooKeeperException;

  /**
   * Creates an ephemeral node in zookeeper -- one that will go away when the
   * session is lost (i.e. when close is called).
   * @param nodePath Full path to the node to create
   * @param data data to store in the node
   * @throws ZooKeeperException
   */
  void createEphemeralNode(String nodePath, byte[] data) throws ZooKeeperException;

  /**
   * Return an object containing the stat information of the node, or null if
   * no such node exists.
   * @param nodePath the path of the node
   * @param watcher An optional ZooKeeperEventWatcher that will block until the
   *                node is created, or the watcher times out. Null if no watcher
   *                is desired.
   * @return an object containing the stat information of the node, or null if
   * no such node exists.
   * @throws ZooKeeperException
   */
  Object nodeExists(String nodePath, ZooKeeperEventWatcher watcher) throws ZooKeeperException;

  /**
   * Synchronously flushes the channel between the process and the leader
   * for the supplied path.
   * @param path to sync
   */
  void sync(String path);

  /**
   * Return a ZooKeeperEventWatcher that will block until notifications of
   * node deletions for the node paths contained in the nodePaths list is
   * received,
   * or the watcher times out.
   * @param nodePaths the full node paths of the nodes to be watched for
   *                  deletion. Null is not allowed.
   * @param timeoutMillis the number of milliseconds in which the watcher
   *                      must receive notification or it will time out.
   * @return Return a ZooKeeperEventWatcher that will block until notifications of
   * node deletions for the node paths contained in the nodePaths list is
   * received,
   * or the watcher times out.
   */
  ZooKeeperEventWatcher getNodeDeletionWatcher(
    List<String> nodePaths, long timeoutMillis);

  /**
   * Delete a node.
   * @param nodePath Full path to the node to delete
   * @throws ZooKeeperException
   */
  void deleteNode(String nodePath) throws ZooKeeperException;

  /**
   * Get the data from a node.
   * @param nodePath the full path of the node to get the data from.
   * @param watcher An optional ZooKeeperEventWatcher that will block until the
   *                node is updated, or the watcher times out. Null if no watcher
   *                is desired.
   * @return The data of the node, or null if no data exists
   * @throws ZooKeeperException
   */
  byte[] getNodeData(String nodePath, ZooKeeperEventWatcher watcher) throws ZooKeeperException;

  /**
   * Get the children of the specific node path.
   * @param nodePath Full path to the node whose children are listed
   * @return A list of the children of the node supplied
   * @throws ZooKeeperException
   */
  List<String> getNodeChildren(String nodePath) throws ZooKeeperException;

  /**
   * May block, hence InterruptedException.
   */
  void close() throws IOException, InterruptedException;
}
