/*
 * Binds a configuration field with a unit (include/InputStringWithUnits) to its view model
 * (cloudera/form/InputWithUnit): initialize($container, viewModel).
 */
define("cloudera/cmf/page/ConfigInputWithUnit", ["jquery", "knockout"], function($, ko) {
  return {
    initialize: function($container, viewModel) {
      $container.each(function() {
        ko.applyBindings(viewModel, this);
      });
    }
  };
});
