/*
 * Adapts license handling for the API: it reads the installed license, installs new license bytes
 * through the license controller, and starts or ends a trial through the trial manager. Reads and
 * installs both convert the license with newLicense. Failures surface as NoSuchElementException or
 * IllegalArgumentException.
 */
package com.wellerix.api.dao.impl;

import com.wellerix.api.dao.LicenseManager;
import com.wellerix.api.model.ApiLicense;
import com.wellerix.cmf.LicenseData;
import com.wellerix.cmf.license.License;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.cmf.TrialManager;
import com.wellerix.server.web.cmf.LicenseController;
import com.wellerix.server.web.cmf.MessageException;
import com.wellerix.server.web.common.I18n;

import java.util.Date;
import java.util.NoSuchElementException;

import javax.persistence.EntityManagerFactory;

import org.joda.time.DateMidnight;
import org.joda.time.DateTimeZone;

/**
 * Implementation of LicenseManager that's backed directly by Cloudera Management
 * Services.
 */
public class LicenseManagerImpl implements LicenseManager {

  private final EntityManagerFactory emf;
  private final OperationsManager om;
  private final TrialManager trialMgr;

  /**
   * Builds an instance of LicenseManagerImpl.
   */
  public LicenseManagerImpl(ServiceDataProvider sdp, TrialManager trialMgr) {
    // The entity manager factory and operations manager are taken from the provider once and
    // reused by every install.
    this.emf = sdp.getEntityManagerFactory();
    this.om = sdp.getOperationsManager();
    this.trialMgr = trialMgr;
  }

  private ApiLicense newLicense(License lic) {
    DateMidnight expiration = lic.getExpirationDate();
    Date apiExpiration = null;
    if (expiration != null) {
      // The expiration keeps its calendar date but is re-anchored to midnight UTC, so the Date
      // holds that day's UTC midnight. A license without an expiration gives a null date.
      expiration = expiration.withZoneRetainFields(DateTimeZone.UTC);
      apiExpiration = new Date(expiration.getMillis());
    }

    return new ApiLicense(lic.getName(), lic.getUUID().toString(), apiExpiration);
  }

  @Override
  public ApiLicense readLicense() {
    License lic = LicenseData.getLicense();
    if (lic == null) {
      // A missing license is reported as an exception, never as a null return.
      throw new NoSuchElementException(I18n.t("message.license.noLicense"));
    }
    return newLicense(lic);
  }

  @Override
  public ApiLicense updateLicense(byte[] licenseData) {
    LicenseController.InstallResult result = null;
    try {
      // Both a thrown MessageException and an error flagged in the result become
      // IllegalArgumentException carrying the controller's message, so a rejected license always
      // reaches callers as that one type.
      result = LicenseController.installLicense(emf, om,
          licenseData, false, trialMgr);
    } catch (MessageException me) {
      throw new IllegalArgumentException(me.getMessage());
    }
    if (result.error) {
      throw new IllegalArgumentException(result.msg);
    }
    return newLicense(result.license);
  }

  @Override
  public void beginTrial() {
    trialMgr.begin();
  }

  @Override
  public void endTrial() {
    trialMgr.end();
  }
}
