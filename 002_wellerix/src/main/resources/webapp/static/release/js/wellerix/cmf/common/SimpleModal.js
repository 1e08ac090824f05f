/*
 * The dialogs that the pages' own modules open: a Bootstrap 2 modal
 * (cloudera/common/ModalDialogBase) built in the element with options.id (the server's empty
 * <div>), else in a new one in the body, removed with that element when closed. Options: id,
 * title, body (text or element), buttons ([{ text, cls ("btn-primary", "btn-danger"),
 * click(modal) }]; a button without click closes).
 * Answers { $modal, $body, error(text), close() }.
 *
 * SimpleModal.confirm(options): Cancel and an OK button (options.okText, options.cls) that runs
 * options.ok(modal), a promise: when it is resolved the dialog closes and options.done(result)
 * runs (else the page reloads), when it is rejected its message shows in the dialog.
 * SimpleModal.rename(id, title, path): the new display name of the API object at path.
 *
 * SimpleModal.post(url, data): a form POST answered by the server's JsonResponse
 * ({ message, data }); resolved with data when message is "OK", else rejected with the message.
 * SimpleModal.api(method, path, body): a JSON call of the REST API (/api/v19 + path, or a path
 * with its own /api/vN) with the page's session; rejected with the API's message.
 * SimpleModal.form(object, keyPrefix): a form of the object's members (a check box for a boolean,
 * a number field, else a text field), labelled i18n.t(keyPrefix + member); its read() answers a
 * copy of the object with the values entered.
 * SimpleModal.dialog(url, data, method): a form POST (or the method given) answered by a dialog
 * of the server (a command's progress, an alert), which is shown.
 * SimpleModal.command(id): the progress dialog of that command (CommandDetailsModalPage).
 * SimpleModal.reload: reloads the page, as a dialog does after a change.
 */
define("wellerix/cmf/common/SimpleModal", ["jquery", "cloudera/common/ModalDialogBase"],
    function($) {
  function SimpleModal(options) {
    var $container = options.id ? $("#" + options.id) : $();
    if (!$container.length) {
      $container = $("<div></div>").appendTo("body");
    }
    var $modal = $('<div class="modal hide" tabindex="-1" role="dialog">' +
        '<div class="modal-header"><button type="button" class="close">&times;</button>' +
        '<h3></h3></div>' +
        '<div class="modal-body"><div class="alert alert-error hide"></div></div>' +
        '<div class="modal-footer"></div></div>').appendTo($container);
    var modal = {
      $modal: $modal,
      $body: $("<div></div>").appendTo($modal.find(".modal-body")),
      error: function(text) {
        $modal.find(".alert-error").text(text || "").toggle(!!text);
      },
      close: function() {
        $modal.modal("hide");
      }
    };
    $modal.find("h3").text(options.title || "");
    modal.$body.append(options.body);
    $.each(options.buttons || [{ text: i18n.t("ui.close") }], function(i, button) {
      $('<button type="button" class="btn"></button>').addClass(button.cls).text(button.text)
          .appendTo($modal.find(".modal-footer")).click(function() {
            if (button.click) {
              button.click(modal);
            } else {
              modal.close();
            }
          });
    });
    $modal.on("hidden", function(e) {
      if (e.target === this) {
        $container.remove();
      }
    });
    $modal.ModalDialogBase({ defaultVisible: true, primaryActionOnEnterKey: true });
    return modal;
  }

  SimpleModal.confirm = function(options) {
    return SimpleModal({
      id: options.id, title: options.title, body: options.body,
      buttons: [{ text: i18n.t("ui.cancel") }, {
        text: options.okText || i18n.t("ui.ok"), cls: options.cls || "btn-primary",
        click: function(modal) {
          var $buttons = modal.$modal.find(".modal-footer .btn").prop("disabled", true);
          modal.error("");
          options.ok(modal).done(function(result) {
            modal.close();
            (options.done || SimpleModal.reload)(result);
          }).fail(modal.error).always(function() {
            $buttons.prop("disabled", false);
          });
        }
      }]
    });
  };

  SimpleModal.rename = function(id, title, path) {
    var $name = $('<input type="text" class="input-xlarge">');
    SimpleModal.confirm({
      id: id, title: title, body: $("<label></label>").text(i18n.t("ui.newName")).add($name),
      ok: function() {
        return SimpleModal.api("PUT", path, { displayName: $.trim($name.val()) });
      }
    });
    SimpleModal.api("GET", path).done(function(object) {
      $name.val(object.displayName).focus();
    });
  };

  // The message of a refused call; a whole page (the server's error page) is opened instead.
  function failed(xhr) {
    if (/<html/i.test(xhr.responseText || "")) {
      document.open();
      document.write(xhr.responseText);
      document.close();
      return "";
    }
    var json = xhr.responseJSON;
    try {
      json = json || JSON.parse(xhr.responseText);
    } catch (e) {
      json = {};
    }
    return json.message || xhr.statusText || String(xhr.status);
  }

  SimpleModal.post = function(url, data) {
    return $.ajax({ url: url, type: "POST", data: data, dataType: "json", traditional: true })
        .then(function(answer) {
          return answer && answer.message === "OK" ? answer.data :
              $.Deferred().reject(answer ? answer.message : "").promise();
        }, failed);
  };

  SimpleModal.api = function(method, path, body) {
    return $.ajax({
      url: (/^\/api\//.test(path) ? "" : "/api/v19") + path, type: method, dataType: "json",
      contentType: "application/json",
      data: body === undefined ? undefined : JSON.stringify(body)
    }).then(null, failed);
  };

  SimpleModal.dialog = function(url, data, method) {
    return $.ajax({ url: url, type: method || "POST", data: data, traditional: true })
        .then(function(html, status, xhr) {
          if (/<html/i.test(html)) {
            return $.Deferred().reject(failed(xhr));
          }
          $("<div></div>").appendTo("body").html(html);
        }, failed);
  };

  SimpleModal.form = function(object, keyPrefix) {
    var $form = $('<form class="form-horizontal"></form>');
    $.each(object, function(key, value) {
      var type = typeof value === "boolean" ? "checkbox" :
          typeof value === "number" ? "number" : "text";
      var $input = $("<input>").attr({ type: type, name: key });
      if (type === "checkbox") {
        $input.prop("checked", value);
      } else {
        $input.val(value === null ? "" : value);
      }
      $('<div class="control-group"><label class="control-label"></label>' +
          '<div class="controls"></div></div>').find("label").text(i18n.t(keyPrefix + key)).end()
          .find(".controls").append($input).end().appendTo($form);
    });
    $form.read = function() {
      var read = $.extend({}, object);
      $.each(object, function(key, value) {
        var $input = $form.find("[name='" + key + "']");
        read[key] = typeof value === "boolean" ? $input.prop("checked") :
            typeof value === "number" ? Number($input.val()) : ($input.val() || null);
      });
      return read;
    };
    return $form;
  };

  SimpleModal.command = function(id) {
    require(["cloudera/cmf/commands/CommandDetailsModalPage"], function(Page) {
      new Page({ cmdId: id }).render();
    });
  };

  SimpleModal.reload = function() {
    window.location.reload();
  };

  return SimpleModal;
});
