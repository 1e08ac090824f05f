/*
 * Adapts the license, trial and feature-usage managers to API model objects. readLicense and
 * updateLicense both pass a License through newLicense, which converts its Joda dates to
 * java.util.Date. When the request's API version is 32 or higher, newLicense also adds per-feature
 * entries and start and deactivation dates. updateLicense reports every install failure as
 * IllegalArgumentException. getLicensedFeatureUsage flattens the usage collection into immutable
 * maps keyed by product name.
 */
package com.wellerix.api.dao.impl;

import com.wellerix.api.ApiVersionContext;
import com.wellerix.api.dao.LicenseManagerDao;
import com.wellerix.api.model.ApiLicense;
import com.wellerix.api.model.ApiLicenseFeature;
import com.wellerix.api.model.ApiLicensedFeatureUsage;
import com.wellerix.cmf.LicenseData;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.license.License;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.server.cmf.ClusterUsage;
import com.wellerix.server.cmf.ClusterUsageCollection;
import com.wellerix.server.cmf.FeatureManager;
import com.wellerix.server.cmf.LicenseManager;
import com.wellerix.server.cmf.TrialManager;
import com.wellerix.server.web.cmf.MessageException;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableMap;

import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Implementation of the {@link LicenseManagerDao}.
 */
public class LicenseManagerDaoImpl implements LicenseManagerDao {

  /**
   * Message-key pattern for a feature's display label, filled with the lowercased enum constant
   * name, so a constant FOO looks up label.feature.foo.
   */
  private static final String LABEL_FEATURE = "label.feature.%s";

  private final TrialManager trialMgr;
  private final LicenseManager licenseMgr;
  private final FeatureManager featureMgr;

  public LicenseManagerDaoImpl(TrialManager trialMgr, LicenseManager licenseMgr,
      ServiceDataProvider sdp) {
    this.trialMgr = trialMgr;
    this.licenseMgr = licenseMgr;
    // The feature manager is taken once at construction and later used by createApiLicenseFeature
    // to decide each feature's enabled flag.
    this.featureMgr = sdp.getFeatureManager();
  }

  private ApiLicense newLicense(License lic) {
    // Reinterpret the license dates' fields as UTC.
    DateTime expiration = lic.getExpirationDate();
    Date apiExpiration = null;
    if (expiration != null) {
      // withZoneRetainFields keeps the clock fields and swaps only the zone, so the instant moves:
      // midnight at UTC+2 becomes midnight UTC, two hours later.
      expiration = expiration.withZoneRetainFields(DateTimeZone.UTC);
      apiExpiration = new Date(expiration.getMillis());
    }
    ApiLicense result = new ApiLicense(lic.getName(), lic.getUUID().toString(), apiExpiration);
    // Callers below version 32 get only name, UUID and expiration. Newer callers also get one
    // entry for each Feature constant that ProductState reports, plus whichever of the two extra
    // dates are set.
    if (ApiVersionContext.getVersion() >= 32) {
      // Extra feature fields available in V32.
      List<ApiLicenseFeature> features = EnumSet.allOf(ProductState.Feature.class).stream()
          .filter(ProductState::hasFeature)
          .map(f -> createApiLicenseFeature(f))
          .collect(Collectors.toList());
      result.setFeatures(features);
      if (lic.getStartDate() != null) {
        DateTime startDate = lic.getStartDate().withZoneRetainFields(DateTimeZone.UTC);
        result.setStartDate(new Date(startDate.getMillis()));
      }
      if (lic.getDeactivationDate() != null) {
        DateTime deactivationDate = lic.getDeactivationDate().withZoneRetainFields(DateTimeZone.UTC);
        result.setDeactivationDate(new Date(deactivationDate.getMillis()));
      }
    }
    return result;
  }

  @Override
  public ApiLicense readLicense() {
    License lic = LicenseData.getLicense();
    if (lic == null) {
      throw new NoSuchElementException(I18n.t("message.license.noLicense"));
    }
    return newLicense(lic);
  }

  @Override
  public ApiLicense updateLicense(byte[] licenseData) {
    LicenseManager.InstallResult res = null;
    // An install can fail by throwing MessageException or by returning a result flagged as error;
    // both cases surface as IllegalArgumentException carrying the message.
    try {
      res = licenseMgr.installLicense(licenseData, false);
    } catch (MessageException me) {
      throw new IllegalArgumentException(me.getMessage());
    }
    if (res.error) {
      throw new IllegalArgumentException(res.msg);
    } else {
      return newLicense(res.license);
    }
  }

  @Override
  public void beginTrial() {
    trialMgr.begin();
  }

  @Override
  public void endTrial() {
    trialMgr.end();
  }

  @Override
  public ApiLicensedFeatureUsage getLicensedFeatureUsage() {
    ClusterUsageCollection cuc = licenseMgr.getLicensedFeatureUsage();

    // Every Product value gets a total, even one with no usage, so the map's key set is fixed by
    // the enum.
    ImmutableMap.Builder<String, Integer> totals = ImmutableMap.builder();
    for (ClusterUsage.Product p : ClusterUsage.Product.values()) {
      totals.put(p.toString(), cuc.getTotalUsageForProduct(p));
    }

    ImmutableMap.Builder<String, Map<String, Integer>> clusters = ImmutableMap.builder();
    for (ClusterUsage cu : cuc.getClusterUsages()) {
      ImmutableMap.Builder<String, Integer> cb = ImmutableMap.builder();
      for (ClusterUsage.Product p : ClusterUsage.Product.values()) {
        cb.put(p.toString(), cu.getUsage(p));
      }
      // ImmutableMap.Builder.build rejects duplicate keys, so two usages sharing a cluster name
      // make this method throw.
      clusters.put(cu.getName(), cb.build());
    }
    return new ApiLicensedFeatureUsage(totals.build(),
        clusters.build());
  }

  private ApiLicenseFeature createApiLicenseFeature(ProductState.Feature f) {
    // A feature counts as enabled only when the feature manager has it and the constant itself
    // reports enabled.
    return new ApiLicenseFeature(f.name(), I18n.t(String.format(LABEL_FEATURE, f.name().toLowerCase())),
        featureMgr.hasFeature(f) && f.isEnabled());
  }
}
