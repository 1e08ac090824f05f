/*
 * Values that the steps of a page hand to each other, kept in the browser's session storage
 * (as JSON): getItem(key) (null when there is none), setItem(key, value), removeItem(key).
 */
define("cloudera/common/SessionStorage", [], function() {
  return {
    getItem: function(key) {
      var value = window.sessionStorage.getItem(key);
      return value === null ? null : JSON.parse(value);
    },
    setItem: function(key, value) {
      window.sessionStorage.setItem(key, JSON.stringify(value));
    },
    removeItem: function(key) {
      window.sessionStorage.removeItem(key);
    }
  };
});
