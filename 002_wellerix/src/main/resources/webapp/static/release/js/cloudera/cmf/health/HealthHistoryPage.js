/*
 * A role's health history on its status page: the health events of the role parameters.roleName
 * of the last day (parameters.eventSearchUrl, newest first), or the errors that the query answers,
 * as a table in the element with parameters.id.
 */
define("cloudera/cmf/health/HealthHistoryPage", ["jquery", "wellerix/cmf/common/SimpleTable"],
    function($, SimpleTable) {
  function HealthHistoryPage(parameters) {
    this.parameters = parameters;
  }

  HealthHistoryPage.prototype.render = function() {
    var p = this.parameters;
    var $page = $("#" + p.id).empty();
    var end = new Date().getTime();
    var filters = [
      { propertyName: "CATEGORY", compareType: "EQ", values: ["HEALTH_CHECK"] },
      { propertyName: "ROLE", compareType: "EQ", values: [p.roleName] }
    ];
    $("<h3></h3>").text("Health History: " + p.roleDisplayName).appendTo($page);
    $.getJSON(p.eventSearchUrl, { filters: JSON.stringify(filters), startTime: end - 24 * 3600 * 1000,
        endTime: end }, function(answer) {
      $.each(answer.errors || [], function(i, error) {
        $page.append($('<div class="alert alert-error"></div>').text(error));
      });
      $page.append(SimpleTable([
        ["Time", function(event) {
          return new Date(event.timestamp).toLocaleString();
        }],
        ["Event", "content"]
      ], answer.events));
    });
  };

  return HealthHistoryPage;
});
