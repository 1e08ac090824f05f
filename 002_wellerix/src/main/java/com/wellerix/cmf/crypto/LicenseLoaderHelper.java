package com.wellerix.cmf.crypto;

import com.wellerix.cmf.LicenseData.State;
import com.wellerix.cmf.license.AugmentedLicense;
import com.wellerix.cmf.license.License;
import com.wellerix.cmf.license.TrialLicense;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.config.scm.ScmParamConstants;
import com.google.common.base.Charsets;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import javax.persistence.EntityManagerFactory;

import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads licences and tells their state.
 * <p>
 * A licence is a clear-signed OpenPGP document whose text is a JSON object: {@code version},
 * {@code name}, {@code uuid}, {@code expirationDate} and, from version 2, {@code startDate} and
 * {@code deactivationDate} (dates as {@code [year, month, day]}, an expiration of {@code 0}
 * marking a deactivated licence), and {@code features}; other fields are ignored. A licence is
 * only accepted when its signature verifies with the licence-signing key of the maker.
 */
public final class LicenseLoaderHelper {
  private static final Logger LOG = LoggerFactory.getLogger(LicenseLoaderHelper.class);
  private static final ObjectMapper MAPPER = new ObjectMapper();

  /**
   * The public keys that licences must be signed with. The maker's licence-signing key is not
   * part of this source tree, so there is none: no licence signature verifies, and every licence
   * read from a file or the database is refused as {@link State#INVALID_SIGNATURE}.
   */
  private static final PGPPublicKeyRingCollection LICENSE_KEYS = trustedKeys();

  private LicenseLoaderHelper() {
  }

  private static PGPPublicKeyRingCollection trustedKeys() {
    try {
      return new PGPPublicKeyRingCollection(ImmutableList.<PGPPublicKeyRing>of());
    } catch (IOException | PGPException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Reads and verifies a licence.
   *
   * @return the licence, or null if there is no stream
   * @throws LicenseReadingException with {@link State#ERROR_DATA} if the data is no signed
   *     document, {@link State#ERROR_LICENSE} if its text is no licence,
   *     {@link State#INVALID_SIGNATURE} if the signature does not verify, or
   *     {@link State#INVALID_VERSION} if the licence format is unknown
   */
  public static License readLicense(InputStream in) throws LicenseReadingException {
    if (in == null) {
      return null;
    }
    ClearSignedFileProcessor.Document doc;
    try {
      doc = ClearSignedFileProcessor.read(ByteStreams.toByteArray(in));
    } catch (IOException e) {
      LOG.warn("The licence is no signed document: " + e.getMessage());
      throw new LicenseReadingException(State.ERROR_DATA);
    }

    JsonNode json;
    try {
      json = MAPPER.readTree(new String(doc.text, Charsets.UTF_8));
    } catch (IOException e) {
      LOG.warn("The licence text is no JSON: " + e.getMessage());
      throw new LicenseReadingException(State.ERROR_LICENSE);
    }
    if (json == null || !json.isObject()) {
      throw new LicenseReadingException(State.ERROR_LICENSE);
    }

    try {
      ClearSignedFileProcessor.initVerify(doc.signature, LICENSE_KEYS, doc.text);
      if (!doc.signature.verify()) {
        throw new PGPException("The signature does not match the licence");
      }
    } catch (PGPException e) {
      LOG.warn("The licence signature does not verify: " + e.getMessage());
      throw new LicenseReadingException(State.INVALID_SIGNATURE);
    }

    int version = json.path("version").getIntValue();
    if (version < 1) {
      throw new LicenseReadingException(State.INVALID_VERSION);
    }
    return toLicense(version, json);
  }

  private static License toLicense(int version, JsonNode json) throws LicenseReadingException {
    try {
      DateTime expiration = toDate(json.get("expirationDate"));
      DateTime deactivation = json.has("deactivationDate")
          ? toDate(json.get("deactivationDate")) : expiration;
      ImmutableSet.Builder<String> features = ImmutableSet.builder();
      for (JsonNode feature : json.path("features")) {
        features.add(feature.getTextValue());
      }
      String uuid = json.path("uuid").getTextValue();
      return new License(version, json.path("name").getTextValue(),
          uuid == null ? null : UUID.fromString(uuid), toDate(json.get("startDate")),
          expiration, deactivation, features.build());
    } catch (IllegalArgumentException | NullPointerException e) {
      LOG.warn("The licence has an invalid field: " + e.getMessage());
      throw new LicenseReadingException(State.ERROR_LICENSE);
    }
  }

  /** A date {@code [year, month, day]}, at the start of that day; a number is an instant. */
  private static DateTime toDate(JsonNode node) {
    if (node == null || node.isNull()) {
      return null;
    }
    if (node.isNumber()) {
      return new DateTime(node.getLongValue());
    }
    if (node.isArray() && node.size() == 3) {
      return new LocalDate(node.get(0).getIntValue(), node.get(1).getIntValue(),
          node.get(2).getIntValue()).toDateTimeAtStartOfDay();
    }
    throw new IllegalArgumentException("Not a date: " + node);
  }

  /**
   * Reads and verifies the licence stored in the database, like {@link #readLicense}. A stored
   * renewal ({@link AugmentedLicense}) gives one licence: the renewal, extended back to the start
   * of the licence it continues when it starts on that licence's expiration date.
   *
   * @return the licence, or null if none is stored
   */
  public static License readLicenseFromDB(EntityManagerFactory emf)
      throws LicenseReadingException {
    String stored;
    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      em.beginForRollbackAndReadonly();
      stored = em.getScmConfigProvider().getConfigContainerConfigsMap()
          .get(ScmParamConstants.LICENSE_KEY_TEMPLATE);
    } finally {
      em.close();
    }
    if (Strings.isNullOrEmpty(stored)) {
      return null;
    }
    if (!stored.trim().startsWith("{")) {
      return readLicense(new ByteArrayInputStream(stored.getBytes(Charsets.UTF_8)));
    }

    AugmentedLicense augmented;
    try {
      augmented = MAPPER.readValue(stored, AugmentedLicense.class);
    } catch (IOException e) {
      LOG.warn("The stored licence can't be read: " + e.getMessage());
      throw new LicenseReadingException(State.ERROR_DATA);
    }
    if (augmented.getOldLicense() == null || augmented.getNewLicense() == null) {
      throw new LicenseReadingException(State.ERROR_DATA);
    }
    License old = readLicense(new ByteArrayInputStream(augmented.getOldLicense()));
    License renewal = readLicense(new ByteArrayInputStream(augmented.getNewLicense()));
    if (old.getExpirationDate() == null || renewal.getStartDate() == null
        || !renewal.getStartDate().equals(old.getExpirationDate())) {
      return renewal;
    }
    return new License(renewal.getVersion(), renewal.getName(), renewal.getUUID(),
        old.getStartDate(), renewal.getExpirationDate(), renewal.getDeactivationDate(),
        renewal.getFeatures());
  }

  /**
   * The state of a licence today: {@link State#DISABLED} if it was deactivated,
   * {@link State#UNLICENSED} before its start date, {@link State#EXPIRED} after its expiration
   * or deactivation date, else {@link State#LICENSED} ({@link State#TRIAL} for the trial).
   */
  public static State checkValidity(License license) {
    if (license.getVersion() < 1) {
      return State.INVALID_VERSION;
    }
    DateTime today = new DateTime().withTimeAtStartOfDay();
    DateTime start = license.getStartDate();
    DateTime expiration = license.getExpirationDate();
    DateTime deactivation = license.getDeactivationDate();
    if (expiration != null && expiration.getMillis() == 0) {
      return State.DISABLED;
    }
    if (start != null && today.isBefore(start.withTimeAtStartOfDay())) {
      return State.UNLICENSED;
    }
    if ((expiration != null && today.isAfter(expiration.withTimeAtStartOfDay()))
        || (deactivation != null && today.isAfter(deactivation.withTimeAtStartOfDay()))) {
      return State.EXPIRED;
    }
    return license instanceof TrialLicense ? State.TRIAL : State.LICENSED;
  }
}
