#!/usr/bin/env node
/*
 * Stand-in for the Yimu app's backend (the api/v1 paths of core/network/YimuApi.kt and the usage upload of
 * core/usage/UsageHttpSender.kt), for tests and local runs. Node's own http module, in-memory state kept per
 * X-Device-Id, catalog data in stubs/catalog.json, the offered release in stubs/release/, the almanac from
 * lunar-javascript. Speech recognition, the alarm model and the AI writer are outside services: plain stand-ins.
 *
 * Start: npm ci --prefix stubs && node stubs/server.js     (listens on 127.0.0.1 only)
 *
 * Environment:
 *   YIMU_STUB_PORT             port to listen on (default 18899)
 *   YIMU_STUB_ASR_TEXT         transcript that POST asr/iflytek returns for valid audio (unset: empty text)
 *   YIMU_STUB_ASR_PROVIDERS    comma list that GET asr/status offers (default "iflytek,tencent"; empty: disabled)
 *   YIMU_STUB_RELEASE_BAD_SHA  "1": app/releases/latest advertises a wrong sha256 (the file itself is unchanged)
 *   YIMU_STUB_DRAFT_DELAY_MS   how long a new or revised LLM draft stays WRITING before READY (default 0)
 */
'use strict';
const http = require('http');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');
const { Solar, HolidayUtil } = require('lunar-javascript');

const PORT = Number(process.env.YIMU_STUB_PORT || 18899);
const ASR_TEXT = process.env.YIMU_STUB_ASR_TEXT || '';
const ASR_PROVIDERS = (process.env.YIMU_STUB_ASR_PROVIDERS ?? 'iflytek,tencent').split(',').map((s) => s.trim().toLowerCase()).filter(Boolean);
const DRAFT_DELAY_MS = Number(process.env.YIMU_STUB_DRAFT_DELAY_MS || 0);
const ENGINES = { zhipu: '智谱', qwen: '千问' };
const MAX_REVISIONS = 3;

const catalog = JSON.parse(fs.readFileSync(path.join(__dirname, 'catalog.json'), 'utf8')).items;
const release = JSON.parse(fs.readFileSync(path.join(__dirname, 'release', 'release.json'), 'utf8'));
const releaseBytes = fs.readFileSync(path.join(__dirname, 'release', release.file));
release.fileSize = releaseBytes.length;
release.sha256 = crypto.createHash('sha256').update(releaseBytes).digest('hex');
if (process.env.YIMU_STUB_RELEASE_BAD_SHA === '1') release.sha256 = crypto.createHash('sha256').update(release.sha256).digest('hex');
release.downloadPath = `downloads/${release.file}`;

// ---- state ----
let nextId = 1000;
const devices = new Map();
const drafts = new Map(); // id -> draft (with owner)
function device(id) {
  if (!devices.has(id)) {
    devices.set(id, { subs: [], links: [], wishes: [], privateItems: [], liked: {}, refreshed: {}, feedback: [],
      usage: new Map(), samples: [], location: null });
  }
  return devices.get(id);
}
const iso = (ms = Date.now()) => new Date(ms).toISOString().replace(/\.\d{3}Z$/, 'Z');
const round = (x, d) => Number(x.toFixed(d));
const norm = (s) => String(s ?? '').normalize('NFKC').toLowerCase().replace(/\s+/g, '');
const findItem = (dev, id) => catalog.find((c) => c.itemId === String(id) || c.code === String(id))
  || dev.privateItems.find((c) => c.itemId === String(id) || c.code === String(id));
const nextOrder = (dev) => Math.max(-1, ...dev.subs.map((s) => s.sortOrder), ...dev.links.map((l) => l.sortOrder)) + 1;

// ---- almanac ----
function shanghaiToday() {
  const d = new Date(Date.now() + 8 * 3600e3);
  return [d.getUTCFullYear(), d.getUTCMonth() + 1, d.getUTCDate()];
}
function almanacDay(y, m, d) {
  const solar = Solar.fromYmd(y, m, d);
  const l = solar.getLunar();
  const holiday = HolidayUtil.getHoliday(y, m, d);
  const festivals = [...l.getFestivals(), ...solar.getFestivals(), l.getJieQi(), holiday && !holiday.isWork() ? holiday.getName() : '']
    .filter((v, i, a) => v && a.indexOf(v) === i);
  return {
    date: solar.toYmd(),
    rest: !!holiday && !holiday.isWork(),
    work: !!holiday && holiday.isWork(),
    detail: {
      lunarDay: l.getDayInChinese(),
      solarFull: `${y}年${m}月${d}日 星期${solar.getWeekInChinese()}`,
      lunar: `${l.getYearInGanZhi()}年${l.getMonthInChinese()}月${l.getDayInChinese()}`,
      dayGanzhi: l.getDayInGanZhi(),
      jianchu: l.getZhiXing(),
      festival: festivals.join(' '),
      yiList: l.getDayYi(),
      jiList: l.getDayJi(),
      ganzhiLine: `${l.getYearInGanZhi()}年 ${l.getMonthInGanZhi()}月 ${l.getDayInGanZhi()}日 属${l.getYearShengXiao()}`,
      chongsha: `冲${l.getDayChongDesc()} 煞${l.getDaySha()}`,
      taishen: l.getDayPositionTai(),
      jishen: l.getDayJiShen().join(' '),
      xiongshen: l.getDayXiongSha().join(' '),
      hours: l.getTimes().slice(0, 12).map((t) => `${t.getZhi()}${t.getTianShenLuck()}`),
      pengzu: `${l.getPengZuGan()} ${l.getPengZuZhi()}`,
    },
  };
}

// ---- quotes ----
function quoteOf(dev, c) {
  const r = dev.refreshed[c.itemId];
  const display = { ...(c.display || {}) };
  if (dev.liked[c.itemId] !== undefined) display.liked = dev.liked[c.itemId];
  const q = { itemId: c.itemId, code: c.code, name: c.name, category: c.category, cardType: c.cardType,
    valueNum: c.valueNum ?? null, valueText: c.valueText ?? null, changePct: null, changeAbs: null, display, extra: { ...(c.extra || {}) },
    sourceTime: null, fetchedAt: r ? r.at : iso(START), stale: false };
  if (c.base !== undefined) {
    // A live value moves around base on each refresh; before any refresh it is base.
    const dec = c.display.decimals ?? 2;
    const v = r ? round(c.base * (1 + 0.01 * Math.sin(r.seed)), dec) : c.base;
    Object.assign(q, { valueNum: v, changeAbs: round(v - c.prevClose, dec), changePct: round((v - c.prevClose) / c.prevClose * 100, 2),
      sourceTime: q.fetchedAt });
  } else if (c.cardType === 'almanac') {
    const day = almanacDay(...shanghaiToday());
    q.valueText = `${day.detail.lunar} 宜${day.detail.yiList.slice(0, 3).join('、')}`;
    Object.assign(q.extra, { date: day.date, lunar: day.detail.lunar, yi: day.detail.yiList, ji: day.detail.jiList, festival: day.detail.festival });
  } else if (c.cardType === 'weather') {
    const loc = dev.location;
    if (loc) {
      // A rough climate figure from latitude and the month: no weather service behind it.
      const month = new Date().getUTCMonth();
      q.valueNum = Math.round(28 - 0.55 * Math.abs(loc.latitude) - 9 * Math.cos((month / 12) * 2 * Math.PI) * Math.sign(loc.latitude || 1));
      Object.assign(q.extra, { latitude: loc.latitude, longitude: loc.longitude });
    } else q.valueText = null;
    q.sourceTime = loc ? loc.at : null;
    if (loc && !r) q.fetchedAt = loc.at;
  }
  if (r && r.text) q.valueText = r.text;
  if (r && r.provider) q.extra.provider = r.provider;
  return q;
}
const catalogDto = (dev, c) => ({ itemId: c.itemId, code: c.code, name: c.name, category: c.category, cardType: c.cardType,
  subscribed: dev.subs.some((s) => s.itemId === c.itemId), linkUrl: c.linkUrl ?? null });
const linkDto = (l) => ({ id: l.id, itemId: `link:${l.id}`, title: l.title, url: l.url, sortOrder: l.sortOrder, cardType: 'link' });

// ---- drafts (the writing is a plain stand-in for the AI service) ----
function writeDraft(dr, provider) {
  const label = ENGINES[provider] || ENGINES.zhipu;
  const match = catalog.find((c) => c.base !== undefined && (norm(c.name).includes(norm(dr.keyword)) || norm(dr.keyword).includes(norm(c.name))));
  dr.source = provider || 'zhipu';
  dr.title = dr.hints.length ? `${dr.keyword}（按「${dr.hints[dr.hints.length - 1]}」改写）` : dr.keyword;
  const lines = [`${label}整理：「${dr.keyword}」`];
  if (dr.hints.length) lines.push(`改写要求：${dr.hints.join('；')}`);
  if (dr.notes.length) lines.push(`备注：${dr.notes.join('；')}`);
  if (match) {
    lines.push(`参考${match.name}，当前 ${match.base}${match.display.unit || ''}`);
    Object.assign(dr, { cardType: 'quote', valueText: String(match.base), unit: match.display.unit || null });
  } else Object.assign(dr, { cardType: 'note', valueText: null, unit: null });
  dr.body = lines.join('\n');
  dr.contentUpdatedAt = iso();
  dr.readyAt = Date.now() + DRAFT_DELAY_MS;
  dr.trace = `stub:${dr.source}:rev${dr.revisionCount}`;
}
function draftDto(dr) {
  const waiting = dr.status === 'READY' && Date.now() < dr.readyAt;
  const status = waiting ? 'WRITING' : dr.status;
  return { id: dr.id, keyword: dr.keyword, status, title: waiting ? null : dr.title, body: waiting ? null : dr.body,
    valueText: waiting ? null : dr.valueText, unit: waiting ? null : dr.unit, cardType: dr.cardType, contentUpdatedAt: dr.contentUpdatedAt,
    revisionCount: dr.revisionCount, maxRevisions: MAX_REVISIONS, urgent: false, source: dr.source,
    notice: dr.status === 'SUBMITTED' ? '已加到首页' : null, waitingSeconds: waiting ? Math.ceil((dr.readyAt - Date.now()) / 1000) : null,
    activity: waiting ? `${ENGINES[dr.source] || ''}正在整理` : null, trace: dr.trace };
}

// ---- http plumbing ----
const START = Date.now();
function send(res, status, body, headers = {}) {
  if (body === undefined) { res.writeHead(status, headers); return res.end(); }
  const text = JSON.stringify(body);
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8', 'Content-Length': Buffer.byteLength(text), ...headers });
  res.end(text);
}
class HttpError extends Error { constructor(status, message, extra) { super(message); this.status = status; this.extra = extra; } }
const fail = (status, message, extra = {}) => { throw new HttpError(status, message, extra); };
const str = (v) => (typeof v === 'string' ? v : '');
const intParam = (q, name, def) => {
  const v = q.get(name);
  if (v === null || v === '') return def;
  if (!/^-?\d+$/.test(v)) fail(400, `${name} 不是整数`);
  return Number(v);
};

const routes = [];
const route = (method, pattern, fn) => routes.push({ method, re: new RegExp(`^/api/v1/${pattern}$`), fn });

route('GET', 'asr/status', () => ({ enabled: ASR_PROVIDERS.length > 0, providers: ASR_PROVIDERS }));
route('POST', 'asr/iflytek', ({ body }) => {
  const provider = body.provider == null ? null : String(body.provider).toLowerCase();
  if (!ASR_PROVIDERS.length) fail(503, '云端听写未开启');
  if (provider && !ASR_PROVIDERS.includes(provider)) fail(400, `不支持的听写厂商 ${provider}`);
  const b64 = str(body.audioBase64);
  const audio = /^[A-Za-z0-9+/]*={0,2}$/.test(b64) && b64.length % 4 === 0 ? Buffer.from(b64, 'base64') : null;
  if (!audio || audio.length === 0) fail(400, 'audioBase64 不是有效的音频');
  const rate = body.sampleRate ?? 16000;
  if (!Number.isInteger(rate) || rate < 8000 || rate > 48000) fail(400, 'sampleRate 不合理');
  return { text: ASR_TEXT };
});

route('GET', 'me/dashboard', ({ dev }) => ({
  items: dev.subs.slice().sort((a, b) => a.sortOrder - b.sortOrder).map((s) => ({ ...quoteOf(dev, findItem(dev, s.itemId)), sortOrder: s.sortOrder })),
  wishes: dev.wishes,
  drafts: [...drafts.values()].filter((d) => d.owner === dev.id && d.status !== 'SUBMITTED').map(draftDto),
  webLinks: dev.links.slice().sort((a, b) => a.sortOrder - b.sortOrder).map(linkDto),
}));
route('GET', 'catalog/recommended', ({ dev }) => catalog.filter((c) => c.recommended).map((c) => catalogDto(dev, c)));
route('GET', 'catalog', ({ dev, query }) => {
  const q = norm(query.get('q')); const category = (query.get('category') || '').trim();
  const page = intParam(query, 'page', 0); const size = intParam(query, 'size', 20);
  if (page < 0 || size < 1 || size > 100) fail(400, 'page/size 超出范围');
  const hits = catalog.filter((c) => (!q || norm(c.name).includes(q) || norm(c.code).includes(q)) && (!category || c.category === category));
  return { items: hits.slice(page * size, page * size + size).map((c) => catalogDto(dev, c)), page, size, total: hits.length };
});

route('POST', 'me/subscriptions', ({ dev, body }) => {
  const c = catalog.find((x) => x.code === str(body.itemCode).trim());
  if (!c) fail(404, `没有这张卡片：${body.itemCode}`);
  if (!dev.subs.some((s) => s.itemId === c.itemId)) dev.subs.push({ itemId: c.itemId, sortOrder: nextOrder(dev) });
});
route('PUT', 'me/subscriptions/order', ({ dev, body }) => {
  const ids = Array.isArray(body.cardIds) ? body.cardIds.map(String) : Array.isArray(body.itemIds) ? body.itemIds.map(String) : fail(400, '缺少 itemIds');
  const cards = ids.map((id) => {
    const m = /^link:(\d+)$/.exec(id);
    const card = m ? dev.links.find((l) => l.id === Number(m[1])) : dev.subs.find((s) => s.itemId === id);
    return card || fail(400, `不在首页的卡片：${id}`);
  });
  if (new Set(cards).size !== cards.length) fail(400, '卡片重复');
  cards.forEach((card, i) => { card.sortOrder = i; });
  // Cards the request leaves out keep their relative order after the listed ones.
  [...dev.subs, ...dev.links].filter((c) => !cards.includes(c)).sort((a, b) => a.sortOrder - b.sortOrder)
    .forEach((card, i) => { card.sortOrder = cards.length + i; });
});
route('DELETE', 'me/subscriptions/(\\d+)', ({ dev, params }) => {
  const i = dev.subs.findIndex((s) => s.itemId === params[0]);
  if (i < 0) fail(404, '没有订阅这张卡片');
  dev.subs.splice(i, 1);
  dev.privateItems = dev.privateItems.filter((p) => p.itemId !== params[0]);
  delete dev.refreshed[params[0]]; delete dev.liked[params[0]];
});

route('POST', 'me/wishes', ({ dev, body }) => {
  const keyword = str(body.keyword).trim(); const keywordNorm = norm(keyword);
  if (!keywordNorm) fail(400, '关键词为空', { outcome: 'INVALID' });
  const hit = catalog.find((c) => norm(c.name).includes(keywordNorm) || norm(c.code) === keywordNorm);
  let wish = dev.wishes.find((w) => w.keywordNorm === keywordNorm);
  const outcome = wish ? 'EXISTS' : 'ADDED';
  if (!wish) dev.wishes.push(wish = { id: ++nextId, keyword, keywordNorm, createdAt: iso() });
  const message = (outcome === 'EXISTS' ? '心愿里已经有这个词了' : '已记下这个心愿') + (hit ? `，目录里已有「${hit.name}」` : '');
  return { outcome, wish, itemCode: hit ? hit.code : null, message };
});
route('GET', 'me/wishes', ({ dev }) => ({ items: dev.wishes }));
route('DELETE', 'me/wishes/(\\d+)', ({ dev, params }) => {
  const i = dev.wishes.findIndex((w) => w.id === Number(params[0]));
  if (i < 0) fail(404, '没有这个心愿');
  dev.wishes.splice(i, 1);
});

function checkLink(title, url) {
  if (!title || title.length > 40) fail(400, '标题要在 1 到 40 个字之间', { outcome: 'INVALID' });
  let u; try { u = new URL(url); } catch { u = null; }
  if (!u || !/^https?:$/.test(u.protocol) || !u.hostname) fail(400, '网址要以 http:// 或 https:// 开头', { outcome: 'INVALID' });
}
route('POST', 'me/web-links', ({ dev, body }) => {
  const title = str(body.title).trim(); const url = str(body.url).trim();
  checkLink(title, url);
  const same = dev.links.find((l) => l.url === url);
  if (same) return { outcome: 'EXISTS', link: linkDto(same), message: '这个网页已经在首页了' };
  const link = { id: ++nextId, title, url, sortOrder: nextOrder(dev) };
  dev.links.push(link);
  return { outcome: 'CREATED', link: linkDto(link), message: '已加到首页' };
});
route('PATCH', 'me/web-links/(\\d+)', ({ dev, body, params }) => {
  const link = dev.links.find((l) => l.id === Number(params[0])) || fail(404, '没有这个网页', { outcome: 'NOT_FOUND' });
  const title = body.title == null ? link.title : str(body.title).trim();
  const url = body.url == null ? link.url : str(body.url).trim();
  checkLink(title, url);
  Object.assign(link, { title, url });
  return { outcome: 'UPDATED', link: linkDto(link), message: '已保存' };
});
route('DELETE', 'me/web-links/(\\d+)', ({ dev, params }) => {
  const i = dev.links.findIndex((l) => l.id === Number(params[0]));
  if (i < 0) fail(404, '没有这个网页');
  dev.links.splice(i, 1);
  delete dev.liked[`link:${params[0]}`];
});

route('POST', 'me/items/(\\d+)/refresh', ({ dev, body, params }) => {
  const provider = body.provider == null ? null : String(body.provider);
  if (provider && !ENGINES[provider]) return { ok: false, message: `不认识的回答引擎：${provider}`, quote: null };
  const c = findItem(dev, params[0]) || fail(404, '没有这张卡片');
  if (!dev.subs.some((s) => s.itemId === c.itemId)) return { ok: false, message: '这张卡片不在首页', quote: null };
  const now = Date.now();
  const r = { at: iso(now), seed: now / 7919 + Number(c.itemId), provider };
  if (c.display && c.display.ai) {
    const engine = ENGINES[provider] || ENGINES.zhipu;
    r.provider = provider || 'zhipu';
    r.text = `${engine}整理的${c.name}（${c.extra.topic || c.name}），${new Date(now + 8 * 3600e3).toISOString().slice(11, 16)} 更新`;
  }
  dev.refreshed[c.itemId] = r;
  const sub = dev.subs.find((s) => s.itemId === c.itemId);
  return { ok: true, message: '已刷新', quote: { ...quoteOf(dev, c), sortOrder: sub.sortOrder } };
});
// The like call (YimuApi.setItemLiked): stores the flag, shown back as display.liked; web-link cards ("link:<id>") too.
route('POST', 'me/items/([^/]+)/like', ({ dev, body, params }) => {
  const id = decodeURIComponent(params[0]); const m = /^link:(\d+)$/.exec(id);
  if (typeof body.liked !== 'boolean') fail(400, 'liked 要是 true 或 false');
  if (m ? !dev.links.some((l) => l.id === Number(m[1])) : !findItem(dev, id)) fail(404, '没有这张卡片');
  dev.liked[id] = body.liked;
  return { ok: true, liked: body.liked };
});
route('POST', 'me/feedback', ({ dev, body }) => {
  const message = str(body.message).trim();
  if (!message) return { ok: false, message: '反馈内容为空' };
  if (body.itemId != null && !findItem(dev, body.itemId)) return { ok: false, message: '没有这张卡片' };
  if (body.draftId != null && drafts.get(Number(body.draftId))?.owner !== dev.id) return { ok: false, message: '没有这份草稿' };
  dev.feedback.push({ message, itemId: body.itemId ?? null, draftId: body.draftId ?? null, at: iso() });
  return { ok: true, message: '收到，谢谢反馈' };
});

route('GET', 'quotes', ({ dev, query, req }) => {
  const ids = (query.get('ids') || '').split(',').map((s) => s.trim()).filter(Boolean);
  const list = ids.map((id) => findItem(dev, id)).filter(Boolean).map((c) => quoteOf(dev, c));
  const etag = `"${crypto.createHash('sha1').update(JSON.stringify(list)).digest('hex')}"`;
  if (req.headers['if-none-match'] === etag) return { status: 304, headers: { ETag: etag } };
  return { status: 200, body: list, headers: { ETag: etag } };
});
route('POST', 'me/weather-location', ({ dev, body }) => {
  const { latitude, longitude } = body;
  if (typeof latitude !== 'number' || typeof longitude !== 'number' || Math.abs(latitude) > 90 || Math.abs(longitude) > 180) fail(400, '坐标不合理');
  const last = dev.location;
  const changed = !last || last.latitude !== latitude || last.longitude !== longitude;
  if (changed) dev.location = { latitude, longitude, at: iso() };
  return { changed, itemCode: catalog.find((c) => c.cardType === 'weather').code };
});

route('GET', 'almanac/month', ({ query }) => {
  const year = intParam(query, 'year', NaN); const month = intParam(query, 'month', NaN);
  if (!(year >= 1901 && year <= 2099) || !(month >= 1 && month <= 12)) fail(400, 'year/month 超出范围');
  const count = new Date(Date.UTC(year, month, 0)).getUTCDate();
  return { year, month, days: Array.from({ length: count }, (_, i) => almanacDay(year, month, i + 1)) };
});

route('GET', 'app/releases/latest', ({ query }) => {
  const current = intParam(query, 'currentVersionCode', 0);
  const { versionCode, versionName, releaseNotes, downloadPath, fileSize, sha256, publishedAt } = release;
  return { updateAvailable: versionCode > current, versionCode, versionName, releaseNotes, downloadPath, fileSize, sha256, publishedAt };
});

route('POST', 'me/usage-events', ({ dev, body }) => {
  const events = body.events;
  const valid = Array.isArray(events) && events.every((e) => e && typeof e === 'object' && str(e.clientEventId) && str(e.event)
    && Number.isFinite(e.occurredAt) && (e.props == null || (typeof e.props === 'object' && !Array.isArray(e.props))));
  if (!valid) fail(400, 'events 格式不对');
  let accepted = 0;
  for (const e of events) {
    if (dev.usage.has(e.clientEventId)) continue;
    dev.usage.set(e.clientEventId, { event: e.event, occurredAt: e.occurredAt, props: e.props || {} });
    accepted++;
  }
  return { accepted, duplicates: events.length - accepted };
});
route('POST', 'me/alarm-samples', ({ dev, body }) => {
  for (const k of ['sessionId', 'userText', 'outcome']) if (typeof body[k] !== 'string') fail(400, `缺少 ${k}`);
  if (!Number.isInteger(body.turnIndex)) fail(400, '缺少 turnIndex');
  dev.samples.push({ ...body, receivedAt: iso() });
});
// The alarm model is an outside service: this stand-in never understands, so the app keeps its own rule parser.
route('POST', 'me/alarm-intent', ({ body }) => {
  if (!str(body.text).trim()) fail(400, 'text 为空');
  return { ok: false, intent: null, message: '闹钟模型未接入，请用本机规则解析' };
});

function ownDraft(dev, id) {
  const dr = drafts.get(Number(id));
  if (!dr || dr.owner !== dev.id) fail(404, '没有这份草稿', { outcome: 'NOT_FOUND', draft: null });
  return dr;
}
const draftReply = (dr, message) => ({ outcome: 'DRAFT', draft: draftDto(dr), message });
route('POST', 'me/llm-drafts', ({ dev, body }) => {
  const keyword = str(body.keyword).trim();
  if (!keyword) return { outcome: 'INVALID', draft: null, message: '关键词为空' };
  if (body.provider != null && !ENGINES[body.provider]) return { outcome: 'INVALID', draft: null, message: `不认识的回答引擎：${body.provider}` };
  const dr = { id: ++nextId, owner: dev.id, keyword, status: 'READY', notes: [], hints: [], revisionCount: 0 };
  writeDraft(dr, body.provider);
  drafts.set(dr.id, dr);
  return draftReply(dr, '草稿已生成');
});
route('GET', 'me/llm-drafts/(\\d+)', ({ dev, params }) => draftReply(ownDraft(dev, params[0]), null));
route('POST', 'me/llm-drafts/(\\d+)/note', ({ dev, body, params }) => {
  const dr = ownDraft(dev, params[0]); const note = str(body.note).trim();
  if (!note) return { outcome: 'INVALID', draft: draftDto(dr), message: '备注为空' };
  if (dr.status === 'SUBMITTED') return { outcome: 'SUBMITTED', draft: draftDto(dr), message: '草稿已提交，不能再改' };
  dr.notes.push(note);
  writeDraft(dr, dr.source);
  dr.readyAt = Date.now();
  return draftReply(dr, '备注已加上');
});
route('POST', 'me/llm-drafts/(\\d+)/revise', ({ dev, body, params }) => {
  const dr = ownDraft(dev, params[0]); const hint = str(body.hint).trim();
  if (!hint) return { outcome: 'INVALID', draft: draftDto(dr), message: '改写要求为空' };
  if (body.provider != null && !ENGINES[body.provider]) return { outcome: 'INVALID', draft: draftDto(dr), message: `不认识的回答引擎：${body.provider}` };
  if (dr.status === 'SUBMITTED') return { outcome: 'SUBMITTED', draft: draftDto(dr), message: '草稿已提交，不能再改' };
  if (dr.revisionCount >= MAX_REVISIONS) return { outcome: 'LIMIT', draft: draftDto(dr), message: `最多改写 ${MAX_REVISIONS} 次` };
  dr.revisionCount++;
  dr.hints.push(hint);
  writeDraft(dr, body.provider || dr.source);
  return draftReply(dr, `已改写（${dr.revisionCount}/${MAX_REVISIONS}）`);
});
route('POST', 'me/llm-drafts/(\\d+)/submit', ({ dev, params }) => {
  const dr = ownDraft(dev, params[0]);
  if (dr.status === 'SUBMITTED') return { outcome: 'SUBMITTED', draft: draftDto(dr), message: '已经提交过了' };
  if (Date.now() < dr.readyAt) return { outcome: 'WRITING', draft: draftDto(dr), message: '草稿还在生成' };
  // The draft becomes this device's own card, appended last on home.
  const item = { itemId: String(++nextId), code: `draft.${dr.id}`, name: dr.title, category: 'AI', cardType: dr.cardType,
    valueNum: dr.cardType === 'quote' ? Number(dr.valueText) : null, valueText: dr.valueText ?? dr.body, display: { ai: true, ...(dr.unit ? { unit: dr.unit } : {}) }, extra: { draftId: dr.id, body: dr.body, keyword: dr.keyword, topic: dr.keyword } };
  dev.privateItems.push(item);
  dev.subs.push({ itemId: item.itemId, sortOrder: nextOrder(dev) });
  dev.refreshed[item.itemId] = { at: dr.contentUpdatedAt, provider: dr.source };
  dr.status = 'SUBMITTED'; dr.itemId = item.itemId;
  return draftReply(dr, '已加到首页');
});
route('DELETE', 'me/llm-drafts/(\\d+)', ({ dev, params }) => { drafts.delete(ownDraft(dev, params[0]).id); });

const server = http.createServer((req, res) => {
  const url = new URL(req.url, 'http://127.0.0.1');
  const chunks = [];
  req.on('data', (c) => chunks.push(c));
  req.on('end', () => {
    try {
      if (req.method === 'GET' && url.pathname === `/${release.downloadPath}`) {
        res.writeHead(200, { 'Content-Type': 'application/vnd.android.package-archive', 'Content-Length': releaseBytes.length });
        return res.end(releaseBytes);
      }
      const candidates = routes.filter((r) => r.re.test(url.pathname));
      if (!candidates.length) fail(404, `没有这个接口：${url.pathname}`);
      const r = candidates.find((x) => x.method === req.method) || fail(405, `不支持 ${req.method}`);
      const raw = Buffer.concat(chunks).toString('utf8');
      let body = {};
      if (raw.trim()) { try { body = JSON.parse(raw); } catch { fail(400, '请求体不是 JSON'); } }
      if (body === null || typeof body !== 'object' || Array.isArray(body)) fail(400, '请求体要是 JSON 对象');
      const devId = req.headers['x-device-id'];
      if (url.pathname.startsWith('/api/v1/me/') && !devId) fail(400, '缺少 X-Device-Id');
      const dev = device(devId || 'anonymous'); dev.id = devId || 'anonymous';
      const out = r.fn({ req, dev, body, query: url.searchParams, params: r.re.exec(url.pathname).slice(1) });
      if (out && out.status) send(res, out.status, out.status === 304 ? undefined : out.body, out.headers);
      else if (out === undefined) send(res, 204);
      else send(res, 200, out);
    } catch (e) {
      if (!(e instanceof HttpError)) console.error(e);
      const status = e instanceof HttpError ? e.status : 500;
      send(res, status, { ok: false, message: e.message, ...(e.extra || {}) });
    }
    console.log(`${req.method} ${req.url} -> ${res.statusCode} [${req.headers['x-device-id'] || '-'}]`);
  });
});
server.listen(PORT, '127.0.0.1', () => console.log(`yimu stub backend on http://127.0.0.1:${PORT}/`));
