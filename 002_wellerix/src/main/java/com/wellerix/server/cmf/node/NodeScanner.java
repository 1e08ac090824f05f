package com.wellerix.server.cmf.node;

import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.CaseFormat;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Ordering;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Comparator;
import java.util.Observable;
import java.util.Observer;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.transport.verification.PromiscuousVerifier;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scans one host of the add-hosts wizard: resolves its name, looks up its canonical name, opens
 * and closes a TCP connection to its SSH port (timing it as the host's latency), and opens and
 * closes an SSH connection to see that an SSH server answers there. Each stage that succeeds is a
 * completed step; the first stage that fails ends the scan in that stage's state.
 * <p/>
 * A scan runs once, either through {@link #scan()} or as a Runnable. Observers added before it
 * ends are notified exactly once, when it ends, whatever the outcome. An abort stops the scan
 * before its next stage; a scan that has already ended keeps its result.
 */
@SuppressWarnings("deprecation")
public class NodeScanner extends Observable implements Runnable {
  private static final Logger LOG = LoggerFactory.getLogger(NodeScanner.class);

  /** How long the TCP and SSH connects may take. */
  private static final int CONNECT_TIMEOUT_MILLIS = 10000;

  private static final String MESSAGE_PREFIX = "message.node.scanner.";

  /**
   * The states of a scan. A final state knows how many steps had completed when it was reached,
   * or -1 when that depends on when it was reached.
   */
  public enum State {
    /** Not ended yet. */
    SCANNING(-1),
    CANNOT_RESOLVE(0),
    CANNOT_CONNECT(2),
    CANNOT_DISCONNECT(3),
    CANNOT_CONNECT_SSH(4),
    CANNOT_DISCONNECT_SSH(5),
    SUCCESS(7),
    ABORTED(-1),
    RUNTIME_EXCEPTION(-1);

    private final int numCompletedSteps;

    State(int numCompletedSteps) {
      this.numCompletedSteps = numCompletedSteps;
    }

    public int getNumCompletedSteps() {
      return numCompletedSteps;
    }

    /** The key of the message that describes this state. */
    public String getMessageKey() {
      return MESSAGE_PREFIX + CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, name());
    }
  }

  /**
   * Orders scans for display: the successful ones first, then by the name the user entered.
   */
  public static class NodeComparator implements Comparator<NodeScanner> {
    @Override
    public int compare(NodeScanner a, NodeScanner b) {
      return ComparisonChain.start()
          .compareTrueFirst(a.getState() == State.SUCCESS, b.getState() == State.SUCCESS)
          .compare(a.getNode(), b.getNode(), Ordering.natural().nullsLast())
          .result();
    }
  }

  private final String node;
  private final int port;

  private volatile State state = State.SCANNING;
  /** The state that the failing stage set; the scan ends in it. */
  private volatile State failure;
  private volatile boolean aborted = false;
  private volatile boolean started = false;
  private volatile int numCompletedSteps = 0;

  private volatile InetAddress address;
  private volatile String hostname;
  private volatile Duration latency;
  private volatile Instant finishedTime;

  /**
   * @param node the host name or address to scan, as the user entered it
   * @param port the port the host's SSH server listens on
   */
  public NodeScanner(String node, int port) {
    this.node = node;
    this.port = port;
  }

  public String getNode() {
    return node;
  }

  public int getPort() {
    return port;
  }

  public State getState() {
    return state;
  }

  /** The state in the user's words. */
  public String getDisplayState() {
    return I18n.t(state.getMessageKey());
  }

  public int getNumCompletedSteps() {
    return numCompletedSteps;
  }

  /** The address the node resolved to, or null. */
  public InetAddress getAddress() {
    return address;
  }

  /** The canonical name of the host, or null when not looked up. */
  public String getHostname() {
    return hostname;
  }

  /** How long the TCP connect to the SSH port took, or null when it did not succeed. */
  public Duration getLatency() {
    return latency;
  }

  /** When the scan ended, or null while it runs. */
  public Instant getFinishedTime() {
    return finishedTime;
  }

  public boolean isFinished() {
    return state != State.SCANNING;
  }

  /**
   * Adds an observer that is notified when the scan ends. Fails, adding nothing, once the scan has
   * ended or was aborted: such an observer would never hear of this scan's result.
   *
   * @return whether the observer was added
   */
  public synchronized boolean tryAddObserver(Observer o) {
    if (isFinished() || aborted) {
      return false;
    }
    addObserver(o);
    return true;
  }

  /**
   * Stops the scan before its next stage. Has no effect once the scan has ended.
   */
  public synchronized void abort() {
    if (!isFinished()) {
      aborted = true;
    }
  }

  public boolean isAborted() {
    return aborted;
  }

  @Override
  public void run() {
    scan();
  }

  /**
   * Runs the scan in this thread. A RuntimeException of a stage ends the scan in
   * {@link State#RUNTIME_EXCEPTION} and is thrown on.
   */
  public void scan() {
    synchronized (this) {
      if (started) {
        throw new IllegalStateException("Node " + node + " has been scanned already");
      }
      started = true;
    }
    try {
      runStages();
    } catch (RuntimeException e) {
      LOG.warn("Scan of node " + node + " failed", e);
      finish(State.RUNTIME_EXCEPTION);
      throw e;
    }
  }

  private void runStages() {
    if (stopped()) {
      return;
    }
    InetAddress addr = resolve();
    if (stopped()) {
      return;
    }
    reverseLookup(addr);
    if (stopped()) {
      return;
    }
    Socket socket = connect(addr);
    if (stopped()) {
      closeQuietly(socket);
      return;
    }
    disconnect(socket);
    if (stopped()) {
      return;
    }
    SSHClient ssh = connectSSH(addr);
    if (stopped()) {
      disconnectQuietly(ssh);
      return;
    }
    disconnectSSH(ssh);
    if (stopped()) {
      return;
    }
    end();
    stopped();
  }

  /**
   * Ends the scan when a stage failed or it was aborted, or when the last stage has run.
   *
   * @return whether the scan has ended
   */
  private boolean stopped() {
    if (failure != null) {
      finish(failure);
      return true;
    }
    if (aborted) {
      finish(State.ABORTED);
      return true;
    }
    if (numCompletedSteps == State.SUCCESS.getNumCompletedSteps()) {
      finish(State.SUCCESS);
      return true;
    }
    return false;
  }

  /**
   * Counts a step as completed, unless the scan was aborted meanwhile.
   *
   * @return whether the step counts
   */
  private synchronized boolean completeStep() {
    if (aborted) {
      return false;
    }
    numCompletedSteps++;
    return true;
  }

  private void fail(State failed, Exception e) {
    LOG.debug("Scan of node {}: {} ({})", node, failed, e.toString());
    failure = failed;
  }

  /**
   * Sets the final state and tells the observers, once.
   */
  private void finish(State finalState) {
    synchronized (this) {
      if (isFinished()) {
        return;
      }
      finishedTime = Instant.now();
      state = finalState;
    }
    // The observers are called outside the lock; none can be added any more.
    setChanged();
    notifyObservers();
    deleteObservers();
  }

  /**
   * Stage 1: resolves the node to an address.
   */
  protected InetAddress resolve() {
    if (aborted) {
      return null;
    }
    try {
      InetAddress addr = inetAddressFactory(node);
      address = addr;
      completeStep();
      return addr;
    } catch (UnknownHostException e) {
      fail(State.CANNOT_RESOLVE, e);
      return null;
    }
  }

  /**
   * Stage 2: looks up the canonical name of the address. A name that does not resolve back is
   * answered with the address itself.
   */
  protected void reverseLookup(InetAddress addr) {
    if (aborted) {
      return;
    }
    hostname = addr.getCanonicalHostName();
    completeStep();
  }

  /**
   * Stage 3: opens a TCP connection to the SSH port, timing it as the host's latency.
   */
  protected Socket connect(InetAddress addr) {
    if (aborted) {
      return null;
    }
    Socket socket = socketFactory(addr);
    Instant start = Instant.now();
    try {
      socket.connect(new InetSocketAddress(addr, port), CONNECT_TIMEOUT_MILLIS);
    } catch (IOException e) {
      closeQuietly(socket);
      fail(State.CANNOT_CONNECT, e);
      return null;
    }
    latency = new Duration(start, Instant.now());
    completeStep();
    return socket;
  }

  /**
   * Stage 4: closes the TCP connection.
   */
  protected void disconnect(Socket socket) {
    if (aborted) {
      closeQuietly(socket);
      return;
    }
    try {
      socket.close();
    } catch (IOException e) {
      fail(State.CANNOT_DISCONNECT, e);
      return;
    }
    completeStep();
  }

  /**
   * Stage 5: opens an SSH connection to the SSH port.
   */
  protected SSHClient connectSSH(InetAddress addr) {
    if (aborted) {
      return null;
    }
    SSHClient ssh = sshClientFactory(addr);
    ssh.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
    try {
      ssh.connect(addr, port);
    } catch (IOException e) {
      disconnectQuietly(ssh);
      fail(State.CANNOT_CONNECT_SSH, e);
      return null;
    }
    completeStep();
    return ssh;
  }

  /**
   * Stage 6: closes the SSH connection.
   */
  protected void disconnectSSH(SSHClient ssh) {
    if (aborted) {
      disconnectQuietly(ssh);
      return;
    }
    try {
      ssh.disconnect();
    } catch (IOException e) {
      fail(State.CANNOT_DISCONNECT_SSH, e);
      return;
    }
    completeStep();
  }

  /**
   * Step 7: every stage has succeeded.
   */
  protected void end() {
    completeStep();
  }

  @VisibleForTesting
  protected InetAddress inetAddressFactory(String name) throws UnknownHostException {
    return InetAddress.getByName(name);
  }

  @VisibleForTesting
  protected Socket socketFactory(InetAddress addr) {
    return new Socket();
  }

  @VisibleForTesting
  protected SSHClient sshClientFactory(InetAddress addr) {
    CmfSSHClient ssh = new CmfSSHClient();
    // Only whether an SSH server answers matters; the host's key is not checked here.
    ssh.addHostKeyVerifier(new PromiscuousVerifier());
    return ssh;
  }

  private static void closeQuietly(Socket socket) {
    if (socket == null) {
      return;
    }
    try {
      socket.close();
    } catch (IOException e) {
      LOG.debug("Cannot close socket", e);
    }
  }

  private static void disconnectQuietly(SSHClient ssh) {
    if (ssh == null) {
      return;
    }
    try {
      ssh.disconnect();
    } catch (IOException e) {
      LOG.debug("Cannot close SSH connection", e);
    }
  }

  @Override
  public String toString() {
    return "NodeScanner(" + node + ":" + port + ", " + state + ")";
  }
}
