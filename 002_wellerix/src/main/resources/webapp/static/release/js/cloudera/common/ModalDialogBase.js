/*
 * The jQuery plug-in $(dialog).ModalDialogBase(options) that the templates call on their dialog
 * markup (div.modal with a .close button, a .dismissButton and a .modal-footer): a Bootstrap
 * modal. Options: defaultVisible (shown at once), backdrop, destroyOnClose (removed when
 * hidden), topLevelModal (moved to the body), focusFooterButton (the footer's primary button has
 * the focus when shown), primaryActionOnEnterKey (Enter clicks that button).
 */
define("cloudera/common/ModalDialogBase", ["jquery"], function($) {
  // Bootstrap 2 makes each shown modal take back the focus that leaves it: two dialogs at once
  // (an error shown over a dialog) then take it from each other without end.
  $.fn.modal.Constructor.prototype.enforceFocus = function() {};
  $.fn.ModalDialogBase = function(options) {
    options = $.extend({ defaultVisible: false, backdrop: true }, options);
    return this.each(function() {
      var $modal = $(this);
      var $primary = function() {
        return $modal.find(".modal-footer .btn-primary").first();
      };
      if (options.topLevelModal) {
        $modal.appendTo("body");
      }
      $modal.on("click", ".close, .dismissButton", function(e) {
        e.preventDefault();
        $modal.modal("hide");
      });
      $modal.on("shown", function() {
        if (options.focusFooterButton) {
          $primary().focus();
        }
      });
      $modal.on("hidden", function() {
        if (options.destroyOnClose) {
          $modal.remove();
        }
      });
      if (options.primaryActionOnEnterKey) {
        $modal.on("keydown", function(e) {
          if (e.which === 13 && !$(e.target).is("textarea")) {
            e.preventDefault();
            $primary().click();
          }
        });
      }
      $modal.modal({ backdrop: options.backdrop, show: !!options.defaultVisible });
    });
  };
  return $.fn.ModalDialogBase;
});
