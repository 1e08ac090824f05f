/*
 * A process's recent log entries (options.container): Expand shows the log tabs (the first one
 * active) and Collapse hides them; at the first Expand the tail of the role's log that
 * options.url answers (from the agent of the process's host) replaces "Loading" in the role log
 * tab, or the server's message when the host does not answer.
 */
define("cloudera/cmf/include/ProcessLogDisplay", ["jquery"], function($) {
  return function ProcessLogDisplay(options) {
    var $container = $(options.container), loaded = false;
    var toggle = function(expand) {
      $container.find(".LogTails, .collapseLogTails").toggleClass("hidden", !expand);
      $container.find(".expandLogTails").toggleClass("hidden", expand);
    };
    $container.on("click", ".expandLogTails", function(e) {
      e.preventDefault();
      toggle(true);
      if (!$container.find(".nav-tabs li.active").length) {
        $container.find(".nav-tabs a").first().tab("show");
      }
      if (loaded) {
        return;
      }
      loaded = true;
      var $pre = $container.find(".cmfRoleTail pre.message");
      $.ajax({ url: options.url, dataType: "text" }).done(function(text) {
        $pre.text(text);
      }).fail(function(xhr) {
        var title = /<title>([\s\S]*?)<\/title>/i.exec(xhr.responseText || "");
        $pre.text(title ? $.trim(title[1]) : xhr.statusText);
      });
    }).on("click", ".collapseLogTails", function(e) {
      e.preventDefault();
      toggle(false);
    });
  };
});
