/*
 * The book reader page. The app hands it the read-state JSON of reader/BookPageJson.kt through
 * window.readerRender(json); the page draws it and reports every tap by navigating to one of the
 * /book/... paths that reader/BookTaps.kt accepts (the app cancels the navigation and acts).
 * window.readerPosition() tells the app which line is at the top of the screen.
 */
(function () {
  "use strict";
  var ORIGIN = "https://appassets.androidplatform.net";
  var LONG_PRESS_MS = 450;
  var doc = null;          // the last rendered state
  var anchorRef = null;    // the first line of a range selection, set by a long press
  var lastFocus = null;    // the focus last scrolled to
  var lastFocusKey = null; // the scan chapter's jump serial last applied
  var lastTopPage = null;  // the page last reported as the top page

  function go(path) { window.location.href = ORIGIN + path; }
  function refPath(ref) { return ref.replace("#", "%23"); }
  function pageOf(ref) { var i = ref.indexOf("#"); return i < 0 ? ref : ref.substring(0, i); }

  function el(tag, cls, text) {
    var e = document.createElement(tag);
    if (cls) e.className = cls;
    if (text != null) e.textContent = text;
    return e;
  }

  function button(label, path, cls, aria) {
    var b = el("button", cls || null, label);
    if (aria) b.setAttribute("aria-label", aria);
    b.addEventListener("click", function (ev) { ev.stopPropagation(); go(path); });
    return b;
  }

  function math(latex, display) {
    var span = el(display ? "div" : "span", "math");
    try {
      katex.render(latex, span, { displayMode: !!display, throwOnError: false });
    } catch (e) {
      span.textContent = latex;
    }
    return span;
  }

  function runs(parent, list) {
    (list || []).forEach(function (r) {
      if (r.type === "text") {
        var t = el("span", null, r.text || "");
        if (r.b) t.style.fontWeight = "700";
        if (r.i) t.style.fontStyle = "italic";
        if (r.u) t.style.textDecoration = "underline";
        parent.appendChild(t);
      } else if (r.type === "math") {
        parent.appendChild(math(r.latex || "", r.display));
      } else if (r.type === "break") {
        parent.appendChild(el("br"));
      }
    });
  }

  // A resource marker on a line or scan line: one id opens it, a pick opens the pick sheet.
  function tile(res, from) {
    if (!res) return null;
    var t = el("span", "tile", res.n > 1 ? String(res.n) : "\u25B6");
    if (res.aria) t.setAttribute("aria-label", res.aria);
    t.setAttribute("role", "button");
    t.addEventListener("click", function (ev) {
      ev.stopPropagation();
      if (res.pick) go("/book/res-pick/" + res.pick);
      else if (res.ids && res.ids.length) go("/book/res/" + from + "/" + res.ids[0]);
    });
    return t;
  }

  function lineClasses(ref) {
    var c = "line";
    if (doc.selection.indexOf(ref) >= 0) c += " sel";
    if (doc.highlight.indexOf(ref) >= 0) c += " hl";
    if (anchorRef === ref) c += " anchor";
    return c;
  }

  // One line: tap opens the passage sheet; a long press starts a range, and the next tap on a
  // line of the same page selects everything between.
  function lineEl(item) {
    var ref = item.ref;
    var span = el("span", lineClasses(ref));
    if (item.answer) span.className += " answer";
    if (item.heat === 1 || item.heat === 2) span.className += " heat" + item.heat;
    span.setAttribute("data-ref", ref);
    if (item.mark) span.appendChild(el("span", "mark", item.mark));
    runs(span, item.runs);
    var t = tile(item.res, "marker");
    if (t) span.appendChild(t);
    span.appendChild(document.createTextNode(" "));
    var timer = null, long = false;
    span.addEventListener("touchstart", function () {
      long = false;
      timer = setTimeout(function () { long = true; anchorRef = ref; span.className += " anchor"; }, LONG_PRESS_MS);
    }, { passive: true });
    span.addEventListener("touchend", function () { clearTimeout(timer); }, { passive: true });
    span.addEventListener("touchmove", function () { clearTimeout(timer); }, { passive: true });
    span.addEventListener("click", function (ev) {
      ev.stopPropagation();
      if (long) { long = false; return; }
      if (anchorRef && anchorRef !== ref && pageOf(anchorRef) === pageOf(ref)) {
        var from = anchorRef;
        anchorRef = null;
        go("/book/select/" + refPath(from) + "/" + refPath(ref));
      } else {
        anchorRef = null;
        go("/book/line/" + refPath(ref));
      }
    });
    return span;
  }

  function items(parent, list) {
    (list || []).forEach(function (it) {
      if (it == null) return;
      if (it.t === "line") parent.appendChild(lineEl(it));
      else if (it.t === "answer") parent.appendChild(button(it.label, "/book/reveal/" + it.group, null, it.speech));
      else if (it.t === "gap") parent.appendChild(el("span", "gap", it.text));
    });
  }

  function endCard(b) {
    var card = el("div", "card endcard");
    if (b.eyebrow) card.appendChild(el("div", "eyebrow", b.eyebrow));
    card.appendChild(el("div", "title", b.title));
    if (b.cta) card.appendChild(button(b.cta, "/book/topic/" + b.topicId, "cta"));
    if (b.note) card.appendChild(el("div", "note", b.note));
    if (b.bank) card.appendChild(button(b.bank, "/book/bank/" + b.topicId));
    if (b.next) card.appendChild(button(b.next, "/book/next/" + b.topicId));
    if (b.res && b.res.rows) {
      if (b.res.label) card.appendChild(el("div", "eyebrow", b.res.label));
      b.res.rows.forEach(function (r) {
        card.appendChild(button(r.title + (r.meta ? " \u00B7 " + r.meta : ""), "/book/res/endcard/" + r.id, null, r.aria));
      });
    }
    return card;
  }

  function block(b) {
    switch (b.kind) {
      case "pagebreak": {
        var pb = el("div", "pagebreak", b.label);
        pb.setAttribute("aria-label", b.speech || b.label);
        pb.setAttribute("data-page", b.page);
        return pb;
      }
      case "revealall": return button(b.label, "/book/reveal-all/" + b.page);
      case "tryex": {
        var tc = el("div", "card");
        tc.appendChild(button(b.label, "/book/try/" + b.cq, "cta"));
        return tc;
      }
      case "endcard": return endCard(b);
      case "heatkey": {
        var hk = el("div", "card heatkey");
        hk.appendChild(el("div", "title", b.title));
        if (b.full) {
          hk.appendChild(el("div", "note", b.dotted));
          hk.appendChild(el("div", "note", b.solid));
        }
        hk.appendChild(button(b.mini, "/book/more"));
        return hk;
      }
      case "rchip": {
        var path = b.pick ? "/book/res-pick/" + b.pick : "/book/res/chip/" + (b.ids || [])[0];
        return button(b.title + (b.meta ? " \u00B7 " + b.meta : ""), path, null, b.aria);
      }
      case "rstrip": return button(b.text + (b.sub ? " \u00B7 " + b.sub : ""), "/book/res-topic/" + b.topicId, null, b.aria);
      case "table": {
        var wrap = el("div", "block table");
        var table = el("table");
        (b.rows || []).forEach(function (row) {
          var tr = el("tr");
          (row || []).forEach(function (cell) {
            var td = el("td");
            items(td, cell == null ? [] : [cell]);
            tr.appendChild(td);
          });
          table.appendChild(tr);
        });
        wrap.appendChild(table);
        items(wrap, b.items);
        return wrap;
      }
      default: {
        var d = el("div", "block " + (b.kind || "paragraph"));
        d.setAttribute("data-key", b.key || "");
        if (b.figure) {
          var fig = el("figure");
          if (b.figure.src) {
            var img = el("img");
            img.src = b.figure.src;
            img.alt = b.figure.alt || "";
            fig.appendChild(img);
          } else {
            fig.appendChild(el("div", "placeholder", b.figure.placeholder || b.figure.alt || ""));
          }
          d.appendChild(fig);
        }
        items(d, b.items);
        return d;
      }
    }
  }

  // One scan page: the image, tappable line boxes and answer masks, all placed in page fractions.
  function scanEl(scan, pageId) {
    var box = el("div", "scan");
    if (pageId) box.setAttribute("data-page", pageId);
    var img = el("img");
    img.src = scan.src;
    img.alt = scan.alt || "";
    box.appendChild(img);
    function place(e, r) {
      e.style.left = (r[0] * 100) + "%";
      e.style.top = (r[1] * 100) + "%";
      e.style.width = (r[2] * 100) + "%";
      e.style.height = (r[3] * 100) + "%";
    }
    (scan.lines || []).forEach(function (l) {
      (l.boxes || []).forEach(function (r) {
        var b = el("div", "box");
        if (doc.selection.indexOf(l.ref) >= 0) b.className += " sel";
        if (doc.highlight.indexOf(l.ref) >= 0) b.className += " hl";
        b.setAttribute("data-ref", l.ref);
        place(b, r);
        b.addEventListener("click", function (ev) { ev.stopPropagation(); go("/book/line/" + refPath(l.ref)); });
        box.appendChild(b);
      });
      var t = tile(l.tab, "scan");
      if (t) box.appendChild(t);
    });
    (scan.masks || []).forEach(function (m) {
      (m.boxes || []).forEach(function (r) {
        var mk = el("div", "mask", m.label);
        mk.setAttribute("aria-label", m.speech || m.label);
        place(mk, r);
        mk.addEventListener("click", function (ev) { ev.stopPropagation(); go("/book/reveal/" + m.group); });
        box.appendChild(mk);
      });
    });
    var wrap = el("div");
    wrap.appendChild(box);
    if (scan.note) wrap.appendChild(el("div", "note", scan.note));
    return wrap;
  }

  function render(json) {
    doc = JSON.parse(json);
    doc.selection = doc.selection || [];
    doc.highlight = doc.highlight || [];
    document.body.classList.toggle("dark", !!doc.dark);
    document.body.classList.toggle("reduced", !!doc.reduceMotion);
    var size = 18 * (doc.scale || 1) * (doc.textSize || 1);
    document.documentElement.style.setProperty("--size", size.toFixed(1) + "px");
    var main = document.getElementById("doc");
    main.style.paddingTop = (12 + (doc.topInset || 0)) + "px";
    var out = document.createDocumentFragment();
    if (doc.blocks) {
      doc.blocks.forEach(function (b) { if (b) out.appendChild(block(b)); });
    } else if (doc.scan) {
      out.appendChild(scanEl(doc.scan, doc.page && doc.page.id));
    } else if (doc.scans) {
      doc.scans.forEach(function (s) {
        if (s.page) out.appendChild(el("div", "scanlabel", s.page.label));
        out.appendChild(scanEl(s.scan, s.page && s.page.id));
        if (s.revealAll && s.page) out.appendChild(button(s.revealAll.label, "/book/reveal-all/" + s.page.id));
      });
    }
    if (doc.revealAll) out.appendChild(button(doc.revealAll.label, "/book/reveal-all"));
    main.textContent = "";
    main.appendChild(out);
    scrollToFocus();
    return true;
  }

  function scrollToFocus() {
    var target = null;
    if (doc.scans && doc.focusPage && doc.focusKey !== lastFocusKey) {
      lastFocusKey = doc.focusKey;
      target = document.querySelector('.scan[data-page="' + doc.focusPage + '"]');
    }
    if (!target && doc.focus && doc.focus !== lastFocus) {
      target = document.querySelector('[data-ref="' + doc.focus + '"]');
    }
    lastFocus = doc.focus;
    if (target) target.scrollIntoView({ block: "center" });
  }

  // The line at the top of the screen, how far it sits below the top, and the scan page there.
  function position() {
    var lines = document.querySelectorAll("[data-ref]");
    var top = null, offset = 0;
    for (var i = 0; i < lines.length; i++) {
      var r = lines[i].getBoundingClientRect();
      if (r.bottom > (doc && doc.topInset || 0)) { top = lines[i].getAttribute("data-ref"); offset = Math.round(r.top); break; }
    }
    var page = null;
    var scans = document.querySelectorAll(".scan[data-page]");
    for (var j = 0; j < scans.length; j++) {
      if (scans[j].getBoundingClientRect().bottom > 0) { page = scans[j].getAttribute("data-page"); break; }
    }
    return [top, offset, page];
  }

  // In a chapter, crossing into another page tells the app which page is being read.
  var scrollTimer = null;
  function onScroll() {
    clearTimeout(scrollTimer);
    scrollTimer = setTimeout(function () {
      if (!doc || !doc.chapter) return;
      var p = position();
      if (doc.scans) {
        if (p[2] && p[2] !== lastTopPage) { lastTopPage = p[2]; go("/book/page-at/" + p[2]); }
      } else if (p[0] && pageOf(p[0]) !== lastTopPage) {
        lastTopPage = pageOf(p[0]);
        go("/book/at/" + refPath(p[0]));
      }
    }, 200);
  }

  window.readerRender = function (json) { return render(json); };
  window.readerPosition = function () { return position(); };

  document.addEventListener("DOMContentLoaded", function () {
    if (/[?&]dark=1/.test(window.location.search)) document.body.classList.add("dark");
    // A tap outside every line and control shows or hides the reader's bars in a chapter.
    document.body.addEventListener("click", function () {
      anchorRef = null;
      if (doc && doc.chapter) go("/book/chrome/toggle");
    });
    window.addEventListener("scroll", onScroll, { passive: true });
  });
})();
