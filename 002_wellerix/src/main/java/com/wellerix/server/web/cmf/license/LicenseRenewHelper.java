/*
 * Builds mailto links that open a renewal email to one fixed address. With a license, the subject
 * carries the humanized expiration date in parentheses, and the body names the owner, the UUID and
 * the expiration. With a null license, or through getRenewEmailLink, only the general subject and
 * an empty body are used. The body template joins its lines with the percent-encoded CR LF
 * sequence, so the mail client shows real line breaks.
 */
package com.wellerix.server.web.cmf.license;

import com.wellerix.cmf.license.License;
import com.wellerix.server.web.common.Humanize;

import java.text.MessageFormat;

public class LicenseRenewHelper {

  private static final String BR = "%0D%0A";
  private static final String RENEW_EMAIL = "renewals@vendor.example";
  private static final String RENEW_SUBJECT_FOR_LICENSE = "Expiring Cloudera Data Platform license key {0}";
  private static final String RENEW_SUBJECT_FOR_GENERAL = "Cloudera Data Platform license key";
  /**
   * The ampersand is written as the HTML entity, so the link is meant to sit inside HTML markup,
   * where it decodes back to a plain ampersand.
   */
  private static final String RENEW_EMAIL_TEMPLATE = "mailto:{0}?subject={1}&amp;body={2}";
  private static final String RENEW_BODY_TEMPLATE = "Hi Cloudera Team," + BR + BR
      + "The Cloudera Data Platform license key {1}, owned by {0}, has an expiration date of {2}. " + BR
      + "Please assist in explaining my options for obtaining a new license key." + BR + BR + "Thank you,";

  /**
   * Get the mailto link for renewing a particular license.
   */
  public static String getRenewEmailLinkFromLicense(License license) {
    String renewSubject;
    String renewBody = "";
    if (license != null) {
      // Double quotes are stripped from the owner name so that none reach the generated link.
      String owner = license.getName().replace("\"", "");
      String uuid = license.getUUID().toString();
      String expiration = Humanize.humanizeExpiration(license.getExpirationDate());
      renewSubject = MessageFormat.format(RENEW_SUBJECT_FOR_LICENSE, "(" + expiration + ")");
      // Arguments fill {0}, {1} and {2} in that order: owner, uuid, expiration. In the template
      // text, {1} appears before {0}.
      renewBody = MessageFormat.format(RENEW_BODY_TEMPLATE, owner, uuid, expiration);
    } else {
      renewSubject = RENEW_SUBJECT_FOR_GENERAL;
    }

    return MessageFormat.format(RENEW_EMAIL_TEMPLATE, RENEW_EMAIL, renewSubject, renewBody);
  }

  /**
   * Get the mailto link for renewing Cloudera Data Platform
   */
  public static String getRenewEmailLink() {
    String renewSubject = RENEW_SUBJECT_FOR_GENERAL;
    // An empty body leaves the link carrying only the general subject.
    String renewBody = "";

    return MessageFormat.format(RENEW_EMAIL_TEMPLATE, RENEW_EMAIL, renewSubject, renewBody);
  }

  /**
   * Get the renewal email address.
   */
  public static String getRenewEmail() {
    return RENEW_EMAIL;
  }

}
