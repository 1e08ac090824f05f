/*
 * Matches the RANGER_KMS_KTS service descriptor and adds one service command to its handler: an
 * ImportKeytrusteeKmsAclCommand built from that handler and the service data provider.
 */
package com.wellerix.cmf.service.csd.components;

import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.rangerkms.ImportKeytrusteeKmsAclCommand;
import com.wellerix.csd.descriptors.ServiceDescriptor;

public class RangerKmsKtsCustomizer extends ServiceCustomizer {

  @Override
  public boolean supports(ServiceDescriptor descriptor) {
    return "RANGER_KMS_KTS".equals(descriptor.getName());
  }

  @Override
  public void addServiceCmds(ServiceDescriptor descriptor, DynamicServiceHandler sh,
                             ServiceDataProvider sdp) {
    sh.addServiceCommands(new ImportKeytrusteeKmsAclCommand(sh, sdp));
  }
}
