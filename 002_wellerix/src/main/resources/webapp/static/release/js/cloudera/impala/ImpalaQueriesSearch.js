/*
 * The Impala queries page: the queries of options.serviceName as YarnApplicationsSearch shows
 * YARN applications (id, statement, type, user, state, start, end); an administrator cancels an
 * executing one (options.cancelQueryUrl).
 */
define("cloudera/impala/ImpalaQueriesSearch", ["cloudera/yarn/YarnApplicationsSearch"],
    function(YarnApplicationsSearch) {
  return function ImpalaQueriesSearch(options) {
    return new YarnApplicationsSearch(options, {
      container: "#impala-queries-list-container",
      columns: [[i18n.t("ui.work.id"), "queryId"], [i18n.t("ui.work.statement"), "statement"],
        [i18n.t("ui.work.type"), "queryType"], [i18n.t("ui.work.user"), "user"],
        [i18n.t("ui.work.state"), "queryState"]],
      cancelUrl: options.cancelQueryUrl, cancelParameter: "queryId", cancelText: i18n.t("ui.work.cancel")
    });
  };
});
