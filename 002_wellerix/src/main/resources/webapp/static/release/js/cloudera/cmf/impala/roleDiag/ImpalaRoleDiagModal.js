/*
 * An Impala role's diagnostic data collection: the arguments (parameters.jsonArgs, the server's
 * defaults: ticket number, comments, core dump, heap dump, minidumps and stacks with their
 * intervals, sending the data on) as a form, sent as jsonArgs to parameters.submitUrl, whose
 * answer is the command's id; its progress is shown.
 */
define("cloudera/cmf/impala/roleDiag/ImpalaRoleDiagModal", ["jquery", "wellerix/cmf/common/SimpleModal"],
    function($, SimpleModal) {
  function ImpalaRoleDiagModal(parameters) {
    this.parameters = parameters;
  }

  ImpalaRoleDiagModal.prototype.render = function() {
    var p = this.parameters;
    var $form = SimpleModal.form(JSON.parse(p.jsonArgs), "ui.impalaRoleDiag.");
    SimpleModal.confirm({
      id: p.id, title: i18n.t("ui.impalaRoleDiag"), body: $form,
      ok: function() {
        return SimpleModal.post(p.submitUrl, { jsonArgs: JSON.stringify($form.read()) });
      },
      done: SimpleModal.command
    });
  };

  return ImpalaRoleDiagModal;
});
