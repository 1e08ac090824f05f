/*
 * Extends the v12 manager-level resource with a call that reads database information through a
 * manager freshly created from the DAO factory; the SSL helper is only passed up to the
 * superclass.
 */
package com.wellerix.api.v14.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiScmDbInfo;
import com.wellerix.api.v12.impl.ClouderaManagerResourceV12Impl;
import com.wellerix.api.v14.ClouderaManagerResourceV14;
import com.wellerix.cmf.security.components.SslHelper;

public class ClouderaManagerResourceV14Impl
  extends ClouderaManagerResourceV12Impl
  implements ClouderaManagerResourceV14
{
  protected ClouderaManagerResourceV14Impl()
  {
    super(null, null);
  }

  public ClouderaManagerResourceV14Impl(DAOFactory daoFactory, SslHelper helper) {
    super(daoFactory, helper);
  }

  public ApiScmDbInfo getScmDbInfo() {
    return daoFactory.newCmsManager().getScmDbInfo();
  }
}
