/*
 * A command's details (the command page, and the dialog of cloudera/cmf/commands/CommandDetailsModalPage):
 * the element of options.containerSelector (a selector or an element) holds what
 * options.fetchUrl (/cmf/command/{id}/detailsContent) answers, fetched anew every 2 seconds while
 * the command's progress.json answers that it runs, and at once when the child commands' filter
 * (all, failed only, active only) is chosen. It stops when the element has left the page.
 * CommandDetails.whenDone(id): a promise resolved when the command has ended (progress.json).
 */
define("wellerix/cmf/page/CommandDetails", ["jquery"], function($) {
  function CommandDetails(options) {
    var $container = $(options.containerSelector);
    var progressUrl = options.fetchUrl.replace(/detailsContent$/, "progress.json");
    var filter = {};
    var timer = null;

    // The state first, then the content: content fetched after a "not running" is the final one.
    function refresh() {
      clearTimeout(timer);
      if (!$.contains(document.documentElement, $container[0])) {
        return;
      }
      $.getJSON(progressUrl).done(function(progress) {
        $.get(options.fetchUrl, filter).done(function(html) {
          $container.html(html);
        });
        if (progress.isRunning) {
          timer = setTimeout(refresh, 2000);
        }
      });
    }

    $container.on("change", "input[name=showFilter]", function() {
      var value = $(this).val();
      filter = { showFailedOnly: value === "failedOnly", showActiveOnly: value === "activeOnly" };
      refresh();
    });
    refresh();
  }

  CommandDetails.whenDone = function(id) {
    var done = $.Deferred();
    (function poll() {
      $.getJSON("/cmf/command/" + id + "/progress.json").done(function(progress) {
        if (progress.isRunning) {
          setTimeout(poll, 2000);
        } else {
          done.resolve(id);
        }
      }).fail(function(xhr) {
        done.reject(xhr.statusText);
      });
    })();
    return done.promise();
  };

  return CommandDetails;
});
