// Stand-in for the web framework's client script, served at /_webr.js (the maker's page runtime is not published).
package webr.framework.controller;

final class ClientScript {
  // Sends DOM events of elements whose cn ref path has a handler ("<cn>:<event>") and Webr.Event.callMethod calls to
  // POST /_event with windowId, eventName, the element's p0.. attributes and every named input; applies the answer.
  static final String TEXT = """
      var Webr = window.Webr || {};
      Webr.events = {};
      Webr.eventUrl = document.currentScript ? document.currentScript.src.replace(/_webr\\.js.*$/, '_event') : '/_event';
      Webr.init = function (windowId, events, scripts) {
        Webr.windowId = windowId;
        Webr.setEvents(events);
        var start = function () {
          Webr.run(scripts);
          Webr.fireLoad();
        };
        if (document.readyState === 'loading') {
          document.addEventListener('DOMContentLoaded', start);
        } else {
          start();
        }
        setInterval(function () { Webr.send('_heart_beat', {}, null); }, 60000);
      };
      Webr.setEvents = function (events) {
        Webr.events = {};
        (events || []).forEach(function (e) { Webr.events[e] = true; });
      };
      Webr.run = function (scripts) {
        (scripts || []).forEach(function (s) {
          try { (0, eval)(s); } catch (e) { if (window.console) console.log(e); }
        });
      };
      Webr.fireLoad = function () {
        Object.keys(Webr.events).forEach(function (name) {
          var i = name.lastIndexOf(':Load');
          if (i > 0 && i === name.length - 5) {
            var el = document.querySelector('[cn="' + name.substring(0, i).replace(/"/g, '\\\\"') + '"]');
            if (el && !el.webrLoaded) { el.webrLoaded = true; Webr.send(name, {}, el); }
          }
        });
      };
      Webr.send = function (eventName, params, source) {
        var data = new FormData();
        data.append('windowId', Webr.windowId);
        data.append('eventName', eventName);
        document.querySelectorAll('input, select, textarea').forEach(function (el) {
          var key = el.name || el.id;
          if (!key || el.disabled) { return; }
          if (el.type === 'file') {
            for (var i = 0; i < el.files.length; i++) { data.append(key, el.files[i]); if (el.id && el.id !== key) { data.append(el.id, el.files[i]); } }
            return;
          }
          var v = el.type === 'checkbox' ? String(el.checked) : (el.type === 'radio' && !el.checked ? null : el.value);
          if (v === null) { return; }
          data.append(key, v);
          if (el.id && el.id !== key) { data.append(el.id, v); }
        });
        if (source) {
          data.append('eventSource', source.id || source.getAttribute('cn'));
          for (var p = 0; source.hasAttribute('p' + p); p++) { data.append('p' + p, source.getAttribute('p' + p)); }
        }
        Object.keys(params || {}).forEach(function (k) { data.append(k, params[k] === null || params[k] === undefined ? '' : params[k]); });
        return fetch(Webr.eventUrl, {method: 'POST', body: data, credentials: 'same-origin'}).then(function (r) {
          if (r.redirected) { window.location.href = r.url; return null; }
          return (r.headers.get('Content-Type') || '').indexOf('json') >= 0 ? r.json() : null;
        }).then(Webr.apply);
      };
      Webr.apply = function (answer) {
        if (!answer) { return; }
        if (answer.events) { Webr.setEvents(answer.events); }
        (answer.commands || []).forEach(function (c) {
          try {
            var el = c.id ? document.getElementById(c.id) : null;
            if (c.cmd === 'refresh') {
              if (el) { el.outerHTML = c.html; }
              Webr.run(c.js);
            } else if (c.cmd === 'eval') {
              Webr.run([c.js]);
            } else if (c.cmd === 'redirect') {
              window.location.href = c.url;
            } else if (c.cmd === 'back') {
              window.history.back();
            } else if (c.cmd === 'reload') {
              window.location.reload();
            } else if (c.cmd === 'message') {
              Webr.message(c.text, c.error, c.millis);
            } else if (c.cmd === 'focus' && el) {
              el.focus();
            } else if (c.cmd === 'highlight' && el) {
              el.classList.add('webr-highlight');
              el.title = c.text || '';
            } else if (c.cmd === 'suggest' && el) {
              var list = document.getElementById(c.id + '-suggest') || document.createElement('datalist');
              list.id = c.id + '-suggest';
              list.innerHTML = '';
              (c.items || []).forEach(function (item) { var o = document.createElement('option'); o.value = item; list.appendChild(o); });
              el.parentNode.appendChild(list);
              el.setAttribute('list', list.id);
            }
          } catch (e) {
            if (window.console) console.log(e);
          }
        });
        Webr.fireLoad();
      };
      Webr.message = function (text, error, millis) {
        var d = document.createElement('div');
        d.className = error ? 'webr-message webr-error' : 'webr-message webr-info';
        d.textContent = text;
        document.body.insertBefore(d, document.body.firstChild);
        setTimeout(function () { d.remove(); }, millis || 5000);
      };
      Webr.setVisible = function (id, visible) {
        var el = document.getElementById(id);
        if (el) { el.style.display = visible ? 'block' : 'none'; }
      };
      Webr.Event = {callMethod: function (eventName, params) { return Webr.send(eventName, params, null); }};
      window.cr = window.cr || {};
      cr.findGlobal = cr.findGlobal || function (id) {
        var el = document.getElementById(id) || {};
        el.highlight = function (text) { Webr.apply({commands: [{cmd: 'highlight', id: id, text: text}, {cmd: 'message', text: text, error: true}]}); };
        return el;
      };
      Webr.event = {PopupMessage: {SYSTEM: {show: function (text) { Webr.message(text, false); }}}};
      Webr.component = Webr.component || {};
      Webr.component.ClassToggler = {bind: function (togglerId, targetId, className, initial, callback) {
        var t = document.getElementById(togglerId);
        if (t) {
          t.addEventListener('click', function () {
            var target = document.getElementById(targetId);
            if (target && className) { target.classList.toggle(className); }
            if (callback) { callback(); }
          });
        }
      }};
      ['click', 'change', 'submit', 'dblclick', 'input'].forEach(function (type) {
        document.addEventListener(type, function (e) {
          var name = type === 'input' ? 'valuechange' : type;
          for (var el = e.target; el && el.getAttribute; el = el.parentNode) {
            var cn = el.getAttribute('cn');
            if (cn && Webr.events[cn + ':' + name]) {
              if (type === 'submit' || (type === 'click' && (el.tagName === 'A' || el.tagName === 'BUTTON'))) { e.preventDefault(); }
              Webr.send(cn + ':' + name, {}, el);
              return;
            }
          }
        }, true);
      });
      var style = document.createElement('style');
      style.textContent = '.jt-dialog{display:none;position:fixed;top:15%;left:25%;width:50%;background:#fff;border:1px solid #888;padding:1em;z-index:100}'
          + '.webr-message{padding:.5em;margin:.2em;border:1px solid #8a8}.webr-error{border-color:#c66;color:#900}.webr-highlight{outline:2px solid #c66}';
      document.head.appendChild(style);
      """;

  private ClientScript() {
  }
}
