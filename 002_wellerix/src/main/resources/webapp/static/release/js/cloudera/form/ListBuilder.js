/*
 * The view model of an editable list of texts (include/ListBuilder with the row template
 * ListBuilderTemplate): options.values, options.container. Each row has its value, removeSelf
 * (while there are others) and insertBelow (an empty row after it); getValues() answers the texts.
 */
define("cloudera/form/ListBuilder", ["jquery", "knockout"], function($, ko) {
  function ListBuilder(options) {
    var self = this;
    self.options = options;
    self.values = ko.observableArray([]);
    var row = function(value) {
      var item = { value: ko.observable(value) };
      item.hasSiblings = function() {
        return self.values().length > 1;
      };
      item.removeSelf = function() {
        self.values.remove(item);
      };
      item.insertBelow = function() {
        self.values.splice(self.values.indexOf(item) + 1, 0, row(""));
      };
      return item;
    };
    var values = options.values && options.values.length ? options.values : [""];
    self.values($.map(values, function(value) {
      return row(value);
    }));
    self.getValues = function() {
      return $.map(self.values(), function(item) {
        return item.value();
      });
    };
  }

  ListBuilder.prototype.applyBindings = function() {
    ko.applyBindings(this, $(this.options.container)[0]);
  };

  return ListBuilder;
});
