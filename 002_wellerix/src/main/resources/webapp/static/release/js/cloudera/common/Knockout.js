/*
 * The module "knockout" of every page (CommonModules.js maps the name here): knockout 3 from its
 * webjar with the custom bindings that the templates use, each in its plainest form. ko is also
 * global, as the templates' binding expressions name it (ko.unwrap).
 */
define("cloudera/common/Knockout", ["knockout", "jquery", "cloudera/common/Humanize"], function(ko, $, Humanize) {
  window.ko = ko;

  // The element's descendants are left to the code that binds them itself.
  ko.bindingHandlers.stopBinding = {
    init: function() {
      return { controlsDescendantBindings: true };
    }
  };
  ko.virtualElements.allowedBindings.stopBinding = true;

  // Formatting: dates (millis, ISO text or Date), byte counts and role and service types
  // (cloudera/common/Humanize) and durations (millis).
  var toDate = function(value) {
    value = ko.unwrap(value);
    if (value === null || value === undefined || value === "") {
      return null;
    }
    var date = value instanceof Date ? value : new Date(isNaN(value) ? value : Number(value));
    return isNaN(date.getTime()) ? null : date;
  };
  var formatDate = function(value, method) {
    var date = toDate(value);
    if (!date) {
      return "";
    }
    if (/Time/.test(method || "") && !/Date/.test(method)) {
      return date.toLocaleTimeString();
    }
    return /Date/.test(method || "") && !/Time/.test(method) ? date.toLocaleDateString() :
        date.toLocaleString();
  };
  var formatBytes = function(bytes) {
    return Humanize.bytes(ko.unwrap(bytes));
  };
  var formatDuration = function(millis) {
    millis = ko.unwrap(millis);
    if (millis === null || millis === undefined || millis === "" || isNaN(millis)) {
      return "";
    }
    millis = Number(millis);
    if (millis < 1000) {
      return millis + "ms";
    }
    var parts = [];
    var seconds = Math.floor(millis / 1000);
    [["d", 86400], ["h", 3600], ["m", 60]].forEach(function(unit) {
      if (seconds >= unit[1]) {
        parts.push(Math.floor(seconds / unit[1]) + unit[0]);
        seconds %= unit[1];
      }
    });
    if (seconds || !parts.length) {
      parts.push((parts.length ? seconds : (millis / 1000).toFixed(1).replace(/\.0$/, "")) + "s");
    }
    return parts.join(" ");
  };

  // A binding that shows format(value, allBindings) as the element's text (an input's value).
  var textBinding = function(format) {
    return {
      update: function(element, valueAccessor, allBindings) {
        var text = format(ko.unwrap(valueAccessor()), allBindings);
        if ($(element).is("input, textarea")) {
          $(element).val(text);
        } else {
          ko.utils.setTextContent(element, text);
        }
      }
    };
  };
  var plainText = function(value) {
    return value === null || value === undefined ? "" : String(value);
  };
  ko.bindingHandlers.formattedDate = textBinding(function(value, allBindings) {
    return formatDate(value, allBindings.get("formattedDateMethod"));
  });
  ko.bindingHandlers.formattedBytes = textBinding(formatBytes);
  ko.bindingHandlers.formattedDuration = textBinding(formatDuration);
  ko.bindingHandlers.humanizedAttribute = textBinding(function(value, allBindings) {
    var unit = String(ko.unwrap(allBindings.get("humanizedAttributeUnit")) || "").toUpperCase();
    if (/BYTE/.test(unit)) {
      return formatBytes(value);
    }
    if (/MILLI|DURATION/.test(unit)) {
      return formatDuration(value);
    }
    return /SECOND/.test(unit) ? formatDuration(value * 1000) : plainText(value);
  });
  ko.bindingHandlers.formattedPath = textBinding(plainText);
  ko.bindingHandlers.formattedStatement = textBinding(plainText);
  // A role or service type's display name (DATANODE: "DataNode").
  ko.bindingHandlers.formattedRoleType = textBinding(function(value) {
    return plainText(value && Humanize.roleType(value));
  });
  ko.bindingHandlers.formattedServiceType = textBinding(function(value) {
    return plainText(value && Humanize.serviceType(value));
  });
  ko.bindingHandlers.diffSource = textBinding(plainText);
  // The items joined by the element's own text (e.g. ", ").
  ko.bindingHandlers.joinText = {
    init: function(element) {
      $(element).data("separator", $(element).text() || ", ");
    },
    update: function(element, valueAccessor) {
      $(element).text((ko.unwrap(valueAccessor()) || []).join($(element).data("separator")));
    }
  };
  // i18n: 'key' -> the key's text; { key, args, attributeName } -> into that attribute;
  // { key, args, html: true } -> the text as markup.
  ko.bindingHandlers.i18n = {
    update: function(element, valueAccessor) {
      var value = ko.unwrap(valueAccessor());
      var spec = typeof value === "string" ? { key: value } : value;
      var text = i18n.t.apply(null, [spec.key].concat(ko.unwrap(spec.args) || []));
      if (spec.attributeName) {
        $(element).attr(spec.attributeName, text);
      } else {
        $(element)[spec.html ? "html" : "text"](text);
      }
    }
  };
  // { zeroKey, singleKey, multipleKey, value }: the text of the key for the count, the count as {0}.
  ko.bindingHandlers.numericI18nText = {
    update: function(element, valueAccessor) {
      var spec = ko.unwrap(valueAccessor());
      var count = ko.unwrap(spec.value) || 0;
      var key = count === 0 && spec.zeroKey ? spec.zeroKey : count === 1 ? spec.singleKey : spec.multipleKey;
      $(element).text(i18n.t(ko.unwrap(key), count));
    }
  };
  ko.bindingHandlers.safeHTML = { update: ko.bindingHandlers.html.update };
  ko.bindingHandlers.disabled = ko.bindingHandlers.disable;
  ko.bindingHandlers.enabled = ko.bindingHandlers.enable;
  // The text with each occurrence of emphasisSubstring in bold.
  ko.bindingHandlers.emphasisText = {
    update: function(element, valueAccessor, allBindings) {
      var text = plainText(ko.unwrap(valueAccessor()));
      var part = ko.unwrap(allBindings.get("emphasisSubstring")) || "";
      var escape = function(s) {
        return $("<div>").text(s).html();
      };
      var i = part ? text.toLowerCase().indexOf(part.toLowerCase()) : -1;
      element.innerHTML = i < 0 ? escape(text) : escape(text.substring(0, i)) + "<strong>" +
          escape(text.substr(i, part.length)) + "</strong>" + escape(text.substring(i + part.length));
    }
  };
  // The text of the value, each occurrence of substituteTextValue in it shown as the element's
  // own markup with {{ value }} replaced by that value (bound to the same data).
  ko.bindingHandlers.substituteText = {
    init: function(element) {
      $(element).data("substituteTemplate", element.innerHTML);
      return { controlsDescendantBindings: true };
    },
    update: function(element, valueAccessor, allBindings, viewModel, bindingContext) {
      var escape = function(s) {
        return $("<div>").text(s).html();
      };
      var text = plainText(ko.unwrap(valueAccessor()));
      var value = plainText(ko.unwrap(allBindings.get("substituteTextValue")));
      var markup = $(element).data("substituteTemplate").replace(/\{\{ *value *\}\}/g, escape(value));
      element.innerHTML = value ? text.split(value).map(escape).join(markup) : escape(text);
      ko.applyBindingsToDescendants(bindingContext, element);
    }
  };
  // value: the template of defaultTemplateMappings[defaultTemplateKey] with the value as its
  // data, else the value as text.
  ko.bindingHandlers.defaultTemplate = {
    init: function() {
      return { controlsDescendantBindings: true };
    },
    update: function(element, valueAccessor, allBindings, viewModel, bindingContext) {
      var value = ko.unwrap(valueAccessor());
      var name = (allBindings.get("defaultTemplateMappings") || {})[ko.unwrap(allBindings.get("defaultTemplateKey"))];
      if (name) {
        ko.renderTemplate(name, bindingContext.createChildContext(value), {}, element, "replaceChildren");
      } else {
        $(element).text(plainText(value));
      }
    }
  };
  // A number typed in an input: the observable gets a Number (or null when empty).
  ko.bindingHandlers.numericValue = {
    init: function(element, valueAccessor) {
      $(element).on("change", function() {
        var text = $.trim($(element).val());
        valueAccessor()(text === "" || isNaN(text) ? null : Number(text));
      });
    },
    update: function(element, valueAccessor) {
      var value = ko.unwrap(valueAccessor());
      $(element).val(value === null || value === undefined ? "" : value);
    }
  };

  // spinner: { spin, size }: a spinning icon while spin is true.
  ko.bindingHandlers.spinner = {
    update: function(element, valueAccessor) {
      var spec = ko.unwrap(valueAccessor()) || {};
      var spin = !!ko.unwrap(spec.spin);
      $(element).toggleClass("cui-spinner icon-refresh", spin)
          .toggleClass("cui-spinner-" + (ko.unwrap(spec.size) || "sm"), spin);
    }
  };
  // Shown/hidden with an animation: value, or { value, speed }.
  var animatedVisible = function(show, hide) {
    var spec = function(valueAccessor) {
      var value = ko.unwrap(valueAccessor());
      return $.isPlainObject(value) ? { show: !!ko.unwrap(value.value), speed: value.speed } :
          { show: !!value };
    };
    return {
      init: function(element, valueAccessor) {
        $(element).toggle(spec(valueAccessor).show);
      },
      update: function(element, valueAccessor) {
        var s = spec(valueAccessor);
        $(element)[s.show ? show : hide](s.speed);
      }
    };
  };
  ko.bindingHandlers.slideVisible = animatedVisible("slideDown", "slideUp");
  ko.bindingHandlers.fadeVisible = animatedVisible("fadeIn", "fadeOut");
  ko.bindingHandlers.animatedHide = {
    update: function(element, valueAccessor) {
      $(element)[ko.unwrap(valueAccessor()) ? "fadeOut" : "show"]();
    }
  };
  // showModal: observable: the element's Bootstrap modal is shown while true; closing it sets false.
  ko.bindingHandlers.showModal = {
    init: function(element, valueAccessor) {
      $(element).on("hidden", function(e) {
        var value = valueAccessor();
        if (e.target === element && ko.isWriteableObservable(value)) {
          value(false);
        }
      });
    },
    update: function(element, valueAccessor) {
      $(element).modal(ko.unwrap(valueAccessor()) ? "show" : "hide");
    }
  };
  ko.bindingHandlers.autofocus = {
    init: function(element, valueAccessor) {
      if (ko.unwrap(valueAccessor())) {
        setTimeout(function() {
          element.focus();
        }, 0);
      }
    }
  };
  // Enter in the element (or an input inside it) calls the function with the element's data.
  ko.bindingHandlers.enterKey = {
    init: function(element, valueAccessor, allBindings, viewModel) {
      $(element).on("keyup", function(e) {
        if (e.which === 13) {
          $(e.target).change();
          valueAccessor().call(viewModel, viewModel, e);
        }
      });
    }
  };
  ko.bindingHandlers.onEnter = ko.bindingHandlers.enterKey;
  // A click that asks first: confirmationMessage is the question.
  ko.bindingHandlers.confirmedClick = {
    init: function(element, valueAccessor, allBindings, viewModel) {
      $(element).on("click", function(e) {
        e.preventDefault();
        if (window.confirm(ko.unwrap(allBindings.get("confirmationMessage")))) {
          valueAccessor().call(viewModel, viewModel, e);
        }
      });
    }
  };
  ko.bindingHandlers.toggleExpansion = {
    init: function(element) {
      $(element).on("click", function() {
        $(element).toggleClass("expanded");
      });
    }
  };
  ko.bindingHandlers.expandOnHover = {
    init: function(element) {
      $(element).on("mouseenter mouseleave", "> *", function(e) {
        $(this).toggleClass("expanded", e.type === "mouseenter");
      });
    }
  };
  // The function (the value) is called whenever the element is scrolled to its end.
  ko.bindingHandlers.infinitescroll = {
    init: function(element, valueAccessor) {
      $(element).on("scroll", function() {
        var more = valueAccessor();
        if (typeof more === "function" && element.scrollTop + element.clientHeight >= element.scrollHeight - 10) {
          more();
        }
      });
    }
  };

  // The html of a template rendered with the binding context's data (for tooltips, popovers).
  var templateHtml = function(name, bindingContext) {
    var div = document.createElement("div");
    ko.renderTemplate(name, bindingContext, {}, div, "replaceChildren");
    return div.innerHTML;
  };
  // tooltip / popover: Bootstrap's options, with titleTemplate(Name) / templateName naming a
  // template that gives the title / content.
  ko.bindingHandlers.tooltip = {
    init: function(element, valueAccessor, allBindings, viewModel, bindingContext) {
      var options = $.extend({}, ko.unwrap(valueAccessor()));
      if (options.titleTemplate) {
        options.html = true;
        options.title = function() {
          return templateHtml(options.titleTemplate, bindingContext);
        };
      }
      $(element).tooltip(options);
      ko.utils.domNodeDisposal.addDisposeCallback(element, function() {
        $(element).tooltip("destroy");
      });
    }
  };
  ko.bindingHandlers.popover = {
    init: function(element, valueAccessor, allBindings, viewModel, bindingContext) {
      var options = $.extend({}, ko.unwrap(valueAccessor()));
      $.each({ titleTemplateName: "title", templateName: "content" }, function(from, to) {
        if (options[from]) {
          options.html = true;
          options[to] = function() {
            return templateHtml(options[from], bindingContext);
          };
        }
      });
      $(element).popover(options);
      ko.utils.domNodeDisposal.addDisposeCallback(element, function() {
        $(element).popover("destroy");
      });
    }
  };
  ko.bindingHandlers.typeahead = {
    init: function(element, valueAccessor) {
      $(element).typeahead(ko.unwrap(valueAccessor()));
    }
  };
  // datetimepicker: { value }: the input shows the date; a date typed in sets the observable
  // (as millis when it held a number, else as a Date).
  ko.bindingHandlers.datetimepicker = {
    init: function(element, valueAccessor) {
      $(element).on("change", function() {
        var value = valueAccessor().value;
        var date = toDate($(element).val());
        if (date && ko.isWriteableObservable(value)) {
          value(typeof value() === "number" ? date.getTime() : date);
        }
      });
    },
    update: function(element, valueAccessor) {
      $(element).val(formatDate(valueAccessor().value));
    }
  };

  // Sorting and paging of a table: sortContext: the object holding the list (an observableArray
  // named by dataSource, else the object itself when it is one); defaultSort, defaultDirection
  // ('asc'/'desc'), usePagination. The object gets the paginator: currentItems (the sorted
  // items of the page shown), page, pageCount, pageSize, sortKey, sortDirection, total. Headers
  // inside with sortableColumn: 'key' sort by that member of the items (click again: reverse).
  var Paginator = function(items, sortKey, sortDirection, usePagination) {
    var self = this;
    self.pageSize = ko.observable(usePagination ? 25 : Number.MAX_VALUE);
    self.page = ko.observable(0);
    self.sortKey = ko.observable(sortKey);
    self.sortDirection = ko.observable(sortDirection || "asc");
    self.fetching = ko.observable(false);
    self.sortedItems = ko.pureComputed(function() {
      var list = (ko.unwrap(items) || []).slice();
      var key = self.sortKey();
      var sign = self.sortDirection() === "desc" ? -1 : 1;
      if (key) {
        list.sort(function(a, b) {
          var x = ko.unwrap(a[key]);
          var y = ko.unwrap(b[key]);
          if (x === y) {
            return 0;
          }
          if (x === null || x === undefined) {
            return -sign;
          }
          if (y === null || y === undefined) {
            return sign;
          }
          return sign * (typeof x === "number" && typeof y === "number" ? x - y :
              String(x).localeCompare(String(y)));
        });
      }
      return list;
    });
    self.total = ko.pureComputed(function() {
      return self.sortedItems().length;
    });
    self.pageCount = ko.pureComputed(function() {
      return Math.max(1, Math.ceil(self.total() / self.pageSize()));
    });
    self.currentItems = ko.pureComputed(function() {
      var page = Math.min(self.page(), self.pageCount() - 1);
      return self.sortedItems().slice(page * self.pageSize(), (page + 1) * self.pageSize());
    });
  };
  Paginator.prototype.sortBy = function(key) {
    this.sortDirection(this.sortKey() === key && this.sortDirection() === "asc" ? "desc" : "asc");
    this.sortKey(key);
    this.page(0);
  };
  ko.bindingHandlers.sortContext = {
    init: function(element, valueAccessor, allBindings, viewModel, bindingContext) {
      var context = ko.unwrap(valueAccessor());
      var source = allBindings.get("dataSource");
      var items = source ? context[source] : (ko.isObservable(context) ? context : context.data);
      var paginator = new Paginator(items, ko.unwrap(allBindings.get("defaultSort")),
          ko.unwrap(allBindings.get("defaultDirection")), !!allBindings.get("usePagination"));
      context.paginator = paginator;
      ko.applyBindingsToDescendants(bindingContext.extend({ $paginator: paginator }), element);
      return { controlsDescendantBindings: true };
    }
  };
  ko.bindingHandlers.sortableColumn = {
    init: function(element, valueAccessor, allBindings, viewModel, bindingContext) {
      var paginator = bindingContext.$paginator;
      var key = ko.unwrap(valueAccessor());
      $(element).addClass("sortable").css("cursor", "pointer").on("click", function() {
        paginator.sortBy(key);
      });
      ko.computed(function() {
        var sorted = paginator.sortKey() === key;
        $(element).toggleClass("sorted-asc", sorted && paginator.sortDirection() === "asc")
            .toggleClass("sorted-desc", sorted && paginator.sortDirection() === "desc");
      }, null, { disposeWhenNodeIsRemoved: element });
    }
  };
  // <!-- ko component: { name: 'cui-pagination', params: { paginator: ... } } -->: the pages
  // of a paginator, shown when there is more than one.
  ko.components.register("cui-pagination", {
    viewModel: function(params) {
      this.paginator = params.paginator;
    },
    template: '<div class="pagination" data-bind="visible: paginator && paginator.pageCount() > 1">' +
        '<ul data-bind="with: paginator">' +
        '<li data-bind="css: { disabled: page() === 0 }"><a href="#" data-bind="click: function() { page(Math.max(0, page() - 1)); }">&laquo;</a></li>' +
        '<li class="active"><a href="#" data-bind="text: i18n.t(\'ko.components.pagination.pageXOfY\', page() + 1, pageCount())"></a></li>' +
        '<li data-bind="css: { disabled: page() >= pageCount() - 1 }"><a href="#" data-bind="click: function() { page(Math.min(pageCount() - 1, page() + 1)); }">&raquo;</a></li>' +
        "</ul></div>"
  });
  // A fix for a browser's saved passwords: nothing to show.
  ko.components.register("cui-firefoxPasswordFormFix", { template: "<!-- -->" });

  // The suppression of a configuration or health issue (params.notification): a link that sets
  // its suppression parameter (suppressionConfig.templateName) to true, or back to false, through
  // the API at suppressionConfig.configDetails.configUrl.
  ko.components.register("ko-notification-controls", {
    viewModel: function(params) {
      var notification = params.notification;
      var config = notification.suppressionConfig;
      this.visible = !!(config && config.configDetails);
      this.suppressed = notification.suppressed;
      this.toggle = function() {
        var value = !ko.unwrap(notification.suppressed);
        $.ajax({ url: config.configDetails.configUrl, type: "PUT", contentType: "application/json",
          data: JSON.stringify({ items: [{ name: config.templateName, value: String(value) }] })
        }).done(function() {
          if (ko.isWriteableObservable(notification.suppressed)) {
            notification.suppressed(value);
          }
        });
      };
    },
    template: '<a href="#" data-bind="visible: visible, click: toggle, text: ko.unwrap(suppressed) ? i18n.t(\'ui.unsuppress\') : i18n.t(\'ui.suppress\')"></a>'
  });
  // A link of the server (params.link: url, text, title).
  ko.components.register("ko-link", {
    viewModel: function(params) {
      this.link = params.link;
    },
    template: '<a data-bind="attr: { href: link.url, title: link.title }, text: link.text"></a>'
  });

  // validator: { name, value }: the control group of the field shows as in error while the
  // observable value's invalidReason (set by the view model) holds a text.
  ko.bindingHandlers.validator = {
    update: function(element, valueAccessor) {
      var value = valueAccessor().value;
      $(element).closest(".control-group").toggleClass("error", !!(value.invalidReason && value.invalidReason()));
    }
  };

  // href: the element's href attribute.
  ko.bindingHandlers.href = {
    update: function(element, valueAccessor) {
      $(element).attr("href", ko.unwrap(valueAccessor()));
    }
  };

  // -- end of bindings --
  return ko;
});
