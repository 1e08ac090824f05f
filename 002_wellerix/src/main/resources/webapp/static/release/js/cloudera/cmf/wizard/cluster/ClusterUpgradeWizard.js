/*
 * The cluster upgrade wizard (ClusterUpgradeWizard): the checklist (the release to upgrade to:
 * a suggested parcel, or with packages the release the hosts have; what the server reports for
 * it: upgradeInfoUrl's UpgradeInfo and upgradeHostDetectionInfoUrl's hosts, errors and
 * warnings; an error stops the wizard), the review (ClusterUpgradeReviewStep: a rolling, a
 * full or no restart) that starts the upgrade (clusterUpgradeUrl, or clusterUpgradeSkipRestartUrl
 * that runs no command), the command's progress and the finish.
 */
define("cloudera/cmf/wizard/cluster/ClusterUpgradeWizard", ["jquery", "knockout",
    "cloudera/cmf/wizard/WizardBase", "cloudera/cmf/wizard/WizardSteps"],
    function($, ko, WizardBase, WizardSteps) {

  WizardSteps.register(["cm-wizard-cluster-upgrade-checklist-step"],
      '<h2 data-bind="text: title"></h2>' +
      '<div class="control-group"><label data-bind="text: i18n.t(\'ui.wizard.upgrade.release\')"></label>' +
      '<select data-bind="options: versions, optionsText: \'text\', optionsValue: \'value\', ' +
      'value: version, optionsCaption: \'\'"></select> <i data-bind="spinner: { spin: loading }"></i></div>' +
      '<div class="alert alert-error" data-bind="visible: errors().length"><ul data-bind="foreach: errors">' +
      '<li data-bind="text: $data"></li></ul></div>' +
      '<div class="alert" data-bind="visible: warnings().length"><ul data-bind="foreach: warnings">' +
      '<li data-bind="text: $data"></li></ul></div>' +
      '<table class="table" data-bind="visible: hosts().length"><thead><tr>' +
      '<th data-bind="text: i18n.t(\'ui.wizard.upgrade.host\')"></th>' +
      '<th data-bind="text: i18n.t(\'ui.wizard.upgrade.hostRelease\')"></th>' +
      '<th data-bind="text: i18n.t(\'ui.wizard.upgrade.needsPackages\')"></th></tr></thead>' +
      '<tbody data-bind="foreach: hosts"><tr><td data-bind="text: hostName"></td>' +
      '<td data-bind="text: cdhVersion"></td><td data-bind="text: needsPackageInstallation ? ' +
      'i18n.t(\'ui.wizard.upgrade.yes\') : \'\'"></td></tr></tbody></table>' +
      '<p><a target="_blank" data-bind="attr: { href: docUrl }, text: i18n.t(\'ui.wizard.upgrade.doc\')"></a></p>');

  WizardSteps.register(["cm-wizard-cluster-upgrade-finish-step"],
      '<h2 data-bind="text: title"></h2><p data-bind="text: detail"></p>');

  function wholeNumber(value, min) {
    return /^\d+$/.test(String(value)) && parseInt(value, 10) >= min;
  }

  function ClusterUpgradeWizard(options) {
    var commandId = 0;
    var info = ko.observable({});
    var parcelParams = function() {
      var version = checklist.version();
      return options.usingParcels && version ? { parcelProduct: "CDH", parcelVersion: version } : {};
    };

    var checklist = {
      title: i18n.t("ui.wizard.upgrade.checklist", options.cluster.displayName),
      docUrl: options.upgradeDocUrl,
      loading: ko.observable(false),
      versions: $.map(options.usingParcels ? options.suggestedParcels || [] :
          options.suggestedCDHVersions || [], function(v) {
            var value = v.version || v;
            return { value: value, text: (v.product ? v.product + " " : "CDH ") + value };
          }),
      version: ko.observable(options.cdhParcelVersion || options.cdhPackageVersion),
      errors: ko.observableArray(options.error ? [options.error] : []),
      warnings: ko.observableArray(),
      hosts: ko.observableArray()
    };
    var preset = checklist.version();
    if (preset && !$.grep(checklist.versions, function(v) { return v.value === preset; }).length) {
      checklist.versions.push({ value: preset, text: "CDH " + preset });
    }
    var load = function() {
      var version = checklist.version();
      checklist.errors([]);
      checklist.warnings([]);
      checklist.hosts([]);
      if (!version) {
        return null;
      }
      checklist.loading(true);
      var query = { cdhVersion: version };
      return $.when(WizardBase.get(options.upgradeInfoUrl, query),
          WizardBase.get(options.upgradeHostDetectionInfoUrl, query)).done(function(upgrade, hosts) {
            info(upgrade || {});
            checklist.errors((upgrade.validationErrorMessages || []).concat(
                upgrade.hasViolations ? upgrade.violationsMessages || [] : [], hosts.errors || []));
            checklist.warnings(hosts.warnings || []);
            checklist.hosts(hosts.hosts || []);
          }).fail(function(message) {
            checklist.errors([message]);
          }).always(function() {
            checklist.loading(false);
          });
    };
    checklist.version.subscribe(load);
    checklist.enter = load;
    checklist.enableContinue = ko.pureComputed(function() {
      return !!checklist.version() && !checklist.loading() && !checklist.errors().length;
    });

    var review = {
      ROLLING_RESTART_MODE: "rolling",
      REGULAR_RESTART_MODE: "regular",
      MANUAL_UPGRADE_ONLY_MODE: "manual",
      title: i18n.t("ui.wizard.reviewChanges"),
      supportsRollingUpgrade: ko.pureComputed(function() { return !!info().supportsRollingUpgrade; }),
      isMajorUpgrade: ko.pureComputed(function() { return !!info().majorUpgrade; }),
      upgradeMode: ko.observable("regular"),
      slaveBatchSize: ko.observable("1"),
      sleepSeconds: ko.observable("0"),
      slaveFailCountThreshold: ko.observable("0"),
      showAdvanced: ko.observable(false),
      continueLabel: i18n.t("ui.wizard.upgrade.start")
    };
    review.toggleShowAdvanced = function() {
      review.showAdvanced(!review.showAdvanced());
    };
    review.rollingRestartSelected = ko.pureComputed(function() {
      return review.upgradeMode() === review.ROLLING_RESTART_MODE;
    });
    review.isUpgradeAndSkipRestart = ko.pureComputed(function() {
      return review.upgradeMode() === review.MANUAL_UPGRADE_ONLY_MODE;
    });
    review.isSlaveBatchSizeValid = ko.pureComputed(function() {
      return wholeNumber(review.slaveBatchSize(), 1);
    });
    review.isSleepSecondsValid = ko.pureComputed(function() {
      return wholeNumber(review.sleepSeconds(), 0);
    });
    review.isSlaveFailCountThresholdValid = ko.pureComputed(function() {
      return wholeNumber(review.slaveFailCountThreshold(), 0);
    });
    review.enableContinue = ko.pureComputed(function() {
      return !review.rollingRestartSelected() || (review.isSlaveBatchSizeValid() &&
          review.isSleepSecondsValid() && review.isSlaveFailCountThresholdValid());
    });
    review.enter = function() {
      if (review.isMajorUpgrade() && !review.supportsRollingUpgrade()) {
        review.upgradeMode(review.REGULAR_RESTART_MODE);
      }
    };
    review.leave = function() {
      var data = parcelParams();
      if (review.rollingRestartSelected()) {
        $.extend(data, { slaveBatchSize: review.slaveBatchSize(), sleepSeconds: review.sleepSeconds(),
            slaveFailCountThreshold: review.slaveFailCountThreshold() });
      }
      return WizardBase.post(review.isUpgradeAndSkipRestart() ? options.clusterUpgradeSkipRestartUrl :
          options.clusterUpgradeUrl, data).done(function(id) {
            commandId = id;
          });
    };

    var command = WizardSteps.command({ title: i18n.t("ui.wizard.commandDetails"),
        commandId: function() { return commandId; } });
    // The upgrade without restart runs no command.
    command.skip = function() {
      return !commandId;
    };

    this.wizard = new WizardBase(options, {
      clusterUpgradeChecklistStep: checklist,
      clusterUpgradeReviewStep: review,
      clusterUpgradeCommandDetailsStep: command,
      clusterUpgradeFinishStep: WizardSteps.text(i18n.t("ui.wizard.summary"),
          i18n.t("ui.wizard.upgrade.done", options.cluster.displayName))
    });
  }

  return ClusterUpgradeWizard;
});
