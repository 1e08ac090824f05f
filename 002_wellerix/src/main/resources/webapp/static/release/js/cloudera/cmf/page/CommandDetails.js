/*
 * The command details of the command dialog template (CommandDetailsDialog): the same module as
 * the command page's, wellerix/cmf/page/CommandDetails.
 */
define("cloudera/cmf/page/CommandDetails", ["wellerix/cmf/page/CommandDetails"], function(CommandDetails) {
  return CommandDetails;
});
