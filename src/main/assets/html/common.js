// Helpers shared by the pages. androidCallbackAction is com.telteria.exam.view.ExamWebJsBridge.
var A = window.androidCallbackAction;
var JID = {GET_LOGIN: 1, GET_STAT: 2, GET_EXAMSTAT: 3, GET_TOPIC: 4, GET_QIDS: 5, GET_VIDEO: 6,
	GET_HISTORY: 7, GET_APPINFO: 9, GET_VIPTM: 10, SET_LOGIN: 100, PAY: 200};
var SUBJECT_NAMES = {1: '科一', 4: '科四'};

function $(id) {
	return document.getElementById(id);
}

function param(name) {
	var m = new RegExp('[?&]' + name + '=([^&]*)').exec(location.search);
	return m ? decodeURIComponent(m[1]) : null;
}

function parse(text) {
	try {
		return JSON.parse(text);
	} catch (e) {
		return null;
	}
}

// exec with a JSON parameter; the subject is the bridge's own unless given
function get(jid, p) {
	p = p || {};
	if (p.subject == null) p.subject = A.get_subject();
	return parse(A.exec(jid, JSON.stringify(p)));
}

function subjectName() {
	return SUBJECT_NAMES[A.get_subject()] || '';
}

function line(parent, text) {
	var p = document.createElement('p');
	p.textContent = text;
	parent.appendChild(p);
	return p;
}

function button(parent, text, onclick) {
	var b = document.createElement('button');
	b.textContent = text;
	b.onclick = onclick;
	parent.appendChild(b);
	return b;
}

function loggedIn() {
	var u = parse(A.exec(JID.GET_LOGIN, '{}'));
	return !!(u && u.token);
}

// an order for exec(JID_PAY): index is the order type, lesson_id 0 for VIP
function pay(order) {
	if (!loggedIn()) {
		A.go(21);
		return;
	}
	A.exec(JID.PAY, JSON.stringify(order));
}

// hands in the running paper (confirm) and shows its result
function handIn() {
	if (A.confirm('') == 1) A.goHtml('/html/result.html');
}

// the answer card: one button per question, flip(i) jumps to it
function answerCard(parent) {
	var ids = get(JID.GET_QIDS) || [];
	for (var i = 0; i < ids.length; i++) {
		button(parent, (i + 1) + (ids[i] == 1 ? ' 对' : ids[i] == 2 ? ' 错' : ''), (function (n) {
			return function () {
				A.flip(n);
				A.closeWebView();
			};
		})(i));
	}
	return ids;
}

// one paper of the home screen: start it, or continue or restart an unfinished one (getData, confirm)
function paperRow(parent, group, name) {
	var p = line(parent, name + ' ');
	var pkg = parse(A.getData(JSON.stringify({group: group})));
	if (pkg) {
		p.appendChild(document.createTextNode('（未交卷：对 ' + (pkg.succ_num || 0) + ' 错 ' + (pkg.fail_num || 0) + '）'));
		button(p, '继续考试', function () { A.go(group); });
		button(p, '重新开始', function () {
			if (A.confirm(JSON.stringify({group: group})) == 1) A.go(group);
		});
	} else {
		button(p, '开始考试', function () { A.go(group); });
	}
}

function minutes(seconds) {
	seconds = seconds || 0;
	var s = seconds % 60;
	return Math.floor(seconds / 60) + ':' + (s < 10 ? '0' : '') + s;
}
