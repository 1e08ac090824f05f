/*
 * Numbers as the pages show them: Humanize.bytes(n) (B, KiB, MiB, GiB, TiB, PiB, one decimal),
 * Humanize.percent(n) (one decimal and "%"); an absent number answers "-".
 * Names as the server's translations (ResourcesController) give them, each set fetched once:
 * Humanize.roleType("DATANODE") "DataNode", Humanize.serviceType("ZOOKEEPER") "ZooKeeper",
 * Humanize.scmHealth("GOOD") "Good" (the health the server computes for a host or role); a value
 * without a translation answers itself.
 */
define("cloudera/common/Humanize", ["jquery"], function($) {
  var UNITS = ["B", "KiB", "MiB", "GiB", "TiB", "PiB"];
  var translations = {};

  function absent(n) {
    return n === null || n === undefined || isNaN(n);
  }

  function translate(name, key, value) {
    if (!translations[name]) {
      translations[name] = {};
      $.ajax({ url: "/cmf/resources/" + name + ".json", dataType: "json", async: false })
          .done(function(data) {
            translations[name] = $.isPlainObject(data) ? data : {};
          });
    }
    return translations[name].hasOwnProperty(key) ? translations[name][key] : value;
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
    },
    roleType: function(type) {
      return translate("roleTypeTranslations", type, type);
    },
    serviceType: function(type) {
      return translate("serviceTypeTranslations", type, type);
    },
    scmHealth: function(health) {
      return translate("healthTranslations", "health.scm." + String(health).toLowerCase(), health);
    }
  };
});
