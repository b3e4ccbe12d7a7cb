-- type: 1 true/false, 2 single choice, 3 multiple choice. answer: option digits, 1=A .. 4=D.
-- last_succ*: 0 not answered, 1 right, 2 wrong. user_select*: chosen options as a mask, A=1 B=2 C=4 D=8.
CREATE TABLE EXERCISES (
	id INTEGER PRIMARY KEY,
	subject INTEGER NOT NULL,
	type INTEGER NOT NULL,
	topic TEXT NOT NULL,
	ch1 TEXT,
	ch2 TEXT,
	ch3 TEXT,
	ch4 TEXT,
	answer TEXT NOT NULL,
	skill TEXT,
	tech TEXT,
	img TEXT,
	topic_num INTEGER,
	area TEXT NOT NULL DEFAULT '全国',
	bfav INTEGER NOT NULL DEFAULT 0,
	last_succ INTEGER NOT NULL DEFAULT 0,
	user_select INTEGER NOT NULL DEFAULT 0,
	last_succ_450 INTEGER NOT NULL DEFAULT 0,
	user_select_450 INTEGER NOT NULL DEFAULT 0,
	simple_450 INTEGER NOT NULL DEFAULT 0,
	exam_1 INTEGER NOT NULL DEFAULT 0,
	exam_2 INTEGER NOT NULL DEFAULT 0,
	exam_3 INTEGER NOT NULL DEFAULT 0,
	exam_4 INTEGER NOT NULL DEFAULT 0,
	exam_5 INTEGER NOT NULL DEFAULT 0
);
-- start_time: seconds used so far; end_time: 'yyyy-MM-dd HH:mm:ss' when finished.
CREATE TABLE EXAM_PACKAGE (
	id INTEGER PRIMARY KEY AUTOINCREMENT,
	group_id INTEGER NOT NULL,
	subject INTEGER NOT NULL,
	start_time INTEGER NOT NULL DEFAULT 0,
	end_time TEXT,
	succ_num INTEGER NOT NULL DEFAULT 0,
	fail_num INTEGER NOT NULL DEFAULT 0,
	is_finish INTEGER NOT NULL DEFAULT 0,
	exam_result INTEGER NOT NULL DEFAULT 0,
	total_num INTEGER NOT NULL DEFAULT 0
);
CREATE TABLE EXAM_TOPIC (
	id INTEGER PRIMARY KEY AUTOINCREMENT,
	exam_id INTEGER NOT NULL,
	topic_id INTEGER NOT NULL,
	last_succ INTEGER NOT NULL DEFAULT 0,
	user_select INTEGER NOT NULL DEFAULT 0
);
-- type: 1 free for members, 2 paid. ordered: 1 when bought. cover and lecturer_img: paths under assets/img.
CREATE TABLE VIDEO (
	id INTEGER PRIMARY KEY,
	subject INTEGER NOT NULL,
	type INTEGER NOT NULL DEFAULT 2,
	ordered INTEGER NOT NULL DEFAULT 0,
	title TEXT NOT NULL,
	lecturer TEXT NOT NULL,
	lecturer_img TEXT NOT NULL,
	cover TEXT NOT NULL,
	tag TEXT NOT NULL DEFAULT '[]',
	fee REAL NOT NULL DEFAULT 0,
	live_num INTEGER NOT NULL DEFAULT 0
);
