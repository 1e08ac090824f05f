/*
 * The parcel repository settings of the server (/cm/config through the API), each labelled with
 * its display name: the local repository path, how often the remote repositories are checked,
 * and the remote repository URLs (one a line). An administrator (parameters.hasAdminAuthority)
 * saves those changed (a default value as none set); the page reloads.
 */
define("cloudera/cmf/parcelRepo/ParcelRepoModal", ["jquery", "wellerix/cmf/common/SimpleModal"],
    function($, SimpleModal) {
  var SETTINGS = ["PARCEL_REPO_PATH", "PARCEL_UPDATE_FREQUENCY_MINUTES", "REMOTE_PARCEL_REPO_URLS"];

  function ParcelRepoModal(parameters) {
    this.parameters = parameters;
  }

  ParcelRepoModal.prototype.render = function() {
    var p = this.parameters;
    var $form = $('<form class="form-vertical"></form>');
    var items = {};
    function shown(name) {
      return items[name].value != null ? items[name].value : items[name].defaultValue;
    }
    var options = { id: p.id, title: i18n.t("ui.parcelRepo"), body: $form };
    if (!p.hasAdminAuthority) {
      SimpleModal(options);
    } else {
      SimpleModal.confirm($.extend(options, {
        okText: i18n.t("ui.save"),
        ok: function() {
          var changed = $.map(SETTINGS, function(name) {
            var value = $.trim($form.find("[name='" + name + "']").val()).split(/\s*\n\s*/).join(",");
            return value === shown(name) ? null :
                { name: name, value: value && value !== items[name].defaultValue ? value : null };
          });
          return SimpleModal.api("PUT", "/cm/config", { items: changed });
        }
      }));
    }
    SimpleModal.api("GET", "/cm/config?view=full").done(function(config) {
      $.each(config.items, function(i, item) {
        items[item.name] = item;
      });
      $.each(SETTINGS, function(i, name) {
        $("<label></label>").text(items[name].displayName).appendTo($form);
        $(name === "REMOTE_PARCEL_REPO_URLS" ? '<textarea rows="5"></textarea>' : '<input type="text">')
            .attr("name", name).addClass("input-block-level").prop("disabled", !p.hasAdminAuthority)
            .val((shown(name) || "").split(",").join("\n")).appendTo($form);
      });
    });
  };

  return ParcelRepoModal;
});
