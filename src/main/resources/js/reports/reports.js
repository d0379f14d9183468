// The report pages' client controllers, made by the pages once they are loaded.
var reports = {
  // The matrix page needs none: its cells link to their issues.
  MatrixReportsController: function (reportName, folderId, folderUrl) {
  },

  // The Per User and Per Issue buttons show the time report's body, and print it, that way.
  TimeReportsController: function (reportName, folderId, folderUrl, perUser) {
    function show(perUser) {
      $.get('TimeReportBody', {name: reportName, perUser: perUser}, function (html) {
        $('#timeReportBody').replaceWith(html);
      });
      $('.tt-report-toolbar a[title=Print]').attr('href', 'TimeReportPrint?' + $.param({name: reportName, perUser: perUser}));
    }
    $('#perUser').click(function () {
      show(true);
    });
    $('#perIssue').click(function () {
      show(false);
    });
  }
};
