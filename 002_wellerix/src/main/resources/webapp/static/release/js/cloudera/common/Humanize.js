/*
 * Numbers as the pages show them: Humanize.bytes(n) (B, KiB, MiB, GiB, TiB, PiB, one decimal),
 * Humanize.percent(n) (one decimal and "%"); an absent number answers "-".
 */
define("cloudera/common/Humanize", [], function() {
  var UNITS = ["B", "KiB", "MiB", "GiB", "TiB", "PiB"];

  function absent(n) {
    return n === null || n === undefined || isNaN(n);
  }

  return {
    bytes: function(n) {
      if (absent(n)) {
        return "-";
      }
      var i = 0;
      while (Math.abs(n) >= 1024 && i < UNITS.length - 1) {
        n /= 1024;
        i++;
      }
      return (i ? n.toFixed(1) : String(n)) + " " + UNITS[i];
    },
    percent: function(n) {
      return absent(n) ? "-" : n.toFixed(1) + "%";
    }
  };
});
