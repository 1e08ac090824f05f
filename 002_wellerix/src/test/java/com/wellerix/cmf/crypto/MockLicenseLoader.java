/*
 * Test license loader that takes its license data from MockLicenseDataProvider in the given state,
 * while loading and unloading a license throw NotImplementedException.
 */
package com.wellerix.cmf.crypto;

import com.wellerix.cmf.LicenseData;
import com.wellerix.cmf.license.LicenseEventListener;
import com.wellerix.cmf.license.MockLicenseDataProvider;

import java.io.InputStream;

import org.apache.commons.lang.NotImplementedException;

public class MockLicenseLoader extends MockLicenseDataProvider implements LicenseLoader {

  public MockLicenseLoader(LicenseData.State state) {
    super(state);
  }

  @Override
  public void loadLicense(InputStream f) {
    throw new NotImplementedException();
  }

  @Override
  public void unloadLicense() {
    throw new NotImplementedException();
  }

  @Override
  public void addLicenseEventListener(LicenseEventListener listener) {
    // nothing to do
  }

}
