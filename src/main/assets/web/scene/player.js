/*
 * Stand-in for the scene player, not the real one: the scene templates (scene.js,
 * scene-templates.js, skin-pack.js) are not in this build, so this page draws no scene. The app
 * hands it the config of resources/SceneJson.kt through window.sceneRender(json). An animation is
 * shown one step at a time as the paragraph its step names (`para`); each step shown is reported by
 * navigating to /scene/step/<k>, which resources/SceneTaps.kt accepts. A simulation needs its
 * template to run, so the page shows the "can't open" copy with the paragraphs and reports
 * /scene/fail.
 */
(function () {
  "use strict";
  var ORIGIN = "https://appassets.androidplatform.net";

  function go(path) { window.location.href = ORIGIN + path; }

  function el(tag, cls, text) {
    var e = document.createElement(tag);
    if (cls) e.className = cls;
    if (text != null) e.textContent = text;
    return e;
  }

  // The app counts in Bengali digits unless the config asks for Latin ones.
  function digits(n, latin) {
    return latin ? String(n) : String(n).replace(/[0-9]/g, function (d) { return "০১২৩৪৫৬৭৮৯"[d]; });
  }

  function button(label, cls, onClick) {
    var b = el("button", cls, label);
    b.addEventListener("click", onClick);
    return b;
  }

  window.sceneRender = function (json) {
    var c = JSON.parse(json);
    var copy = c.copy || {};
    var paragraphs = c.paragraphs || [];
    var steps = (c.scene && c.scene.steps) || [];
    var root = document.getElementById("scene");
    document.body.classList.toggle("dark", !!c.dark);
    document.documentElement.style.setProperty("--size", c.fontPx + "px");
    root.textContent = "";
    var report = button(copy.report, null, function () { go("/scene/report"); });
    if (c.mode !== "anim" || steps.length === 0) {
      root.appendChild(el("p", "note", copy.fail));
      paragraphs.forEach(function (p) { root.appendChild(el("p", null, p)); });
      root.appendChild(report);
      go("/scene/fail");
      return;
    }
    var k = 0;
    var eyebrow = el("div", "eyebrow");
    var text = el("p", "step");
    var next = button(copy.play, "cta", function () { k = (k + 1) % steps.length; show(); });
    function show() {
      var para = typeof steps[k].para === "number" ? steps[k].para : k;
      eyebrow.textContent = digits(k + 1, c.latin) + " / " + digits(steps.length, c.latin);
      text.textContent = paragraphs[para] || "";
      next.textContent = k === steps.length - 1 ? copy.replay : copy.play;
      go("/scene/step/" + k);
    }
    root.appendChild(eyebrow);
    root.appendChild(text);
    root.appendChild(next);
    root.appendChild(report);
    if (c.credit) root.appendChild(el("p", "note", c.credit));
    show();
  };
})();
