/*
 * Loaded on every page after require.js: the RequireJS set-up the pages share, jQuery's
 * publish/subscribe calls that the inline scripts make ($.publish, $.subscribe, with the shared
 * topics showAlert, showError and showConfirmation shown as dialogs) and the controls that the
 * templates mark: AjaxLink links and buttons load their target, or send the form they name, into
 * the page (the answer is a dialog with its script, a script, a JSON message shown, or a whole
 * page opened instead); FormSubmitLink, Toggler, data-disable-after-click-once and
 * data-pass-focus-to.
 *
 * Module names: jquery is the jQuery of vendor.min.js; gridster, _ (underscore) and the library
 * of knockout come from the webjars the build puts under /static/ext. Every module that asks for
 * "knockout" gets cloudera/common/Knockout: the library with the custom bindings the templates
 * use. The project's own modules are the files under /static/release/js, named in OWN_MODULES;
 * every other module name resolves to the one stand-in (StandIn.js).
 *
 * i18n.t(key, args...) (global, as the templates' bindings call it) answers the text of a key of
 * the server's ui bundle (/cmf/resources/uiTranslations.json), its {0}, {1}, ... replaced by the
 * arguments; a key without a text answers itself.
 */
(function($) {
  var OWN_MODULES = [
    "cloudera/cmf/browse/HdfsBrowse",
    "cloudera/cmf/wizard/service/UpgradeCMWizard",
    "cloudera/cmf/page/ServiceHealthCheckTable",
    "cloudera/cmf/page/ServiceStatus",
    "wellerix/cmf/config/ConfigPropertyList",
    "cloudera/cmf/config/viewModels/ParamSpecPropertiesDialog",
    "cloudera/cmf/page/ConfigInputWithUnit",
    "cloudera/cmf/page/ValidationList",
    "cloudera/cmf/include/AcceptChangesTable",
    "cloudera/form/InputWithUnit",
    "cloudera/form/LabelOver",
    "cloudera/form/ListBuilder",
    "cloudera/form/RulesBuilder",
    "cloudera/form/DataTableColumnFilter",
    "cloudera/layout/AutoOverFlow2",
    "cloudera/layout/AutoOverFlow3",
    "cloudera/common/UserSettings",
    "cloudera/common/TimeUtil",
    "cloudera/common/include/UploadForm",
    "cloudera/cmf/wizard/cluster/parcel/ParcelInstallWizard",
    "cloudera/cmon/page/TaskDistribution",
    "cloudera/cmon/page/ContextTreeTable",
    "cloudera/cmon/page/ActivitySearchFilter",
    "cloudera/cmf/reports/EditReportConfigurationDialog",
    "cloudera/cmf/wizard/cluster/ClusterUpgradeWizard",
    "cloudera/cmf/staleness/StaleConfigRestartWizard",
    "cloudera/cmf/page/SendYarnApplicationsDiagnosticsData",
    "wellerix/cmf/browse/SnapshotDialog",
    "cloudera/cmf/browse/TakeHdfsSnapshotDialog",
    "cloudera/cmf/browse/DeleteHdfsSnapshotDialog",
    "cloudera/cmf/browse/RestoreHdfsSnapshotDialog",
    "cloudera/cmf/browse/EnableHdfsSnapshotsDialog",
    "cloudera/cmf/browse/DisableHdfsSnapshotsDialog",
    "cloudera/cmf/browse/TakeHBaseSnapshotDialog",
    "cloudera/cmf/browse/DeleteHBaseSnapshotDialog",
    "cloudera/cmf/browse/RestoreHBaseSnapshotDialog",
    "cloudera/syssql/SysSQL",
    "cloudera/cmf/wizard/common/CommandSteps",
    "cloudera/cmf/wizard/service/YarnImportMRWizard",
    "cloudera/cmf/wizard/service/hdfs/encryption/HdfsEncryptionWizard",
    "cloudera/cmf/page/SendDiagnosticData",
    "wellerix/cmf/page/PopupViewModel",
    "cloudera/cmf/page/CreateHostTemplatePopupViewModel",
    "cloudera/cmf/page/CloneHostTemplatePopupViewModel",
    "cloudera/cmf/page/DeleteHostTemplatePopupViewModel",
    "cloudera/cmf/rr/ClusterRollingRestartConfirmPopup",
    "cloudera/cmf/maintenanceMode/MaintenanceModeDependencyPopup",
    "cloudera/cmf/cluster/UpdateClusterReleasePopup",
    "cloudera/cmf/page/ServiceRenamePopup",
    "cloudera/Analytics",
    "cloudera/GlobalDropdownMenus",
    "cloudera/cmf/page/CommandDetailsContent",
    "cloudera/cmf/page/CommandDetails",
    "wellerix/cmf/page/CommandDetails",
    "cloudera/cmf/include/ProcessLogDisplay",
    "cloudera/cmf/rman/pools/PoolsStatusPage",
    "cloudera/cmf/rman/pools/PoolStatusPage",
    "cloudera/Util",
    "cloudera/cmf/rman/RmanConfigurationPage",
    "cloudera/cmf/rman/pools/PoolsConfigurationPage",
    "cloudera/cmf/include/InstancesHealthInfo",
    "cloudera/cmf/include/HealthIssues",
    "cloudera/cmf/yarnQM/YarnQueueManagerPage",
    "cloudera/cmf/reports/UtilizationImpalaPage",
    "cloudera/cmf/reports/UtilizationYarnPage",
    "cloudera/cmf/reports/UtilizationOverviewPage",
    "wellerix/cmf/common/LoadJson",
    "cloudera/impala/ImpalaQueriesSearch",
    "cloudera/yarn/YarnApplicationsSearch",
    "wellerix/cmf/include/IssueFilter",
    "wellerix/cmf/include/ConfigIssues",
    "cloudera/cmf/staleness/StaleConfigPage",
    "cloudera/cmf/health/HealthHistoryPage",
    "cloudera/cmf/configRevisions/ConfigRevisionsPage",
    "cloudera/cmf/peers/PeersPage",
    "cloudera/cmf/bdr2/SnapshotHistoryPage",
    "cloudera/cmf/bdr2/SnapshotsPage",
    "cloudera/cmf/bdr2/ReplicationHistoryPage",
    "cloudera/cmf/bdr2/ReplicationPage",
    "cloudera/cmf/clusterRoles/ClusterRolesPage",
    "cloudera/cmf/roleConfigGroups/RoleConfigGroupsPage",
    "cloudera/cmf/reports/diskUsage/HdfsReportsPage",
    "cloudera/cmf/reports/CurrentDiskUsagePage",
    "cloudera/cmf/reports/HistoricalDiskUsagePage",
    "cloudera/cmf/parcel/ParcelsV2",
    "cloudera/cmf/rman/RmanStatusPage",
    "cloudera/common/Humanize",
    "wellerix/cmf/logs/LogWithContext",
    "cloudera/cmf/logs/LogsPage",
    "cloudera/cmf/homePage/CMHomePage",
    "cloudera/cmf/authorization/RolesPage",
    "cloudera/cmf/authorization/UserSessionsPage",
    "cloudera/cmf/authorization/ExternalUserMappingsPage",
    "cloudera/cmf/accounts/ExternalAccountsPage",
    "cloudera/cmf/license/LicenseInstallPage",
    "cloudera/cmf/credentials/CredentialsPage",
    "cloudera/cmf/security/SecurityStatusPage",
    "cloudera/cmf/upgrade/UpgradeCMPage",
    "cloudera/cmf/debug/JsConfigPage",
    "cloudera/cmf/flume/metricDetails/MetricDetailsPage",
    "cloudera/cmf/wizard/express/ExpressAddHostsWizard",
    "cloudera/cmf/wizard/express/ExpressAddServicesWizard",
    "cloudera/cmf/wizard/hosts/HostsSteps",
    "cloudera/cmf/wizard/hosts/AddHostsWelcomePage",
    "cloudera/cmf/wizard/hosts/AddHostsWizard",
    "wellerix/cmf/common/SimpleModal",
    "cloudera/cmf/commands/CommandDetailsModalPage",
    "cloudera/cmf/commands/CommandActiveModalPage",
    "cloudera/cmf/clusters/ClusterRenameModal",
    "cloudera/cmf/clusters/ClusterDeleteModal",
    "cloudera/cmf/services/ServiceRenameModal",
    "cloudera/cmf/services/ServiceDeleteModal",
    "cloudera/cmf/hosts/HostsCommandConfirmModal",
    "cloudera/cmf/hosts/HostsMaintenanceCommandModal",
    "cloudera/cmf/hosts/assignRacks/AssignRacksModal",
    "cloudera/cmf/hosts/assignUpgradeDomain/AssignUpgradeDomainModal",
    "cloudera/cmf/user/ChangePasswordModal",
    "cloudera/cmf/user/UserProfileModal",
    "cloudera/cmf/configRevisions/ConfigRevisionDiffModal",
    "cloudera/cmf/parcelRepo/ParcelRepoModal",
    "cloudera/cmf/perfInspector/PerfInspectorModal",
    "cloudera/cmf/impala/roleDiag/ImpalaRoleDiagModal",
    "cloudera/cmf/debug/JsConfigModal",
    "wellerix/cmf/logs/SelectOtherHostDialog",
    "cloudera/cmf/wizard/service/acls/SetupACLStepPage",
    "cloudera/cmf/wizard/common/AjaxHiddenStepContent",
    "cloudera/cmf/wizard/common/AjaxStepContent",
    "cloudera/cmf/wizard/common/AjaxCommandDetailsStep",
    "cloudera/common/SessionStorage",
    "cloudera/cmf/wizard/service/adls/SelectAccountStepPage",
    "cloudera/cmf/wizard/service/aws_s3/ValidationStep",
    "cloudera/cmf/wizard/service/adls/SetupHueStepPage",
    "cloudera/cmf/wizard/service/adls/ConfigureAccountStepPage",
    "cloudera/cmf/wizard/service/adls/RestartDependenciesStepPage",
    "cloudera/cmf/wizard/autoTLS/EnableAutoTLSWizardPage",
    "cloudera/cmf/wizard/service/migrateRoles/MigrateRolesWizardPage",
    "cloudera/cmf/wizard/service/hdfs/DeleteNameserviceWizard",
    "cloudera/cmf/wizard/service/hdfs/AddNameserviceWizard",
    "cloudera/cmf/wizard/security/KerberosWizardPage",
    "cloudera/cmf/wizard/service/hdfs/DisableHAWizard",
    "cloudera/cmf/wizard/service/DisableHAWizard",
    "cloudera/cmf/wizard/service/hdfs/EnableHAWizard",
    "cloudera/cmf/wizard/service/EnableHAWizard",
    "cloudera/cmf/parcel/knockout/ko.parcelProgress",
    "cloudera/cmf/wizard/service/AddRoleWizard",
    "cloudera/cmf/wizard/service/AddServiceWizard",
    "cloudera/cmf/wizard/WizardSteps",
    "cloudera/cmf/wizard/WizardBase",
    "cloudera/cmf/common/NavBar",
    "cloudera/common/ModalDialogBase",
    "cloudera/cmf/homePage/LandingPage",
    "cloudera/cmf/clusters/ClusterStatusPage",
    "cloudera/cmf/common/legacy/EntityStatusBar",
    "wellerix/chart/TimeControlledContent",
    "cloudera/cmf/page/ServiceStatusHealthRegion",
    "wellerix/cmf/page/ServiceInstances",
    "cloudera/cmf/page/HealthCheckTable",
    "cloudera/cmf/commands/CommandActiveAndRecentPage",
    "wellerix/cmf/common/SimpleTable",
    "cloudera/cmf/hosts/HostsPage",
    "cloudera/events/page/EventSearchPage",
    "cloudera/navigator/HistorySearch",
    "cloudera/cmf/authorization/UsersPage",
    "cloudera/cmf/wizard/service/AddServiceInitialSelectionPage",
    "cloudera/cmf/include/GenericConfigAndFilters",
    "cloudera/common/Knockout"
  ];
  var LIBRARIES = ["jquery", "gridster", "underscore", "knockout-lib"];

  define("jquery", [], function() {
    return $;
  });

  require.config({
    paths: {
      gridster: "/static/ext/gridster/gridster",
      underscore: "/static/ext/underscore/underscore",
      "knockout-lib": "/static/ext/knockout/knockout"
    },
    map: {
      "*": { _: "underscore", knockout: "cloudera/common/Knockout",
        "cloudera/chart/TimeControlledContent": "wellerix/chart/TimeControlledContent" },
      "cloudera/common/Knockout": { knockout: "knockout-lib" }
    },
    onNodeCreated: function(node, config, moduleName) {
      if ($.inArray(moduleName, OWN_MODULES) < 0 && $.inArray(moduleName, LIBRARIES) < 0) {
        node.src = require.toUrl("StandIn.js");
      }
    }
  });

  var texts = {};
  $.ajax({ url: "/cmf/resources/uiTranslations.json", dataType: "json", async: false })
      .done(function(data) {
        texts = $.isPlainObject(data) ? data : {};
      });
  window.i18n = {
    t: function(key) {
      var args = Array.prototype.slice.call(arguments, 1);
      var text = texts.hasOwnProperty(key) ? texts[key] : key;
      return String(text).replace(/\{(\d+)\}/g, function(match, i) {
        return args[i] === undefined ? match : args[i];
      });
    }
  };

  var topics = $({});
  $.subscribe = function() {
    topics.on.apply(topics, arguments);
  };
  $.unsubscribe = function() {
    topics.off.apply(topics, arguments);
  };
  $.publish = function() {
    topics.trigger.apply(topics, arguments);
  };

  // The shared topics, shown as dialogs (wellerix/cmf/common/SimpleModal): showAlert [html,
  // title], showError [message], showConfirmation [message, onConfirm] (run by its OK button).
  var modal = function(show) {
    require(["wellerix/cmf/common/SimpleModal"], show);
  };
  $.subscribe("showAlert", function(e, html, title) {
    modal(function(SimpleModal) {
      SimpleModal({ title: title, body: $("<div></div>").html(html) });
    });
  });
  $.subscribe("showError", function(e, message) {
    modal(function(SimpleModal) {
      SimpleModal({ title: i18n.t("ui.error") }).error(message);
    });
  });
  $.subscribe("showConfirmation", function(e, message, onConfirm) {
    modal(function(SimpleModal) {
      SimpleModal.confirm({
        title: i18n.t("ui.confirm"), body: $("<div></div>").html(message), done: $.noop,
        ok: function() {
          onConfirm();
          return $.Deferred().resolve().promise();
        }
      });
    });
  });

  // What the server answers to an AjaxLink: a JSON answer's message other than "OK" is shown; a
  // whole page is opened (pageUrl: the page asked for, or the one a POST was redirected to), else
  // (a page that a POST answered itself, e.g. an error) its main content is shown in a dialog;
  // other markup (a dialog and its script, or a script such as a redirect or a reload) is added
  // to the page, where its scripts run.
  var showAnswer = function(answer, pageUrl) {
    if ($.isPlainObject(answer)) {
      if (answer.message && answer.message !== "OK") {
        $.publish("showError", [answer.message]);
      }
    } else if (/<html/i.test(answer)) {
      if (pageUrl) {
        window.location = pageUrl;
        return;
      }
      var $page = $("<div></div>").html(answer.replace(/<script[\s\S]*?<\/script>/gi, ""));
      var $main = $page.find("#main-page-content");
      $.publish("showAlert", [($main.length ? $main : $page).html(), $page.find("h1").first().text()]);
    } else {
      $("<div></div>").appendTo("body").html(answer);
    }
  };
  // The form that a control names: data-form-direction="next" -> the next sibling that matches
  // data-form-selector (default "form"), "ancestor" -> the closest one around the control; else
  // data-form-selector, first in the control's dialog.
  var formOf = function($control) {
    var selector = $control.attr("data-form-selector") || "form";
    if ($control.attr("data-form-direction") === "next") {
      return $control.nextAll(selector).first();
    }
    if ($control.attr("data-form-direction") === "ancestor") {
      return $control.closest(selector);
    }
    if (!$control.attr("data-form-selector")) {
      return $();
    }
    var $form = $control.closest(".modal").find(selector);
    return $form.length ? $form : $(selector);
  };

  $(function() {
    $("#ajaxLinkInitialHiddenState").remove();
    // AjaxLink (link or button): its href, or the form it names (by that form's method and action
    // with its fields), is asked for with the data-method (else the form's method, else GET).
    $(document).on("click", ".AjaxLink", function(e) {
      e.preventDefault();
      var $link = $(this);
      if ($link.hasClass("disabled") || $link.is(":disabled")) {
        return;
      }
      var $form = formOf($link);
      // A control with a name (a menu item in a form) sends its value under that name too.
      var fields = $form.serializeArray().concat($link.attr("name") ?
          [{ name: $link.attr("name"), value: $link.attr("value") }] : []);
      var request = $form.length ?
          { url: $form.attr("action"), type: $form.attr("method") || "GET", data: $.param(fields) } :
          { url: $link.attr("href"), type: "GET" };
      request.type = ($link.attr("data-method") || request.type).toUpperCase();
      if (!request.url || request.url === "#") {
        return;
      }
      var xhr;
      request.xhr = function() {
        return (xhr = $.ajaxSettings.xhr());
      };
      $.ajax(request).done(function(answer) {
        var redirected = xhr.responseURL && xhr.responseURL.indexOf(request.url) < 0;
        showAnswer(answer, request.type === "GET" ? request.url : (redirected ? xhr.responseURL : null));
      }).fail(function(xhr, status, error) {
        $.publish("showError", [(xhr.responseJSON && xhr.responseJSON.message) || error || status]);
      });
    });
    // FormSubmitLink: submits the form it names, as the browser does.
    $(document).on("click", ".FormSubmitLink", function(e) {
      e.preventDefault();
      formOf($(this)).submit();
    });
    // A control with data-disable-after-click-once is disabled once clicked (after its click
    // has done its work, so that a submit button still sends its form).
    $(document).on("click", "[data-disable-after-click-once]", function() {
      var $control = $(this);
      setTimeout(function() {
        $control.attr("disabled", "disabled").addClass("disabled");
      }, 0);
    });
    // Toggler: shows/hides the sibling in data-element-direction ("next") that matches
    // data-element-selector; its chevron icon points right when hidden, down when shown.
    $(document).on("click", ".Toggler", function(e) {
      e.preventDefault();
      var $toggler = $(this);
      var $target = $toggler[($toggler.attr("data-element-direction") || "next") + "All"](
          $toggler.attr("data-element-selector") || "*").first().toggle();
      $toggler.find(".icon-chevron-right, .icon-chevron-down")
          .toggleClass("icon-chevron-right", !$target.is(":visible"))
          .toggleClass("icon-chevron-down", $target.is(":visible"));
    });
    // data-pass-focus-to: choosing the control puts the focus on the field it names.
    $(document).on("click", "[data-pass-focus-to]", function() {
      $($(this).attr("data-pass-focus-to")).focus();
    });
  });
})(jQuery);
