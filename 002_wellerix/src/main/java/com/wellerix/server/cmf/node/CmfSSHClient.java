package com.wellerix.server.cmf.node;

import java.io.IOException;
import java.net.InetAddress;

import net.schmizz.keepalive.KeepAliveProvider;
import net.schmizz.sshj.Config;
import net.schmizz.sshj.DefaultConfig;
import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.transport.TransportException;

/**
 * SSHClient that is always created with its own shared config (with keep-alive enabled),
 * so that sshj options are never changed in the default config. Since the config is
 * shared between all instances, useCompression is disallowed.
 */
@SuppressWarnings("GuardedBy")
public class CmfSSHClient extends SSHClient {
  private static final Config CMF_CONFIG;

  static {
    // Built once and passed to every instance, so any change to this config reaches all clients.
    Config config = new DefaultConfig();
    config.setKeepAliveProvider(KeepAliveProvider.KEEP_ALIVE);
    CMF_CONFIG = config;
  }

  public CmfSSHClient() {
    super(CMF_CONFIG);
  }

  @Override
  public void useCompression() throws TransportException {
    // Throws rather than enabling compression, because that would change the config shared by
    // every client.
    throw new RuntimeException("This method is unsafe because it modifies the shared sshj config");
  }

  @Override
  public void connect(InetAddress hostname, int port) throws IOException {
    super.connect(hostname, port);
  }
}
