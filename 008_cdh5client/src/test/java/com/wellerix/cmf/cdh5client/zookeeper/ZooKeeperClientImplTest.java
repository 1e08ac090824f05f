/*
 * Starts a standalone ZooKeeper server on a free local port, with its data in a temp directory,
 * before each test, and removes both afterwards. The test waits on
 * ZooKeeperServerConnectionWatcherImpl until the session is connected. Only then does it wrap the
 * handle in ZooKeeperClientImpl, so node calls never run on an unconnected session.
 */
package com.wellerix.cmf.cdh5client.zookeeper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import com.wellerix.cmf.cdhclient.common.zookeeper.ZooKeeperClient;
import com.wellerix.cmf.cdhclient.common.zookeeper.ZooKeeperEventWatcher;
import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;
import java.net.InetSocketAddress;

import org.apache.commons.io.FileUtils;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Connects to an in-process ZooKeeper server of this generation the way the object factory does
 * and writes and reads a node through the common ZooKeeperClient interface.
 */
public class ZooKeeperClientImplTest {
  private File dataDir;
  private ServerCnxnFactory cnxnFactory;
  private String serverAddr;

  @Before
  public void startServer() throws Exception {
    dataDir = Files.createTempDir();
    ZooKeeperServer zks = new ZooKeeperServer(dataDir, dataDir, 2000);
    // Port 0 lets the system pick a free port, and 10 is the limit on client connections.
    cnxnFactory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 10);
    cnxnFactory.startup(zks);
    // The real port is known only after startup, so the address is built here.
    serverAddr = "127.0.0.1:" + cnxnFactory.getLocalPort();
  }

  @After
  public void stopServer() throws Exception {
    cnxnFactory.shutdown();
    FileUtils.deleteQuietly(dataDir);
  }

  @Test
  public void testWriteAndReadNode() throws Exception {
    ZooKeeperEventWatcher connected = new ZooKeeperServerConnectionWatcherImpl(serverAddr, 10000);
    // The watcher is the session's default watcher, so it receives the connection event. The cast
    // is needed because the variable is typed as ZooKeeperEventWatcher.
    ZooKeeper zooKeeper = new ZooKeeper(serverAddr, 10000, (ZooKeeperServerConnectionWatcherImpl) connected);
    connected.await();
    ZooKeeperClient client = new ZooKeeperClientImpl(zooKeeper, serverAddr);
    try {
      // A node that does not exist yet gives null.
      assertNull(client.nodeExists("/cm-test", null));
      client.createPersistentNode("/cm-test", "hello".getBytes(Charsets.UTF_8));
      assertArrayEquals("hello".getBytes(Charsets.UTF_8), client.getNodeData("/cm-test", null));
    } finally {
      client.close();
    }
  }
}
