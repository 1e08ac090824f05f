/*
 * The jQuery plug-in $(element).AutoOverFlow3(options): the element scrolls within the height
 * left to it, from its top to the bottom of the window (options.parentsUntil: of that ancestor),
 * kept when the window is resized.
 */
define("cloudera/layout/AutoOverFlow3", ["jquery"], function($) {
  $.fn.AutoOverFlow3 = function(options) {
    options = options || {};
    return this.each(function() {
      var $element = $(this).css("overflow", "auto");
      var fit = function() {
        var $parent = options.parentsUntil ? $element.closest(options.parentsUntil) : $();
        var bottom = $parent.length ? $parent.offset().top + $parent.innerHeight() :
            $(window).scrollTop() + $(window).height();
        $element.css("max-height", Math.max(bottom - $element.offset().top, 100) + "px");
      };
      $(window).on("resize", fit);
      fit();
    });
  };
  return $.fn.AutoOverFlow3;
});
