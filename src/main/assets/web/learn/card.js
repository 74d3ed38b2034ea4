/*
 * The learn card page. The app hands it a card JSON through window.learnRender(json): an ask deck
 * ({cards: [...]}, learn/engine/CardJson.kt) or a printed snapshot (mode "printed",
 * "printed-list" or "printed-topic", learn/book/PrintedCards.kt). Taps are reported by navigating
 * to the paths ui/card/CardTapValidator.kt (/learn/cite/...) and ui/card/PrintedTaps.kt
 * (/printed/...) accept; the app cancels the navigation and acts. window.learnMetrics() gives the
 * content height for the host, and a height change is signalled with console.log("bl-h:<n>").
 */
(function () {
  "use strict";
  var ORIGIN = "https://appassets.androidplatform.net";
  var card = null;
  var lastHeight = -1;

  function go(path) { window.location.href = ORIGIN + path; }
  function seg(v) { return encodeURIComponent(String(v)); }

  function el(tag, cls, text) {
    var e = document.createElement(tag);
    if (cls) e.className = cls;
    if (text != null) e.textContent = text;
    return e;
  }

  function button(label, path, cls) {
    var b = el("button", cls || null, label);
    b.addEventListener("click", function (ev) { ev.stopPropagation(); go(path); });
    return b;
  }

  function math(latex, display, speech) {
    var span = el(display ? "div" : "span", "math");
    try {
      katex.render(latex, span, { displayMode: !!display, throwOnError: false });
    } catch (e) {
      span.textContent = latex;
    }
    if (speech) span.setAttribute("aria-label", speech);
    return span;
  }

  // Card content: a tree of {type, text | latex | content} nodes.
  function nodes(parent, list) {
    (list || []).forEach(function (n) {
      if (n == null) return;
      if (typeof n === "string") { parent.appendChild(document.createTextNode(n)); return; }
      switch (n.type) {
        case "text": {
          var t = el("span", null, n.text || "");
          if (n.b || (n.style && n.style.bold)) t.style.fontWeight = "700";
          if (n.i || (n.style && n.style.italic)) t.style.fontStyle = "italic";
          parent.appendChild(t);
          break;
        }
        case "math": parent.appendChild(math(n.latex || "", n.display, n.speech)); break;
        case "break": parent.appendChild(el("br")); break;
        case "strong": {
          var s = el("strong");
          if (n.text) s.textContent = n.text;
          nodes(s, n.content);
          parent.appendChild(s);
          break;
        }
        default: {
          var p = el(n.type === "paragraph" ? "p" : "div", n.type || null);
          if (n.text) p.appendChild(document.createTextNode(n.text));
          nodes(p, n.content || n.runs);
          parent.appendChild(p);
        }
      }
    });
  }

  function lines(parent, list) {
    (list || []).forEach(function (l) {
      if (l == null) return;
      var d = el("div", "line");
      nodes(d, l.runs);
      parent.appendChild(d);
    });
  }

  // ── Ask deck ────────────────────────────────────────────────────────────
  function deck(root) {
    (card.cards || []).forEach(function (c) {
      var box = el("section", "card" + (c.tone ? " " + c.tone : ""));
      if (c.source) box.appendChild(el("div", "eyebrow", c.source));
      nodes(box, c.content);
      var cites = [];
      if (c.cite && c.cite.anchor) cites.push(c.cite);
      (c.cites || []).forEach(function (x) { if (x && x.anchor) cites.push(x); });
      cites.forEach(function (x) { box.appendChild(button(x.label || x.anchor, "/learn/cite/" + x.anchor, "chip")); });
      root.appendChild(box);
    });
  }

  // ── Printed cards ───────────────────────────────────────────────────────
  function printedCard(root, q) {
    var box = el("section", "card printed" + (q.highlighted ? " highlighted" : ""));
    if (q.source && q.source.book) {
      box.appendChild(el("div", "eyebrow", [q.source.book, q.source.page, q.source.number].filter(Boolean).join(" \u00B7 ")));
    }
    if (q.reference && q.reference.text) box.appendChild(el("div", "note", q.reference.text));
    if (q.stimulus) lines(box, q.stimulus);
    lines(box, q.stem);
    if (q.options) {
      q.options.forEach(function (o) {
        var b = el("button", "option " + (o.state || "idle"));
        b.appendChild(el("span", "label", o.label + ". "));
        var body = el("span");
        lines(body, o.lines);
        b.appendChild(body);
        b.addEventListener("click", function (ev) { ev.stopPropagation(); go("/printed/option/" + seg(o.label)); });
        box.appendChild(b);
      });
    }
    if (q.parts) {
      q.parts.forEach(function (p) {
        var d = el("div", "part");
        d.appendChild(el("span", "label", p.label + " "));
        lines(d, p.lines);
        box.appendChild(d);
      });
    }
    var a = q.answer;
    if (a) {
      var ans = el("div", "answer");
      if (a.none) ans.appendChild(el("div", "note", a.noneLabel || ""));
      else if (a.collapsed !== false) ans.appendChild(button(a.revealLabel || "", "/printed/reveal/" + seg(q.freshKey), "cta"));
      else {
        if (a.title) ans.appendChild(el("div", "eyebrow", a.title));
        if (a.keyLabel) ans.appendChild(el("div", "title", a.keyLabel));
        lines(ans, a.lines);
        (a.parts || []).forEach(function (p) { ans.appendChild(el("span", "label", p.label + " ")); lines(ans, p.lines); });
        if (a.note) ans.appendChild(el("div", "note", a.note));
      }
      box.appendChild(ans);
    }
    if (q.solution) {
      var sol = el("div", "solution");
      lines(sol, q.solution.lines);
      if (q.solution.nextLabel) sol.appendChild(button(q.solution.nextLabel, "/printed/solution-next"));
      box.appendChild(sol);
    }
    (q.panels || []).forEach(function (p) {
      var d = el("div", "panel " + (p.tone || ""));
      if (p.title) d.appendChild(el("div", "title", p.title));
      nodes(d, p.body);
      box.appendChild(d);
    });
    var actions = q.actions || [];
    if (q.freshKey && actions.indexOf("source") >= 0) box.appendChild(button("\u203A", "/printed/source/" + seg(q.freshKey), "chip"));
    if (q.freshKey && actions.indexOf("report") >= 0) box.appendChild(button("\u2691", "/printed/report/" + seg(q.freshKey), "chip"));
    root.appendChild(box);
  }

  function printedList(root) {
    (card.items || []).forEach(function (it) {
      var box = el("section", "card printed");
      if (it.source && it.source.book) box.appendChild(el("div", "eyebrow", it.source.book));
      if (it.reference && it.reference.text) box.appendChild(el("div", "note", it.reference.text));
      lines(box, it.stem);
      if (it.freshKey) {
        box.addEventListener("click", function () { go("/printed/open/" + seg(it.freshKey)); });
      }
      root.appendChild(box);
    });
    if (card.more) root.appendChild(button(card.moreLabel || "\u2026", "/printed/more"));
  }

  function printedTopic(root) {
    (card.sections || []).forEach(function (sec) {
      var box = el("section", "card printed");
      var head = button(sec.title || sec.subtopicId, "/printed/section/" + seg(sec.subtopicId), "section");
      box.appendChild(head);
      if (sec.collapsed !== true) {
        (sec.groups || []).forEach(function (g) {
          if (g.title) box.appendChild(el("div", "eyebrow", g.title));
          (g.entries || []).forEach(function (e) {
            var d = el("div", "entry");
            (e.lines || []).forEach(function (l) {
              var ld = el("div", "line tappable");
              nodes(ld, l.runs);
              if (l.ref) ld.addEventListener("click", function (ev) { ev.stopPropagation(); go("/printed/line/" + seg(l.ref)); });
              d.appendChild(ld);
            });
            (e.chips || []).forEach(function (c) {
              d.appendChild(button(c.label || c.title || c.bookId, "/printed/chip/" + seg(e.itemId) + "/" + seg(c.bookId), "chip"));
            });
            box.appendChild(d);
          });
        });
      }
      root.appendChild(box);
    });
  }

  // ── Page ────────────────────────────────────────────────────────────────
  function render(json) {
    card = JSON.parse(json);
    document.body.classList.toggle("dark", !!card.dark);
    document.body.classList.toggle("reduced", !!card.reduceMotion);
    if (card.size) document.documentElement.style.setProperty("--size", card.size + "px");
    var root = document.getElementById("card");
    root.style.minHeight = card.fill ? card.fill + "px" : "";
    var out = document.createDocumentFragment();
    if (card.mode === "printed") printedCard(out, card);
    else if (card.mode === "printed-list") printedList(out);
    else if (card.mode === "printed-topic") printedTopic(out);
    else deck(out);
    root.textContent = "";
    root.appendChild(out);
    signalHeight();
    return true;
  }

  function height() { return Math.ceil(document.getElementById("card").getBoundingClientRect().height); }

  function signalHeight() {
    var h = height();
    if (h !== lastHeight) {
      lastHeight = h;
      console.log("bl-h:" + h);
    }
  }

  window.learnRender = function (json) { return render(json); };
  // [height, focus top, focus bottom, focus sequence]; -1 where there is no focus band.
  window.learnMetrics = function () { return [height(), -1, -1, -1]; };
  window.learnDispose = function () { card = null; document.getElementById("card").textContent = ""; return true; };

  document.addEventListener("DOMContentLoaded", function () {
    if (/[?&]dark=1/.test(window.location.search)) document.body.classList.add("dark");
    window.addEventListener("resize", signalHeight);
    document.addEventListener("load", signalHeight, true);
  });
})();
