/*
 * The health tests of a role, service or host (ServiceHealthCheckTable: options.id, urlParams,
 * healthCheckTableAjaxURL): cloudera/cmf/page/HealthCheckTable in the element with options.id.
 */
define("cloudera/cmf/page/ServiceHealthCheckTable", ["jquery", "cloudera/cmf/page/HealthCheckTable"],
    function($, HealthCheckTable) {
  function ServiceHealthCheckTable(options) {
    return new HealthCheckTable($.extend({ container: "#" + options.id }, options));
  }

  return ServiceHealthCheckTable;
});
