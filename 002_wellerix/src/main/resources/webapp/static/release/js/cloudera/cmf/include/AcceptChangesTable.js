/*
 * The table of configuration changes that a wizard proposes (include/AcceptChangesTable), in
 * options.containerSelector: a group's "show members" link lists the hosts of that group
 * (options.groupToHosts: { groupName: [host, ...] }) in a dialog; the parameters' help icons
 * show their tooltips.
 */
define("cloudera/cmf/include/AcceptChangesTable", ["jquery", "wellerix/cmf/common/SimpleModal"],
    function($, SimpleModal) {
  function AcceptChangesTable(options) {
    var $container = $(options.containerSelector);
    $container.find(".showTooltip").tooltip();
    $container.on("click", ".showMembers", function(e) {
      e.preventDefault();
      var $link = $(this);
      var $list = $("<ul></ul>");
      $.each((options.groupToHosts || {})[$link.attr("data-name")] || [], function(i, host) {
        $("<li></li>").text(host).appendTo($list);
      });
      SimpleModal({ title: $link.attr("data-display-name"), body: $list });
    });
  }
  return AcceptChangesTable;
});
