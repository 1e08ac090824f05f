/*
 * A cluster's status pane: as the home page's (LandingPage), from the cluster's options.ajaxURL.
 */
define("cloudera/cmf/clusters/ClusterStatusPage", ["cloudera/cmf/homePage/LandingPage"],
    function(LandingPage) {
  return LandingPage;
});
