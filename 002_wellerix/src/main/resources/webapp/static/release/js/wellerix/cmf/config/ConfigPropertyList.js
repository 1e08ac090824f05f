/*
 * The editable list of configuration parameters: the knockout component 'cmf-config-property-list'
 * (params: properties, visible) that the configuration templates name, and its model.
 * entries(paramSpecProperties, showDescription) wraps the parameters of a metadata.json answer
 * (their descriptions shown while the observable showDescription holds): each value (one per
 * context, e.g. a role group) gets an observable value, edited() and the field it is edited in
 * (a check box, a choice of its valid options, a text area, a password or a text field).
 * changed(entries) answers the edited values; save(entries, message) PUTs them, per context, to
 * the API's config URL of that context (apiUrl) with the message.
 */
define("wellerix/cmf/config/ConfigPropertyList",
    ["jquery", "knockout", "wellerix/cmf/common/SimpleModal"], function($, ko, SimpleModal) {
  var AREAS = ["TEXTAREA", "ENVIRONMENT", "HADOOP_SAFETY_VALVE", "LOG_EVENT_WHITELIST",
      "METRIC_FILTER", "DUAL_THRESHOLD"];

  if (!ko.components.isRegistered("cmf-config-property-list")) {
    ko.components.register("cmf-config-property-list", {
      viewModel: function(params) {
        this.properties = params.properties;
        this.visible = params.visible;
      },
      template:
        '<div data-bind="visible: visible, foreach: properties">' +
        '<div class="control-group"><label class="control-label" data-bind="text: displayName, attr: { title: templateName }"></label>' +
        '<div class="controls"><!-- ko foreach: values --><div>' +
        '<div class="muted" data-bind="text: contextName"></div>' +
        '<!-- ko if: field === "checkbox" --><input type="checkbox" data-bind="checked: checked, disable: disabled"/><!-- /ko -->' +
        '<!-- ko if: field === "select" --><select data-bind="options: options, value: value, disable: disabled"></select><!-- /ko -->' +
        '<!-- ko if: field === "textarea" --><textarea class="input-xlarge" rows="3" data-bind="value: value, disable: disabled"></textarea><!-- /ko -->' +
        '<!-- ko if: field === "password" || field === "text" --><input class="input-xlarge" data-bind="attr: { type: field }, value: value, disable: disabled"/><!-- /ko -->' +
        '<i class="icon-pencil" data-bind="visible: edited"></i></div><!-- /ko -->' +
        '<p class="help-block" data-bind="html: description, visible: showDescription"></p></div></div></div>'
    });
  }

  var entry = function(property, showDescription) {
    return $.extend({}, property, {
      showDescription: showDescription,
      values: $.map(property.paramSpecValues || [], function(spec) {
        var original = spec.currentValue === null || spec.currentValue === undefined ? "" : String(spec.currentValue);
        var options = $.map(spec.validOptions || {}, function(label, option) {
          return option;
        });
        var value = ko.observable(original);
        return {
          contextName: spec.contextName, apiUrl: spec.apiUrl, name: property.templateName,
          disabled: !!spec.disabled, value: value, options: options,
          field: property.type === "CHECKBOX" ? "checkbox" : options.length ? "select" :
              property.type === "PASSWORD" ? "password" :
              $.inArray(property.type, AREAS) >= 0 ? "textarea" : "text",
          checked: ko.pureComputed({
            read: function() {
              return value() === "true";
            },
            write: function(checked) {
              value(String(checked));
            }
          }),
          edited: ko.pureComputed(function() {
            return value() !== original;
          })
        };
      })
    });
  };

  var ConfigPropertyList = {
    entries: function(paramSpecProperties, showDescription) {
      showDescription = showDescription || ko.observable(true);
      return $.map(paramSpecProperties || [], function(property) {
        return entry(property, showDescription);
      });
    },
    changed: function(entries) {
      var changed = [];
      $.each(entries, function(i, property) {
        $.each(property.values, function(j, value) {
          if (value.edited()) {
            changed.push(value);
          }
        });
      });
      return changed;
    },
    save: function(entries, message) {
      var byUrl = {};
      $.each(ConfigPropertyList.changed(entries), function(i, value) {
        (byUrl[value.apiUrl] = byUrl[value.apiUrl] || []).push({ name: value.name, value: value.value() });
      });
      return $.when.apply($, $.map(byUrl, function(items, url) {
        return SimpleModal.api("PUT", url + "?" + $.param({ message: message || "" }), { items: items });
      }));
    }
  };
  return ConfigPropertyList;
});
