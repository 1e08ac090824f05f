/*
 * The binding parcelProgress: host, on a host's progress box of the parcel pages: a bar as wide
 * as the host's part of the parcel's way (distributing: its distributionProgress in percent;
 * unpacked, distributed, activating or active: full; else empty), a Bootstrap progress bar
 * classed by the state (lower case), green when active, red while the host has errorMessages.
 */
define("cloudera/cmf/parcel/knockout/ko.parcelProgress", ["knockout", "jquery"], function(ko, $) {
  ko.bindingHandlers.parcelProgress = {
    init: function(element) {
      $(element).addClass("progress").empty().append('<div class="bar"></div>');
    },
    update: function(element, valueAccessor) {
      var host = ko.unwrap(valueAccessor());
      var state = String(ko.unwrap(host.state) || "NONE");
      var percent = state === "DISTRIBUTING" ? ko.unwrap(host.distributionProgress) || 0 :
          (state === "NONE" || state === "DOWNLOADING" ? 0 : 100);
      var $element = $(element);
      $element.removeClass($element.data("stateClass")).addClass(state.toLowerCase())
          .data("stateClass", state.toLowerCase())
          .toggleClass("progress-success", state === "ACTIVE")
          .toggleClass("progress-danger", (ko.unwrap(host.errorMessages) || []).length > 0);
      $element.children(".bar").css("width", percent + "%");
    }
  };
  return ko.bindingHandlers.parcelProgress;
});
