/*
 * The jQuery plug-in $(labels).labelOver(cssClass): each label (with its for=) is shown over its
 * field, with cssClass, while the field is empty and has no focus; a click on it focuses the field.
 */
define("cloudera/form/LabelOver", ["jquery"], function($) {
  $.fn.labelOver = function(cssClass) {
    return this.each(function() {
      var $label = $(this).addClass(cssClass);
      var $input = $("#" + $label.attr("for"));
      var update = function(focused) {
        $label.toggle(!focused && !$input.val());
      };
      $label.click(function() {
        $input.focus();
      });
      $input.on("focus", function() {
        update(true);
      }).on("blur change", function() {
        update(false);
      });
      update(false);
    });
  };
  return $.fn.labelOver;
});
