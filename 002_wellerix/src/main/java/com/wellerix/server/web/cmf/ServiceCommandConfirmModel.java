/*
 * Carries what the confirmation dialog shows: a service, a command's internal and display names,
 * its confirm info and its arguments. The public constructors take the names from a
 * ServiceCommandHandler and ask it for confirm info computed from the service and arguments. The
 * protected ones accept all of these values directly. When arguments are left out, they default to
 * SvcCmdArgs.of().
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.command.ConfirmCommandInfo;
import com.wellerix.cmf.command.ServiceCommandHandler;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.model.DbService;

public class ServiceCommandConfirmModel {

  private DbService service;
  private String cmdName;
  private String cmdDisplayName;
  private ConfirmCommandInfo confirmInfo;
  private SvcCmdArgs args;

  protected ServiceCommandConfirmModel(DbService service, String cmdName,
      String cmdDisplayName, ConfirmCommandInfo confirmInfo) {
    // Lets a caller supply its own names and confirm info while still getting the default
    // arguments.
    this(service, cmdName, cmdDisplayName, confirmInfo, SvcCmdArgs.of());
  }
  protected ServiceCommandConfirmModel(DbService svc, String cmdName,
      String cmdDisplayName, ConfirmCommandInfo confirmInfo, SvcCmdArgs args) {

    this.service = svc;
    this.cmdName = cmdName;
    this.cmdDisplayName = cmdDisplayName;
    this.confirmInfo = confirmInfo;
    this.args = args;
  }

  public ServiceCommandConfirmModel(DbService svc, ServiceCommandHandler cmd, SvcCmdArgs args) {
    // The confirm info is computed once here, from these exact arguments.
    this(svc, cmd.getName(), cmd.getDisplayName(), cmd.getConfirmCommandInfo(svc, args), args);
  }

  public ServiceCommandConfirmModel(DbService svc, ServiceCommandHandler cmd) {
    this(svc, cmd, SvcCmdArgs.of());
  }

  public DbService getService() {
    return service;
  }


  public String getCmdName() {
    return cmdName;
  }


  public String getCmdDisplayName() {
    return cmdDisplayName;
  }


  public ConfirmCommandInfo getConfirmInfo() {
    return confirmInfo;
  }

  public SvcCmdArgs getArgs() {
    return args;
  }

  /**
   * Replaces only the arguments; confirmInfo keeps the value computed when the object was
   * constructed.
   */
  public void setArgs(SvcCmdArgs args) {
    this.args = args;
  }

}
