/*
 * A service's status region: from options.url (aggregatedStatus.json, with options.urlParams)
 * the service's hosts and each role type with its count and the count of each of their states
 * (the display status in words: GOOD_HEALTH reads "Good health"), as a table in options.container.
 */
define("cloudera/cmf/page/ServiceStatusHealthRegion", ["jquery", "wellerix/chart/TimeControlledContent"],
    function($, TimeControlledContent) {
  function row(label, states) {
    var $cells = $("<td></td>");
    $.each(states || {}, function(state, count) {
      var words = state.charAt(0) + state.slice(1).toLowerCase().replace(/_/g, " ");
      $cells.append($('<span class="label"></span>').text(words + ": " + count)).append(" ");
    });
    return $("<tr></tr>").append($("<th></th>").text(label)).append($cells);
  }

  function ServiceStatusHealthRegion(options) {
    this.options = options;
  }

  ServiceStatusHealthRegion.prototype.applyBindings = function() {
    var o = this.options;
    var content = new TimeControlledContent({ url: o.url, urlParams: o.urlParams });
    content.request.done(function(response) {
      var data = response.data || {};
      var $table = $('<table class="table table-condensed"></table>');
      var hosts = data.serviceHostsHealthReport;
      if (hosts) {
        $table.append(row(hosts.hostsLabelWithCount, hosts.hostsDisplayStatus));
      }
      $.each(data.roleTypeHealthReports || [], function(i, report) {
        $table.append(row(report.count + " " + report.roleTypeLabel, report.rolesDisplayStatus));
      });
      $(o.container).empty().append($table);
    });
  };

  return ServiceStatusHealthRegion;
});
