/*
 * The dialog that creates a host template of a cluster, or edits one (options.templateName): for
 * each of the cluster's services (API) the role types that options.supportedItems allows
 * ({ serviceType: [roleType, ...] }), each with a check box and the choice of its role groups
 * (those of the edited template marked). Its button POSTs newTemplateName, groupNames[] (the
 * chosen group of each marked role type), clusterId and oldTemplateName to options.url.
 */
define("cloudera/cmf/page/CreateHostTemplatePopupViewModel",
    ["jquery", "knockout", "wellerix/cmf/page/PopupViewModel", "wellerix/cmf/common/SimpleModal"],
    function($, ko, PopupViewModel, SimpleModal) {
  var CreateHostTemplatePopupViewModel = PopupViewModel.extend(function(options) {
    var self = this;
    PopupViewModel.call(self, options);
    self.templateName = ko.observable(options.templateName || "");
    self.templateDef = ko.observable(null);

    var cluster = "/clusters/" + encodeURIComponent(options.clusterName);
    var chosen = options.templateName ?
        SimpleModal.api("GET", cluster + "/hostTemplates/" + encodeURIComponent(options.templateName)) :
        $.Deferred().resolve([{}]).promise();
    $.when(SimpleModal.api("GET", cluster + "/services"), chosen).done(function(services, template) {
      // Each answer of $.when: [data, status, request].
      var marked = {};
      $.each(template[0].roleConfigGroupRefs || [], function(i, ref) {
        marked[ref.roleConfigGroupName] = true;
      });
      var requests = $.map(services[0].items || [], function(service) {
        return SimpleModal.api("GET", cluster + "/services/" + encodeURIComponent(service.name) +
            "/roleConfigGroups").then(function(groups) {
          return self.serviceDef(service, groups.items || [], marked, options.supportedItems || {});
        });
      });
      $.when.apply($, requests).done(function() {
        self.templateDef($.grep($.makeArray(arguments), function(def) {
          return def.roles.length > 0;
        }));
      }).fail(self.showError.bind(self));
    }).fail(self.showError.bind(self));
  });

  CreateHostTemplatePopupViewModel.prototype.serviceDef = function(service, groups, marked, supported) {
    var roles = $.map(supported[service.type] || [], function(roleType) {
      var typeGroups = $.grep(groups, function(group) {
        return group.roleType === roleType;
      });
      if (!typeGroups.length) {
        return null;
      }
      var markedGroup = $.grep(typeGroups, function(group) {
        return marked[group.name];
      })[0];
      return {
        roletype: roleType, groups: typeGroups, marked: ko.observable(!!markedGroup),
        selectedGroup: ko.observable(markedGroup || typeGroups[0])
      };
    });
    var expanded = ko.observable(false);
    return {
      service: service.displayName || service.name, serviceType: ko.observable(service.type),
      roles: roles, expanded: expanded,
      toggleExpand: function() {
        expanded(!expanded());
      },
      selectedSummary: ko.pureComputed(function() {
        return $.map(roles, function(role) {
          return role.marked() ? role.selectedGroup().displayName : null;
        });
      })
    };
  };

  CreateHostTemplatePopupViewModel.prototype.createButtonClick = function() {
    var groupNames = [];
    $.each(this.templateDef() || [], function(i, def) {
      $.each(def.roles, function(j, role) {
        if (role.marked()) {
          groupNames.push(role.selectedGroup().name);
        }
      });
    });
    this.submit(this.options.url, {
      newTemplateName: $.trim(this.templateName()), "groupNames[]": groupNames,
      clusterId: this.options.clusterId, oldTemplateName: this.options.templateName
    });
  };

  return CreateHostTemplatePopupViewModel;
});
