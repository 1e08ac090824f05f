/*
 * Stand-in for every page module that the templates name and the tree does not hold (charts,
 * time controls, the client side of wizards, the Knockout pages): CommonModules.js loads this
 * file in place of each of them. It lets the inline scripts run without error and changes
 * nothing on the page, which keeps the content the server rendered. Its value takes any use:
 * called, constructed (new X(options)), any member read or called, it answers itself (as a
 * string: ""); the last part of the module's name is also a jQuery plug-in that does nothing.
 */
define(["module", "jquery"], function(module, $) {
  var standIn = new Proxy(function() {}, {
    get: function(target, key) {
      if (key === Symbol.toPrimitive) {
        return function() {
          return "";
        };
      }
      return key === "then" ? undefined : standIn;
    },
    apply: function() {
      return standIn;
    },
    construct: function() {
      return standIn;
    }
  });
  var plugin = module.id.split("/").pop();
  if (!$.fn[plugin]) {
    $.fn[plugin] = function() {
      return this;
    };
  }
  return standIn;
});
