package com.wellerix.server.cmf.node;

import com.wellerix.server.cmf.LineAccumulator;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.connection.ConnectionException;
import net.schmizz.sshj.connection.channel.direct.Session;
import net.schmizz.sshj.transport.verification.PromiscuousVerifier;
import net.schmizz.sshj.userauth.keyprovider.KeyProvider;
import net.schmizz.sshj.userauth.method.AuthKeyboardInteractive;
import net.schmizz.sshj.userauth.method.AuthMethod;
import net.schmizz.sshj.userauth.method.AuthPassword;
import net.schmizz.sshj.userauth.method.AuthPublickey;
import net.schmizz.sshj.userauth.password.PasswordFinder;
import net.schmizz.sshj.userauth.password.PasswordUtils;
import net.schmizz.sshj.xfer.LocalSourceFile;
import net.schmizz.sshj.xfer.TransferListener;
import net.schmizz.sshj.xfer.scp.SCPFileTransfer;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for configurators that connect to a host over SSH, copy files to it and run commands
 * there, the way NodeConfigurator does for host installation.
 */
public abstract class SSHConfigurator implements TransferListener {
  private static final Logger LOG = LoggerFactory.getLogger(SSHConfigurator.class);

  protected final String hostname;
  protected final int port;
  protected final String user;
  private final String password;
  private final String privateKey;
  private final String publicKey;
  private final LineAccumulator accumulator = new LineAccumulator();
  private int nextLine = 0;
  private SSHClient ssh;

  protected SSHConfigurator(String hostname, int port, String user, String password,
                            String privateKey, String publicKey) {
    this.hostname = hostname;
    this.port = port;
    this.user = user;
    this.password = password;
    this.privateKey = privateKey;
    this.publicKey = publicKey;
  }

  /** Does the configuration work on the host. */
  public abstract void configure();

  /** Reports a failure of an SSH step; by default it is thrown. */
  protected void failWithException(Throwable e) {
    throw new IllegalStateException(e.getMessage(), e);
  }

  /** One-off finder for the password, which also serves as the private key's passphrase. */
  private PasswordFinder createPasswordFinder() {
    return PasswordUtils.createOneOff(StringUtils.defaultString(password).toCharArray());
  }

  /** Initializes the SSH client, connects to the host and authenticates. */
  protected void connect() {
    ssh = new CmfSSHClient();
    ssh.addHostKeyVerifier(new PromiscuousVerifier());
    try {
      ssh.connect(hostname, port);
    } catch (IOException e) {
      LOG.warn("Could not connect to " + hostname + ":" + port, e);
      failWithException(e);
      return;
    }
    try {
      if (StringUtils.isBlank(privateKey)) {
        ssh.auth(user, new AuthMethod[] {
          new AuthPassword(createPasswordFinder()),
          new AuthKeyboardInteractive(new CmfChallengeResponseProvider(createPasswordFinder())),
        });
      } else {
        KeyProvider kp = ssh.loadKeys(privateKey, publicKey, createPasswordFinder());
        ssh.auth(user, new AuthMethod[] { new AuthPublickey(kp) });
      }
    } catch (IOException e) {
      LOG.warn("Could not authenticate to " + hostname, e);
      failWithException(e);
    }
  }

  /** Disconnects from the host. */
  protected void disconnect() {
    if (ssh != null && ssh.isConnected()) {
      try {
        ssh.disconnect();
      } catch (IOException e) {
        LOG.warn("Could not disconnect from " + hostname, e);
      }
    }
  }

  /** Copies the file to remoteDir/remoteName on the host. */
  protected void copy(LocalSourceFile file, String remoteDir, String remoteName) {
    SCPFileTransfer transfer = ssh.newSCPFileTransfer();
    transfer.setTransferListener(this);
    try {
      transfer.upload(file, new File(remoteDir, remoteName).getPath());
    } catch (IOException e) {
      LOG.warn("Could not copy " + file.getName() + " to " + hostname, e);
      failWithException(e);
    }
  }

  /**
   * Runs the command on the host and waits for it to finish, accumulating its output.
   * @return true if the command exited with status 0.
   */
  protected boolean execute(String command) {
    try {
      final Session session = ssh.startSession();
      // A TTY, because sudo sometimes fails without one.
      session.allocateDefaultPTY();
      try {
        LOG.info("Executing {} on {}", command, hostname);
        final Session.Command cmd = session.exec(command);
        accumulator.setInputStream(cmd.getInputStream());
        while (true) {
          try {
            cmd.join(1, TimeUnit.SECONDS);
            break;
          } catch (ConnectionException e) {
            if (!session.isOpen()) {
              throw e;
            }
            // join() timed out but the session is still open: take the output so far and wait on.
            accumulator.accumulate();
          }
        }
        accumulator.accumulate();
        Integer exitStatus = cmd.getExitStatus();
        if (exitStatus == null || exitStatus != 0) {
          LOG.warn("Command " + command + " on " + hostname + " finished with exit status "
              + exitStatus);
          return false;
        }
        return true;
      } finally {
        session.close();
      }
    } catch (IOException e) {
      LOG.warn("Could not execute " + command + " on " + hostname, e);
      failWithException(e);
      return false;
    }
  }

  /** Gets the output accumulated since the last call. */
  protected List<String> getNewOutput() {
    List<String> newLines = accumulator.getLines(nextLine);
    nextLine += newLines.size();
    return newLines;
  }
}
