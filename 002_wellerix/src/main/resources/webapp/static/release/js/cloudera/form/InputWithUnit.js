/*
 * The view model of a number field with a unit choice (include/InputStringWithUnits): options.value
 * is the value in the first unit of options.scaleOptions ([{ label, scale }], scales relative to
 * it). It is shown in the largest unit that holds it exactly; newValue is numValue times the
 * chosen scale (the hidden field the form sends), shown as humanizedValue when not in the first unit.
 */
define("cloudera/form/InputWithUnit", ["jquery", "knockout"], function($, ko) {
  function InputWithUnit(options) {
    var self = this;
    self.options = options.scaleOptions || [];
    var value = options.value === "" || options.value === null ? NaN : Number(options.value);
    var initial = self.options[0] || { scale: 1 };
    ko.utils.arrayForEach(self.options, function(option) {
      if (!isNaN(value) && value !== 0 && value % option.scale === 0 && option.scale > initial.scale) {
        initial = option;
      }
    });
    self.scale = ko.observable(initial.scale);
    self.numValue = ko.observable(isNaN(value) ? options.value : String(value / initial.scale));
    self.newValue = ko.pureComputed(function() {
      var number = Number(self.numValue());
      return $.trim(self.numValue()) === "" || isNaN(number) ? self.numValue() :
          String(number * self.scale());
    });
    self.isHumanizedValueVisible = ko.pureComputed(function() {
      return self.options.length > 0 && self.scale() !== self.options[0].scale &&
          self.newValue() !== self.numValue();
    });
    self.humanizedValue = ko.pureComputed(function() {
      return self.isHumanizedValueVisible() ? "= " + self.newValue() + " " + self.options[0].label : "";
    });
  }
  return InputWithUnit;
});
