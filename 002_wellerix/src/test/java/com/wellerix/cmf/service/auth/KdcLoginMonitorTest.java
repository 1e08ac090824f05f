/*
 * Checks the state KdcLoginMonitor.initLoginCredentials leaves behind in three cases. With the
 * Kerberos feature off, the state is STOP_RUNNING. If reading admin credentials throws the
 * credentials-not-available exception, the state stays NOT_INITIALIZED. When valid admin
 * credentials are read, the state is READY_TO_MEASURE. The FeatureManager and
 * KerberosCredentialsReader are Mockito mocks passed to the constructor.
 */
package com.wellerix.cmf.service.auth;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.security.KerberosCredentialsNotAvailableRuntimeException;
import com.wellerix.cmf.security.KerberosCredentialsReader;
import com.wellerix.server.cmf.FeatureManager;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class KdcLoginMonitorTest {

  @Test
  public void initLoginCredentials_setsInitStateToStopRunning_IfKerberosNotSupported() {
    FeatureManager fm = Mockito.mock(FeatureManager.class);
    Mockito.when(fm.hasFeature(ProductState.Feature.KERBEROS)).thenReturn(false);
    // The monitor is built with a null credentials reader. The test passes only if the Kerberos
    // feature check ends initialization before the reader is used.
    KdcLoginMonitor loginMonitor = new KdcLoginMonitor(fm, null);

    loginMonitor.initLoginCredentials();
    Assert.assertEquals(AbstractExternalServerLoginMonitor.InitializationState.STOP_RUNNING, loginMonitor.initState);
  }

  @Test
  public void initLoginCredentials_keepsInitStateInNotInitialized_ifKerberosCredentialsNotAvailable()
       throws IOException {
    FeatureManager fm = Mockito.mock(FeatureManager.class);
    Mockito.when(fm.hasFeature(ProductState.Feature.KERBEROS)).thenReturn(true);

    KerberosCredentialsReader credentialsReader = Mockito.mock(KerberosCredentialsReader.class);
    // The reader throws the unavailable-credentials runtime exception with an empty message. The
    // monitor must absorb it rather than change the state.
    Mockito.doThrow(new KerberosCredentialsNotAvailableRuntimeException("")).when(credentialsReader).readAdminCredentials();

    KdcLoginMonitor loginMonitor = new KdcLoginMonitor(fm, credentialsReader);

    loginMonitor.initLoginCredentials();
    Assert.assertEquals(AbstractExternalServerLoginMonitor.InitializationState.NOT_INITIALIZED, loginMonitor.initState);
  }

  @Test
  public void initLoginCredentials_setsInitStateToReadyToMeasure_ifNoProblemsOccurred()
       throws IOException {
    FeatureManager fm = Mockito.mock(FeatureManager.class);
    Mockito.when(fm.hasFeature(ProductState.Feature.KERBEROS)).thenReturn(true);

    KerberosCredentialsReader credentialsReader = Mockito.mock(KerberosCredentialsReader.class);
    Mockito.doReturn(getValidLoginCredentials()).when(credentialsReader).readAdminCredentials();

    KdcLoginMonitor loginMonitor = new KdcLoginMonitor(fm, credentialsReader);

    loginMonitor.initLoginCredentials();
    Assert.assertEquals(AbstractExternalServerLoginMonitor.InitializationState.READY_TO_MEASURE, loginMonitor.initState);
  }

  /**
   * Builds the principal and keytab entries that a successful credentials read returns. No keytab
   * file is created here, since the test only checks the resulting state.
   */
  private Map<String, String> getValidLoginCredentials() {
    Map<String, String> loginCredentials = Maps.newHashMap();
    loginCredentials.put("CMF_PRINCIPAL", "principal");
    loginCredentials.put("CMF_KEYTAB_FILE", "/path/principal.keytab");
    return loginCredentials;
  }
}
