/*
 * Tests the retry limit and login timing of the abstract login monitor. Mockito spies of the
 * abstract class run its concrete methods and return default values from any unstubbed abstract
 * ones. init is expected to try initLoginCredentials at most five times while initialization keeps
 * failing, and then to move to STOP_RUNNING. measureLoginTime records a login time that is null
 * before the first measurement and -1 after a login that returns false or throws.
 */
package com.wellerix.cmf.service.auth;

import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mockito;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class AbstractExternalServerLoginMonitorTest {

  @Test
  public void init_callsInitLoginCredentialsMaxTimesAndSetsInitStateToStopRunning_ifInitializationIsNotSuccessful() {
    AbstractExternalServerLoginMonitor loginMonitor = Mockito.spy(AbstractExternalServerLoginMonitor.class);

    // init is called ten times, yet initLoginCredentials must run exactly five times. Calls after
    // the fifth failed attempt must therefore stop retrying and leave the state at STOP_RUNNING.
    for (int i=0; i<10; i++) {
      loginMonitor.init();
    }

    Mockito.verify(loginMonitor, Mockito.times(5)).initLoginCredentials();
    Assert.assertEquals(AbstractExternalServerLoginMonitor.InitializationState.STOP_RUNNING, loginMonitor.initState);
  }

  @Test
  public void init_NotSetInitStateToStopRunning_ifNotCalledMaxTimes() {
    AbstractExternalServerLoginMonitor loginMonitor = Mockito.spy(AbstractExternalServerLoginMonitor.class);

    // Four calls, one short of the five-attempt limit checked above, must not yet reach
    // STOP_RUNNING.
    for (int i=0; i<4; i++) {
      loginMonitor.init();
    }

    // This count covers the test's own four init calls on the spy.
    Mockito.verify(loginMonitor, Mockito.times(4)).init();
    Assert.assertNotEquals(AbstractExternalServerLoginMonitor.InitializationState.STOP_RUNNING, loginMonitor.initState);
  }

  @Test
  public void getLoginTime_isNull_untilMeasureLoginTimeCalled()
      throws Exception {
    AbstractExternalServerLoginMonitor loginMonitor = Mockito.spy(AbstractExternalServerLoginMonitor.class);
    // A spy of the LoginModule interface returns defaults for every method. Only login and commit
    // are stubbed, both to succeed.
    LoginModule loginModule = Mockito.spy(LoginModule.class);
    Mockito.when(loginModule.login()).thenReturn(true);
    Mockito.when(loginModule.commit()).thenReturn(true);

    Assert.assertNull(loginMonitor.getLoginTime());
    loginMonitor.measureLoginTime(loginModule);
    Assert.assertNotNull(loginMonitor.getLoginTime());
  }

  @Test
  public void measureLoginTime_setsLoginTimeToMeasuredValueIfCalled()
      throws Exception {
    AbstractExternalServerLoginMonitor loginMonitor = Mockito.spy(AbstractExternalServerLoginMonitor.class);
    LoginModule loginModule = Mockito.spy(LoginModule.class);
    Mockito.when(loginModule.login()).thenReturn(true);
    Mockito.when(loginModule.commit()).thenReturn(true);

    loginMonitor.measureLoginTime(loginModule);
    Assert.assertNotNull(loginMonitor.getLoginTime());
  }

  @Test
  public void measureLoginTime_setsLoginTimeToToLoginFailure_ifLoginFails()
      throws Exception {
    AbstractExternalServerLoginMonitor loginMonitor = Mockito.spy(AbstractExternalServerLoginMonitor.class);
    LoginModule loginModule = Mockito.spy(LoginModule.class);
    Mockito.when(loginModule.login()).thenReturn(false);
    Mockito.when(loginModule.commit()).thenReturn(false);

    loginMonitor.measureLoginTime(loginModule);
    // A login that returns false is recorded as -1.0. The zero delta makes the comparison exact.
    Assert.assertEquals(-1.0, loginMonitor.getLoginTime().doubleValue(), 0.0);
  }

  @Test
  public void measureLoginTime_setsLoginTimeToLoginFailure_ifExceptionThrownByLogin()
      throws Exception {
    AbstractExternalServerLoginMonitor loginMonitor = Mockito.spy(AbstractExternalServerLoginMonitor.class);
    LoginModule loginModule = Mockito.spy(LoginModule.class);
    // A login that throws LoginException must give the same -1.0 failure value as a login that
    // returns false.
    Mockito.when(loginModule.login()).thenThrow(new LoginException());
    Mockito.when(loginModule.commit()).thenReturn(true);

    loginMonitor.measureLoginTime(loginModule);
    Assert.assertEquals(-1.0, loginMonitor.getLoginTime().doubleValue(), 0.0);
  }
}
