/*
 * Spring factory bean that gives out a MockLicenseLoader in the LICENSED state. isSingleton
 * returns true, so a container reuses the first loader it obtains.
 */
package com.wellerix.server.cmf.bootstrap;

import com.wellerix.cmf.LicenseData;
import com.wellerix.cmf.crypto.LicenseLoader;
import com.wellerix.cmf.crypto.MockLicenseLoader;

import org.springframework.beans.factory.FactoryBean;

public class MockLicenseFactoryBean implements FactoryBean<LicenseLoader> {

  @Override
  public LicenseLoader getObject() throws Exception {
    return new MockLicenseLoader(LicenseData.State.LICENSED);
  }

  @Override
  public Class<?> getObjectType() {
    return LicenseLoader.class;
  }

  @Override
  public boolean isSingleton() {
    return true;
  }

}
