/*
 * The express wizard's first part (ExpressAddHostsWizard, "Add cluster"): the managed hosts of
 * the new cluster, the release that they carry (POST detectReleaseUrl), the cluster made of them
 * (POST create-cluster), the host inspector, then the wizard's saved state is cleared
 * (updateStateUrl) and the services part opens (exitUrl, {clusterId} filled in). The steps of
 * new hosts (repository, credentials, installation, parcels) are left out with them (HostsSteps).
 */
define("cloudera/cmf/wizard/express/ExpressAddHostsWizard", ["jquery", "knockout",
    "cloudera/cmf/wizard/WizardBase", "cloudera/cmf/wizard/hosts/HostsSteps"],
    function($, ko, WizardBase, HostsSteps) {

  function ExpressAddHostsWizard(options) {
    var cluster = null;
    var hosts = HostsSteps.hostSelection({ title: i18n.t("ui.wizard.specifyHosts"),
        existingHostsUrl: options.existingHostsUrl });

    // ReleaseDetectionResultStep: the releases found on the chosen hosts, one of them needed.
    var release = {
      title: i18n.t("ui.wizard.detectRelease"),
      detectedReleases: ko.observableArray(),
      detecting: ko.observable(false)
    };
    release.detectedTooNew = ko.pureComputed(function() {
      return !!ko.utils.arrayFirst(release.detectedReleases(), function(r) { return r.tooNew; });
    });
    release.enableContinue = ko.pureComputed(function() {
      return !release.detecting() && release.detectedReleases().length === 1 &&
          !release.detectedTooNew();
    });
    release.detectAgain = function() {
      release.detecting(true);
      release.detectedReleases([]);
      return $.ajax({ url: options.detectReleaseUrl, type: "POST", dataType: "json",
          traditional: true, data: { "hosts[]": hosts.selectedNames() } }).then(function(data) {
        release.detecting(false);
        release.detectedReleases($.map(data || [], function(r) {
          return $.extend({ message: $("<span></span>").text(
              i18n.t("ui.wizard.releaseOnHosts", "CDH " + r.release, r.hostGroup)).html() }, r);
        }));
      }, function(xhr) {
        release.detecting(false);
        return $.Deferred().reject(xhr.statusText).promise();
      });
    };
    release.enter = release.detectAgain;

    var steps = {
      hostSelectionStep: hosts,
      releaseDetectionResultStep: release,
      clusterCreationStep: {
        hidden: true,
        enter: function() {
          // create-cluster is beside detectRelease (the express wizard's controller).
          var url = options.detectReleaseUrl.replace(/detectRelease$/, "create-cluster");
          return WizardBase.post(url, {
            version: release.detectedReleases()[0].release,
            "hosts[]": hosts.selectedNames()
          }).done(function(data) {
            cluster = data;
          });
        }
      },
      hostInspectorStep: HostsSteps.inspector({ title: i18n.t("ui.wizard.inspectHosts"),
          url: options.hostInspectorJsonUrl,
          query: function() { return { clusterId: cluster.id }; } }),
      cleanUpStep: {
        hidden: true,
        enter: function() {
          return WizardBase.post(options.updateStateUrl, { state: "" }).done(function() {
            wizard.options.exitUrl = options.exitUrl.replace("{clusterId}", cluster.id);
          });
        }
      }
    };
    // A step back from the inspector goes to the release; the cluster made stays.
    steps.hostInspectorStep.noBack = true;
    var wizard = new WizardBase($.extend({}, options, {
      stepIds: ["hostSelectionStep", "releaseDetectionResultStep", "clusterCreationStep",
          "hostInspectorStep", "cleanUpStep"]
    }), steps);
    this.wizard = wizard;
  }

  return ExpressAddHostsWizard;
});
