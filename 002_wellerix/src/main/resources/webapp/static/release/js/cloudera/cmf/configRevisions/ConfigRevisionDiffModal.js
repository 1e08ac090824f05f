/*
 * The bindings of a configuration revision's dialog (the server's modal with parameters.id): its
 * tabs (selectedTab, updateSelectedTab) and revertConfig, which sends the revision
 * (parameters.revisionId, with parameters.serviceVersion for a service) to parameters.formAction;
 * the page reloads, a refusal shows in a dialog.
 */
define("cloudera/cmf/configRevisions/ConfigRevisionDiffModal",
    ["jquery", "knockout", "wellerix/cmf/common/SimpleModal"], function($, ko, SimpleModal) {
  function ConfigRevisionDiffModal(parameters) {
    this.parameters = parameters;
  }

  ConfigRevisionDiffModal.prototype.render = function() {
    var p = this.parameters;
    var element = document.getElementById(p.id);
    var selectedTab = ko.observable($(element).find(".tab-pane.active").attr("id") || "popupConfigPane");
    ko.applyBindings({
      selectedTab: selectedTab,
      updateSelectedTab: function(tab) {
        selectedTab(tab);
        return true;
      },
      revertConfig: function() {
        var data = { revision_id: p.revisionId };
        if (p.serviceVersion !== undefined) {
          data.service_version = p.serviceVersion;
        }
        SimpleModal.post(p.formAction, data).done(SimpleModal.reload).fail(function(message) {
          SimpleModal({ title: i18n.t("ui.error"), body: $("<p></p>").text(message) });
        });
        return true;
      }
    }, element);
  };

  return ConfigRevisionDiffModal;
});
