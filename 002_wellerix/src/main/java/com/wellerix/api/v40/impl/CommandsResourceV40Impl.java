/*
 * Serves a command's stdout and stderr as streamed HTTP responses, after a Spring Security check
 * through the authorizer bean with the caller's authentication and the command id. Both methods
 * follow the same pattern and differ only in the log file type passed to the command manager.
 */
package com.wellerix.api.v40.impl;

import com.wellerix.api.dao.CommandManagerDao;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.v11.impl.CommandsResourceV11Impl;
import com.wellerix.api.v40.CommandsResourceV40;

import java.io.IOException;

import javax.ws.rs.core.Response;

import org.springframework.security.access.prepost.PreAuthorize;

/**
 * v40 implementation of the Commands client API
 */
public class CommandsResourceV40Impl extends CommandsResourceV11Impl
    implements CommandsResourceV40 {

  public CommandsResourceV40Impl(DAOFactory daoFactory) {
    super(daoFactory);
  }

  @SuppressWarnings("unused")
  protected CommandsResourceV40Impl() {
    super(null);
  }

  @Override
  @PreAuthorize("@authorizer.cmd(authentication, #commandId)")
  public Response getStandardOutput(long commandId) {
    try {
      return daoFactory.newCommandManager().streamLogFile(commandId, CommandManagerDao.LogFileType.STDOUT);
    } catch (IOException ioe) {
      // getStandardOutput declares no checked exceptions, so the IOException is wrapped unchecked,
      // keeping the original as its cause.
      throw new RuntimeException(ioe);
    }
  }


  @Override
  @PreAuthorize("@authorizer.cmd(authentication, #commandId)")
  public Response getStandardError(long commandId) {
    try {
      return daoFactory.newCommandManager().streamLogFile(commandId, CommandManagerDao.LogFileType.STDERR);
    } catch (IOException ioe) {
      throw new RuntimeException(ioe);
    }
  }
}
