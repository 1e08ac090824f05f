/*
 * The jQuery plug-in $(element).AutoOverFlow2(): the element scrolls within the height the window
 * leaves it (cloudera/layout/AutoOverFlow3 without an ancestor).
 */
define("cloudera/layout/AutoOverFlow2", ["jquery", "cloudera/layout/AutoOverFlow3"], function($) {
  $.fn.AutoOverFlow2 = function() {
    return this.AutoOverFlow3();
  };
  return $.fn.AutoOverFlow2;
});
