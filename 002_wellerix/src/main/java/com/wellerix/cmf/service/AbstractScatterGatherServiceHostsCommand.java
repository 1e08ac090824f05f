/*
 * Builds one child command per distinct host of the target roles. A host that holds several target
 * roles gets a single child.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Scatter-Gather service command, where each host is grouped up with all its
 * roles.
 */
public abstract class AbstractScatterGatherServiceHostsCommand<A extends SvcCmdArgs>
  extends AbstractScatterGatherServiceCommand<A> {

  protected abstract DbCommand createChild(
      DbService service,
      DbHost host,
      A args);

  protected AbstractScatterGatherServiceHostsCommand(ServiceDataProvider sdp) {
    super(sdp);
  }


  @Override
  protected final void createChildren(DbCommand parent,
      DbService service,
      Set<DbRole> targetRoles,
      A args) {
    Set<DbCommand> children = parent.getChildren();
    Set<DbHost> hosts = Sets.newHashSet();
    // The hash set collapses duplicate hosts. Example: three roles on two hosts produce two
    // children.
    for (DbRole r : targetRoles) {
      hosts.add(r.getHost());
    }
    for (DbHost h : hosts) {
      DbCommand child = createChild(service, h, args);
      // A null child means the subclass has no work for that host, so nothing is attached. Each
      // other child is linked to the parent and added to the set returned by getChildren.
      if (child != null) {
        child.setParent(parent);
        children.add(child);
      }
    }
  }
}
