/*
 * The rules of a search filter (include/RulesBuilderTemplate, bound to the knockout template
 * "template-rules-builder", which this module adds to the page): options.ruleChoices
 * ([{ name, units, type, label }]) and options.rules ([{ name, compareType, value }]). Each rule
 * is an attribute, a comparison and a value; addRule() adds one, a rule's remove() drops it;
 * getRules() answers them as { name, compareType, value }.
 */
define("cloudera/form/RulesBuilder", ["jquery", "knockout"], function($, ko) {
  if (!$("#template-rules-builder").length) {
    $('<script type="text/html" id="template-rules-builder"></script>').text(
        '<ul class="unstyled" data-bind="foreach: rules"><li class="form-inline">' +
        '<select data-bind="options: $parent.ruleChoices, optionsText: \'label\', optionsValue: \'name\', value: name"></select> ' +
        '<select class="input-mini" data-bind="options: $parent.compareTypes, value: compareType"></select> ' +
        '<input type="text" class="input-medium" data-bind="value: value"/> ' +
        '<a href="#" data-bind="click: remove"><i class="icon-minus"></i></a></li></ul>' +
        '<a href="#" data-bind="click: addRule"><i class="icon-plus"></i></a>').appendTo("body");
  }

  function RulesBuilder(options) {
    var self = this;
    self.ruleChoices = options.ruleChoices || [];
    self.compareTypes = ["=", "!=", "<", "<=", ">", ">="];
    self.rules = ko.observableArray([]);
    self.addRule = function(rule) {
      rule = rule && rule.name ? rule : {};
      var item = {
        name: ko.observable(rule.name || (self.ruleChoices[0] || {}).name),
        compareType: ko.observable(rule.compareType || "="),
        value: ko.observable(rule.value === undefined ? "" : rule.value)
      };
      item.remove = function() {
        self.rules.remove(item);
      };
      self.rules.push(item);
    };
    $.each(options.rules || [], function(i, rule) {
      self.addRule(rule);
    });
    self.getRules = function() {
      return $.map(self.rules(), function(rule) {
        return { name: rule.name(), compareType: rule.compareType(), value: rule.value() };
      });
    };
  }
  return RulesBuilder;
});
