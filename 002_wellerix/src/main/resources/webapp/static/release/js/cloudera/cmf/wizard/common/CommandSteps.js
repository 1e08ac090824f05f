/*
 * Steps that start a command and follow it, for the wizards whose steps run commands:
 *   CommandSteps.api(path, body)   POST of a JSON body to /api/v19/ + path, answering the
 *                                  command it starts (failing with the API's message)
 *   CommandSteps.pair(title, start) {run, follow}: run is a hidden step that calls start() (a
 *                                  promise of a command, or of a command id) and keeps its id;
 *                                  follow is the command's progress step (WizardSteps.command)
 */
define("cloudera/cmf/wizard/common/CommandSteps", ["jquery", "cloudera/cmf/wizard/WizardSteps"],
    function($, WizardSteps) {
  var CommandSteps = {};

  CommandSteps.api = function(path, body) {
    return $.ajax({ url: "/api/v19/" + path, type: "POST", contentType: "application/json",
        dataType: "json", data: JSON.stringify(body || {}) }).then(null, function(xhr) {
          return $.Deferred().reject(xhr.responseJSON && xhr.responseJSON.message ||
              xhr.statusText).promise();
        });
  };

  CommandSteps.pair = function(title, start) {
    var id = null;
    return {
      run: WizardSteps.hidden(function() {
        return start().done(function(command) {
          id = command && command.id !== undefined ? command.id : command;
        });
      }),
      follow: WizardSteps.command({ title: title, commandId: function() { return id; } })
    };
  };

  return CommandSteps;
});
