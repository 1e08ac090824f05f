/*
 * The debug setting of how the pages' scripts are served: non-minified
 * (parameters.isNonMinified) or not, sent to /cmf/jsConfig/update; the page reloads.
 */
define("cloudera/cmf/debug/JsConfigModal", ["jquery", "wellerix/cmf/common/SimpleModal"],
    function($, SimpleModal) {
  function JsConfigModal(parameters) {
    this.parameters = parameters;
  }

  JsConfigModal.prototype.render = function() {
    var $form = SimpleModal.form({ isNonMinified: !!this.parameters.isNonMinified }, "ui.jsConfig.");
    SimpleModal.confirm({
      id: this.parameters.id, title: i18n.t("ui.jsConfig"), body: $form,
      ok: function() {
        return SimpleModal.post("/cmf/jsConfig/update", { value: $form.read().isNonMinified });
      }
    });
  };

  return JsConfigModal;
});
