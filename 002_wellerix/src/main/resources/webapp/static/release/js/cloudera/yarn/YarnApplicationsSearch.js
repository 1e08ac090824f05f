/*
 * The YARN applications page: the applications of options.serviceName that
 * options.executingQueriesUrl and options.completedQueriesUrl answer for the filter of the page's
 * search box (options.filterContainer, searched again by its Search button) over the last 30 minutes, as a table (id, name, user,
 * pool, state, start, end) in place of the page's result list, with the endpoints' errors; an
 * administrator (options.isAdmin "true") kills an executing one (options.killApplicationUrl).
 *
 * new YarnApplicationsSearch(options, work): the same search for other work
 * (ImpalaQueriesSearch): work.container (the result list's selector), work.columns,
 * work.cancelUrl, work.cancelParameter (sent with the member of the first column), work.cancelText.
 */
define("cloudera/yarn/YarnApplicationsSearch", ["jquery", "wellerix/cmf/common/SimpleTable"],
    function($, SimpleTable) {
  function date(value) {
    return value ? new Date(value).toLocaleString() : "";
  }

  function WorkSearch(options, work) {
    var $filter = $(options.filterContainer).find(".query-search-input");
    var $page = $('<div class="work-search"></div>').insertAfter($(work.container).hide());
    $(options.filterContainer).on("submit", "form", false).on("click", ".btn-primary", function(e) {
      e.preventDefault();
      search();
    });

    function cancel(item) {
      var data = { serviceName: options.serviceName };
      data[work.cancelParameter] = item[work.columns[0][1]];
      $.post(work.cancelUrl, data, null, "json").always(search);
    }

    function search() {
      var now = new Date().getTime();
      var data = { filters: $filter.val() || "", startTime: now - 30 * 60 * 1000, endTime: now,
        serviceName: options.serviceName, histogramAttributes: "" };
      $page.empty();
      $.each([[options.executingQueriesUrl, true], [options.completedQueriesUrl, false]], function(i, query) {
        var $part = $("<div></div>").appendTo($page);
        $.ajax({ url: query[0], dataType: "json", data: data }).done(function(answer) {
          $.each((answer.errors || []).concat(answer.warnings || []), function(j, message) {
            $('<div class="alert alert-error"></div>').text(message).appendTo($part);
          });
          var columns = work.columns.concat([
            [i18n.t("ui.work.start"), function(item) {
              return date(item.startTime);
            }],
            [i18n.t("ui.work.end"), function(item) {
              return date(item.endTime);
            }]
          ]);
          if (query[1] && options.isAdmin === "true") {
            columns.push(["", function(item) {
              return $('<button type="button" class="btn btn-mini btn-danger"></button>').text(work.cancelText)
                  .on("click", function() {
                    cancel(item);
                  });
            }]);
          }
          $part.append($("<h4></h4>").text(i18n.t(query[1] ? "ui.work.executing" : "ui.work.completed")));
          $part.append((answer.items || []).length ? SimpleTable(columns, answer.items) :
              $("<p></p>").text(i18n.t("ui.noResults")));
        });
      });
    }

    search();
  }

  function YarnApplicationsSearch(options, work) {
    this.options = options;
    this.work = work || {
      container: "#yarn-applications-list-container",
      columns: [[i18n.t("ui.work.id"), "id"], [i18n.t("ui.work.name"), "name"], [i18n.t("ui.work.user"), "user"],
        [i18n.t("ui.work.pool"), "pool"], [i18n.t("ui.work.state"), "state"]],
      cancelUrl: options.killApplicationUrl, cancelParameter: "applicationId", cancelText: i18n.t("ui.work.kill")
    };
  }

  YarnApplicationsSearch.prototype.applyBindings = function() {
    WorkSearch(this.options, this.work);
  };

  return YarnApplicationsSearch;
});
