/*
 * Runs two polls of a proxy that starts out holding the defaults and scm fragments. The mock
 * server's hash map shows that only the scm fragment has changed. The first poll fetches the scm
 * fragment, stores its new hash and notifies once. The second poll does not notify.
 * notifyDescriptorChanged is overridden to count its calls, so the count is what the test
 * observes.
 */
package com.wellerix.cmf;

import static org.junit.Assert.assertEquals;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.eq;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;

import com.wellerix.cmf.descriptors.AbstractDescriptorFragment.FragmentAndHash;
import com.wellerix.cmf.descriptors.AbstractDescriptorFragment.FragmentName;
import com.wellerix.cmf.descriptors.DefaultsDescriptorFragment;
import com.wellerix.cmf.descriptors.ScmDescriptorFragment;
import com.google.common.collect.ImmutableMap;

import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.Duration;
import org.junit.Test;

/**
 * Drives PollingScmProxy.poll against a mocked BasicScmProxy.
 */
public class PollingScmProxyTest {

  /**
   * A poll that fetches and stores a fragment with a new hash notifies the change once; a later
   * poll with nothing new does not notify again.
   */
  @Test
  public void testPollNotifiesOnUpdatedFragment() throws Exception {
    FragmentAndHash defaults = new DefaultsDescriptorFragment().getFragmentAndHash();
    FragmentAndHash scm = new ScmDescriptorFragment().getFragmentAndHash();
    // The server now serves the scm descriptor fragment under a new hash.
    FragmentAndHash newScm = new FragmentAndHash(scm.getFragmentName(), "new-hash", scm.getFragment());
    BasicScmProxy basicProxy = mock(BasicScmProxy.class);
    doReturn(ImmutableMap.of(
        FragmentName.CONFIG_DEFAULTS.fragmentName, defaults.getFragmentHash(),
        FragmentName.SCM_DESCRIPTOR.fragmentName, newScm.getFragmentHash()))
        .when(basicProxy).fetchFragmentHashes();
    // Only the scm fragment is stubbed for fetching; the defaults hash in the map equals the one
    // the proxy was given.
    doReturn(newScm).when(basicProxy).getFragmentAndHash(eq(FragmentName.SCM_DESCRIPTOR), any());

    final AtomicInteger notifications = new AtomicInteger();
    PollingScmProxy proxy = new PollingScmProxy(basicProxy, Duration.standardDays(1),
        Duration.ZERO, Duration.ZERO,
        ImmutableMap.of(FragmentName.CONFIG_DEFAULTS, defaults, FragmentName.SCM_DESCRIPTOR, scm),
        PollingScmProxy.DO_NOT_FETCH_METRIC_SCHEMA) {
      // Counting here takes the place of the real notification, so the test needs no listener.
      @Override
      protected void notifyDescriptorChanged() {
        notifications.incrementAndGet();
      }
    };

    proxy.poll();
    assertEquals("new-hash",
        proxy.getDescriptorAndFragmentHashes().fragmentHashes.get(FragmentName.SCM_DESCRIPTOR));
    assertEquals(1, notifications.get());

    // The mock still reports new-hash, which now matches the stored hash, so the count must stay
    // at one.
    proxy.poll();
    assertEquals(1, notifications.get());
  }
}
