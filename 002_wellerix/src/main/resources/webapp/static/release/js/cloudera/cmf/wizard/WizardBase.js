/*
 * The frame that every wizard page shares (WizardBaseImpl: the sidebar of steps, the footer's
 * Retry, Back and Continue buttons) and the stepping through the step divs that the page renders,
 * one div a step id (options.stepIds), each a "wizard-step" bound to its step.
 *
 *   var wizard = new WizardBase(options, steps);
 *
 * options.stepIds: the ids of the step divs in order; options.exitUrl: where the wizard goes
 * when its last step continues. steps: {stepId: step}; a step id without one is a plain step
 * that only continues. A step is an object with any of:
 *   title           its line in the sidebar (none: left out of the sidebar)
 *   hidden          true: a step that does its work in enter() and goes on by itself (its div is
 *                   a spinner); Back skips it
 *   enter(wizard)   called each time the step is shown; may answer a promise (a hidden step goes
 *                   on when it resolves; a rejection shows its message with Retry)
 *   leave(wizard)   called on Continue; false or a rejected promise stays on the step
 *   skip()          true: the step is passed over (in the direction the wizard goes)
 *   enableContinue  a knockout observable (default: always enabled)
 *   continueLabel   the text of the Continue button (default "Continue", last step "Finish")
 * The step is the view model of its div (its bindings, and isStepSelected), of its component
 * (KOComponentStep's options.params) and, as viewModel, of the command details template.
 * wizard.next(), back(), goTo(stepId), fail(message), error(message) ("" hides it) and the
 * helpers get/post (JSON, failing on a JsonResponse whose message is not "OK") are for the steps.
 * WizardBase.renderFrame writes the frame for the pages that a script alone fills.
 */
define("cloudera/cmf/wizard/WizardBase", ["jquery", "knockout"], function($, ko) {

  function WizardBase(options, steps) {
    var self = this;
    self.options = options;
    self.steps = $.map(options.stepIds, function(id) {
      var step = (steps || {})[id] || {};
      step.id = id;
      step.enableContinue = step.enableContinue || ko.observable(true);
      return step;
    });
    self.chosenStep = ko.observable(-1);
    self.error = ko.observable("");
    self.showRetry = ko.observable(false);
    self.busy = ko.observable(false);
    self.stepDescriptions = ko.observableArray($.map(self.steps, function(step, i) {
      return {
        title: step.title || "",
        shouldSkip: !step.title,
        stepState: ko.pureComputed(function() {
          var chosen = self.chosenStep();
          return i < chosen ? "completed" : (i === chosen ? "active" : "");
        })
      };
    }));
    var current = function() {
      // (none before the first step is shown)
      return self.steps[self.chosenStep()] || { enableContinue: function() { return false; } };
    };
    self.enableBack = ko.pureComputed(function() {
      return !self.busy() && self.firstShown() < self.chosenStep() && !current().noBack;
    });
    self.enableContinue = ko.pureComputed(function() {
      return !self.busy() && !current().hidden && !!current().enableContinue();
    });
    self.rightButtonLabel = ko.pureComputed(function() {
      return current().continueLabel || i18n.t(self.chosenStep() === self.steps.length - 1 ?
          "ui.wizard.finish" : "ui.wizard.continue");
    });
    self.onClickBack = function() {
      self.back();
    };
    self.onClickContinue = function() {
      var step = current();
      self.error("");
      self.busy(true);
      $.when(step.leave ? step.leave(self) : true).done(function(ok) {
        self.busy(false);
        if (ok !== false) {
          self.next();
        }
      }).fail(function(message) {
        self.busy(false);
        self.error(message || "");
      });
    };
    self.retry = function() {
      self.showRetry(false);
      self.show(self.chosenStep());
    };

    $.each(self.steps, function(i, step) {
      var el = document.getElementById(step.id);
      if (el) {
        // The step is the view model of its div (a server-rendered step binds to its members).
        step.isStepSelected = ko.pureComputed(function() { return self.chosenStep() === i; });
        step.options = step.options || { params: step };
        step.viewModel = step.viewModel || step;
        ko.applyBindings(step, el);
      }
    });
    $('<div class="alert alert-error" style="display: none" data-bind="visible: error, text: error"></div>')
        .prependTo(".cui-wizard-content");
    $(".cui-wizard, .cui-wizard-footer").each(function() {
      ko.applyBindings(self, this);
    });
    $(".cui-wizard-content > .alert-error").each(function() {
      ko.applyBindings(self, this);
    });
    self.show(0);
  }

  // For the wizard pages that a script alone fills (SimplePage of getWizardPage): writes into
  // container the markup that WizardBaseImpl renders, the title and one step div a step id
  // (its content: the HTML of contents[id], or a plain "wizard-step"), before new WizardBase.
  WizardBase.renderFrame = function(container, title, stepIds, contents) {
    var $content = $('<div class="cui-wizard-content" data-bind="stopBinding: true"></div>');
    $.each(stepIds, function(i, id) {
      $('<div></div>').attr("id", id).appendTo($content).html(
          '<div class="wizard-step" data-bind="visible: isStepSelected" style="display: none">' +
          ((contents || {})[id] || "") + '</div>');
    });
    $(container).empty().append(
        $('<div class="page-header cmf-page-title"><h1></h1></div>').find("h1").text(title).end(),
        $('<div class="cui-wizard"><div class="cui-wizard-container">' +
          '<div class="cui-wizard-sidebar" role="list"><!-- ko foreach: stepDescriptions -->' +
          '<!-- ko if: !shouldSkip --><div class="cui-wizard-sidebar-item" role="listitem" ' +
          'data-bind="css: stepState"><span class="cui-wizard-sidebar-title" data-bind="text: title">' +
          '</span></div><!-- /ko --><!-- /ko --></div></div></div>')
          .find(".cui-wizard-container").append($content).end(),
        '<div class="cui-wizard-footer"><div class="cui-wizard-footer-button-container">' +
        '<div class="pull-right"><button class="btn btn-default" style="display: none" ' +
        'data-bind="click: retry, visible: showRetry, text: i18n.t(\'ui.wizard.retry\')"></button> ' +
        '<button class="btn btn-default prev" data-bind="click: onClickBack, enable: enableBack, ' +
        'text: i18n.t(\'ui.wizard.back\')"></button> <button class="btn next" data-bind="click: ' +
        'onClickContinue, enable: enableContinue, css: { \'btn-primary\': enableContinue }, ' +
        'text: rightButtonLabel"></button></div></div></div>');
  };

  WizardBase.prototype.firstShown = function() {
    for (var i = 0; i < this.steps.length; i++) {
      if (!this.steps[i].hidden) {
        return i;
      }
    }
    return 0;
  };

  WizardBase.prototype.show = function(index, backwards) {
    var self = this;
    var step = self.steps[index];
    if (!step) {
      window.location = self.options.exitUrl || "/cmf/home";
      return;
    }
    if (step.skip && step.skip()) {
      self.show(backwards ? index - 1 : index + 1, backwards);
      return;
    }
    self.error("");
    self.showRetry(false);
    self.chosenStep(index);
    var entered = step.enter ? step.enter(self) : null;
    if (step.hidden) {
      self.busy(true);
      $.when(entered).done(function() {
        self.busy(false);
        if (self.chosenStep() === index) {
          self.show(index + 1);
        }
      }).fail(function(message) {
        self.busy(false);
        self.fail(message);
      });
    } else if (entered && entered.fail) {
      entered.fail(function(message) {
        self.fail(message);
      });
    }
  };

  WizardBase.prototype.next = function() {
    this.show(this.chosenStep() + 1);
  };

  WizardBase.prototype.back = function() {
    var i = this.chosenStep() - 1;
    while (i > 0 && this.steps[i].hidden) {
      i--;
    }
    this.show(i, true);
  };

  WizardBase.prototype.goTo = function(stepId) {
    for (var i = 0; i < this.steps.length; i++) {
      if (this.steps[i].id === stepId) {
        this.show(i);
      }
    }
  };

  // Shows the message of a failed step with the Retry button.
  WizardBase.prototype.fail = function(message) {
    this.error(message || i18n.t("ui.wizard.requestFailed"));
    this.showRetry(true);
  };

  // The data of a JsonResponse ({message, data}); a message other than "OK" fails with it.
  function jsonResponse(request) {
    return request.then(function(response) {
      if (response && response.message !== undefined && response.message !== "OK") {
        return $.Deferred().reject(response.message).promise();
      }
      return response && response.message !== undefined ? response.data : response;
    }, function(xhr) {
      return $.Deferred().reject(xhr.responseJSON && xhr.responseJSON.message ||
          xhr.statusText || i18n.t("ui.wizard.requestFailed")).promise();
    });
  }

  WizardBase.get = function(url, data) {
    return jsonResponse($.ajax({ url: url, data: data, dataType: "json", traditional: true }));
  };

  WizardBase.post = function(url, data) {
    return jsonResponse($.ajax({ url: url, type: "POST", data: data, dataType: "json",
        traditional: true }));
  };

  return WizardBase;
});
