package com.wellerix.server.cmf.clientprotocol;

import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.cmf.CommandLineOptionsConfiguration;

import java.util.List;

/**
 * Client-facing text commands of the server ("createhost ...", "setconfig ...", ...), as the
 * command-line import, the debug pages and the tests send them.
 */
public interface ClientProtocol {

  /**
   * The outcome of one command: whether it succeeded, and what it reports.
   */
  interface ApiResponse {
    String getDetail();
  }

  /**
   * Runs what the server's command line asks of the protocol, such as importing a file of
   * commands.
   */
  void processCommandLine(CommandLineOptionsConfiguration commandLine);

  /**
   * Executes the command of the request. Does not leak exceptions: a failure is a response that
   * did not succeed.
   */
  CommandResponse execute(CmfEntityManager em, CommandRequest request);

  /**
   * Same as {@link #execute}, with the command's own response.
   */
  ApiResponse apiExecute(CmfEntityManager em, CommandRequest request);

  /**
   * One line per command: its name and its arguments.
   */
  List<String> getUsageStrings();
}
