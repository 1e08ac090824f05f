/*
 * The security status of the clusters (/cmf/cluster/kerberosStatusData): each cluster, whether
 * Kerberos and HDFS encryption are on, its services with and without Kerberos, and the links that
 * the status gives (enable Kerberos, its settings, enable encryption) to those who may use them.
 * parameters.globalAutoTLSEnabled: TLS is set up by the server (the buttons above say so).
 */
define("cloudera/cmf/security/SecurityStatusPage", ["jquery", "wellerix/cmf/common/SimpleTable"],
    function($, SimpleTable) {
  function link(l) {
    return l ? $("<a></a>").attr("href", l.url).addClass(l.clazz).text(l.text) : "";
  }

  function names(services) {
    return $.map(services || [], function(s) {
      return s.displayName;
    }).join(", ");
  }

  function yesNo(on) {
    return i18n.t(on ? "ui.security.on" : "ui.security.off");
  }

  function SecurityStatusPage(parameters) {
    this.parameters = parameters;
  }

  SecurityStatusPage.prototype.render = function() {
    var $page = $("#" + this.parameters.id);
    $.getJSON("/cmf/cluster/kerberosStatusData", function(clusters) {
      $page.append(SimpleTable([
        [i18n.t("ui.security.cluster"), function(c) {
          return link(c.clusterLink);
        }],
        [i18n.t("ui.security.kerberos"), function(c) {
          var $cell = $("<span></span>").text(yesNo(c.isKerberosEnabled) + " ");
          if (c.hasAdminAuthority) {
            $cell.append(link(c.isKerberosEnabled ? c.configKerberosLink : c.enableKerberosLink));
          }
          return $cell;
        }],
        [i18n.t("ui.security.kerberosServices"), function(c) {
          return names(c.kerberosEnabledForService);
        }],
        [i18n.t("ui.security.nonKerberosServices"), function(c) {
          return names(c.kerberosDisabledForService);
        }],
        [i18n.t("ui.security.encryption"), function(c) {
          var $cell = $("<span></span>").text(c.supportsEncryption ? yesNo(c.isEncryptionEnabled) + " " : "");
          if (c.supportsEncryption && !c.isEncryptionEnabled && c.hasKeyAdminAuthority) {
            $cell.append(link(c.enableEncryptionLink));
          }
          return $cell;
        }]
      ], clusters));
    });
  };

  return SecurityStatusPage;
});
