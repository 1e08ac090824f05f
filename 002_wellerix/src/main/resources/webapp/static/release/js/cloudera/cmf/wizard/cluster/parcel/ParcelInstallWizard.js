/*
 * The wizard that installs parcels on a cluster (ParcelInstallWizard): the versions of the
 * products asked for (options.parcelPredicates: product, version or "" for any) among the
 * installable parcels (parcelListUrl), one chosen per product; Continue checks them
 * (parcelValidateUrl) and starts their download, distribution and activation (parcelInstallUrl),
 * then the install step follows their state (parcelUpdateUrl, ClusterProductVersionAndState)
 * until each is activated.
 */
define("cloudera/cmf/wizard/cluster/parcel/ParcelInstallWizard", ["jquery", "knockout",
    "cloudera/cmf/wizard/WizardBase"], function($, ko, WizardBase) {

  var STAGES = ["AVAILABLE_REMOTELY", "DOWNLOADING", "DOWNLOADED", "DISTRIBUTING", "DISTRIBUTED",
      "ACTIVATED"];

  function percent(done, total) {
    return total > 0 ? Math.round(100 * done / total) : 0;
  }

  // The view model of one parcel in the template "template-parcels-distribution-status".
  function parcelModel(state) {
    var s = state.state || {};
    var stage = $.inArray(s.stage, STAGES);
    var progress = function(at, during) {
      return stage > at ? 100 : (stage === at ? percent(during[0], during[1]) : 0);
    };
    var download = progress(1, [s.progress, s.totalProgress]);
    var distribution = progress(3, [s.count, s.totalCount]);
    var activated = stage === 5 ? 100 : 0;
    return {
      activated: stage === 5,
      expanded: ko.observable(false),
      parcelDisplayName: state.parcelDisplayName || state.product,
      parcelVersion: state.version,
      showActivation: true,
      downloadedMessage: download + "%",
      downloadProgress: ko.observable(download),
      distributedMessage: distribution + "%",
      distributionProgress: ko.observable(distribution),
      unpackedCountMessage: distribution + "%",
      unpackedPercent: ko.observable(distribution),
      activatedCountMessage: activated + "%",
      activatedPercent: ko.observable(activated),
      errorGroups: ko.observableArray((s.errors || []).length ? [{
        visibleErrors: $.map(s.errors, function(msg) { return { msg: msg, hostName: "", link: "" }; })
      }] : []),
      errorCount: ko.observable((s.errors || []).length),
      errorExpanded: ko.observable(false),
      collapseAllErrors: function() {},
      popoverContainerId: "parcel-" + state.product,
      hostsLoaded: ko.observable(true),
      hosts: []
    };
  }

  function ParcelInstallWizard(options) {
    var chosen = function() {
      return $.map(selection.availableProductVersions(), function(product) {
        return product.chosenVersion() ? { product: product.product, version: product.chosenVersion() } :
            null;
      });
    };
    var clusterQuery = function() {
      return { clusterId: options.cluster.id, parcelsJson: JSON.stringify(chosen()) };
    };

    var selection = { title: options.wizardTitle, availableProductVersions: ko.observableArray() };
    selection.enableContinue = ko.pureComputed(function() {
      var products = selection.availableProductVersions();
      return products.length > 0 && !$.grep(products, function(p) { return !p.chosenVersion(); }).length;
    });
    selection.enter = function() {
      return WizardBase.get(options.parcelListUrl).done(function(parcels) {
        selection.availableProductVersions($.map(options.parcelPredicates, function(predicate) {
          var versions = $.map(parcels || [], function(parcel) {
            return parcel.product === predicate.product && (!predicate.version ||
                parcel.version.indexOf(predicate.version) === 0) ?
                { value: parcel.version, label: (parcel.displayName || parcel.product) + " " + parcel.version } :
                null;
          });
          return versions.length ? { product: predicate.product, availableVersions: versions,
              chosenVersion: ko.observable(versions[0].value) } : null;
        }));
      });
    };
    selection.leave = function() {
      return WizardBase.get(options.parcelValidateUrl, clusterQuery()).then(function() {
        return WizardBase.post(options.parcelInstallUrl, clusterQuery());
      });
    };

    var overview = { loaded: ko.observable(false), parcels: ko.observableArray() };
    overview.hasParcels = ko.pureComputed(function() { return overview.parcels().length > 0; });
    overview.expandParcel = function(parcel) {
      parcel.expanded(!parcel.expanded());
    };
    var install = { title: i18n.t("ui.wizard.parcel.install"),
        distributionOverview: { viewModel: overview }, noBack: true,
        enableContinue: ko.observable(false) };
    install.enter = function(wizard) {
      var poll = function() {
        WizardBase.get(options.parcelUpdateUrl, clusterQuery()).done(function(details) {
          var parcels = $.map(details || [], function(cluster) {
            return $.map(cluster.states || [], parcelModel);
          });
          overview.parcels(parcels);
          overview.loaded(true);
          var done = parcels.length > 0 && !$.grep(parcels, function(p) { return !p.activated; }).length;
          install.enableContinue(done);
          if (!done && wizard.chosenStep() === 1) {
            setTimeout(poll, 3000);
          }
        }).fail(function(message) {
          wizard.fail(message);
        });
      };
      poll();
    };

    this.wizard = new WizardBase(options, {
      parcelSelectionStep: selection,
      parcelInstallStep: install
    });
  }

  return ParcelInstallWizard;
});
