/*
 * LoadJson(url, data): a GET of a page endpoint's JSON; the promise is resolved with the answer
 * (its obj when the endpoint wraps it so) and rejected with the message of the failure: the
 * JSON's message, or the exception that the server's error page reports.
 */
define("wellerix/cmf/common/LoadJson", ["jquery"], function($) {
  function LoadJson(url, data) {
    return $.ajax({ url: url, data: data, dataType: "json" }).then(function(answer) {
      return answer && answer.obj !== undefined ? answer.obj : answer;
    }, LoadJson.message);
  }
  // The message of a failed call (or of the server's error page in xhr.responseText).
  LoadJson.message = function(xhr) {
    var html = String(xhr.responseText || "").replace(/<script[\s\S]*?<\/script>/gi, "");
    var text = xhr.responseJSON ? xhr.responseJSON.message :
        $("<div></div>").html(html).find(".ExceptionReport p").first().text();
    return $.trim(text || "") || xhr.statusText;
  };
  // LoadJson.into($container, url, data): the HTML fragment that the endpoint answers shown in
  // $container, or the message of the error page it answers instead.
  LoadJson.into = function($container, url, data) {
    return $.ajax({ url: url, data: data, dataType: "html" }).done(function(html) {
      if (/<html[\s>]/i.test(html)) {
        $container.text(LoadJson.message({ responseText: html }));
      } else {
        $container.html(html);
      }
    }).fail(function(xhr) {
      $container.text(LoadJson.message(xhr));
    });
  };
  return LoadJson;
});
