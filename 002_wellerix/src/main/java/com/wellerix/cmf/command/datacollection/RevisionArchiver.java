/*
 * Reads revision history with its config changes inside a read-only, rollback-only transaction,
 * passing 1000 to getChanges, and writes one JSON descriptor per revision into the archive. Each
 * revision is turned into a RevisionDescriptor by fromDbRevision. That method looks up the user
 * name, scrubs the old and new config values through ParamSpecUtils, and copies scope names from
 * the config row. The entity manager is created per run and closed in a finally block, so it is
 * released even when conversion or archiving throws.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.descriptors.RevisionConfigDescriptor;
import com.wellerix.cmf.descriptors.RevisionDescriptor;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRevision;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DbRevisionDao;
import com.wellerix.cmf.persist.DbRevisionDao.Change;
import com.wellerix.cmf.persist.DbRevisionDao.RevisionDetail;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ParamSpecUtils;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Multimap;

import java.io.File;
import java.util.Collection;
import java.util.Map;

import javax.persistence.EntityManagerFactory;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Archiver for revisions
 *
 * The returned archive holds the latest min(total-entries, search-limit)
 * revisions and associated config changes
 */
public class RevisionArchiver extends DataArchiver {
  private static final Logger LOG =
      LoggerFactory.getLogger(RevisionArchiver.class);
  /**
   * Wraps LOG with a 30-minute duration and is used only for the missing-ParamSpec warning, which
   * can repeat once per change.
   */
  private static Logger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(30));
  private final EntityManagerFactory emf;
  private final ServiceHandlerRegistry shr;

  public RevisionArchiver(File archiveDir,
                          ServiceDataProvider sdp,
                          ServiceHandlerRegistry serviceHandlerRegistry,
                          EntityManagerFactory entityManagerFactory) {
    super(archiveDir, sdp);
    this.emf = entityManagerFactory;
    this.shr = serviceHandlerRegistry;
  }

  @Override
  public void archive() throws Exception {
    CmfEntityManager cmfEntityManager = new CmfEntityManager(emf);

    try {
      // The transaction is begun before the DAO is fetched, because fromDbRevision later requires
      // the same manager to be open.
      cmfEntityManager.beginForRollbackAndReadonly();

      DbRevisionDao dao = cmfEntityManager.getRevisionDao();
      Multimap<RevisionDetail, Change<DbConfig>> allChanges =
          dao.getChanges(1000);

      // asMap groups the multimap by revision, so every change of one revision lands in a single
      // descriptor and a single file.
      for (Map.Entry<RevisionDetail, Collection<Change<DbConfig>>> e : allChanges.asMap().entrySet()) {
        RevisionDetail revDetail = e.getKey();
        Collection<Change<DbConfig>> changes = e.getValue();

        // convert
        RevisionDescriptor descriptor =
            fromDbRevision(shr, cmfEntityManager, revDetail.getRev(), changes);

        // add to the archive revisions/{createTime}.json
        File revisionFile =
            new File(DataCollectionConstants.REVISION_DIR, revDetail.getRev().getCreatedInstant().getMillis() + ".json");

        // The path is the revision directory plus the creation time in millis, e.g.
        // 1500000000000.json, so two revisions created in the same millisecond map to the same
        // path.
        addToArchive(revisionFile.getPath(), descriptor);
      }
    } finally {
      cmfEntityManager.close();
    }

  }

  public static RevisionDescriptor fromDbRevision(ServiceHandlerRegistry shr,
                                                  CmfEntityManager cmfEM,
                                                  DbRevision revision,
                                                  Collection<Change<DbConfig>> changes) {
    Preconditions.checkNotNull(cmfEM);
    // The manager must already be open because findUser runs on it; callers other than archive
    // must open it themselves.
    Preconditions.checkState(cmfEM.isOpen());
    Preconditions.checkNotNull(shr);

    Preconditions.checkNotNull(revision);

    // userName stays null when the revision has no user id or findUser returns null.
    String userName = null;
    Long userId = revision.getUserId();
    if (userId != null) {
      DbUser user = cmfEM.findUser(userId);
      if (user != null) {
        userName = user.getName();
      }
    }
    ImmutableList.Builder<RevisionConfigDescriptor> configs = ImmutableList.builder();
    for (Change<DbConfig> change : changes) {
      // Scope comes from the previous config when there is one, otherwise from the new one; if
      // both are null the check below throws NullPointerException.
      DbConfig forScoping = change.getPrev() != null ?
                            change.getPrev() : change.getEntity();
      Preconditions.checkNotNull(forScoping);

      String oldValue = null;
      String newValue = null;

      // An IllegalArgumentException only logs, and the change is still added with whatever values
      // were set before it. For example, oldValue is kept and newValue is null if the second
      // lookup throws.
      try {
        if (change.getPrev() != null) {
          oldValue = ParamSpecUtils.getScrubbedConfigValueInApi(shr, change.getPrev());
        }

        if (change.getEntity() != null) {
          newValue = ParamSpecUtils.getScrubbedConfigValueInApi(shr, change.getEntity());
        }
      } catch (IllegalArgumentException e) {
        THROTTLED_LOG.warn("Could not find ParamSpec for change: {}", change, e);
      }

      DbService service = forScoping.getService();
      DbRole role = forScoping.getRole();
      DbRoleConfigGroup group = forScoping.getRoleConfigGroup();
      DbHost host = forScoping.getHost();
      DbConfigContainer container = forScoping.getConfigContainer();

      // Each scope field is null when the config is not attached at that level, e.g. a host-level
      // config has no service or role name.
      String serviceName = service == null ? null : service.getName();
      String groupName = group == null ? null : group.getName();
      String roleName = role == null ? null : role.getName();
      String configContainerType = container == null ? null :
          container.getConfigTypeEnum().name();
      String hostName = host == null? null : host.getName();
      String attr = forScoping.getAttr();
      configs.add(new RevisionConfigDescriptor(serviceName, groupName, roleName,
          configContainerType, hostName, attr, oldValue, newValue));
    }

    // The time is stored as epoch milliseconds, the same number used for the file name.
    return new RevisionDescriptor(userName,
        revision.getCreatedInstant().getMillis(),
        revision.getMessage(),
        configs.build());
  }
}
