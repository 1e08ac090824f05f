/*
 * Overrides the v1 management-service read by passing the caller's DataView to the service
 * manager's getMgmtService and returning its result unchanged.
 */
package com.wellerix.api.v2.impl;

import com.wellerix.api.DataView;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.v1.impl.MgmtServiceResourceImpl;
import com.wellerix.api.v2.MgmtServiceResourceV2;

public class MgmtServiceResourceV2Impl
  extends MgmtServiceResourceImpl
  implements MgmtServiceResourceV2 {

  public MgmtServiceResourceV2Impl(DAOFactory daoFactory) {
    super(daoFactory);
  }

  @Override
  public ApiService readService(DataView dataView) {
    return daoFactory.newServiceManager().getMgmtService(dataView);
  }

}
