/*
 * The base of the view models of the server's small form dialogs (role groups, host templates):
 * options.modalId is the dialog's id, options.okMessage the message of a JsonResponse that
 * succeeded. submit(url, data) POSTs the form's values; on success the dialog closes and
 * "popupActionCompleted" is published (the page reloads), else the message shows in the dialog.
 */
define("wellerix/cmf/page/PopupViewModel", ["jquery", "knockout"], function($, ko) {
  function PopupViewModel(options) {
    this.options = options;
    this.isSubmitted = ko.observable(false);
  }

  PopupViewModel.prototype.$modal = function() {
    return $("#" + this.options.modalId);
  };

  PopupViewModel.prototype.applyBindings = function() {
    ko.applyBindings(this, this.$modal()[0]);
  };

  PopupViewModel.prototype.showError = function(message) {
    var $body = this.$modal().find(".modal-body");
    var $alert = $body.children(".alert-error");
    if (!$alert.length) {
      $alert = $('<div class="alert alert-error"></div>').prependTo($body);
    }
    $alert.text(message || i18n.t("ui.error"));
    $body.scrollTop(0);
  };

  PopupViewModel.prototype.submit = function(url, data) {
    var self = this;
    self.isSubmitted(true);
    $.ajax({ url: url, type: "POST", data: data, dataType: "json", traditional: true })
        .done(function(answer) {
          if (answer && answer.message === self.options.okMessage) {
            self.$modal().modal("hide");
            $.publish("popupActionCompleted");
          } else {
            self.showError(answer && answer.message);
          }
        }).fail(function(xhr, status, error) {
          self.showError((xhr.responseJSON && xhr.responseJSON.message) || error || status);
        }).always(function() {
          self.isSubmitted(false);
        });
  };

  // Makes Model a PopupViewModel taking the template's options.
  PopupViewModel.extend = function(Model) {
    Model.prototype = Object.create(PopupViewModel.prototype);
    Model.prototype.constructor = Model;
    return Model;
  };

  return PopupViewModel;
});
