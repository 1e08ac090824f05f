/*
 * Builds the comma-joined dfs.cluster.administrators value for the HDFS NameNode and
 * SecondaryNameNode roles from CDH4 on. It always starts from the HDFS service's own Kerberos
 * principal. When a MGMT service exists, it adds the principals configured on the first Reports
 * Manager role and the first Navigator Metadata Server role of the first such service. Values go
 * into a sorted set, so duplicates collapse and the output is in alphabetical order rather than in
 * the order they were added.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.mgmt.HeadlampParams;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.cmf.service.mgmt.NavMetaServerParams;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

/** Evaluates dfs.cluster.administrators for HDFS */
public class DfsClusterAdminEvaluator extends AbstractGenericConfigEvaluator {

  protected DfsClusterAdminEvaluator() {
    // Emitted for the NameNode and SecondaryNameNode only.
    super(ImmutableSet.of(HdfsServiceHandler.RoleNames.NAMENODE,
        HdfsServiceHandler.RoleNames.SECONDARYNAMENODE),
        ImmutableRangeMap.of(Constants.SERVICE_VERSIONS_SINCE_CDH4,
            "dfs.cluster.administrators"));
  }

  @Override
  protected List<EvaluatedConfig> evaluateConfig(ConfigEvaluationContext context,
          String propertyName) throws ConfigGenException {
    ServiceHandlerRegistry shr = context.getSdp().getServiceHandlerRegistry();
    // A TreeSet sorts and removes duplicates; for example, principals p, b and a join to "a,b,p".
    Set<String> values = Sets.newTreeSet();
    DbService hdfs = context.getService();
    // Always include the HDFS principal itself.
    values.add(shr.get(hdfs).getKerberosPrincipalName(hdfs));

    CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
    // Only the first MGMT service is consulted; with none, the value holds just the HDFS
    // principal.
    List<DbService> mgmts = cmfEM.findServicesByType("MGMT");
    if (!mgmts.isEmpty()) {
      DbService mgmt = mgmts.get(0);
      addMgmtPrinc(mgmt, MgmtServiceHandler.RoleNames.REPORTSMANAGER.name(),
          HeadlampParams.HEADLAMP_KERBEROS_PRINC.getParamSpec(), values);
      addMgmtPrinc(mgmt, MgmtServiceHandler.RoleNames.NAVIGATORMETASERVER.name(),
          NavMetaServerParams.NAVIGATOR_HDFS_KERBEROS_PRINC, values);
    }
    return ImmutableList.of(new EvaluatedConfig(propertyName, Joiner.on(',').
        join(values)));
  }

  private void addMgmtPrinc(DbService mgmt, String roleType, ParamSpec<?> ps,
      Set<String> values) throws ConfigGenException {
    // If no role of this type exists, nothing is added, and only the first role of the type is
    // read.
    DbRole r = Iterables.getFirst(
        mgmt.getRolesWithType(roleType), null);
    if (r != null) {
      try {
        values.add((String) ps.extractFromStringMap(
            r.getConfigsMap(), mgmt.getServiceVersion()));
      } catch (ParamParseException e) {
        // A principal that fails to parse aborts the whole evaluation instead of being skipped.
        throw new ConfigGenException(e);
      }
    }
  }
}
