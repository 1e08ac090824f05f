/*
 * The current user's settings kept by the server (UserSettingsController, /cmf/userSettings/...):
 * get(key, done), put(key, value, done), remove(key, done), clear(done); done gets the
 * JsonResponse's data, errors show through showError.
 */
define("cloudera/common/UserSettings", ["jquery"], function($) {
  var call = function(action, data, done) {
    $.post("/cmf/userSettings/" + action, data || {}, function(answer) {
      if (answer && answer.message === "OK") {
        (done || $.noop)(answer.data);
      } else {
        $.publish("showError", [answer ? answer.message : action]);
      }
    }, "json");
  };
  return {
    get: function(key, done) {
      call("get", { key: key }, done);
    },
    put: function(key, value, done) {
      call("put", { key: key, value: value }, done);
    },
    remove: function(key, done) {
      call("remove", { key: key }, done);
    },
    clear: function(done) {
      call("clear", {}, done);
    }
  };
});
