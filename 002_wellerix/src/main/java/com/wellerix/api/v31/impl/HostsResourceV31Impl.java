/*
 * Adds the version 31 host command that assigns a new ID to an existing host.
 */
package com.wellerix.api.v31.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.v30.impl.HostsResourceV30Impl;
import com.wellerix.api.v31.HostsResourceV31;
import com.wellerix.cmf.command.ResetHostIdCommandArgs;

public class HostsResourceV31Impl extends HostsResourceV30Impl implements
    HostsResourceV31 {

  protected HostsResourceV31Impl() {
    super(null);
  }

  public HostsResourceV31Impl(DAOFactory daoFactory) {
    super(daoFactory);
  }

  @Override
  public ApiCommand resetHostId(String hostId, String newHostId) {
    // The new ID is only wrapped in the command arguments here; no check is made on it before the
    // command is issued.
    ResetHostIdCommandArgs args = new ResetHostIdCommandArgs(newHostId);
    return daoFactory.newCommandManager().issueHostCommand(hostId,
        "resetHostId", args);
  }

}
