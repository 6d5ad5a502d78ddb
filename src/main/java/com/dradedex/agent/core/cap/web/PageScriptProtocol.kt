/*
 * Builds the JavaScript that the agent injects into isolated page worlds over the Chrome DevTools
 * Protocol, the fixed expressions that drive that JavaScript, and pure checks on CDP event
 * parameters. Evaluating PRELUDE in a script world installs the bridge. [run] then starts model
 * code there, and each hana.* call posts a JSON message to an outbox. The driver evaluates TAKE
 * repeatedly to pull one message, decodes it with [parseCall], does the work and answers with
 * [settle] under the same id, and [END] rejects whatever is still pending. READER is installed in
 * a separate world and queried with [read], while [error], [requestFromScript] and
 * [navigationOutsideAction] interpret the exceptions, requests and navigations that CDP reports.
 */
package com.dradedex.agent.core.cap.web

import com.dradedex.agent.core.script.JsSource
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject

/**
 * 网页脚本(web_script)和阅读器(web_read)的协议零件:注入页面的脚本源码、驱动用的固定表达式,
 * 以及对 CDP 事件参数的纯函数判定。
 */
internal object PageScriptProtocol {

    /** prelude 的脚本 url(sourceURL) */
    const val PRELUDE_URL = "hana-prelude.js"

    /** 模型脚本所在世界的名字前缀 */
    const val WORLD_PREFIX = "hana-script-"

    /** 阅读器世界的名字前缀 */
    const val READER_WORLD_PREFIX = "hana-reader-"

    /** 模型代码的脚本 url(sourceURL),堆栈里据此认出脚本帧 */
    const val SOURCE_URL = "hana-script.js"

    /** 固定表达式:出队一条脚本发来的调用,队空就等着 */
    const val TAKE = "globalThis.__hanaTake()"

    /** 固定表达式:结束脚本世界,在途调用全部以 script_ended 失败 */
    const val END = "globalThis.__hanaEnd && globalThis.__hanaEnd()"

    /** 脚本内 hana.wait(ms) 的上限,更久请用 {text, timeoutMs} */
    const val MAX_WAIT_MS = 10000

    /** 模型代码前面包装出来的行数,用来把堆栈行号换回模型代码的行号 */
    private const val LINE_OFFSET = 4

    /** 密钥类输入值在读出结果里的替代文本 */
    const val SECRET_MASK = "***"

    /** 视为密钥的 autocomplete 取值 */
    val SECRET_AUTOCOMPLETE: List<String> = listOf(
        "current-password", "new-password", "cc-number", "cc-csc", "cc-exp", "cc-exp-month", "cc-exp-year", "one-time-code",
    )

    /** 视为密钥的 input type */
    val SECRET_INPUT_TYPES: List<String> = listOf("password", "hidden")

    /**
     * prelude 允许留在全局对象上的纯 ECMAScript 内置,全局对象(含原型链)上的其余名字都被遮住
     */
    val ALLOWED_GLOBALS = listOf(
        // 值属性
        "undefined",
        "NaN",
        "Infinity",
        // 基本构造器
        "Object",
        "Array",
        "Number",
        "Boolean",
        "String",
        "Symbol",
        "BigInt",
        // 其他内置对象
        "Date",
        "RegExp",
        "Promise",
        "Map",
        "Set",
        "WeakMap",
        "WeakSet",
        "WeakRef",
        "JSON",
        "Math",
        "Intl",
        "Reflect",
        "Proxy",
        "Error",
        "AggregateError",
        "EvalError",
        "RangeError",
        "ReferenceError",
        "SyntaxError",
        "TypeError",
        "URIError",
        // 二进制数据
        "ArrayBuffer",
        "DataView",
        "Int8Array",
        "Uint8Array",
        "Uint8ClampedArray",
        "Int16Array",
        "Uint16Array",
        "Int32Array",
        "Uint32Array",
        "Float32Array",
        "Float64Array",
        "BigInt64Array",
        "BigUint64Array",
        // 全局函数
        "parseInt",
        "parseFloat",
        "isNaN",
        "isFinite",
        "encodeURI",
        "encodeURIComponent",
        "decodeURI",
        "decodeURIComponent",
        "Iterator",
    )

    /**
     * 不能当参数名的名字,prelude 的遮蔽集合要跳过它们:保留字、严格模式下的 eval/arguments,
     * 以及留给桥对象的 hana
     */
    internal val RESERVED = listOf(
        "eval",
        "arguments",
        "break",
        "case",
        "catch",
        "class",
        "const",
        "continue",
        "debugger",
        "default",
        "delete",
        "do",
        "else",
        "enum",
        "export",
        "extends",
        "false",
        "finally",
        "for",
        "function",
        "if",
        "import",
        "in",
        "instanceof",
        "new",
        "null",
        "return",
        "super",
        "switch",
        "this",
        "throw",
        "true",
        "try",
        "typeof",
        "var",
        "void",
        "while",
        "with",
        "yield",
        "let",
        "static",
        "implements",
        "interface",
        "package",
        "private",
        "protected",
        "public",
        "await",
        "async",
        "hana",
    )

    /**
     * Only [parseCall] uses this, and only to parse a payload into a JsonElement tree; fields
     * other than id, op and args are simply never read.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** 把列表写成 JS 源码里的字符串数组字面量 */
    private fun js(v: List<String>): String =
        v.joinToString(",", "[", "]") { JsonPrimitive(it).toString() }

    /** 代码里用了 import 就返回给模型看的问题说明,否则 null */
    fun codeProblem(code: String): String? =
        if (JsSource.usesImport(code)) "import is not available in page scripts (write the word only inside strings or comments)" else null

    /**
     * 注入页面世界的 prelude:装上 __hanaRun / __hanaTake / __hanaSettle / __hanaEnd,
     * 封掉把字符串当代码跑的入口,并遮住全局对象上除 [ALLOWED_GLOBALS] 外的名字,模型代码只能经 hana.* 发起调用
     */
    val PRELUDE = """
(() => {
  'use strict';
  const G = globalThis, O = Object;
  if (O.prototype.hasOwnProperty.call(G, '__hanaRun')) return;
  const AsyncFunction = O.getPrototypeOf(async function () {}).constructor;
  const stringify = JSON.stringify, apply = Reflect.apply, timer = G.setTimeout, freeze = O.freeze;
  const fixed = (o, k, v) => { try { O.defineProperty(o, k, { value: v, writable: false, enumerable: false, configurable: false }); } catch (e) {} };
  const unavailable = function () { throw new TypeError('not available in web_script: the script has no access to the page; use hana.*'); };
  // 把字符串当代码跑(会在全局作用域里跑,拿得到全局对象)、调用栈 API(拿得到函数和 this)
  for (const f of [function () {}, async function () {}, function* () {}, async function* () {}]) fixed(O.getPrototypeOf(f), 'constructor', unavailable);
  fixed(G, 'eval', unavailable);
  fixed(G, 'Function', unavailable);
  fixed(G.Error, 'prepareStackTrace', undefined);

  const pending = new Map();
  let seq = 0, ended = false;
  // 发件箱:Kotlin 挂着的 __hanaTake 等在 takers 里,来一条交一条
  const outbox = [], takers = [];
  const post = (s) => { const t = takers.shift(); if (t) t(s); else outbox.push(s); };
  fixed(G, '__hanaTake', () => new Promise((r) => {
    if (outbox.length) r(outbox.shift()); else if (ended) r(null); else takers.push(r);
  }));
  const call = (op, args) => new Promise((resolve, reject) => {
    if (ended) { reject(new Error('script_ended')); return; }
    const id = ++seq;
    pending.set(id, { resolve, reject });
    post(stringify({ id, op, args: args || {} }));
  });
  fixed(G, '__hanaSettle', (id, r) => {
    const p = pending.get(id);
    if (!p) return;
    pending.delete(id);
    if (r && r.ok) { p.resolve(r.value); return; }
    const e = new Error(((r && r.error) || 'failed') + (r && r.message ? ': ' + r.message : ''));
    e.code = r && r.error;
    p.reject(e);
  });
  fixed(G, '__hanaEnd', () => {
    ended = true;
    for (const p of pending.values()) p.reject(new Error('script_ended'));
    pending.clear();
    for (const t of takers.splice(0)) t(null);
  });
  const sleep = (ms) => new Promise((r) => timer(r, ms));
  const refOf = (r) => (r && typeof r === 'object') ? r.ref : r;
  const str = (x) => { if (typeof x === 'string') return x; try { return stringify(x); } catch (e) { return String(x); } };
  const hana = freeze({
    snapshot: () => call('snapshot'),
    read: (opts) => call('read', opts || {}),
    query: (selector, opts) => call('query', { selector, ...(opts || {}) }),
    queryAll: (selector, opts) => call('queryAll', { selector, ...(opts || {}) }),
    text: (selector, opts) => call('text', { selector: selector || 'body', ...(opts || {}) }),
    tap: (ref) => call('tap', { ref: refOf(ref) }),
    type: (ref, text, opts) => call('type', { ref: refOf(ref), text, enter: !!(opts && opts.enter) }),
    scroll: (direction, opts) => call('scroll', { direction, ...(opts || {}) }),
    navigate: (url) => call('navigate', { url }),
    wait: async (w) => {
      if (typeof w === 'number') { await sleep(Math.max(0, Math.min(w, $MAX_WAIT_MS))); return true; }
      if (!w || typeof w.text !== 'string' || !w.text) throw new Error('invalid_arguments: hana.wait takes milliseconds or {text, timeoutMs}');
      return call('waitText', { text: w.text, timeoutMs: w.timeoutMs });
    },
    log: (...xs) => { if (!ended) post(stringify({ id: 0, op: 'log', args: { text: xs.map(str).join(' ') } })); },
  });

  // 这个世界全局对象上(含原型链)的每个名字都遮住,只放行纯 ECMAScript 内置
  const ALLOWED = new Set(${js(ALLOWED_GLOBALS)});
  const RESERVED = new Set(${js(RESERVED)});
  const names = new Set(['globalThis', 'window', 'self', 'document', 'location', 'top', 'parent', 'frames', 'opener']);
  for (let o = G; o; o = O.getPrototypeOf(o)) for (const k of O.getOwnPropertyNames(o)) {
    if (/^[A-Za-z_${'$'}][\w${'$'}]*${'$'}/.test(k) && !ALLOWED.has(k) && !RESERVED.has(k)) names.add(k);
  }
  names.add('__hanaRun');
  const shadow = [...names];
  const blanks = shadow.map(() => undefined);
  fixed(G, '__hanaRun', (code) => {
    // 模型代码放在里层的箭头函数里:它声明的名字(哪怕和遮蔽的同名)在自己的作用域里,不和参数冲突
    const fn = new AsyncFunction(...shadow, 'hana', "'use strict';\nreturn (async () => {\n" + code + '\n})();\n//# sourceURL=$SOURCE_URL');
    return apply(fn, undefined, [...blanks, hana]).then((r) => (r === undefined ? null : stringify(r)));
  });
})();
//# sourceURL=$PRELUDE_URL
""".trimStart()

    /** 在 prelude 里跑一段模型代码的表达式 */
    fun run(code: String): String =
        "globalThis.__hanaRun(${JsonPrimitive(code)})"

    /** 注入阅读器世界的 __hanaRead:按选择器读出文本、属性、值和位置,密钥类输入的值换成掩码 */
    val READER = """
(() => {
  'use strict';
  if (Object.prototype.hasOwnProperty.call(globalThis, '__hanaRead')) return;
  const MASK = '$SECRET_MASK';
  const SECRET_AC = new Set(${js(SECRET_AUTOCOMPLETE)});
  const SECRET_TYPES = new Set(${js(SECRET_INPUT_TYPES)});
  const secret = (el) => {
    if (el instanceof HTMLInputElement && SECRET_TYPES.has(String(el.type).toLowerCase())) return true;
    if (!(el instanceof HTMLInputElement) && !(el instanceof HTMLTextAreaElement)) return false;
    const ac = el.getAttribute('autocomplete');
    return !!ac && ac.toLowerCase().split(/\s+/).some((t) => SECRET_AC.has(t));
  };
  const clip = (s, n) => (s.length > n ? s.slice(0, n) : s);
  const textOf = (el) => (secret(el) ? '' : String(el.innerText ?? el.textContent ?? '').trim());
  const item = (el, f, n) => {
    const o = { tag: el.tagName.toLowerCase() };
    if (f.includes('text')) o.text = clip(textOf(el), n);
    if (f.includes('attrs')) {
      o.attrs = {};
      for (const a of el.attributes) {
        const k = a.name.toLowerCase();
        if (k.startsWith('on')) continue;
        o.attrs[k] = k === 'value' && secret(el) ? (a.value ? MASK : '') : clip(a.value, n);
      }
    }
    if (f.includes('value')) {
      o.value = 'value' in el ? (secret(el) ? (el.value ? MASK : '') : clip(String(el.value), n)) : null;
      if (el instanceof HTMLInputElement && (el.type === 'checkbox' || el.type === 'radio')) o.checked = el.checked;
      if (el instanceof HTMLSelectElement) o.selected = Array.from(el.selectedOptions, (x) => clip(x.text, n));
    }
    if (f.includes('box')) {
      const r = el.getBoundingClientRect(), w = innerWidth || 1, h = innerHeight || 1;
      o.box = { x: Math.round(r.x), y: Math.round(r.y), width: Math.round(r.width), height: Math.round(r.height),
        center: { x: Math.round(Math.min(999, Math.max(0, (r.x + r.width / 2) / w * 999))), y: Math.round(Math.min(999, Math.max(0, (r.y + r.height / 2) / h * 999)) ) },
        visible: r.width > 0 && r.height > 0 && r.bottom > 0 && r.right > 0 && r.top < h && r.left < w };
    }
    return o;
  };
  Object.defineProperty(globalThis, '__hanaRead', { value: (q) => {
    if (q.mode === 'has') return { ok: true, value: String(document.body ? document.body.innerText : '').includes(q.selector) };
    let list;
    try { list = document.querySelectorAll(q.selector); } catch (e) { return { ok: false, error: 'invalid_selector', message: String(e.message) }; }
    if (q.mode === 'count') return { ok: true, value: list.length };
    if (q.mode === 'text') {
      let t = '';
      for (const el of list) { const s = textOf(el); if (s) t += (t ? '\n' : '') + s; if (t.length >= q.maxChars) break; }
      return { ok: true, value: clip(t, q.maxChars) };
    }
    const items = [];
    for (let i = 0; i < list.length && items.length < q.limit; i++) items.push(item(list[i], q.fields, q.maxChars));
    return { ok: true, value: q.mode === 'one' ? (items[0] || null) : { items, total: list.length } };
  } });
})();
""".trimStart()

    /** 在阅读器世界里按 [spec] 读一次的表达式 */
    fun read(spec: JsonObject): String =
        "globalThis.__hanaRead($spec)"

    /** 解析脚本发来的一条调用,格式不对就返回 null */
    fun parseCall(payload: String): ScriptCall? {
        // runCatching turns both malformed JSON and valid JSON whose top level is not an object
        // (for example a bare array) into null instead of an exception, so a bad message from the
        // page cannot throw into the driver.
        val obj = runCatching { json.parseToJsonElement(payload).jsonObject }.getOrNull() ?: return null
        // A missing id, or an id that is an object or array, makes the whole message invalid.
        val id = obj["id"] as? JsonPrimitive ?: return null
        // A quoted id such as "3" is rejected here, because intOrNull reads the primitive's
        // content and would otherwise accept the string as the number 3.
        if (id.isString) return null
        // Fractions such as 1.5, numbers outside the Int range and JSON null all give null here.
        val n = id.intOrNull ?: return null
        // Zero is allowed because the prelude sends log lines with id 0, which no call waits on;
        // real calls get ids from ++seq, so they start at 1.
        if (n < 0) return null
        // The op must be a primitive; an object or array op is rejected.
        val op = obj["op"] as? JsonPrimitive ?: return null
        // A numeric op such as 5 is rejected even though its content would read as "5".
        if (!op.isString) return null
        // A missing or non-object args, such as an array, does not reject the call; it becomes an
        // empty object, matching the prelude's own args || {} default.
        val args = obj["args"] as? JsonObject ?: JsonObject(emptyMap())
        // Example: {"id":3,"op":"tap","args":{"ref":"e5"}} yields ScriptCall(3, "tap",
        // {"ref":"e5"}).
        return ScriptCall(n, op.content, args)
    }

    /** 把调用结果回给脚本世界的表达式 */
    fun settle(id: Int, result: JsonObject): String =
        "globalThis.__hanaSettle && globalThis.__hanaSettle($id, $result)"

    /**
     * 从 Runtime.exceptionThrown 的 exceptionDetails 取出错误首行,以及它在模型代码里的行号
     * (堆栈里没有落在模型代码内的脚本帧就是 null)
     */
    fun error(details: JsonObject): Pair<String, Int?> {
        // The exception is a CDP RemoteObject: description carries the text of a thrown Error,
        // including its stack, while value carries a thrown primitive such as a string.
        val exception = details["exception"] as? JsonObject
        val description = (exception?.get("description") as? JsonPrimitive)?.contentOrNull
            ?: (exception?.get("value") as? JsonPrimitive)?.contentOrNull
        // The exceptionDetails text is used only when neither description nor value gives a usable
        // first line.
        val fallback = (details["text"] as? JsonPrimitive)?.contentOrNull
        // A description whose first line is blank falls through to the fallback text, and then to
        // the fixed "script failed", so the message is never empty.
        val message = description?.lineSequence()?.firstOrNull()?.takeIf { it.isNotBlank() } ?: fallback ?: "script failed"
        val line = description
            ?.let { STACK_LINE.find(it)?.groupValues?.get(1)?.toIntOrNull()?.minus(LINE_OFFSET) }
            ?.takeIf { it >= 1 }
        // A result below 1 lands in the wrapper lines rather than model code, so it is reported as
        // null, the same as having no match.
        return message to line
    }

    /**
     * The url is escaped so that its dot matches only a literal dot; group 1 captures the line
     * number, and the column is matched but ignored.
     */
    private val STACK_LINE = Regex(Regex.escape(SOURCE_URL) + """:(\d+):\d+""")

    /**
     * 请求的发起栈(最多看 32 层)里有脚本或 prelude 的帧就返回 true
     */
    fun requestFromScript(params: JsonObject): Boolean {
        // This reads the request's initiator stack, a CDP StackTrace whose callFrames hold frame
        // urls and whose parent links to the asynchronous caller's trace. With no initiator or no
        // stack, cur is null and the result is false.
        val initiator = params["initiator"] as? JsonObject
        var cur = initiator?.get("stack") as? JsonObject
        var depth = 0
        // The post-increment lets depths 0 through 31 in, so at most 32 traces are examined, which
        // bounds the walk along a long chain of async parents.
        while (cur != null && depth++ < 32) {
            val frames = cur["callFrames"] as? JsonArray
            // One matching frame at any examined level is enough. Frames that are not objects, or
            // that have no url, compare as null and do not match.
            if (frames != null && frames.any { ((it as? JsonObject)?.get("url") as? JsonPrimitive)?.contentOrNull in SCRIPT_URLS }) return true
            cur = cur["parent"] as? JsonObject
        }
        return false
    }

    /**
     * Both urls count, because a request can start either in model code or in the prelude's own
     * helpers.
     */
    private val SCRIPT_URLS = setOf(SOURCE_URL, PRELUDE_URL)

    /**
     * 不在动作执行中([inAction] 为 false)、且事件参数的 frameId 是主帧([mainFrameId])的导航就返回 true
     */
    fun navigationOutsideAction(params: JsonObject, mainFrameId: String, inAction: Boolean): Boolean {
        // While an action is running, every navigation counts as part of it, whatever frame it is
        // in.
        if (inAction) return false
        // Subframe navigations return false, and so does a missing frameId, because it gives null,
        // which never equals the String mainFrameId.
        return (params["frameId"] as? JsonPrimitive)?.contentOrNull == mainFrameId
    }
}
