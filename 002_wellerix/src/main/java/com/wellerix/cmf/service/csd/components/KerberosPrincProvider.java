package com.wellerix.cmf.service.csd.components;

import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.csd.StringInterpolator;
import com.wellerix.csd.descriptors.KerberosPrincipalDescriptor;
import com.google.common.base.Strings;
import com.google.common.net.HostAndPort;

import java.net.MalformedURLException;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Builds Kerberos principals from CSD principal descriptors.
 */
@Component
public class KerberosPrincProvider {

  private static Logger LOG = LoggerFactory.getLogger(KerberosPrincProvider.class);
  private final ScmParamTrackerStore store;
  private final StringInterpolator stringInterpolator;

  @Autowired
  public KerberosPrincProvider(ScmParamTrackerStore store, StringInterpolator stringInterpolator) {
    this.store = store;
    this.stringInterpolator = stringInterpolator;
  }

  /**
   * Creates a principal using the supplied descriptor and using all variables that are
   * available through the specified provider
   *
   * @param krbDesc The Kerberos descriptor from which to construct a principal
   * @param provider All variables present in the current resolver can be used when the primary
   * and instance names are interpolated
   * @param instanceOverride If not null, this instance string is used to build the principal
   * @return Returns the constructed principal
   */
  public String constructPrincipal(KerberosPrincipalDescriptor krbDesc,
      StringInterpolator.VariableProvider provider,
      String instanceOverride) {
    // The realm is read from the store on every call, so a realm change applies to principals
    // built afterwards.
    String realm = store.get(ScmParams.SECURITY_REALM);
    // The primary is always interpolated, even when an instance override is given.
    String firstPart = stringInterpolator.interpolate(krbDesc.getPrimary(), provider);
    // With an override the result is "primary/override@REALM", and the descriptor's instance is
    // ignored.
    if (instanceOverride != null) {
      return String.format("%s/%s@%s", firstPart, instanceOverride, realm);
    } else {
      // Stays empty when the descriptor has no instance, giving "primary@REALM" with no slash.
      String secondPart = "";
      if (!Strings.isNullOrEmpty(krbDesc.getInstance())) {
        try {
          secondPart = stringInterpolator.interpolate(krbDesc.getInstance(), provider);
          String hostName = new URL(secondPart).getHost();
          if (!Strings.isNullOrEmpty(hostName)) {
            secondPart = hostName;
          }
        } catch (IllegalArgumentException e) {
          LOG.error("Failed to parse parameter " + krbDesc.getInstance() + " into an actual host name");
          secondPart = "";
        } catch (MalformedURLException e) {
          // parameter may not have been a URL; try again
          try {
            String hostName = HostAndPort.fromString(secondPart).getHostText();
            if (!Strings.isNullOrEmpty(hostName)) {
              secondPart = hostName;
            }
          } catch (IllegalArgumentException ie) {
            LOG.error("Failed to parse parameter " + krbDesc.getInstance() + " into an actual host name");
          }
        }
        // The slash is added only for a non-empty instance, so no principal ever ends up as
        // "primary/@REALM".
        secondPart = secondPart.isEmpty() ? "" : "/" + secondPart;
      }
      String princ = firstPart + secondPart + "@" + realm;
      return princ;
    }
  }
}
