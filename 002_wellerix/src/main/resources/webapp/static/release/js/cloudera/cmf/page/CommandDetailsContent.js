/*
 * The child commands of a command's details (options.commandId): their title and table, hidden
 * in the markup, are shown open (the title's Toggler closes them). The filter is
 * wellerix/cmf/page/CommandDetails's.
 */
define("cloudera/cmf/page/CommandDetailsContent", ["jquery"], function($) {
  function CommandDetailsContent(options) {
    var selector = "[data-command-id='" + options.commandId + "']";
    $(".child-commands-title" + selector + ", .child-commands-content" + selector).show()
        .find(".icon-chevron-right").toggleClass("icon-chevron-right icon-chevron-down");
  }

  return CommandDetailsContent;
});
