package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.EntityType;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.web.cmon.BaseCmonController;

public class CmfEntityController extends BaseCmonController {


  /**
   * A helper class representing an entity selected by id and type.
   */
  public class CmfEntity {
    private final long id;
    private final EntityType<?> type;

    public CmfEntity(long id, EntityType<?> type) {
      this.id = id;
      this.type = type;
    }

    /**
     * Look up the entity by id and pass it to the populate method for its type.
     */
    protected void populateEntity(CmfEntityManager cmfEM) {
      if (EntityType.CLUSTER.equals(type)) {
        populateCluster(validateCluster(cmfEM, id));
      } else if (EntityType.HOST.equals(type)) {
        populateHost(validateHost(cmfEM, id));
      } else if (EntityType.SERVICE.equals(type)) {
        populateService(validateService(cmfEM, id));
      } else if (EntityType.ROLE.equals(type)) {
        populateRole(validateRole(cmfEM, id));
      }
    }

    /**
     * The populate hooks do nothing by default; subclasses override the ones for the types they
     * handle.
     */
    protected void populateCluster(DbCluster cluster) {
    }

    protected void populateService(DbService service) {
    }

    protected void populateRole(DbRole Role) {
    }

    protected void populateHost(DbHost host) {
    }
  }

}
