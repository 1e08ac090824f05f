/*
 * The configuration pages (a service's, a role's, the settings): from options.metadataJsonUrl
 * the configuration errors and warnings that belong to no parameter, and each parameter with its
 * current values (per context) and description, as a read-only table in options.container.
 */
define("cloudera/cmf/include/GenericConfigAndFilters", ["jquery", "wellerix/cmf/common/SimpleTable"],
    function($, SimpleTable) {
  function GenericConfigAndFilters(options) {
    $.getJSON(options.metadataJsonUrl, function(metadata) {
      var $container = $(options.container).empty();
      $.each([["nonParamErrors", "alert-error"], ["nonParamWarnings", ""]], function(i, kind) {
        $.each(metadata[kind[0]] || [], function(j, issue) {
          $('<div class="alert"></div>').addClass(kind[1])
              .text(issue.groupingDisplayName + ": " + issue.message).appendTo($container);
        });
      });
      $container.append(SimpleTable([
        ["Name", "displayName"],
        ["Value", function(property) {
          return $.map(property.paramSpecValues || [], function(value) {
            return (value.contextName ? value.contextName + ": " : "") + (value.currentValue || "");
          }).join("; ");
        }],
        ["Description", "description"]
      ], metadata.paramSpecProperties));
    });
  }
  return GenericConfigAndFilters;
});
