/*
 * The dialog that copies a host template under a new name: POSTs srcTemplateName and
 * newTemplateName to options.cloneUrl.
 */
define("cloudera/cmf/page/CloneHostTemplatePopupViewModel",
    ["knockout", "wellerix/cmf/page/PopupViewModel"], function(ko, PopupViewModel) {
  var CloneHostTemplatePopupViewModel = PopupViewModel.extend(function(options) {
    PopupViewModel.call(this, options);
    this.newTemplateName = ko.observable(options.newTemplateName || "");
  });

  CloneHostTemplatePopupViewModel.prototype.onClone = function() {
    this.submit(this.options.cloneUrl, {
      srcTemplateName: this.options.srcTemplateName, newTemplateName: $.trim(this.newTemplateName())
    });
  };

  return CloneHostTemplatePopupViewModel;
});
