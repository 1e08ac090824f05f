/*
 * The configuration issues above a configuration table (include/ValidationList): the link of a
 * state (options.states: ERROR, WARNING, ...) that counts the parameters' issues shows only the
 * tables' rows that hold an issue of that state (an element with the class of the link's block,
 * e.g. text-error); its "remove filter" link shows all rows again.
 */
define("cloudera/cmf/page/ValidationList", ["jquery"], function($) {
  function ValidationList(options) {
    $.each(options.states || [], function(i, state) {
      var $links = $(".filteredParamValidations." + state);
      var filter = function(on, $link) {
        var stateClass = $.trim(($link.closest("div").attr("class") || "").split(/\s+/)[0]);
        $("table tbody tr").each(function() {
          var $row = $(this);
          $row.toggle(!on || !stateClass || $row.find("." + stateClass).length > 0);
        });
        $(".filteredParamValidations.addFilter").toggleClass("hidden", on);
        $(".filteredParamValidations.removeFilter").addClass("hidden");
        $links.filter(".removeFilter").toggleClass("hidden", !on);
      };
      $links.filter(".addFilter").click(function(e) {
        e.preventDefault();
        filter(true, $(this));
      });
      $links.filter(".removeFilter").click(function(e) {
        e.preventDefault();
        filter(false, $(this));
      });
    });
  }
  return ValidationList;
});
