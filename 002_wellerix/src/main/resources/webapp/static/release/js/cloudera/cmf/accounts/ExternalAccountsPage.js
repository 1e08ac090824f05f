/*
 * The external accounts page (/cmf/accounts?category=...): the account categories of the API as
 * tabs (parameters.category active) and, for each account type of the category, its accounts
 * (/api/v19/externalAccounts/type/{type}) with what uses them (the clusters' object stores and the
 * Navigator Metadata Servers of /cmf/accounts/{name}/connectivityInfo.json), and a button that adds
 * an account of that type (name, display name and the type's account settings).
 */
define("cloudera/cmf/accounts/ExternalAccountsPage", ["jquery", "wellerix/cmf/common/SimpleTable",
    "wellerix/cmf/common/SimpleModal"], function($, SimpleTable, SimpleModal) {
  var API = "/externalAccounts";

  function usedBy(account, $cell) {
    $.getJSON("/cmf/accounts/" + encodeURIComponent(account.name) + "/connectivityInfo.json",
        function(entries) {
          $cell.text($.map(entries, function(entry) {
            if (entry.type === "navigator") {
              return entry.extractionConnected || entry.telemetryConnected ? entry.roleDisplayName : null;
            }
            return entry.connected ? entry.clusterDisplayName + " (" + entry.objectStoreDisplayName + ")" : null;
          }).join(", ") || i18n.t("ui.externalAccounts.unused"));
        });
  }

  function addAccount(type) {
    var $form = $('<form class="form-horizontal"></form>');
    var field = function(label, name, password) {
      $('<div class="control-group"><label class="control-label"></label><div class="controls"></div></div>')
          .find("label").text(label).end().find(".controls")
          .append($("<input>").attr({ type: password ? "password" : "text", name: name })).end()
          .appendTo($form);
    };
    field(i18n.t("ui.externalAccounts.name"), "name");
    field(i18n.t("ui.externalAccounts.displayName"), "displayName");
    var configs = (type.allowedAccountConfigs || {}).items || [];
    $.each(configs, function(i, config) {
      field(config.displayName || config.name, config.name, config.sensitive);
    });
    SimpleModal.confirm({
      title: i18n.t("ui.externalAccounts.add", type.displayName), body: $form,
      okText: i18n.t("ui.externalAccounts.addButton"),
      ok: function() {
        var value = function(name) {
          return $form.find("[name='" + name + "']").val();
        };
        var items = $.map(configs, function(config) {
          return value(config.name) ? { name: config.name, value: value(config.name) } : null;
        });
        return SimpleModal.api("POST", API + "/account", {
          name: value("name"), displayName: value("displayName") || value("name"),
          typeName: type.name, accountConfigs: { items: items }
        });
      }
    });
  }

  function ExternalAccountsPage(parameters) {
    this.parameters = parameters;
  }

  ExternalAccountsPage.prototype.render = function() {
    var category = this.parameters.category;
    var $page = $("#" + this.parameters.id);
    var $tabs = $('<ul class="nav nav-tabs"></ul>').appendTo($page);
    SimpleModal.api("GET", API + "/supportedCategories").done(function(list) {
      $.each(list.items || [], function(i, item) {
        $("<li></li>").toggleClass("active", item.name === category).append(
            $("<a></a>").attr("href", "/cmf/accounts?category=" + item.name).text(item.displayName))
            .appendTo($tabs);
      });
    });
    SimpleModal.api("GET", API + "/supportedTypes/" + category).done(function(list) {
      $.each(list.items || [], function(i, type) {
        var $section = $("<div></div>").appendTo($page);
        $("<h4></h4>").text(type.displayName).appendTo($section);
        $('<p class="muted"></p>').text(type.description || "").appendTo($section);
        $('<button type="button" class="btn btn-primary"></button>')
            .text(i18n.t("ui.externalAccounts.add", type.displayName)).appendTo($section)
            .click(function() {
              addAccount(type);
            });
        SimpleModal.api("GET", API + "/type/" + type.name).done(function(accounts) {
          $section.append(SimpleTable([
            [i18n.t("ui.externalAccounts.name"), "name"],
            [i18n.t("ui.externalAccounts.displayName"), "displayName"],
            [i18n.t("ui.externalAccounts.usedBy"), function(account) {
              var $cell = $("<span></span>");
              usedBy(account, $cell);
              return $cell;
            }]
          ], accounts.items));
        });
      });
    }).fail(function(message) {
      $('<div class="alert alert-error"></div>').text(message).appendTo($page);
    });
  };

  return ExternalAccountsPage;
});
