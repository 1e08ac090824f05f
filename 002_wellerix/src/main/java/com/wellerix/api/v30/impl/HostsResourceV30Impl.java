/*
 * Adds certificate generation for one host to the V11 hosts resource, issuing a host command
 * through the inherited daoFactory.
 */
package com.wellerix.api.v30.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiGenerateHostCertsArguments;
import com.wellerix.api.v11.impl.HostsResourceV11Impl;
import com.wellerix.api.v30.HostsResourceV30;
import com.wellerix.cmf.command.GenerateHostCertsCommandArgs;

/**
 * The V30 implementation of the HostsResource.
 *
 * @see HostsResourceV11Impl
 */
public class HostsResourceV30Impl extends HostsResourceV11Impl
    implements HostsResourceV30 {
  protected HostsResourceV30Impl() {
    super(null);
  }

  public HostsResourceV30Impl(DAOFactory daoFactory) {
    super(daoFactory);
  }

  @Override
  public ApiCommand generateHostCerts(String hostId,
      ApiGenerateHostCertsArguments args) {
    // The command is named by a string and runs against hostId; args are wrapped as given, with no
    // checks here.
    return daoFactory.newCommandManager().issueHostCommand(hostId,
        "generateHostCerts",
        GenerateHostCertsCommandArgs.of(args));
  }
}
