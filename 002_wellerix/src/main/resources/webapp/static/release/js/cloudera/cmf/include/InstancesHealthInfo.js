/*
 * The validation errors and warnings above a service's instances (options.validationErrors,
 * options.validationWarnings: message, suppressed, suppressionConfig): the active ones of each,
 * the suppressed ones shown on request, bound by applyBindings(selector) to the server's
 * .validation-message-container.
 */
define("cloudera/cmf/include/InstancesHealthInfo", ["jquery", "knockout"], function($, ko) {
  // The messages of one list: [all, showing suppressed, number suppressed, active].
  function messages(list) {
    var all = $.map(list || [], function(message) {
      return $.extend({}, message, { suppressed: ko.observable(!!message.suppressed) });
    });
    var showing = ko.observable(false);
    return [all, showing, ko.pureComputed(function() {
      return $.grep(all, function(message) {
        return message.suppressed();
      }).length;
    }), ko.pureComputed(function() {
      return $.grep(all, function(message) {
        return showing() || !message.suppressed();
      });
    })];
  }

  function InstancesHealthInfo(options) {
    var errors = messages(options.validationErrors);
    var warnings = messages(options.validationWarnings);
    this.showingSuppressedErrors = errors[1];
    this.suppressedErrorCount = errors[2];
    this.activeErrors = errors[3];
    this.showingSuppressedWarnings = warnings[1];
    this.suppressedWarningCount = warnings[2];
    this.activeWarnings = warnings[3];
  }

  InstancesHealthInfo.prototype.applyBindings = function(selector) {
    var element = $(selector)[0];
    if (element) {
      ko.applyBindings(this, element);
    }
  };

  return InstancesHealthInfo;
});
