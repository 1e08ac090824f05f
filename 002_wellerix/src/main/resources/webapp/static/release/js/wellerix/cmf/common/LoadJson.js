/*
 * LoadJson(url, data): a GET of a page endpoint's JSON; the promise is resolved with the answer
 * (its obj when the endpoint wraps it so) and rejected with the message of the failure: the
 * JSON's message, or the exception that the server's error page reports.
 */
define("wellerix/cmf/common/LoadJson", ["jquery"], function($) {
  return function LoadJson(url, data) {
    return $.ajax({ url: url, data: data, dataType: "json" }).then(function(answer) {
      return answer && answer.obj !== undefined ? answer.obj : answer;
    }, function(xhr) {
      var html = String(xhr.responseText || "").replace(/<script[\s\S]*?<\/script>/gi, "");
      var text = xhr.responseJSON ? xhr.responseJSON.message :
          $("<div></div>").html(html).find(".ExceptionReport p").first().text();
      return $.trim(text || "") || xhr.statusText;
    });
  };
});
