/*
 * The steps that the express wizard and the add-hosts wizard share, each a factory of a
 * WizardBase step whose server-rendered div binds to it:
 *   hostSelection(options)  HostSelectionStep: the managed hosts that may join (GET
 *                           options.existingHostsUrl, HostJSONGenerator's hosts) in
 *                           ExistingHostsSelection's table; Continue is refused while none is
 *                           selected. step.selectedNames() are the chosen host names.
 *   inspector(options)      HostInspectorStep: runs the host inspector (GET options.url answers
 *                           commandId, progressUrl, dataUrl; options.query() its GET data), waits
 *                           for the command and shows the inspector's HTML; its Skip button stops
 *                           waiting.
 * Hosts reached by a network scan (NewHostsSelection) need the agent installation that the mock
 * hosts have no use for; the tab of new hosts is left out (allowNewHosts false).
 */
define("cloudera/cmf/wizard/hosts/HostsSteps", ["jquery", "knockout",
    "cloudera/cmf/wizard/WizardBase"], function($, ko, WizardBase) {

  function rejected(message) {
    return $.Deferred().reject(message).promise();
  }

  // The table of ExistingHostsSelection (koTable; its sortContext adds the paginator): a click
  // toggles a row.
  function hostTable(hosts) {
    var table = {
      filteredEntries: hosts,
      allDisabled: ko.pureComputed(function() {
        return !ko.utils.arrayFirst(hosts(), function(host) { return !host.disabled; });
      })
    };
    table.summary = ko.pureComputed(function() {
      var selected = ko.utils.arrayFilter(hosts(), function(host) { return host.selected(); });
      return i18n.t("ui.wizard.hostsSelected", selected.length, hosts().length);
    });
    table.allEnabledSelected = ko.pureComputed({
      read: function() {
        var enabled = ko.utils.arrayFilter(hosts(), function(host) { return !host.disabled; });
        return enabled.length > 0 && !ko.utils.arrayFirst(enabled, function(host) {
          return !host.selected();
        });
      },
      write: function(value) {
        $.each(hosts(), function(i, host) {
          if (!host.disabled) {
            host.selected(value);
          }
        });
      }
    });
    table.toggle = function(host) {
      if (!host.disabled) {
        host.selected(!host.selected());
      }
    };
    return table;
  }

  var HostsSteps = {};

  // options: title, existingHostsUrl, query (a function answering the GET data).
  HostsSteps.hostSelection = function(options) {
    var hosts = ko.observableArray();
    var existing = {
      initialized: ko.observable(false),
      hosts: hosts,
      errorMessage: ko.observable(""),
      validationMessage: ko.observable(""),
      koTable: hostTable(hosts)
    };
    existing.selectedHosts = ko.pureComputed(function() {
      return ko.utils.arrayFilter(hosts(), function(host) { return host.selected(); });
    });
    var step = {
      title: options.title,
      allowNewHosts: ko.observable(false),
      allowExistingHosts: ko.observable(true),
      useNewHosts: ko.observable(false),
      newHostsSelection: null,
      existingHostsSelection: existing
    };
    step.selectedNames = function() {
      return $.map(existing.selectedHosts(), function(host) { return host.hostName; });
    };
    step.enter = function() {
      if (existing.initialized()) {
        return null;
      }
      return $.ajax({ url: options.existingHostsUrl, data: options.query && options.query(),
          dataType: "json" }).then(function(data) {
        hosts($.map($.isArray(data) ? data : [], function(host) {
          return $.extend({}, host, { selected: ko.observable(false), disabled: false });
        }));
        existing.initialized(true);
      }, function(xhr) {
        existing.errorMessage(xhr.statusText);
        return rejected(xhr.statusText);
      });
    };
    step.leave = function() {
      if (!existing.selectedHosts().length) {
        return rejected(i18n.t("ui.wizard.noHostSelected"));
      }
      return true;
    };
    return step;
  };

  // options: title, url, query (a function answering the GET data).
  HostsSteps.inspector = function(options) {
    var timer = null;
    var step = { title: options.title, running: ko.observable(false),
        enableContinue: ko.observable(false) };
    var data = function(html) {
      $("#" + step.id + " .inspectorData").html(html);
    };
    var done = function() {
      clearTimeout(timer);
      step.running(false);
      step.enableContinue(true);
    };
    step.executeHostInspector = function() {
      data("");
      step.running(true);
      step.enableContinue(false);
      return WizardBase.get(options.url, options.query && options.query()).then(function(info) {
        var deferred = $.Deferred();
        var poll = function() {
          $.getJSON(info.progressUrl).done(function(progress) {
            if (!step.running()) {
              deferred.resolve();
            } else if (progress.isRunning) {
              timer = setTimeout(poll, 2000);
            } else {
              $.get(info.dataUrl).always(function(html, status, xhr) {
                data(status === "success" ? html : (xhr.responseText || html.responseText));
                done();
                deferred.resolve();
              });
            }
          }).fail(function(xhr) {
            done();
            deferred.reject(xhr.statusText);
          });
        };
        poll();
        return deferred.promise();
      }, function(message) {
        done();
        return rejected(message);
      });
    };
    // The template's Skip button. WizardBase also asks skip() whether to pass the step over: never.
    step.skip = function() {
      if (step.running()) {
        done();
      }
      return false;
    };
    step.enter = function() {
      return step.executeHostInspector();
    };
    return step;
  };

  return HostsSteps;
});
