/*
 * The shared part of the file browsers' snapshot dialogs (cloudera/cmf/browse/*Snapshot(s)Dialog):
 * SnapshotDialog(self, options) makes self a view model of the server's dialog markup
 * (options.container, a ModalDialogBase modal) with error and submitted. The page opens a dialog
 * with $.publish("open:" + its id, [args]); args.serviceUrl is the API path of the service
 * (/api/vN/clusters/c/services/s), the rest what the dialog shows; self.open(args) runs, then the
 * dialog shows. self.run(method, path, body) calls serviceUrl + "/snapshots/" + path (a path of its
 * own when it starts with "/"): the command
 * it answers shows its progress and the dialog closes, else the API's message shows in the dialog.
 */
define("wellerix/cmf/browse/SnapshotDialog", ["jquery", "knockout", "wellerix/cmf/common/SimpleModal"],
    function($, ko, SimpleModal) {
  return function SnapshotDialog(self, options) {
    var $modal = $(options.container);
    self.options = options;
    self.args = {};
    self.error = ko.observable("");
    self.submitted = ko.observable(false);
    self.applyBindings = function() {
      ko.applyBindings(self, $modal[0]);
      $.subscribe("open:" + $modal.attr("id"), function(e, args) {
        self.args = args || {};
        self.error("");
        self.submitted(false);
        if (self.open) {
          self.open(self.args);
        }
        $modal.modal("show");
      });
    };
    self.api = function(method, path, body) {
      return SimpleModal.api(method, /^\//.test(path) ? path : self.args.serviceUrl + "/snapshots/" + path, body);
    };
    self.run = function(method, path, body) {
      self.submitted(true);
      self.error("");
      return self.api(method, path, body).done(function(command) {
        $modal.modal("hide");
        SimpleModal.command(command.id);
      }).fail(self.error).always(function() {
        self.submitted(false);
      });
    };
  };
});
