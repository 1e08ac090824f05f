/*
 * Services resource for one cluster in v14. It opens watched-directory and nameservice
 * sub-resources and issues two database commands for a named service. Each command method first
 * loads the service in the full view and rejects it unless its type matches. It then asks the
 * command manager for a service command with a null argument and an empty list.
 */
package com.wellerix.api.v14.impl;

import com.wellerix.api.DataView;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.dao.ServiceManagerDao;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.v13.impl.ServicesResourceV13Impl;
import com.wellerix.api.v14.ServicesResourceV14;
import com.wellerix.cmf.command.CommandPurpose;
import com.google.common.base.Preconditions;

import java.util.Collections;

public class ServicesResourceV14Impl
  extends ServicesResourceV13Impl
  implements ServicesResourceV14
{
  protected ServicesResourceV14Impl()
  {
    super(null, null);
  }

  public ServicesResourceV14Impl(DAOFactory daoFactory, String clusterName) {
    super(daoFactory, clusterName);
  }

  @Override
  public WatchedDirResourceImpl getWatchedDirResource(String name) {
    // The name is used as the service name and the nameservice is left null, unlike the
    // nameservice path, which fills in both.
    return new WatchedDirResourceImpl(daoFactory, name, null);
  }

  @Override
  public NameservicesResourceV14Impl getNameservicesResource(String serviceName) {
    return new NameservicesResourceV14Impl(daoFactory, clusterName,
        serviceName);
  }

  @Override
  public ApiCommand oozieDumpDatabaseCommand(String oozieName) {
    ServiceManagerDao serviceManager = daoFactory.newServiceManager();
    ApiService service = serviceManager.getService(clusterName, oozieName,
        DataView.FULL);
    // A service of any other type makes checkArgument throw IllegalArgumentException, with that
    // type in its message, so no command is issued.
    Preconditions.checkArgument("OOZIE".equals(service.getType()),
        "This command is not applicable to service type: "
            + service.getType());

    return daoFactory.newCommandManager().issueServiceCommand(clusterName,
        oozieName, CommandPurpose.OOZIE_DUMP_DB,
        null, Collections.emptyList());
  }

  @Override
  public ApiCommand oozieLoadDatabaseCommand(String oozieName) {
    ServiceManagerDao serviceManager = daoFactory.newServiceManager();
    ApiService service = serviceManager.getService(clusterName, oozieName,
        DataView.FULL);
    Preconditions.checkArgument("OOZIE".equals(service.getType()),
        "This command is not applicable to service type: "
            + service.getType());

    return daoFactory.newCommandManager().issueServiceCommand(clusterName,
        oozieName, CommandPurpose.OOZIE_LOAD_DB,
        null, Collections.emptyList());
  }
}
