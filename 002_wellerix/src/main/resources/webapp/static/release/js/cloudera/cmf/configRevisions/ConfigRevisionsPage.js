/*
 * The configuration history table (the server's div.ConfigRevisions): the revisions of
 * parameters.dataUrl until now, one row each -- when, by whom, the context when parameters.showContext, the message and a
 * link that opens the revision's details (its url) as a dialog.
 */
define("cloudera/cmf/configRevisions/ConfigRevisionsPage", ["jquery"], function($) {
  function ConfigRevisionsPage(parameters) {
    this.parameters = parameters;
  }

  ConfigRevisionsPage.prototype.render = function() {
    var p = this.parameters;
    var $tbody = $(".ConfigRevisions .ConfigRevisionsTable tbody");
    $.getJSON(p.dataUrl, { startTime: 0, endTime: new Date().getTime() }, function(revisions) {
      $tbody.empty();
      $.each(revisions, function(i, revision) {
        var $tr = $("<tr></tr>").appendTo($tbody);
        $tr.append($("<td></td>").text(new Date(revision.timestamp).toLocaleString()),
            $("<td></td>").text(revision.actingUsername));
        if (p.showContext) {
          $tr.append($("<td></td>").text(revision.service ? revision.service.displayName : ""));
        }
        $tr.append($("<td></td>").text(revision.message), $("<td></td>").append(
            $('<a class="AjaxLink">Details</a>').attr("href", revision.url)));
      });
      if (!revisions.length) {
        $tbody.append($('<tr><td colspan="5">No configuration changes.</td></tr>'));
      }
    });
  };

  return ConfigRevisionsPage;
});
