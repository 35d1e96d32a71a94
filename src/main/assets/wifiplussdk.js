// Injected by JsActivity at page end. Elements are named by XPath; the page is reported through
// mb_java (JsActivity) and the user's actions through mb_bridge (JsBridge, while recording).

function mb_xpath(e) {
    if (e.id && !/["'\\]/.test(e.id)) {
        return '//*[@id="' + e.id + '"]';
    }
    var p = e.parentNode;
    if (!p || p.nodeType != 1) {
        return '/' + e.tagName.toLowerCase();
    }
    var i = 1;
    for (var s = e.previousElementSibling; s; s = s.previousElementSibling) {
        if (s.tagName == e.tagName) {
            i++;
        }
    }
    return mb_xpath(p) + '/' + e.tagName.toLowerCase() + '[' + i + ']';
}

function mb_find(xPath) {
    return document.evaluate(xPath, document, null, XPathResult.FIRST_ORDERED_NODE_TYPE, null).singleNodeValue;
}

// Calls f with e and every element under it
function mb_each(e, f) {
    f(e);
    var all = e.getElementsByTagName('*');
    for (var i = 0; i < all.length; i++) {
        f(all[i]);
    }
}

function mb_fire(xPath, type) {
    var e = mb_find(xPath);
    if (e) {
        var ev = document.createEvent('Event');
        ev.initEvent(type, true, true);
        e.dispatchEvent(ev);
    }
}

function mb_getTag(xPath) {
    var e = mb_find(xPath);
    return e ? e.tagName.toUpperCase() : '';
}

// true: disabled or missing
function mb_getDisableStatus(xPath) {
    var e = mb_find(xPath);
    return e ? !!e.disabled : true;
}

function mb_click(xPath) {
    var e = mb_find(xPath);
    if (e) {
        e.click();
    }
}

function mb_touchStart(xPath) {
    mb_fire(xPath, 'touchstart');
}

function mb_touchEnd(xPath) {
    mb_fire(xPath, 'touchend');
}

function mb_input(xPath, text) {
    var e = mb_find(xPath);
    if (e) {
        e.focus();
        e.value = text;
        mb_fire(xPath, 'input');
        mb_fire(xPath, 'change');
    }
}

function mb_getHtml() {
    mb_java.onHtml(document.documentElement.outerHTML);
}

// Recording: each event is reported once, by the innermost element listening to it
function mb_listen(xPath, type, report) {
    var e = mb_find(xPath);
    if (!e) {
        return;
    }
    e.mb_listened = e.mb_listened || {};
    if (e.mb_listened[type]) {
        return;
    }
    e.mb_listened[type] = true;
    e.addEventListener(type, function (ev) {
        if (!ev.mb_reported) {
            ev.mb_reported = true;
            report(e);
        }
    }, false);
}

function mb_addClickListener(xPath) {
    mb_listen(xPath, 'click', function () { mb_bridge.onClick(xPath); });
}

function mb_addTouchStartListener(xPath) {
    mb_listen(xPath, 'touchstart', function () { mb_bridge.onTouchStart(xPath); });
}

function mb_addTouchMoveListener(xPath) {
    mb_listen(xPath, 'touchmove', function () { mb_bridge.onTouchMove(xPath); });
}

function mb_addTouchEndListener(xPath) {
    mb_listen(xPath, 'touchend', function () { mb_bridge.onTouchEnd(xPath); });
}

function mb_addInputListener(xPath) {
    mb_listen(xPath, 'input', function (e) { mb_bridge.onInput(xPath, e.value); });
}

function mb_addBlurListener(xPath) {
    mb_listen(xPath, 'blur', function (e) { mb_bridge.onBlur(xPath, e.value); });
}

// Reports added, removed and changed elements; false when the page has no MutationObserver
function mb_observe() {
    if (typeof MutationObserver == 'undefined') {
        return false;
    }
    new MutationObserver(function (records) {
        var changed = {};
        var added = false;
        for (var r = 0; r < records.length; r++) {
            var m = records[r];
            changed[mb_xpath(m.target)] = true;
            for (var i = 0; m.addedNodes && i < m.addedNodes.length; i++) {
                var n = m.addedNodes[i];
                if (n.nodeType == 1 && n.parentNode) {
                    added = true;
                    mb_java.onDomAdd(mb_xpath(n));
                    mb_each(n, function (e) {
                        e.mb_xpath = mb_xpath(e);
                        mb_java.onDomAppend(e.mb_xpath);
                    });
                }
            }
            for (var j = 0; m.removedNodes && j < m.removedNodes.length; j++) {
                var o = m.removedNodes[j];
                if (o.nodeType == 1 && o.mb_xpath) {
                    mb_java.onDomRemove(o.mb_xpath);
                }
            }
        }
        if (added) {
            mb_java.onDomAddCheckEnd();
        }
        for (var xPath in changed) {
            mb_java.onDomChanged(xPath);
        }
    }).observe(document.documentElement, {childList: true, subtree: true, attributes: true});
    return true;
}

function mb_init() {
    if (window.mb_inited) {
        return;
    }
    window.mb_inited = true;
    if (document.body) {
        var all = document.body.getElementsByTagName('*');
        for (var i = 0; i < all.length; i++) {
            all[i].mb_xpath = mb_xpath(all[i]);
            mb_java.onElement(all[i].mb_xpath);
        }
    }
    mb_java.onInitEnd(mb_observe());
}

mb_init();
