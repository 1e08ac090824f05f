/*
 * The helpers that the pages' inline scripts call:
 *   getWindowLocation()   the page's address
 *   unparam(query)        the parameters of a query string ("a=1&b=2&b=3") as an object, a
 *                         repeated one as a list
 *   filterError(response) an endpoint's answer: a JsonResponse's data, its message (not "OK")
 *                         published as "showError"; any other answer (HTML) as it is
 *   reloadPage()          reloads the page
 *   throttle(fn, ms)      fn called at most once in ms, with the arguments of the last call
 */
define("cloudera/Util", ["jquery"], function($) {
  return {
    getWindowLocation: function() {
      return window.location.href;
    },
    unparam: function(query) {
      var result = {};
      $.each(String(query || "").replace(/^\?/, "").split("&"), function(i, pair) {
        if (!pair) {
          return;
        }
        var parts = pair.split("=");
        var name = decodeURIComponent(parts[0].replace(/\+/g, " "));
        var value = decodeURIComponent((parts[1] || "").replace(/\+/g, " "));
        if (result.hasOwnProperty(name)) {
          result[name] = [].concat(result[name], value);
        } else {
          result[name] = value;
        }
      });
      return result;
    },
    filterError: function(response) {
      if (!$.isPlainObject(response)) {
        return response;
      }
      if (response.message && response.message !== "OK") {
        $.publish("showError", [response.message]);
      }
      return response.data;
    },
    reloadPage: function() {
      window.location.reload();
    },
    throttle: function(fn, ms) {
      var timer = null, args;
      return function() {
        args = arguments;
        if (!timer) {
          timer = setTimeout(function() {
            timer = null;
            fn.apply(null, args);
          }, ms);
        }
      };
    }
  };
});
