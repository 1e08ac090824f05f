/*
 * The steps that the wizards share, each a factory of a WizardBase step, and the knockout
 * components that the step templates name (KOComponentStep: the step is the component's view
 * model):
 *   roleAssignment   cmf-wizard-express-role-assignment-step, cmf-wizard-ha-role-assignment-step,
 *                    cmf-wizard-disable-ha-role-assignment-step: the hosts of each role type
 *                    (WizardRoleAssignmentData from GET url); Continue posts the new ones as
 *                    assignment=serviceType-roleType-hostId, refused when a role type's count
 *                    is out of its bounds or the server answers a message
 *   dbTestConn       cmf-wizard-common-db-test-conn-step: the databases the new roles need
 *   genericConfig    cmf-wizard-common-generic-config-step: the settings of GET url, each value
 *                    editable; Continue saves the changed ones through their apiUrl
 *   reviewForm       ReviewStep's form: the review table that POST url answers; Continue posts
 *                    the form to its url until it answers the success marker
 *   commandSteps     review, command and clean-up of the wizards of GenericAddRoleWizardController
 *   command          CommandDetailsStep (tmpl-command-wizard-content): a command's progress
 *   ajax             cmf-wizard-ajax-wizard-step: the HTML of an AjaxStepInfo's url
 *   hidden           a step that only runs its function
 *   text             a component that shows a title and texts (finish steps)
 * register(names, template) registers a wizard's own step components the same way.
 */
define("cloudera/cmf/wizard/WizardSteps", ["jquery", "knockout", "cloudera/cmf/wizard/WizardBase",
    "cloudera/common/Humanize"], function($, ko, WizardBase, Humanize) {
  var get = WizardBase.get;
  var post = WizardBase.post;
  var UNBOUNDED = 2147483647;

  function register(names, template) {
    $.each(names, function(i, name) {
      if (!ko.components.isRegistered(name)) {
        ko.components.register(name, {
          viewModel: { createViewModel: function(params) { return params; } },
          template: template
        });
      }
    });
  }

  function rejected(message) {
    return $.Deferred().reject(message).promise();
  }

  // The text of an HTML answer (an AlertList, an error page) without its scripts and buttons.
  function textOf($html) {
    $html.find("script, button").remove();
    return $.trim($html.text().replace(/\s+/g, " "));
  }

  // register(names, template): the components whose view model is their params (the step).
  var WizardSteps = { register: register };

  WizardSteps.hidden = function(run) {
    return { hidden: true, enter: run };
  };

  register(["cmf-wizard-express-role-assignment-step", "cmf-wizard-ha-role-assignment-step",
      "cmf-wizard-disable-ha-role-assignment-step"],
      '<h2 data-bind="text: title"></h2><p data-bind="html: description"></p>' +
      '<!-- ko foreach: roles --><div class="well">' +
      '<h3 data-bind="text: label"></h3><p class="muted" data-bind="text: bounds"></p>' +
      '<!-- ko foreach: hosts --><label class="checkbox">' +
      '<input type="checkbox" data-bind="checked: selected, enable: !existing">' +
      ' <span data-bind="text: hostName"></span> <small class="muted" data-bind="text: roles"></small>' +
      '</label><!-- /ko --></div><!-- /ko -->' +
      '<!-- ko if: choice --><div class="well"><label data-bind="text: choice.label"></label>' +
      '<select data-bind="options: choice.items, optionsText: \'displayName\', optionsValue: \'id\', ' +
      'value: choice.value"></select></div><!-- /ko -->' +
      '<p class="muted" data-bind="html: notes"></p>');

  // options: title, url, query (GET data), description, notes, checkCounts (default true), choice
  // (a select posted with the assignments: name, label, items [{id, displayName}], value).
  WizardSteps.roleAssignment = function(options) {
    var choice = options.choice;
    var step = {
      title: options.title,
      description: options.description || "",
      notes: options.notes || "",
      roles: ko.observableArray(),
      choice: choice ? $.extend({}, choice, { value: ko.observable(choice.value) }) : null
    };
    step.enter = function() {
      return get(options.url, options.query).done(function(data) {
        step.roles($.map(data.services || [], function(service) {
          return $.map(service.roleTypeAssignments, function(rta) {
            return {
              serviceType: service.serviceType,
              roleType: rta.roleType,
              minCount: rta.minCount,
              maxCount: rta.maxCount,
              label: i18n.t("ui.wizard.roleType", Humanize.roleType(rta.roleType),
                  service.serviceName || Humanize.serviceType(service.serviceType)),
              bounds: rta.maxCount >= UNBOUNDED ? i18n.t("ui.wizard.atLeast", rta.minCount) :
                  i18n.t("ui.wizard.between", rta.minCount, rta.maxCount),
              hosts: $.map(data.hosts || [], function(host) {
                var existing = $.inArray(host.hostId, rta.oldHostAssignments) >= 0;
                return {
                  id: host.id,
                  hostName: host.hostName,
                  existing: existing,
                  roles: $.map(host.depList.concat(host.ndpList, host.ignList), function(role) {
                    return Humanize.roleType(role.roleType);
                  }).join(", "),
                  selected: ko.observable(existing ||
                      $.inArray(host.hostId, rta.newHostAssignments) >= 0)
                };
              })
            };
          });
        }));
      });
    };
    step.leave = function() {
      var assignments = [];
      var problems = [];
      $.each(step.roles(), function(i, role) {
        var count = 0;
        $.each(role.hosts, function(j, host) {
          if (host.selected()) {
            count++;
            if (!host.existing) {
              assignments.push(role.serviceType + "-" + role.roleType + "-" + host.id);
            }
          }
        });
        if (options.checkCounts !== false && (count < role.minCount || count > role.maxCount)) {
          problems.push(role.label + ": " + role.bounds);
        }
      });
      if (problems.length) {
        return rejected(problems.join(" "));
      }
      var data = { assignment: assignments };
      if (step.choice) {
        data[choice.name] = step.choice.value();
      }
      return post(options.url, data);
    };
    return step;
  };

  register(["cmf-wizard-common-db-test-conn-step"],
      '<h2 data-bind="text: title"></h2>' +
      '<!-- ko foreach: entries --><div class="well form-horizontal">' +
      '<h3 data-bind="text: connInfo.qualifiedRoleType || connInfo.roleHostName"></h3>' +
      '<pre data-bind="text: JSON.stringify(connInfo, null, 1)"></pre></div><!-- /ko -->');

  // options: title, url (GET: WizardTestDatabaseData). Passed over when nothing needs a database.
  WizardSteps.dbTestConn = function(options) {
    var step = { title: options.title, entries: ko.observableArray(), loaded: false };
    step.skip = function() {
      return step.loaded && step.entries().length === 0;
    };
    step.check = WizardSteps.hidden(function() {
      return get(options.url).done(function(data) {
        step.loaded = true;
        step.entries(data && data.entries || []);
      });
    });
    return step;
  };

  register(["cmf-wizard-common-generic-config-step"],
      '<h2 data-bind="text: title"></h2>' +
      '<div class="alert" data-bind="visible: $data.warning, text: $data.warning"></div>' +
      '<p data-bind="visible: !properties().length, text: i18n.t(\'ui.wizard.noSettings\')"></p>' +
      '<table class="table" data-bind="visible: properties().length"><tbody data-bind="foreach: properties">' +
      '<tr><td><strong data-bind="text: displayName"></strong>' +
      '<div class="muted" data-bind="text: description"></div></td>' +
      '<td data-bind="foreach: values"><div><span data-bind="text: contextName"></span> ' +
      '<input type="text" class="input-xlarge" data-bind="value: value"></div></td></tr>' +
      '</tbody></table>');

  // options: title, url (GET: GenericConfigResponse), query (a function answering the GET data),
  // or responses (GenericConfigResponses given with the page) in place of url.
  WizardSteps.genericConfig = function(options) {
    var step = { title: options.title, properties: ko.observableArray() };
    step.enter = function() {
      step.properties([]);
      var load = options.url ? get(options.url, options.query && options.query()) :
          $.when({ paramSpecProperties: $.map(options.responses || [], function(response) {
            return response.paramSpecProperties;
          }) });
      return load.done(function(data) {
        step.properties($.map(data.paramSpecProperties || [], function(property) {
          return {
            displayName: property.displayName,
            description: property.description,
            values: $.map(property.paramSpecValues || [], function(value) {
              var current = value.currentValue !== null && value.currentValue !== undefined ?
                  value.currentValue : (value.defaultValue || "");
              return {
                contextName: value.contextName || "",
                apiUrl: value.apiUrl,
                name: property.templateName,
                original: current,
                value: ko.observable(current)
              };
            })
          };
        }));
      });
    };
    step.leave = function() {
      var saves = [];
      $.each(step.properties(), function(i, property) {
        $.each(property.values, function(j, value) {
          if (value.apiUrl && value.value() !== value.original) {
            saves.push($.ajax({
              url: value.apiUrl, type: "PUT", contentType: "application/json",
              data: JSON.stringify({ items: [{ name: value.name, value: value.value() }] })
            }).then(null, function(xhr) {
              return rejected(xhr.responseJSON && xhr.responseJSON.message || xhr.statusText);
            }));
          }
        });
      });
      return $.when.apply($, saves);
    };
    return step;
  };

  // The success marker of an update (ReviewAndAddServicesResult) and its created service ids, or
  // null when the answer is a review table or a list of errors.
  WizardSteps.createdServiceIds = function(html) {
    var $html = $("<div></div>").html(html);
    if (!$html.find(".accept-changes-table-update-success").length) {
      return null;
    }
    return $html.find(".created-service-id").map(function() {
      return $(this).attr("data-service-id");
    }).get();
  };

  // A hidden step that posts url (an update) and goes on when the answer is the success marker,
  // handing its service ids to done; else it fails with the answer's text.
  WizardSteps.update = function(url, done) {
    return WizardSteps.hidden(function() {
      return $.post(url).then(function(html) {
        var ids = WizardSteps.createdServiceIds(html);
        if (!ids) {
          return rejected(textOf($("<div></div>").html(html)));
        }
        if (done) {
          done(ids);
        }
      });
    });
  };

  // Adds to steps an ajax step for each AjaxStepInfo of the options' lists: kinds is
  // [[list name, step id prefix], ...], the step id being prefix + index + suffix; query: as for
  // WizardSteps.ajax.
  WizardSteps.addAjaxSteps = function(steps, options, kinds, suffix, query) {
    $.each(kinds, function(i, kind) {
      $.each(options[kind[0]] || [], function(j, info) {
        steps[kind[1] + j + (suffix || "")] = WizardSteps.ajax(info, query);
      });
    });
  };

  // ReviewStep (its form.cmfConfig is filled with the review table). options: title, reviewUrl
  // (POST: the table), updateUrl (POST of the form: the success marker; else a review table with
  // its errors, shown in the form, or a list of errors).
  WizardSteps.reviewForm = function(options) {
    var step = { title: options.title, isRunning: ko.observable(false) };
    var form = function() {
      return $("#" + step.id + " form.cmfConfig");
    };
    var load = function(url, data) {
      step.isRunning(true);
      return $.ajax({ url: url, type: "POST", data: data }).always(function() {
        step.isRunning(false);
      }).then(function(html) {
        if (WizardSteps.createdServiceIds(html)) {
          return true;
        }
        var $html = $("<div></div>").html(html);
        if (!$html.find("input, select, table").length) {
          return rejected(textOf($html));
        }
        form().html(html);
        return rejected(i18n.t("ui.wizard.reviewAgain"));
      }, function(xhr) {
        return rejected(xhr.statusText);
      });
    };
    step.check = WizardSteps.hidden(function() {
      var checked = $.Deferred();
      form().empty();
      load(options.reviewUrl, {}).done(checked.resolve).fail(function(message) {
        return form().children().length ? checked.resolve() : checked.reject(message);
      });
      return checked.promise();
    });
    step.leave = function() {
      return load(options.updateUrl, form().serialize());
    };
    return step;
  };

  // The steps of a wizard of GenericAddRoleWizardController after its choices (HAWizardOptions:
  // reviewUrl, updateUrl, commandUrl, cleanUpUrl): checkReview and review (a reviewForm),
  // command (runs the wizard's command), details (its progress) and cleanUp.
  WizardSteps.commandSteps = function(options) {
    var commandId = null;
    var review = WizardSteps.reviewForm({ title: i18n.t("ui.wizard.reviewChanges"),
        reviewUrl: options.reviewUrl, updateUrl: options.updateUrl });
    return {
      checkReview: review.check,
      review: review,
      command: WizardSteps.hidden(function() {
        return post(options.commandUrl).done(function(id) {
          commandId = id;
        });
      }),
      details: WizardSteps.command({ title: i18n.t("ui.wizard.commandDetails"),
          commandId: function() { return commandId; } }),
      cleanUp: WizardSteps.hidden(function() {
        return post(options.cleanUpUrl);
      })
    };
  };

  // A script template named by CommandDetailsStep; its data is the step.
  $('<script type="text/html" id="tmpl-command-wizard-content"></script>').text(
      '<h2 data-bind="text: title"></h2>' +
      '<p><strong data-bind="text: status"></strong></p>' +
      '<div data-bind="html: details"></div>').appendTo("head");
  register(["cmf-command-templates"], "<!-- -->");

  // options: title, commandId (a function). Continue is enabled once the command succeeded.
  WizardSteps.command = function(options) {
    var step = {
      title: options.title,
      status: ko.observable(""),
      details: ko.observable(""),
      enableContinue: ko.observable(false),
      noBack: true
    };
    step.enter = function(wizard) {
      var id = options.commandId();
      var deferred = $.Deferred();
      step.enableContinue(false);
      step.status(i18n.t("ui.wizard.commandRunning"));
      var poll = function() {
        $.getJSON("/cmf/command/" + id + "/progress.json").done(function(progress) {
          $.get("/cmf/command/" + id + "/detailsContent", { showAbortCommand: false })
              .done(function(html) {
                step.details(html);
              });
          if (progress.isRunning) {
            setTimeout(poll, 2000);
            return;
          }
          $.getJSON("/api/v19/commands/" + id).done(function(command) {
            step.status(command.resultMessage || "");
            if (command.success) {
              step.enableContinue(true);
              deferred.resolve();
            } else {
              deferred.reject(command.resultMessage);
            }
          });
        }).fail(function(xhr) {
          deferred.reject(xhr.statusText);
        });
      };
      poll();
      return deferred.promise();
    };
    return step;
  };

  register(["cmf-wizard-ajax-wizard-step"],
      '<h2 data-bind="text: title"></h2><div class="content" data-bind="html: content"></div>');

  // options: the AjaxStepInfo (title, url); query: a function answering the GET data of the url
  // (optional). The page modules of its HTML reach the step through WizardSteps.current
  // (enableContinue, and onContinue to do their work on Continue).
  WizardSteps.ajax = function(info, query) {
    var step = { title: info.title, content: ko.observable(""), enableContinue: ko.observable(false) };
    step.enter = function(wizard) {
      WizardSteps.current = step;
      step.wizard = wizard;
      step.onContinue = null;
      step.enableContinue(false);
      // (emptied first, so that the same content shown again runs its scripts again)
      step.content("");
      return $.get(info.url, query && query()).then(function(html) {
        step.content(html);
      }, function(xhr) {
        return rejected(xhr.statusText);
      });
    };
    step.leave = function(wizard) {
      return step.onContinue ? step.onContinue(wizard) : true;
    };
    return step;
  };

  register(["cmf-wizard-service-add-service-finish-step", "cmf-wizard-kts-finish-step"],
      '<h2 data-bind="text: title"></h2><p data-bind="html: detail"></p>' +
      '<p class="muted" data-bind="html: note"></p>');

  WizardSteps.text = function(title, detail, note) {
    return { title: title, detail: detail || "", note: note || "" };
  };

  return WizardSteps;
});
