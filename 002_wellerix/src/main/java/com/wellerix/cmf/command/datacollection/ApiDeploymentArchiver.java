/*
 * Exports the current deployment description, in the redacted export data view, to
 * cm_deployment.json in the archive.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.api.ApiRootResourceImpl;
import com.wellerix.api.DataView;
import com.wellerix.api.dao.impl.ScmDAOFactory;
import com.wellerix.api.model.ApiDeployment;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;

import java.io.File;

import javax.persistence.EntityManagerFactory;

public class ApiDeploymentArchiver extends DataArchiver {

  private EntityManagerFactory emf;
  
  public ApiDeploymentArchiver(File archiveDir, ServiceDataProvider sdp, EntityManagerFactory emf) {
    super(archiveDir, sdp);
    this.emf = emf;
  }

  @Override
  public void archive() throws Exception {
    // The entity manager exists only for this call and is closed in finally, whether or not the
    // export throws.
    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      //do not accidentally change emf here
      em.beginForRollbackAndReadonly();
      ApiRootResourceImpl apiRootResource =
          new ApiRootResourceImpl(ScmDAOFactory.getSingleton());
      ApiDeployment deployment =
          apiRootResource.getLatestRoot().getClouderaManagerResource().getDeployment(DataView.EXPORT_REDACTED);
      addApiObjectToArchive("cm_deployment.json", deployment);
    } finally {
      em.close();
    }
  }
}
