// The agile boards' pages: the REST client, the sprint page, the charts (drawn with jqPlot) and the
// inline editor of the stateless field editors.
var agile = agile || {};
var charisma = charisma || {};

(function ($) {
  // The REST root of the page: the path up to /rest.
  agile.restBase = function () {
    var path = window.location.pathname;
    return path.substring(0, path.indexOf("/rest/") + "/rest".length);
  };

  // A JSON list, which the REST answers write as a single value when it has one element.
  agile.list = function (value) {
    return value == null ? [] : ($.isArray(value) ? value : [value]);
  };

  // Resources addressed by their path elements; a null element is the parent's element there.
  agile.RestClient = function (base) {
    this.base = base;
  };

  agile.RestClient.prototype.resource = function (spec) {
    return new agile.RestResource(this, [], spec);
  };

  agile.RestClient.prototype.url = function (path) {
    return this.base + "/" + $.map(path, encodeURIComponent).join("/");
  };

  agile.RestResource = function (client, parentPath, spec) {
    this.client = client;
    this.path = agile.RestResource.merge(parentPath, spec.p);
  };

  agile.RestResource.merge = function (parentPath, elements) {
    return $.map(elements, function (element, i) {
      return [element == null ? parentPath[i] : element];
    });
  };

  agile.RestResource.prototype.subresource = function (spec) {
    return new agile.RestResource(this.client, this.path, spec);
  };

  // A call of the resource: call(params, callback) answers callback(status, data).
  agile.RestResource.prototype.method = function (type, spec) {
    var url = this.client.url(agile.RestResource.merge(this.path, spec.p));
    return function (params, callback) {
      $.ajax({type: type.toUpperCase(), url: url, data: params, dataType: "json", cache: false,
        complete: function (xhr) {
          var data = null;
          try {
            data = xhr.responseText ? $.parseJSON(xhr.responseText) : null;
          } catch (e) {
            data = xhr.responseText;
          }
          callback(xhr.status, data);
        }});
    };
  };

  // A chart loaded from its resource: while it is calculated (204) it asks again after a while.
  agile.Chart = function ($chart, $lastUpdate, method) {
    this.$chart = $chart;
    this.$lastUpdate = $lastUpdate;
    this.method = method;
  };

  agile.Chart.prototype.load = function (refresh) {
    var chart = this;
    chart.$lastUpdate.text("(calculating...)");
    chart.method({refresh: refresh}, function (status, data) {
      if (status === 204) {
        window.setTimeout(function () {
          chart.load(false);
        }, 1000);
      } else if (status === 200) {
        chart.$lastUpdate.text("(" + data.lastUpdate + ")");
        chart.$chart.empty();
        chart.draw(data);
      } else {
        chart.$lastUpdate.text("(failed)");
        chart.$chart.text(data && data.error ? data.error : "The chart can not be calculated.");
      }
    });
  };

  agile.Chart.prototype.plot = function (days, series, labels, options) {
    var ticks = $.map(days, function (day, i) {
      var date = new Date(Number(day));
      return [[i + 1, (date.getMonth() + 1) + "/" + date.getDate()]];
    });
    $.jqplot(this.$chart.attr("id"), series, $.extend(true, {
      axes: {xaxis: {ticks: ticks, label: labels.x}, yaxis: {min: 0, label: labels.y}},
      legend: {show: true, location: "ne"}
    }, options));
  };

  // The remaining effort of each day and the ideal line from the sprint's start to zero at its end.
  agile.BurndownChart = function ($chart, $lastUpdate, method) {
    agile.Chart.call(this, $chart, $lastUpdate, method);
  };
  agile.BurndownChart.prototype = new agile.Chart();

  agile.BurndownChart.prototype.draw = function (data) {
    var samples = agile.list(data.sample);
    var remaining = $.map(samples, function (sample, i) {
      return [[i + 1, Number(sample.value)]];
    });
    var ideal = [[1, Number(data.idealBurndown)], [Math.max(samples.length, 1), 0]];
    this.plot($.map(samples, function (sample) {
      return sample.time;
    }), [remaining, ideal], {x: data.xLabel, y: data.yLabel}, {
      series: [{label: "Remaining"}, {label: "Ideal", showMarker: false, lineWidth: 1}]
    });
  };

  // The issues in each column on each day, stacked in the board's order.
  agile.CumulativeFlowChart = function ($chart, $lastUpdate, method) {
    agile.Chart.call(this, $chart, $lastUpdate, method);
  };
  agile.CumulativeFlowChart.prototype = new agile.Chart();

  agile.CumulativeFlowChart.prototype.draw = function (data) {
    var samples = agile.list(data.sample);
    var series = $.map(agile.list(data.column), function (column, c) {
      return [$.map(samples, function (sample, i) {
        return [[i + 1, Number(agile.list(sample.value)[c])]];
      })];
    });
    this.plot($.map(samples, function (sample) {
      return sample.time;
    }), series, {x: data.xLabel, y: data.yLabel}, {
      stackSeries: true,
      seriesDefaults: {fill: true, showMarker: false},
      series: $.map(agile.list(data.column), function (column) {
        return [{label: column}];
      })
    });
  };

  // The chart page: its REST client, its chart and the refresh link.
  agile.ChartController = function (project, version, nullValueText) {
    this.restClient = new agile.RestClient(agile.restBase());
  };

  agile.ChartController.prototype.setChart = function (chart, $refresh, type) {
    $refresh.click(function () {
      chart.load(true);
    });
    chart.load(false);
  };

  // The sprint page: the backlog, the progress, the cards' editing and the board's settings.
  agile.Sprint = function (project, version, nullValueText, issueEntityTypeId, canCreate, canUpdate, canDelete, canCommand) {
    var sprint = this;
    agile.sprint = sprint;
    var client = new agile.RestClient(agile.restBase());
    sprint.path = ["agile", project, "sprint", version];
    sprint.sprintUrl = function (elements) {
      return client.url(sprint.path.concat(elements || []));
    };
    $.get(sprint.sprintUrl(["progress"]), function (text) {
      $("#progress").text(text);
    });
    $("#toggleBacklog").click(function () {
      sprint.toggleBacklog();
    });
    $("#hideBacklog").click(function () {
      $("#backlog-wrp").parent().addClass("sb-backlog-hidden");
    });
    $(document).on("click", "#backlogShowSwimlanes, #backlogShowOther", function () {
      var swimlanes = this.id === "backlogShowSwimlanes";
      $("#backlogSwimlanes").toggle(swimlanes);
      $("#backlogOthers").toggle(!swimlanes);
      $("#backlogShowSwimlanes").toggleClass("sb-backlog-selector-active", swimlanes);
      $("#backlogShowOther").toggleClass("sb-backlog-selector-active", !swimlanes);
    });
    $(".sb-detail-level").click(function () {
      $.post(client.url(["agile", project, "detailLevel"]), {level: $(this).attr("data-level")}, function () {
        window.location.reload();
      });
    });
    $(".sb-swimlane-toggle").click(function () {
      var swimlane = $(this).closest(".sb-swimlane");
      $.post(sprint.sprintUrl(["swimlane", swimlane.attr("id")]), {hidden: !swimlane.hasClass("sb-swimlane-hidden")}, function () {
        window.location.reload();
      });
    });
    $("#hideCreateSwimlaneMessage").click(function () {
      $.post(client.url(["agile", "hideCreateSwimlaneMessage"]), function () {
        $("#createSwimlaneMessage").hide();
      });
    });
    if (canUpdate) {
      $(".sb-task").dblclick(function () {
        sprint.editIssue($(this).attr("id"));
      });
      $("[data-dialog]").click(function () {
        $("#" + $(this).attr("data-dialog")).toggle();
      });
      $(".sb-attach").click(function () {
        sprint.attach($(this).closest("form"));
      });
    }
    // a click selects a card or leaves it, for the command and the attachment dialogs
    $(".sb-task").click(function () {
      $(this).toggleClass("sb-task-selected");
    });
    $("#newIssue").click(function () {
      $("#newIssueDialog").toggle();
    });
    if (canCreate) {
      $("#createIssue").click(function () {
        sprint.post(["issue"], {summary: $("#newIssueSummary").val(), description: $("#newIssueDescription").val()});
      });
    }
    if (canCommand) {
      $("#openCommandDialog").click(function () {
        $("#commandDialog").toggle();
      });
      $("#applyCommand").click(function () {
        sprint.post(["command"], {command: $("#command").val(), issue: sprint.selectedIssues()});
      });
    }
    $("#showAgilesSettings").click(function () {
      sprintCommonController.trigAgileSettings();
    });
  };

  agile.Sprint.prototype.toggleBacklog = function () {
    var wrapper = $("#backlog-wrp").parent();
    if (wrapper.hasClass("sb-backlog-hidden") && !$("#backlog").children().length) {
      $.get(this.sprintUrl(["backlog"]), function (html) {
        $("#backlog").replaceWith(html);
      });
    }
    wrapper.toggleClass("sb-backlog-hidden");
  };

  agile.Sprint.prototype.selectedIssues = function () {
    return $(".sb-task-selected").map(function () {
      return this.id;
    }).get();
  };

  // Posts the form to the sprint's resource, then shows the board anew; tells why when refused.
  agile.Sprint.prototype.post = function (elements, data) {
    $.ajax({type: "POST", url: this.sprintUrl(elements), data: data, traditional: true,
      success: function () {
        window.location.reload();
      },
      error: function (xhr) {
        window.alert(agile.errorText(xhr));
      }});
  };

  // Uploads the file of the dialog's form to the one selected card's issue.
  agile.Sprint.prototype.attach = function ($form) {
    var issues = this.selectedIssues();
    if (issues.length !== 1) {
      window.alert("Select one card to attach the file to.");
      return;
    }
    $.ajax({type: "POST", url: this.sprintUrl(["issue", issues[0], "attachment"]), data: new FormData($form[0]),
      processData: false, contentType: false,
      success: function () {
        $form[0].reset();
        $form.closest(".sb-dialog").hide();
      },
      error: function (xhr) {
        window.alert(agile.errorText(xhr));
      }});
  };

  // The message of a refused call: the text of its error answer, in JSON ({"$": message}) or XML.
  agile.errorText = function (xhr) {
    try {
      return $.parseJSON(xhr.responseText)["$"];
    } catch (e) {
      return $("<div/>").html(xhr.responseText).text();
    }
  };

  // The fields of the issue, in the edit dialog.
  agile.Sprint.prototype.editIssue = function (issueId) {
    $.get(this.sprintUrl(["issue", issueId]), function (html) {
      $("#editIssueDialog").attr("data-issue", issueId).html(html).show();
    });
  };

  // Saves the value of the field an editor shows (its title names the field) on the issue of the
  // card or of the edit dialog, then shows the board anew; tells the message when it can't.
  agile.saveField = function (editor, value, message) {
    var issueId = $(editor).closest("[data-issue]").attr("data-issue") || $(editor).closest(".sb-task").attr("id");
    $.ajax({type: "POST", url: agile.sprint.sprintUrl(["issue", issueId, "field"]), data: {name: editor.title, value: value},
      success: function () {
        window.location.reload();
      },
      error: function () {
        window.alert(message || "The value of " + editor.title + " is not saved.");
      }});
  };

  // The not-configured page needs no script: its text tells what to do.
  agile.AgileNotConfigured = function (project) {
  };

  // The inline editor of a field: asks for the new value and saves it with the editor's
  // data-onsave script (with "value" and the editor as "this"), else on the issue of its card.
  charisma.SimpleComponentSupport = {
    showInlineEditor: function (editor, emptyValueText, wrongFormatMessage) {
      var current = editor.getAttribute("data-value");
      var value = window.prompt(editor.title, current === emptyValueText ? "" : current);
      if (value === null) {
        return;
      }
      var onSave = editor.getAttribute("data-onsave");
      if (onSave) {
        new Function("value", onSave).call(editor, value);
      } else {
        agile.saveField(editor, value, wrongFormatMessage);
      }
    }
  };

  // Follows a link to another sprint to the same page of that sprint.
  $(document).on("click", ".sb-goto-sprint[data-version]", function () {
    var path = window.location.pathname.split("/");
    var i = $.inArray("sprint", path);
    path[i + 1] = encodeURIComponent($(this).attr("data-version"));
    window.location.href = path.join("/") + window.location.search;
  });

  $(document).on("click", "#fullscreenOn", function () {
    $(document.body).toggleClass("sb-fullscreen");
  });
})(jQuery);

var sprintCommonController = {
  trigAgileSettings: function () {
    jQuery("#agileSettings").toggle();
  }
};
