'use strict';
// The page of DoodBama. Every native job goes through the Device bridge, which practice mode
// lacks, and TellezoMode; MainActivity calls wake, goBack, nativeResult, transferResult and
// openTool by name. The state is one JSON text that Device.read and Device.write keep.
const device = window.Device || null;
const extras = ['morning', 'motivation', 'pause', 'quietFrom', 'quietTo'];
const words = {
  fa: {
    title: 'دود باما', settings: 'تنظیمات', pause: 'مکث', journal: 'یادداشت‌ها', save: 'ذخیره',
    start: 'شروع', close: 'بستن', language: 'زبان', night: 'رنگ‌های شب', private: 'حالت خصوصی',
    lock: 'قفل برنامه', change: 'تغییر', on: 'روشن', off: 'خاموش', reminder: 'یادآور روزانه',
    time: 'ساعت', morning: 'صبح', motivation: 'انگیزه', quietFrom: 'سکوت از', quietTo: 'سکوت تا',
    backup: 'پشتیبان رمزدار', restore: 'بازگردانی', export: 'خروجی JSON', practice: 'حالت تمرین',
    emergency: 'اورژانس ۱۱۵', practiceNote: 'این حالت تمرین است؛ چیزی ذخیره نمی‌شود.',
    unreadable: 'داده‌های ذخیره‌شده خوانده نمی‌شوند. نسخه‌ی قدیمی کنار گذاشته می‌شود.',
    recover: 'شروع دوباره', recoverFailed: 'بازیابی نشد.', empty: 'یادداشت خالی ذخیره نمی‌شود.',
    noted: 'یادداشت ذخیره شد.', refused: 'ذخیره نشد؛ داده‌ها جای دیگری تغییر کرده‌اند.',
    in: 'دم', out: 'بازدم', done: 'پایان مکث', noTime: 'ساعت یادآور را بنویس.',
    alarmTrue: 'یادآور تنظیم شد.', alarmFalse: 'یادآور تنظیم نشد.',
    lockTrue: 'قفل تغییر کرد.', lockFalse: 'قفل تغییر نکرد.',
    exportTrue: 'خروجی ذخیره شد.', exportFalse: 'خروجی ذخیره نشد.',
    saved: 'پشتیبان ذخیره شد.', restored: 'پشتیبان بازگردانی شد.', failed: 'انجام نشد.',
    cancelled: 'لغو شد.'
  },
  en: {
    title: 'DoodBama', settings: 'Settings', pause: 'Pause', journal: 'Journal', save: 'Save',
    start: 'Start', close: 'Close', language: 'Language', night: 'Night colours',
    private: 'Private mode', lock: 'App lock', change: 'Change', on: 'on', off: 'Off',
    reminder: 'Daily reminder', time: 'Time', morning: 'Morning', motivation: 'Motivation',
    quietFrom: 'Quiet from', quietTo: 'Quiet to', backup: 'Encrypted backup', restore: 'Restore',
    export: 'Export JSON', practice: 'Practice mode', emergency: 'Emergency 115',
    practiceNote: 'This is practice mode; nothing is stored.',
    unreadable: 'The stored data cannot be read. The old copy will be kept aside.',
    recover: 'Start again', recoverFailed: 'Could not recover.', empty: 'An empty note is not saved.',
    noted: 'Note saved.', refused: 'Not saved: the data changed elsewhere.',
    in: 'Breathe in', out: 'Breathe out', done: 'Pause done', noTime: 'Set the reminder time.',
    alarmTrue: 'Reminder set.', alarmFalse: 'Reminder not set.',
    lockTrue: 'App lock changed.', lockFalse: 'App lock unchanged.',
    exportTrue: 'Export saved.', exportFalse: 'Export not saved.',
    saved: 'Backup saved.', restored: 'Backup restored.', failed: 'That did not work.',
    cancelled: 'Cancelled.'
  }
};
let state = null;
let timer = null;

const $ = id => document.getElementById(id);
const fresh = () => ({ v: 1, lang: 'fa', night: false, notes: [] });
const t = key => words[state && state.lang === 'en' ? 'en' : 'fa'][key];
const say = key => { $('message').textContent = t(key); };
const toTime = m => m < 0 ? '' : String(Math.floor(m / 60)).padStart(2, '0') + ':' + String(m % 60).padStart(2, '0');
const fromTime = value => value ? value.split(':').reduce((h, m) => h * 60 + Number(m), 0) : -1;

function load() {
  $('recover').hidden = true;
  if (!device) {
    state = { v: 1, lang: 'fa', night: false, notes: [
      { at: new Date().toISOString(), text: 'یک نفس آرام، یک قدم کوچک.' }] };
    $('practice-note').hidden = false;
    return true;
  }
  const text = device.read();
  try {
    if (text === 'ERROR') throw new Error(text);
    state = text ? JSON.parse(text) : fresh();
    return true;
  } catch (e) {
    state = state || fresh();
    $('recover').hidden = false;
    return false;
  }
}

// Stores the state; practice mode keeps it in memory only.
function store() {
  if (!device || device.write(JSON.stringify(state))) return true;
  say('refused');
  return false;
}

function render() {
  const fa = state.lang !== 'en';
  document.documentElement.lang = fa ? 'fa' : 'en';
  document.documentElement.dir = fa ? 'rtl' : 'ltr';
  document.body.classList.toggle('night', !!state.night);
  document.querySelectorAll('[data-t]').forEach(e => { e.textContent = t(e.dataset.t); });
  document.querySelectorAll('.device').forEach(e => { e.hidden = !device; });
  $('language').value = fa ? 'fa' : 'en';
  $('night').checked = !!state.night;
  const list = $('notes');
  list.textContent = '';
  for (const note of state.notes) {
    const item = document.createElement('li');
    const when = document.createElement('small');
    when.textContent = new Date(note.at).toLocaleString(fa ? 'fa-IR' : 'en-GB');
    item.append(when, note.text);
    list.append(item);
  }
  if (device) {
    $('private').checked = device.isPrivate();
    $('lock-state').textContent = device.hasLock() ? t('on') : t('off');
    showReminder();
  }
}

function showReminder() {
  const minute = device.alarm();
  let plan = {};
  try { plan = JSON.parse(device.reminderSettings() || '{}'); } catch (e) { }
  $('r-minute').value = toTime(minute);
  for (const key of extras) $('r-' + key).value = toTime(plan.minute === minute ? plan[key] : -1);
}

function saveReminder() {
  const minute = fromTime($('r-minute').value);
  if (minute < 0) return say('noTime');
  const plan = { v: 1, minute };
  for (const key of extras) plan[key] = fromTime($('r-' + key).value);
  if (extras.every(key => plan[key] < 0)) device.remind(minute);
  else device.remindAdvanced(minute, JSON.stringify(plan));
}

function saveNote() {
  const text = $('note').value.trim();
  if (!text) return say('empty');
  state.notes.unshift({ at: new Date().toISOString(), text });
  if (store()) {
    $('note').value = '';
    say('noted');
  } else state.notes.shift();
  render();
}

function openPanel(id) {
  document.querySelectorAll('.panel').forEach(e => { e.hidden = e.id !== id; });
}

function startPause() {
  clearInterval(timer);
  let left = 60;
  const tick = () => {
    $('count').textContent = left;
    $('breath').textContent = t(left === 0 ? 'done' : Math.floor((60 - left) / 4) % 2 ? 'out' : 'in');
    if (left-- === 0) clearInterval(timer);
  };
  tick();
  timer = setInterval(tick, 1000);
}

function applyNative() {
  if (!device) return;
  device.language(state.lang !== 'en');
  device.night(!!state.night);
}

// Called by MainActivity after an unlock or a return to the app.
function wake() {
  if (device && load()) render();
}

function goBack() {
  const open = [...document.querySelectorAll('.panel')].some(e => !e.hidden);
  openPanel(null);
  clearInterval(timer);
  return open;
}

function nativeResult(kind, ok) {
  say(kind + (ok ? 'True' : 'False'));
  render();
}

function transferResult(word) {
  if (word === 'restored') {
    const text = device.consumeImport();
    let restored = null;
    try { restored = JSON.parse(text); } catch (e) { }
    if (!restored || !device.write(text)) return say('failed');
    state = restored;
    render();
    applyNative();
  }
  say(word);
}

function openTool(tool) {
  if (tool === 1) openPanel('pause-tool');
  if (tool === 2) {
    openPanel(null);
    $('note').focus();
  }
}

$('save-note').onclick = saveNote;
$('open-settings').onclick = () => openPanel('settings');
$('open-pause').onclick = () => openPanel('pause-tool');
$('pause-start').onclick = startPause;
document.querySelectorAll('.close').forEach(e => { e.onclick = goBack; });
$('recover-button').onclick = () => {
  const start = fresh();
  start.lang = state.lang;
  if (!device.recover(JSON.stringify(start))) return say('recoverFailed');
  state = start;
  $('recover').hidden = true;
  render();
};
$('language').onchange = () => {
  state.lang = $('language').value;
  store();
  if (device) device.language(state.lang !== 'en');
  render();
};
$('night').onchange = () => {
  state.night = $('night').checked;
  store();
  if (device) device.night(state.night);
  render();
};
$('private').onchange = () => device.privacy($('private').checked);
$('lock').onclick = () => device.toggleLock();
$('reminder-save').onclick = saveReminder;
$('reminder-off').onclick = () => device.remind(-1);
$('backup').onclick = () => device.backup();
$('restore').onclick = () => device.restore();
$('export').onclick = () => device.exportData(JSON.stringify(state, null, 2));
$('practice').onclick = () => TellezoMode.toggle();
$('emergency').onclick = () => device.dialNumber('115');

if (load()) applyNative();
render();
if (window.TellezoMode) TellezoMode.ready();
