/*
 * The dialog that deletes a host template: POSTs templateName to options.deleteUrl.
 */
define("cloudera/cmf/page/DeleteHostTemplatePopupViewModel",
    ["wellerix/cmf/page/PopupViewModel"], function(PopupViewModel) {
  var DeleteHostTemplatePopupViewModel = PopupViewModel.extend(function(options) {
    PopupViewModel.call(this, options);
  });

  DeleteHostTemplatePopupViewModel.prototype.deleteButtonClick = function() {
    this.submit(this.options.deleteUrl, { templateName: this.options.templateName });
  };

  return DeleteHostTemplatePopupViewModel;
});
