/*
 * The debug page of how the pages' scripts are served (/cmf/jsConfig): non-minified
 * (parameters.isNonMinified) or not, saved to /cmf/jsConfig/update, as JsConfigModal does in a
 * dialog; the page reloads.
 */
define("cloudera/cmf/debug/JsConfigPage", ["jquery", "wellerix/cmf/common/SimpleModal"],
    function($, SimpleModal) {
  function JsConfigPage(parameters) {
    this.parameters = parameters;
  }

  JsConfigPage.prototype.render = function() {
    var $page = $("#" + this.parameters.id);
    $("<h2></h2>").text(i18n.t("ui.jsConfig")).appendTo($page);
    var $form = SimpleModal.form({ isNonMinified: !!this.parameters.isNonMinified }, "ui.jsConfig.")
        .appendTo($page);
    var $error = $('<div class="alert alert-error hide"></div>').appendTo($page);
    $('<button type="button" class="btn btn-primary"></button>').text(i18n.t("ui.save")).appendTo($page)
        .click(function() {
          SimpleModal.post("/cmf/jsConfig/update", { value: $form.read().isNonMinified })
              .done(SimpleModal.reload).fail(function(message) {
                $error.text(message).show();
              });
        });
  };

  return JsConfigPage;
});
