/*
 * The dialog of a set of configuration parameters (include/ParamSpecPropertiesDialog, e.g. a host
 * template's CPU or memory settings): the parameters of each of options.metadataConfigUrls
 * (metadata.json) as editable lists (wellerix/cmf/config/ConfigPropertyList); once a value is
 * edited, Save stores the edited values with the reason given (else
 * options.defaultUpdateMessage) and closes the dialog (options.container).
 */
define("cloudera/cmf/config/viewModels/ParamSpecPropertiesDialog",
    ["jquery", "knockout", "wellerix/cmf/config/ConfigPropertyList"], function($, ko, ConfigPropertyList) {
  function ParamSpecPropertiesDialog(options) {
    var self = this;
    self.options = options;
    self.loaded = ko.observable(false);
    self.propertiesList = ko.observableArray([]);
    self.saveReason = ko.observable("");
    var all = function() {
      return [].concat.apply([], $.map(self.propertiesList(), function(list) {
        return [list.entries];
      }));
    };
    self.enableOK = ko.pureComputed(function() {
      return ConfigPropertyList.changed(all()).length > 0;
    });
    self.save = function() {
      ConfigPropertyList.save(all(), self.saveReason() || options.defaultUpdateMessage).done(function() {
        $(options.container).modal("hide");
      }).fail(function(message) {
        $.publish("showError", [message]);
      });
    };
    $.when.apply($, $.map(options.metadataConfigUrls || [], function(url) {
      return $.getJSON(url).then(function(metadata) {
        self.propertiesList.push({ entries: ConfigPropertyList.entries(metadata.paramSpecProperties) });
      });
    })).always(function() {
      self.loaded(true);
    });
  }

  ParamSpecPropertiesDialog.prototype.applyBindings = function() {
    ko.applyBindings(this, $(this.options.container)[0]);
  };

  return ParamSpecPropertiesDialog;
});
