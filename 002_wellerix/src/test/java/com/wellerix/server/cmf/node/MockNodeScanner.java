package com.wellerix.server.cmf.node;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.concurrent.Semaphore;

import net.schmizz.sshj.SSHClient;

import org.mockito.Mockito;

/**
 * A NodeScanner that overrides the InetAddress, Socket, and SSHClient connects
 * to be mocks, so it doesn't hit the network. It tests its capability to handle
 * various exceptions, please see the constants defined below.
 * <p/>
 * It allows two semaphores to be passed in:
 * <ol>
 * <li>waiter: on every network call, acquires it to allow test case to control
 * how long the network call would take.</li>
 * <li>notifier: on every network call, releases it to notify the test case that
 * the network call has returned.</li>
 * </ol>
 * Both default to null to no-op.
 */

public class MockNodeScanner extends NodeScanner {

  // The node name passed in needs to start with one of the patterns below,
  // so the mock "doThrow" the correct exception to simulate the situation.
  public static final String CANNOT_RESOLVE = "CANNOT.RESOLVE.";
  /**
   * Names are matched by prefix, and GOOD. and NOT.FQDN. are checked last in every factory, so
   * each prefix must stay distinct from the others.
   */
  public static final String CANNOT_CONNECT = "CANNOT.CONNECT.";
  public static final String CANNOT_DISCONNECT = "CANNOT.DISCONNECT.";
  public static final String CANNOT_CONNECT_SSH = "CANNOT.CONNECTSSH.";
  public static final String CANNOT_DISCONNECT_SSH = "CANNOT.DISCONNECTSSH.";
  public static final String NOT_FQDN = "NOT.FQDN.";
  public static final String GOOD = "GOOD.";

  /**
   * Please see class description.
   */
  private Semaphore waiter;

  private Semaphore notifier;

  public MockNodeScanner(String node) {
    this(node, 0);
  }

  public MockNodeScanner(String node, int port) {
    this(node, port, null, null);
  }

  /**
   * Please see class description.
   */
  public MockNodeScanner(String node, int port, Semaphore waiter) {
    this(node, port, waiter, null);
  }

  /**
   * Please see class description.
   */
  public MockNodeScanner(String node, Semaphore waiter, Semaphore notifier) {
    this(node, 0, waiter, notifier);
  }

  /**
   * Please see class description.
   */
  public MockNodeScanner(String node, int port, Semaphore waiter,
      Semaphore notifier) {
    super(node, port);
    this.waiter = waiter;
    this.notifier = notifier;
  }

  /**
   * Mock inetAddressFactory. See header for comments on how the passed in
   * hostname is interpreted.
   */
  @Override
  protected InetAddress inetAddressFactory(String name)
      throws UnknownHostException {

    // Returning the name as the host address lets the socket and SSH factories pick their
    // behaviour from the same prefix.
    InetAddress mockAddr = Mockito.mock(InetAddress.class);
    if (name.startsWith(CANNOT_RESOLVE)) {
      throw new UnknownHostException(name);
    } else if (name.startsWith(CANNOT_CONNECT)
        || name.startsWith(CANNOT_DISCONNECT)
        || name.startsWith(CANNOT_CONNECT_SSH)
        || name.startsWith(CANNOT_DISCONNECT_SSH)
        || name.startsWith(NOT_FQDN) || name.startsWith(GOOD)) {
      Mockito.when(mockAddr.getHostAddress()).thenReturn(name);

      // A NOT.FQDN. host reports a canonical name different from its address, which simulates a
      // name that is not fully qualified.
      if (name.startsWith(NOT_FQDN)) {
        Mockito.when(mockAddr.getCanonicalHostName()).thenReturn(GOOD);
      } else {
        Mockito.when(mockAddr.getCanonicalHostName()).thenReturn(name);
      }
    } else {
      // Any name without a known prefix fails loudly so a typo in a test does not pass silently.
      throw new RuntimeException("Unrecognized hostname or IP address");
    }
    return mockAddr;
  }

  /**
   * Mock socketFactory. See header for comments on how the passed in hostname
   * is interpreted.
   */
  @Override
  protected Socket socketFactory(InetAddress addr) {

    Socket mockSocket = Mockito.mock(Socket.class);
    // Only connect throws; close on this socket still succeeds.
    if (addr.getHostAddress().startsWith(CANNOT_CONNECT)) {
      try {
        // The catch exists only because the stubbed method declares IOException.
        Mockito.doThrow(new IOException("Cannot connect")).when(mockSocket)
            .connect(Mockito.any(InetSocketAddress.class), Mockito.anyInt());
      } catch (IOException e) {
        // Won't ever happen, the socket is mocked
      }
    } else if (addr.getHostAddress().startsWith(CANNOT_DISCONNECT)) {
      try {
        Mockito.doThrow(new IOException("Cannot disconnect")).when(mockSocket)
            .close();
      } catch (IOException e) {
        // Won't ever happen, the socket is mocked
      }
    } else if (addr.getHostAddress().startsWith(CANNOT_CONNECT_SSH)
        || addr.getHostAddress().startsWith(CANNOT_DISCONNECT_SSH)
        || addr.getHostAddress().startsWith(NOT_FQDN)
        || addr.getHostAddress().startsWith(GOOD)) {
      // For the mocked Socket, no-op.
    } else {
      throw new RuntimeException("Unrecognized hostname or IP address");
    }
    return mockSocket;
  }

  /**
   * Use this method where we need to "block" network operations. An
   * interrupt while waiting is restored on the current thread.
   */
  private void before() {
    if (waiter != null) {
      try {
        waiter.acquire();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
  }

  /**
   * Use this method where we need to notify caller that network operation has
   * completed.
   */
  private void after() {
    // Released once per stage, so a test can count completed stages with acquire.
    if (notifier != null) {
      notifier.release();
    }
  }

  /**
   * Waits on the waiter before the stage and releases the notifier after it,
   * so the test code can determine when requests started/finished processing.
   */
  @Override
  protected InetAddress resolve() {
    // finally makes the notifier fire even when resolution throws, so a waiting test is not left
    // blocked.
    before();
    try {
      return super.resolve();
    } finally {
      after();
    }
  }

  /**
   * Wraps the stage with before() and after().
   */
  @Override
  protected void reverseLookup(InetAddress addr) {
    // No finally here, so after() is skipped if this stage throws.
    before();
    super.reverseLookup(addr);
    after();
  }

  /**
   * Wraps the stage with before() and after().
   */
  @Override
  protected Socket connect(InetAddress addr) {
    before();
    try {
      return super.connect(addr);
    } finally {
      after();
    }
  }

  /**
   * Wraps the stage with before() and after().
   */
  @Override
  protected void disconnect(Socket socket) {
    before();
    super.disconnect(socket);
    after();
  }

  /**
   * Wraps the stage with before() and after().
   */
  @Override
  protected SSHClient connectSSH(InetAddress addr) {
    before();
    try {
      return super.connectSSH(addr);
    } finally {
      after();
    }
  }

  /**
   * Wraps the stage with before() and after().
   */
  @Override
  protected void disconnectSSH(SSHClient ssh) {
    before();
    super.disconnectSSH(ssh);
    after();
  }

  /**
   * Wraps the stage with before() and after().
   */
  @Override
  protected void end() {
    before();
    super.end();
    after();
  }

  /**
   * Mock sshClientFactory. See header for comments on how the passed in
   * hostname is interpreted.
   */
  @Override
  protected SSHClient sshClientFactory(InetAddress addr) {
    // Mocks CmfSSHClient, so the returned client satisfies anything that expects that subtype.
    SSHClient mockSSHClient = Mockito.mock(CmfSSHClient.class);
    // CANNOT.CONNECT. and CANNOT.DISCONNECT. are not handled here because those hosts fail or
    // finish before an SSH client is needed.
    if (addr.getHostAddress().startsWith(CANNOT_CONNECT_SSH)) {
      try {
        Mockito.doThrow(new IOException("Cannot connect"))
            .when(mockSSHClient)
            .connect(Mockito.any(InetAddress.class), Mockito.anyInt());
      } catch (IOException e) {
        // Won't ever happen, the client is mocked
      }
    } else if (addr.getHostAddress().startsWith(CANNOT_DISCONNECT_SSH)) {
      try {
        Mockito.doThrow(new IOException("Cannot disconnect"))
            .when(mockSSHClient).disconnect();
      } catch (IOException e) {
        // Won't ever happen, the client is mocked
      }
    } else if (addr.getHostAddress().startsWith(GOOD)
        || addr.getHostAddress().startsWith(NOT_FQDN)) {
      // For the mocked SSHClient, no-op.
    } else {
      // A socket-stage prefix reaching this point also fails, since only SSH and good prefixes are
      // allowed.
      throw new RuntimeException("Unrecognized hostname or IP address");
    }
    return mockSSHClient;
  }
}
