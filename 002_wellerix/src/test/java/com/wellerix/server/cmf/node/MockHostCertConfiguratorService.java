/*
 * Its create() factory returns the no-op configurator, so each configurator the service obtains
 * through create() does nothing when configured.
 */
package com.wellerix.server.cmf.node;

import net.schmizz.sshj.xfer.LocalSourceFile;

public class MockHostCertConfiguratorService extends HostCertConfiguratorService {
  @Override
  protected HostCertConfigurator create(String hostname, int port, String user, String password,
      String privateKey, String publicKey, LocalSourceFile certTar) {
    return new MockHostCertConfigurator(hostname, port, user, password, privateKey, publicKey, certTar);
  }
}
