/*
 * Warns about HBase Thrift Server authentication settings, but only at role or role config group
 * level and only when the service has Thrift server roles. Each setting is read only if the
 * service release supports it; otherwise it stays null. Any null value suppresses the warnings
 * that depend on it. When secure authorization is on, up to three warnings are added. If a
 * parameter fails to parse, the list built so far, which is empty, is returned without warnings.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.service.AbstractValidator;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;

/**
 * Validator that issues warnings about the HBase Thrift Server's
 * authentication settings when secure HBase authorization is enabled.
 */
public class HBaseThriftAuthenticationValidator
    extends AbstractValidator {
  /**
   * Producer id passed to the superclass constructor.
   */
  public static final String NOTIFICATION_PRODUCER_ID =
      "hbase_kerberos_secure_thrift_validator";

  /**
   * The argument counts match the calls below: two display names for HTTP_SERVER_REQUIRED, and
   * three values for each of the other two keys.
   */
  @VisibleForTesting
  static enum I18nKeys implements I18nKey {
      REQUIRE_SECURE_THRIFT_AUTH_SSL(
          "message.requireHbaseSecureThriftAuthorizationSSL",3),
      SECURE_THRIFT_AUTH_MUST_SET_QOP(
        "message.requireHbaseSecureThriftAuthorizationMustSetQop", 3),
      HTTP_SERVER_REQUIRED("message.HBaseThrift.HTTPServer.required", 2)
      ;

    private final String key;
    private final int argc;

    I18nKeys(String key, int argc) {
      this.key = key;
      this.argc = argc;
    }

    @Override
    public String getKey() {
      return key;
    }

    @Override
    public int getNumArgs() {
      return argc;
    }
  }

  public HBaseThriftAuthenticationValidator() {
    super(true, NOTIFICATION_PRODUCER_ID);
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr,
      ValidationContext context) {
    // Service-level and any other scopes return an empty list.
    if (context.getLevel() != Enums.ConfigScope.ROLE &&
        context.getLevel() != Enums.ConfigScope.ROLE_CONFIG_GROUP) {
      return Collections.emptyList();
    }
    Collection<Validation> v = Lists.newArrayList();

    DbService hbase = context.getService();
    boolean isSecureHBase = false;
    Release version = hbase.getServiceVersion();

    // Null means the release does not support the setting or extract gave null. The checks below
    // need non-null values before comparing.
    Boolean doAs = null,
        transportIsHttp = null,
        sslEnabled = null;
    String qop = null;

    // Without any Thrift server role there is nothing to check, so the list is returned empty.
    if (hbase.getRolesWithType(HbaseServiceHandler.RoleNames.HBASETHRIFTSERVER.name()).isEmpty()) {
      // no roles, get out of here
      return v;
    }
    try {
      // If the release lacks the setting or its value is null, isSecureHBase stays false and no
      // warning is issued.
      if (HbaseParams.HBASE_SECURE_AUTHORIZATION.supportsVersion(version)) {
        Boolean hbaseSecureAuthz;
        hbaseSecureAuthz = HbaseParams.HBASE_SECURE_AUTHORIZATION.
            extract(hbase);
        isSecureHBase =
            (hbaseSecureAuthz != null && hbaseSecureAuthz.booleanValue());
      }
      if (HbaseParams.HBASE_THRIFTSERVER_HTTP.supportsVersion(version)) {
        transportIsHttp = HbaseParams.HBASE_THRIFTSERVER_HTTP.extract(hbase);
      }
      if (HbaseParams.HBASE_THRIFTSERVER_SECURE_AUTHENTICATION.supportsVersion(version)) {
        qop = HbaseParams.HBASE_THRIFTSERVER_SECURE_AUTHENTICATION.extract(hbase);
      }
      if (HbaseParams.HBASE_THRIFTSERVER_SUPPORT_PROXYUSER.supportsVersion(version)) {
        doAs = HbaseParams.HBASE_THRIFTSERVER_SUPPORT_PROXYUSER.extract(hbase);
      }
      // Pick the right value depending on the level
      if (HbaseParams.HBASE_THRIFTSERVER_HTTP_SSL_ENABLE.supportsVersion(version)) {
        // Unlike the service-wide values above, SSL is read from the config group or the single
        // role, whichever level is being validated.
        sslEnabled = HbaseParams.HBASE_THRIFTSERVER_HTTP_SSL_ENABLE.
            extract(context.getLevel() == Enums.ConfigScope.ROLE_CONFIG_GROUP?
            context.getRoleConfigGroup(): context.getRole());
      }
    } catch(ParamParseException ppe) {
      // Best-effort validation only.
      return v;
    }
    // Every warning below requires secure authorization.
    if (isSecureHBase) {
      // Proxy-user support with non-HTTP transport gives a warning naming the HTTP and proxy-user
      // settings.
      if (doAs != null && doAs && transportIsHttp != null && !transportIsHttp) {
        v.add(Validation.warning(context,
            MessageWithArgs.of(I18nKeys.HTTP_SERVER_REQUIRED.getKey(),
            HbaseParams.HBASE_THRIFTSERVER_HTTP.getDisplayName(),
            HbaseParams.HBASE_THRIFTSERVER_SUPPORT_PROXYUSER.getDisplayName())));
      }
      // A warning is raised only if the quality of protection equals exactly "none". The
      // comparison is case-sensitive.
      if (transportIsHttp != null && qop != null && !transportIsHttp) {
        // There is no qop with http transport
        if (qop.equals("none")) {
          v.add(Validation.warning(context,
              MessageWithArgs.of(I18nKeys.SECURE_THRIFT_AUTH_MUST_SET_QOP.getKey(),
              HbaseParams.HBASE_THRIFTSERVER_SECURE_AUTHENTICATION.getDisplayName(),
              "auth-conf", "auth-int")));
        }
      }
      // If running http proxy-user and no ssl, let admin know that clients
      // will be able to sniff the SPNEGO token of the proxy-user and
      // impersonate them.
      if (transportIsHttp != null && doAs != null && sslEnabled != null &&
          transportIsHttp && doAs && !sslEnabled) {
        // HTTP transport with proxy users and SSL off gives this warning. Any of the three values
        // being null skips it.
        v.add(Validation.warning(context,
            MessageWithArgs.of(I18nKeys.REQUIRE_SECURE_THRIFT_AUTH_SSL.getKey(),
            HbaseParams.HBASE_THRIFTSERVER_HTTP_SSL_ENABLE.getDisplayName(),
            HbaseParams.HBASE_THRIFTSERVER_HTTP.getDisplayName(),
            HbaseParams.HBASE_THRIFTSERVER_SUPPORT_PROXYUSER.getDisplayName())));
      }
    }
    // The list may be empty.
    return v;
  }

}
