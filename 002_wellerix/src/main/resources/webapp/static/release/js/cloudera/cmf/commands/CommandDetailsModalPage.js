/*
 * The dialog that an action opens on the command it started (parameters.cmdId): the command's
 * summary, progress, child commands and result as the server renders them
 * (/cmf/command/{id}/detailsContent), followed by wellerix/cmf/page/CommandDetails.
 */
define("cloudera/cmf/commands/CommandDetailsModalPage",
    ["jquery", "wellerix/cmf/common/SimpleModal", "wellerix/cmf/page/CommandDetails"],
    function($, SimpleModal, CommandDetails) {
  function CommandDetailsModalPage(parameters) {
    this.parameters = parameters;
  }

  CommandDetailsModalPage.prototype.render = function() {
    var modal = SimpleModal({ id: this.parameters.id, title: i18n.t("ui.commandDetails") });
    new CommandDetails({
      fetchUrl: "/cmf/command/" + this.parameters.cmdId + "/detailsContent", containerSelector: modal.$body
    });
  };

  return CommandDetailsModalPage;
});
