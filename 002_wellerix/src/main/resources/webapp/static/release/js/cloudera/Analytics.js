/*
 * The usage data of the pages (the express wizard's welcome page calls trackEvent): nothing is
 * sent from here, so the call does nothing.
 */
define("cloudera/Analytics", [], function() {
  return {
    trackEvent: function() {}
  };
});
