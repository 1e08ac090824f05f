/*
 * Tests ScmKdcTimeout57AutoUpgradeHandler against the mocked SCM config from
 * BaseAutoUpgradeHandlerTest. With KRB_MANAGE_KRB5_CONF set to "TRUE" it must write
 * KRB_KDC_TIMEOUT as "0" through exactly one updateConfigRaw call. With "FALSE" it must never call
 * updateConfigRaw.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiConfigList;

import org.junit.Test;
import org.mockito.Mockito;

public class ScmKdcTimeout57AutoUpgradeHandlerTest extends BaseAutoUpgradeHandlerTest {
  @SuppressWarnings("deprecation")
  @Test
  public void testUpgradeManaged() {
    // The value is given in upper case, "TRUE".
    mockScmConfig("KRB_MANAGE_KRB5_CONF", Boolean.TRUE.toString().toUpperCase());

    ScmKdcTimeout57AutoUpgradeHandler upgrader = new ScmKdcTimeout57AutoUpgradeHandler();
    upgrader.upgrade(api);

    ApiConfigList newConfig = new ApiConfigList();
    newConfig.add(new ApiConfig("KRB_KDC_TIMEOUT", "0"));

    // The call must carry a list equal to the one built above, holding only KRB_KDC_TIMEOUT=0.
    Mockito.verify(cmResource, Mockito.times(1)).updateConfigRaw(newConfig);
  }

  @SuppressWarnings("deprecation")
  @Test
  public void testUpgradeUnManaged() {
    mockScmConfig("KRB_MANAGE_KRB5_CONF", Boolean.FALSE.toString().toUpperCase());

    ScmKdcTimeout57AutoUpgradeHandler upgrader = new ScmKdcTimeout57AutoUpgradeHandler();
    upgrader.upgrade(api);

    ApiConfigList newConfig = new ApiConfigList();
    newConfig.add(new ApiConfig("KRB_KDC_TIMEOUT", "0"));

    // Any list matches here, so no update of any kind may be made.
    Mockito.verify(cmResource, Mockito.never()).updateConfigRaw(Mockito.any(ApiConfigList.class));
  }
}
