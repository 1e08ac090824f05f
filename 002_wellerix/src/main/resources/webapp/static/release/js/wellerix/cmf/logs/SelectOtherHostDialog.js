/*
 * The log view's "other host" dialog (the server's form, parameters.id = selectOtherHostForm):
 * the host name field completes from parameters.autocompleteUrl (the hosts with a role of
 * parameters.roleId's type), and OK or Enter asks parameters.getHostPathUrl for the log view of
 * that host (parameters.path for the agent's log) and opens it; a name without such a role shows
 * the server's message under the field.
 */
define("wellerix/cmf/logs/SelectOtherHostDialog", ["jquery"], function($) {
  function SelectOtherHostDialog(parameters) {
    this.parameters = parameters;
  }

  SelectOtherHostDialog.prototype.render = function() {
    var p = this.parameters;
    var $form = $("#" + p.id);
    var $host = $form.find("[name='otherHostName']");
    $host.typeahead({
      source: function(prefix, process) {
        $.getJSON(p.autocompleteUrl, { roleId: p.roleId, prefix: prefix }, function(answer) {
          process(answer.data || []);
        });
      }
    });
    function open(e) {
      e.preventDefault();
      var data = { roleId: p.roleId, otherHostName: $host.val() };
      if (p.path) {
        data.path = p.path;
      }
      $.getJSON(p.getHostPathUrl, data, function(answer) {
        if (answer.message === "OK") {
          window.location = answer.data;
        } else {
          $form.find(".help-block").text(answer.message);
        }
      });
    }
    $form.on("submit", open);
    $form.closest(".modal").find("button.selectOtherHost").on("click", open);
  };

  return SelectOtherHostDialog;
});
