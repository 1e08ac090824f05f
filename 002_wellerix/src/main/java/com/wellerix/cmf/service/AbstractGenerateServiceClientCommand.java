/*
 * Adapts client-configuration generation to the service-command interface. Both execute overloads
 * funnel into executeImpl, ignore any roles, and attach the given parent to the returned command.
 * The Zip file name prefix is the lowercased service name.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;

import java.util.List;
import java.util.Set;

/**
 * Abstract class for generating a service client configuration. This is
 * necessary because generating a client configuration does not involve the
 * role handlers.
 */
public abstract class AbstractGenerateServiceClientCommand
    extends AbstractGenerateClientCommand<DbService> implements ServiceHandler.ServiceCommand {

  @Override
  public final DbCommand execute(
      DbService service, List<String> arguments, DbCommand parent) {

    // The four-argument overload ignores roles, so passing null for them has no effect here.
    return execute(service, null, arguments, parent);
  }

  @Override
  public final DbCommand execute(
      DbService service, Set<DbRole> roles, List<String> arguments,
      DbCommand parent) {

    // executeImpl must return a non-null command, since the parent is set on it straight away.
    DbCommand cmd = executeImpl(service, arguments);
    cmd.setParent(parent);
    return cmd;
  }

  protected abstract DbCommand executeImpl(DbService service, List<String> arguments);

  @Override
  protected String getFilenamePrefix(DbCommand command) {
    // Needs the command's service to be set; a service named "HDFS1" yields
    // hdfs1-clientconfig.zip.
    return command.getService().getName().toLowerCase();
  }

  @Override
  public boolean isAvailable(DbService target, Set<DbRole> roles) {
    // This role-set check returns false for any target. The single-argument isAvailable that
    // GlobalGenerateClientCommand calls is a different overload.
    return false;
  }
}
