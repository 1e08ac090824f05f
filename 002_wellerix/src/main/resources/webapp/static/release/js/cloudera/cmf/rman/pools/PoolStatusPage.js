/*
 * One resource pool's status page: its name over the charts of the pool's view (the charts come
 * from the chart modules).
 */
define("cloudera/cmf/rman/pools/PoolStatusPage", ["jquery", "knockout"], function($, ko) {
  function PoolStatusPage(options) {
    this.options = options;
  }

  PoolStatusPage.prototype.applyBindings = function() {
    ko.applyBindings(this, $(this.options.container)[0]);
  };

  return PoolStatusPage;
});
