(function () {
  "use strict";
  var T = window.CONSOLE_TEXT, $ = function (id) { return document.getElementById(id); };

  // Sends JSON with the session cookie; a 401 outside sign-in returns to the sign-in form.
  function api(method, path, body) {
    var options = { method: method, credentials: "same-origin", headers: {} };
    if (body !== undefined) { options.headers["Content-Type"] = "application/json"; options.body = JSON.stringify(body); }
    return fetch(path, options).then(function (response) {
      return response.json().catch(function () { return {}; }).then(function (data) {
        if (response.status === 401 && path !== "/api/auth/login") { show(false); throw new Error(data.error || T.failed); }
        if (response.status === 429) throw new Error(T.locked);
        if (!response.ok || data.ok === false) throw new Error(data.error || T.failed + " (" + response.status + ")");
        return data;
      });
    });
  }

  function text(value) {
    if (value === null || value === undefined) return "";
    return typeof value === "object" ? JSON.stringify(value) : String(value);
  }
  function list(element, pairs) {
    element.textContent = "";
    pairs.forEach(function (pair) {
      var dt = document.createElement("dt"), dd = document.createElement("dd");
      dt.textContent = pair[0]; dd.textContent = text(pair[1]);
      element.appendChild(dt); element.appendChild(dd);
    });
  }
  function fields(object) { return Object.keys(object || {}).filter(function (k) { return k !== "ok"; }).map(function (k) { return [k, object[k]]; }); }
  function details(rows) { return (rows || []).map(function (row) { return [row.label, row.value]; }); }
  function table(element, head, rows) {
    element.textContent = "";
    if (!rows.length) return;
    [head].concat(rows).forEach(function (cells, index) {
      var tr = element.insertRow();
      cells.forEach(function (cell) { var td = document.createElement(index ? "td" : "th"); td.textContent = text(cell); tr.appendChild(td); });
    });
  }
  function card(container, item) {
    var div = document.createElement("div"), h = document.createElement("h3"), dl = document.createElement("dl");
    div.className = "card"; h.textContent = item.title + ": " + (item.status_text || item.state);
    var rows = details(item.details);
    if (item.release) rows.push([T.release, item.release.status + " " + (item.release.latest || "") + " " + item.release.reason]);
    list(dl, rows); div.appendChild(h); div.appendChild(dl); container.appendChild(div);
  }

  function refresh() {
    api("GET", "/api/status").then(function (d) { list($("status"), fields(d.identity).concat([["generated_at", d.generated_at]])); }).catch(function () {});
    api("GET", "/api/health/summary").then(function (d) {
      list($("health"), [[T.cpu, d.cpu_usage_percent === null ? "-" : d.cpu_usage_percent.toFixed(1) + " %"], [T.load, d.load_average],
        [T.disk, d.disk.used_percent + " %"], [T.memory, Math.round(d.memory.available_bytes / 1048576) + " / " + Math.round(d.memory.total_bytes / 1048576) + " MiB"],
        [T.uptime, d.uptime_human]]);
      table($("temperatures"), ["", "°C"], d.temperatures.map(function (t) { return [t.name, t.label]; }));
    }).catch(function () {});
    api("GET", "/api/health/services").then(function (d) {
      $("services").textContent = ""; d.services.forEach(function (item) { card($("services"), item); });
    }).catch(function () {});
    api("GET", "/api/display").then(function (d) { $("display").textContent = ""; card($("display"), d); }).catch(function () {});
    api("GET", "/api/system/timezone").then(function (d) {
      list($("timezone"), [[T.timezone, d.timezone], ["local_time", d.local_time], ["utc_offset", d.utc_offset]]);
      var select = document.querySelector("#timezone-form select"); select.textContent = "";
      d.available_timezones.forEach(function (zone) { select.add(new Option(zone, zone, false, zone === d.timezone)); });
    }).catch(function () {});
    api("GET", "/api/network/summary").then(function (d) {
      $("network").textContent = "";
      Object.keys(d.interfaces).forEach(function (kind) {
        var i = d.interfaces[kind], dl = document.createElement("dl");
        list(dl, [[kind, i.status_text], ["interface", i.interface], ["connection", i.connection], ["ipv4", i.addresses.ipv4], ["gateway", i.gateway], ["dns", i.dns]]);
        $("network").appendChild(dl);
      });
    }).catch(function () {});
    api("GET", "/api/itscreen/status").then(function (d) { list($("client-status"), fields(d)); }).catch(function () {});
    api("GET", "/api/itscreen/registration").then(function (d) { list($("client-registration"), fields(d)); }).catch(function () {});
    api("GET", "/api/itscreen/runtime").then(function (d) {
      $("client-runtime").textContent = "";
      ["health", "metrics", "update"].forEach(function (k) { var dl = document.createElement("dl"); list(dl, fields(d[k])); $("client-runtime").appendChild(dl); });
    }).catch(function () {});
    api("GET", "/api/remote/status").then(function (d) { list($("remote"), fields(d)); }).catch(function () {});
  }

  function show(signedIn) {
    $("login").hidden = signedIn; $("main").hidden = !signedIn; $("logout").hidden = !signedIn;
    if (signedIn) refresh();
  }

  // Each form sends its fields as JSON; the answer's error or message is shown beside it.
  function form(id, method, path, body, done) {
    $(id).addEventListener("submit", function (event) {
      event.preventDefault();
      var element = event.target, message = element.querySelector(".error");
      if (id === "reboot-form" && !window.confirm(T.rebootConfirm)) return;
      var values = {}; new FormData(element).forEach(function (value, key) { values[key] = value; });
      message.textContent = ""; message.className = "error";
      api(method, path, body ? values : undefined).then(function (data) {
        if (done) done(data, element);
        message.className = "ok"; message.textContent = data.message || T.done;
      }).catch(function (error) { message.className = "error"; message.textContent = error.message; });
    });
  }

  document.querySelectorAll("[data-i18n]").forEach(function (element) { element.textContent = T[element.getAttribute("data-i18n")]; });
  document.title = T.title;
  form("login-form", "POST", "/api/auth/login", true, function (data, element) { element.reset(); show(true); });
  form("stages-form", "POST", "/api/stages/check", true, function () { setTimeout(refresh, 3000); });
  form("timezone-form", "POST", "/api/system/timezone", true, refresh);
  form("scan-form", "GET", "/api/network/scan", false, function (data) {
    table($("scan"), [T.ssid, T.signal, T.security], data.networks.map(function (n) { return [n.ssid, n.signal, n.security]; }));
    if (data.warning) data.message = data.warning;
  });
  form("wifi-form", "POST", "/api/network/profile/apply", true);
  form("register-form", "POST", "/api/itscreen/register", true, function (data, element) { element.reset(); refresh(); });
  form("password-form", "POST", "/api/auth/password/change", true, function (data, element) { element.reset(); });
  form("reboot-form", "POST", "/api/actions/reboot", false);
  $("logout").addEventListener("click", function () { api("POST", "/api/auth/logout").then(function () { show(false); }); });
  api("GET", "/api/auth/session").then(function (d) { show(d.authenticated); }).catch(function () { show(false); });
})();
