/*
 * Holds one in-memory practice and exam session per subject. Each session loads exercise rows,
 * statistics, finished-exam history, videos and unfinished exam packages through asynchronous
 * queries; the results land in onQueryResult and are then passed to any listener registered for
 * the same query id. loadTopics builds the current selection from those rows as three parallel
 * lists of topics, result values and indexes, and createExamPackage stores an exam selection in
 * one transaction: a package row plus one row per topic. Static state holds the current subject,
 * the city and province, and the login data. restoreState must run first, because it sets the
 * province that the local-topic queries use and creates the userData map that handleLoginToken
 * writes into.
 */
package app.login;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.telteria.exam.App;
import com.telteria.exam.activity.SplashActivity;
import com.telteria.exam.i.ISqliteDbCallback;
import com.telteria.exam.thread.ThreadManager;

import app.update.VipSyncTask;
import storage.Logger;
import storage.SharedPrefs;

import db.DbManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import org.json.JSONObject;

public class ExamSession implements ISqliteDbCallback {
	/**
	 * All exercise rows for this subject: the TOPIC result replaces the list and the LOCAL_TOPIC
	 * result is appended, so local rows survive only when TOPIC is delivered first.
	 */
	private List<ContentValues> topics = new ArrayList<>();
	/**
	 * selectedTopics, selectedResults and indexes are kept parallel: position i in each refers to
	 * the same selected topic, because addTopicWithResult appends to all three together.
	 */
	private List<ContentValues> selectedTopics = new ArrayList<>();
	/**
	 * Selection saved by the wrong-only filter in loadTopics (modes 4 and 5) so that mode 6 can
	 * restore it later.
	 */
	private List<ContentValues> backupTopics = new ArrayList<>();
	private List<ContentValues> selectedResults = new ArrayList<>();
	private List<ContentValues> history = new ArrayList<>();
	private List<ContentValues> videos = new ArrayList<>();
	private List<Integer> indexes = new ArrayList<>();
	private ContentValues stats;
	private ContentValues summary;
	private int page = 0;
	private int pageSize = 5000;
	private int subject = 0;
	/**
	 * Unfinished exam package rows keyed by group id (the loadTopics source), used to resume a
	 * paper instead of building a new one.
	 */
	private Map<Integer, ContentValues> packages = new HashMap<>();
	/**
	 * One lazily created session per subject, stored at index subject - 1, so valid subjects are 1
	 * to 4.
	 */
	private static ExamSession[] instances = new ExamSession[]{null, null, null, null};
	private Map<UDNID, ISqliteDbCallback> callbacks = new HashMap<>();
	private static int currentSubject = 1;
	public static Integer[] subjectIds = new Integer[]{1, 4};
	public static String[] chineseNumbers = new String[]{"一","二","三","四"};
	private static ContentValues userData;
	private static String city = "";
	private static String province = "";
	/**
	 * Maps loadTopics sources 11 to 15 to the exercise column that marks membership in that paper;
	 * for example, source 12 reads column exam_2.
	 */
	private static Map<Integer, String> tableNames = new HashMap<>(5);

	static {
		tableNames.put(11, "exam_1");
		tableNames.put(12, "exam_2");
		tableNames.put(13, "exam_3");
		tableNames.put(14, "exam_4");
		tableNames.put(15, "exam_5");
	}

	private static HashSet<String> municipalities = new HashSet<>();

	static {
		municipalities.add("上海");
		municipalities.add("北京");
		municipalities.add("重庆");
		municipalities.add("天津");
	}

	/**
	 * Only starts the queries; every list and map stays at its initial value until the matching
	 * result reaches onQueryResult.
	 */
	public ExamSession(int subject) {
		this.subject = subject;
		stats = new ContentValues();
		summary = new ContentValues();
		loadStatistics(subject);
		// With page 0 and pageSize 5000 this reads LIMIT 5000 OFFSET 0, newest finished package
		// first.
		DbManager.getInstance().queryAsync(UDNID.HISTORY, "SELECT * FROM EXAM_PACKAGE WHERE subject=" + subject + " and is_finish=1 order by end_time desc LIMIT "
				+ pageSize + " OFFSET " + (page * pageSize), this);
		DbManager.getInstance().queryAsync(UDNID.VIDEO, "SELECT * FROM VIDEO WHERE subject=" + this.subject
				+ " ORDER BY `type` ASC,`ordered` DESC,`id` ASC", this);
		DbManager.getInstance().queryAsync(UDNID.PACKAGE, "SELECT * FROM EXAM_PACKAGE WHERE is_finish=0 " + "AND subject=" + this.subject, this);
	}

	/**
	 * Rebuilds a stored exam in EXAM_TOPIC order. It maps each topic id to its position in topics,
	 * so a duplicate id resolves to its last position, and it skips rows whose topic_id matches no
	 * loaded topic. Mode 3 carries the stored last_succ and user_select into the selection.
	 */
	private void applyExamTopicResults(ContentValues exam) {
		List<ContentValues> topicResults = DbManager.getInstance().query("SELECT * FROM EXAM_TOPIC WHERE exam_id=" + exam.get("id"));
		Map<Integer, Integer> lookup = new HashMap<>();
		for (int index = 0; index < topics.size(); ++index) {
			lookup.put(getValueOrDefault(topics.get(index), "id", 0), index);
		}
		for (ContentValues result : topicResults) {
			Integer topicIndex = lookup.get(getValueOrDefault(result, "topic_id", 0));
			if (topicIndex != null) {
				addTopicWithResult(topics.get(topicIndex), result, 3);
			}
		}
	}

	/**
	 * Modes 1 and 2 add the topic with mode 0, so index and results start at zero. Modes 0 and 3
	 * pass exportMode through, and any other mode adds nothing.
	 */
	private void filterTopicByMode(int mode, ContentValues topic, String resultKey, int exportMode) {
		// Value 2 is the last-answered-wrong state, the same one the wrong-only filter in
		// loadTopics keeps.
		if (mode == 1 && Objects.equals(Integer.valueOf(2), topic.get(resultKey))) {
			addTopic(topic, 0);
		} else if (mode == 2 && Objects.equals(Integer.valueOf(1), topic.get("bfav"))) {
			addTopic(topic, 0);
		} else if (mode == 3 && !"\u5168\u56fd".equals(topic.get("area"))) {
			addTopic(topic, exportMode);
		} else if (mode == 0) {
			addTopic(topic, exportMode);
		}
	}

	/**
	 * Without a token flag, a response shorter than 2 characters leaves the stored login
	 * untouched; with the flag it clears the login.
	 */
	public static void handleLoginToken(String response, boolean hasToken) {
		try {
			if (response == null || response.length() < 2) {
				if (hasToken) {
					applyLoginData(null);
				}
				return;
			}
			JSONObject payload = new JSONObject(response);
			// getInt throws when status is absent or not numeric, which skips straight to the
			// catch block and leaves the stored data unchanged.
			payload.getInt("status");
			if (hasToken) {
				String token = payload.getString("access_token");
				// A token shorter than 8 characters shows a toast and clears the whole login
				// instead of storing it.
				if (token == null || token.length() < 8) {
					Toast.makeText(App.getContext(), "\u767b\u5f55token\u9519\u8bef", Toast.LENGTH_SHORT).show();
					applyLoginData(null);
					return;
				}
				userData.put("token", token);
			}
			JSONObject userInfo = ExamSession.optJsonValue(payload, "userInfo", null);
			if (userInfo != null) {
				userData.put("phone", ExamSession.optJsonValue(userInfo, "phoneNum", ""));
				userData.put("nick", ExamSession.optJsonValue(userInfo, "nickName", ""));
			}
			// Persists the merged user data as JSON and then starts a VipSyncTask on the thread
			// manager.
			applyLoginData(toJson(userData));
			ThreadManager.execute(new VipSyncTask());
		} catch (Exception exception) {
			Log.d(ExamSession.class.getName(), "onToken: " + exception);
		}
	}

	/**
	 * An empty selection creates nothing. The preference flag is written before the database work,
	 * so it is set even when the database is closed or the insert fails.
	 */
	private void createExamPackage(int paperGroup) {
		if (selectedTopics.size() == 0) {
			return;
		}
		ContentValues examRecord = new ContentValues();
		examRecord.put("group_id", paperGroup);
		examRecord.put("subject", subject);
		examRecord.put("start_time", 0);
		examRecord.put("succ_num", 0);
		examRecord.put("fail_num", 0);
		examRecord.put("is_finish", 0);
		examRecord.put("exam_result", 0);
		examRecord.put("total_num", selectedTopics.size());
		// For subject 1 and group 11 the key is index-1-11-0.
		SplashActivity.prefs.edit().putInt(String.format("index-%s-%s-%s", subject, paperGroup, 0), 1).apply();
		SQLiteDatabase database = DbManager.getInstance().getDatabase();
		if (database.isOpen()) {
			database.beginTransaction();
			try {
				long examId = DbManager.getInstance().insert("EXAM_PACKAGE", examRecord);
				// An insert result of -1 means the package row was not stored. The transaction
				// then ends without setTransactionSuccessful, so no topic rows remain and packages
				// is not updated.
				if (examId != -1L) {
					examRecord.put("id", examId);
					for (int i = 0; i < selectedTopics.size(); ++i) {
						ContentValues topicResult = new ContentValues();
						topicResult.put("topic_id", (Integer) selectedTopics.get(i).get("id"));
						topicResult.put("last_succ", 0);
						topicResult.put("user_select", 0);
						topicResult.put("exam_id", examId);
						DbManager.getInstance().insert("EXAM_TOPIC", topicResult);
					}
					database.setTransactionSuccessful();
					packages.put(paperGroup, examRecord);
				}
			} catch (Exception exception) {
				// endTransaction in finally rolls back everything when an exception comes before
				// setTransactionSuccessful.
				exception.printStackTrace();
			} finally {
				database.endTransaction();
			}
		}
	}

	/**
	 * Splits topics into local rows and, by type, into pools 1, 2 and other. It then draws without
	 * replacement, so a pool smaller than its quota yields fewer topics. Subject 1 targets 40 + 60
	 * + 0 = 100 and any other subject 20 + 20 + 10 = 50.
	 */
	private void buildRandomPaper(int paperGroup) {
		List<Integer> primaryIndexes = new ArrayList<>();
		List<Integer> secondaryIndexes = new ArrayList<>();
		List<Integer> tertiaryIndexes = new ArrayList<>();
		List<Integer> localIndexes = new ArrayList<>();
		for (int i = 0; i < topics.size(); ++i) {
			// A missing area defaults to the same marker the comparison tests for, so such a row
			// counts as non-local.
			String area = getValueOrDefault(topics.get(i), "area", "\u5168\u56fd");
			if (!Objects.equals(area, "\u5168\u56fd")) {
				localIndexes.add(i);
				continue;
			}
			Integer type = getValueOrDefault(topics.get(i), "type", 0);
			if (type == 1) {
				primaryIndexes.add(i);
			} else if (type == 2) {
				secondaryIndexes.add(i);
			} else {
				tertiaryIndexes.add(i);
			}
		}
		int primaryCount = subject == 1 ? 40 : 20;
		int secondaryCount = subject == 1 ? 60 : 20;
		int tertiaryCount = subject == 1 ? 0 : 10;
		Random random = new Random();
		// Up to five local topics first; they count against the quota of their type
		for (int i = 0; i < 5 && localIndexes.size() >= 1; ++i) {
			int chosen = random.nextInt(localIndexes.size());
			ContentValues topic = topics.get(localIndexes.get(chosen));
			addTopic(topic, 0);
			localIndexes.remove(chosen);
			Integer type = getValueOrDefault(topic, "type", 0);
			if (type == 1) {
				--primaryCount;
			} else if (type == 2) {
				--secondaryCount;
			} else {
				// For subject 1 a local type-3 topic makes this quota -1, and selectRandomTopics
				// then draws nothing for that pool.
				--tertiaryCount;
			}
		}
		// Example: subject 1 with three local type-1 topics leaves 37 primary draws, so the total
		// is 3 + 37 + 60 = 100.
		selectRandomTopics(primaryIndexes, random, primaryCount);
		selectRandomTopics(secondaryIndexes, random, secondaryCount);
		selectRandomTopics(tertiaryIndexes, random, tertiaryCount);
		createExamPackage(paperGroup);
	}

	public static void setCityProvince(String city, String province) {
		ExamSession.city = city;
		// Province values longer than two characters lose their first two; for example, ABCD is
		// stored as CD.
		ExamSession.province = province.length() > 2 ? province.substring(2) : province;
		SharedPrefs.putString("city", ExamSession.city);
		SharedPrefs.putString("province", ExamSession.province);
		SharedPrefs.save();
	}

	/**
	 * Clamps to 1 through the last subject id (4): 7 becomes 4, while 2 is kept even though it is
	 * not in subjectIds.
	 */
	public static void switchSubject(int subjectId) {
		currentSubject = subjectId;
		if (subjectId < 1) {
			currentSubject = 1;
		} else if (subjectId > subjectIds[subjectIds.length - 1]) {
			currentSubject = subjectIds[subjectIds.length - 1];
		}
		SharedPrefs.putInt("cur_subject", currentSubject);
		SharedPrefs.save();
		App.getInstance().sendBroadcast(new Intent("com.renlalio.exam.switch_subject"));
	}

	/**
	 * Both branches save the preferences and send the same broadcast, so listeners learn of both
	 * login and logout.
	 */
	private static void applyLoginData(String data) {
		if (data == null || data.length() < 1) {
			getUserData().clear();
			SharedPrefs.remove("LOGIN_D");
		} else {
			SharedPrefs.putString("LOGIN_D", data);
		}
		SharedPrefs.save();
		App.getInstance().sendBroadcast(new Intent("com.renlalio.exam.auth_complete"));
	}

	/**
	 * Input shorter than 2 characters gives an empty result. Integer and Double values keep their
	 * types, every other value is stored as its toString text, and a parse failure is ignored
	 * silently, so the values collected so far are returned.
	 */
	public static ContentValues jsonToContentValues(String json) {
		ContentValues contentValues = new ContentValues();
		if (json == null || json.length() < 2) {
			return contentValues;
		}
		try {
			JSONObject jsonObject = new JSONObject(json);
			Iterator<String> keyIterator = jsonObject.keys();
			while (keyIterator.hasNext()) {
				String key = keyIterator.next();
				Object value = jsonObject.get(key);
				if (value == null) {
					continue;
				}
				if (value instanceof Integer) {
					contentValues.put(key, (Integer) value);
				} else if (value instanceof Double) {
					contentValues.put(key, (Double) value);
				} else {
					contentValues.put(key, value.toString());
				}
			}
		} catch (Exception exception) {
		}
		return contentValues;
	}

	/**
	 * Copies the entries into a HashMap for Gson, so the key order of the output follows that map,
	 * not insertion order.
	 */
	public static String toJson(ContentValues contentValues) {
		Gson gson = new Gson();
		Map<String, Object> map = new HashMap<>();
		for (String key : contentValues.keySet()) {
			map.put(key, contentValues.get(key));
		}
		return gson.toJson(map);
	}

	public static String listToJson(List<ContentValues> contentValuesList) {
		String json = "[";
		for (ContentValues contentValues : contentValuesList) {
			// A comma goes in before every element after the first, so two entries give [a,b] and
			// an empty list gives [].
			if (json.length() > 1) {
				json = json + ",";
			}
			json = json + toJson(contentValues);
		}
		return json + "]";
	}

	/**
	 * Removes each chosen position from the caller's list, so the same pool never yields a topic
	 * twice; a count of zero or less draws nothing.
	 */
	private void selectRandomTopics(List<Integer> indexes, Random random, int count) {
		for (int i = 0; i < count && indexes.size() >= 1; ++i) {
			int chosen = random.nextInt(indexes.size());
			addTopic(topics.get(indexes.get(chosen)), 0);
			indexes.remove(chosen);
		}
	}

	public static String getCity() {
		return city;
	}

	/**
	 * The cast is unchecked: a stored value of a different type comes back as is and fails only
	 * where the caller uses it as T.
	 */
	public static <T> T getValueOrDefault(ContentValues values, String key, T defaultValue) {
		if (values == null) {
			return defaultValue;
		}
		return values.get(key) == null ? defaultValue : (T) values.get(key);
	}

	public static int getCurrentSubject() {
		return currentSubject;
	}

	public static ExamSession getInstance(int subject) {
		if (instances[subject - 1] == null) {
			instances[subject - 1] = new ExamSession(subject);
		}
		return instances[subject - 1];
	}

	@SuppressWarnings("unchecked")
	public static <T> T getJsonValue(String json, String key, T defaultValue) {
		if (json == null || json.length() < 2) {
			return defaultValue;
		}
		try {
			return optJsonValue(new JSONObject(json), key, defaultValue);
		} catch (Exception exception) {
			return defaultValue;
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> T optJsonValue(JSONObject json, String key, T defaultValue) {
		if (json != null) {
			try {
				Object value = json.get(key);
				if (value != null && value.toString().compareToIgnoreCase("null") != 0) {
					return (T) value;
				}
			} catch (Exception exception) {
			}
		}
		return defaultValue;
	}

	public static ContentValues getUserData() {
		return userData;
	}

	/**
	 * Clamps the saved subject to 1 through 4 (the size of instances). It sets the province before
	 * creating the sessions, because their constructors put it into the local-topic queries, and
	 * then creates the sessions for subjects 1 and 4.
	 */
	public static void restoreState() {
		currentSubject = SharedPrefs.getInt("cur_subject", 1);
		if (currentSubject < 1) {
			currentSubject = 1;
		} else if (currentSubject > instances.length) {
			currentSubject = instances.length;
		}
		city = SharedPrefs.getString("city", "\u5317\u4eac");
		province = SharedPrefs.getString("province", "\u5317\u4eac");
		userData = null;
		userData = new ContentValues();
		userData.putAll(jsonToContentValues(SharedPrefs.getString("LOGIN_D", "")));
		for (int i = 0; i < subjectIds.length; ++i) {
			getInstance(subjectIds[i]);
		}
	}

	public static boolean isLoggedIn() {
		// Logged in means only that a token entry exists; the token itself is not checked here.
		return userData != null && userData.getAsString("token") != null;
	}

	private void loadStatistics(int subject) {
		// Single quotes are doubled so the province text stays inside its SQL string literal.
		String localArea = province.trim().replace("'", "''");
		DbManager.getInstance().queryAsync(UDNID.STAT, "SELECT count(1) AS total," + "count(case when area like '%\u5168\u56fd%' then 1 else null end) AS country_wide_count," + "count(case when bfav=1 then 1 else null end) AS fav_num, " + "count(case when area like '%" + localArea + "%' then 1 else null end) AS local_num," + "count(case when last_succ=1 then 1 else null end) AS succ_num," + "count(case when last_succ=2 then 1 else null end) AS fail_num, " + "count(case when last_succ=1 and area like '%\u5168\u56fd%' then 1 else null end) AS succ_num_country, " + "count(case when last_succ=2 and area like '%\u5168\u56fd%' then 1 else null end) AS fail_num_country, " + "count(case when last_succ=1 and area like '%" + localArea + "%' then 1 else null end) AS succ_num_local, " + "count(case when last_succ=2 and area like '%" + localArea + "%' then 1 else null end) AS fail_num_local, " + "count(case when simple_450=1 then 1 else null end) AS local_num_450," + "count(case when simple_450=1 and bfav=1 then 1 else null end) AS fav_num_450, " + "count(case when last_succ_450=1 then 1 else null end) AS succ_num_450," + "count(case when last_succ_450=2 then 1 else null end) AS fail_num_450 " + "FROM EXERCISES WHERE subject=" + subject, this);
		DbManager.getInstance().queryAsync(UDNID.TOPIC, "SELECT * FROM EXERCISES WHERE  (area like '%\u5168\u56fd%') and subject=" + subject + " LIMIT " + pageSize + " OFFSET " + page * pageSize, this);
		DbManager.getInstance().queryAsync(UDNID.LOCAL_TOPIC, "SELECT * FROM EXERCISES WHERE  (area like '%" + localArea + "%') and subject=" + subject + " LIMIT " + pageSize + " OFFSET " + page * pageSize, this);
	}

	/**
	 * Uses the topic row as its own result source, so modes 1 and 2 read the topic's current
	 * practice state.
	 */
	private void addTopic(ContentValues topic, int exportMode) {
		addTopicWithResult(topic, topic, exportMode);
	}

	/**
	 * Mode 0, or any unlisted mode, records index 0 and zero results. Modes 1 and 2 copy only the
	 * practice state into indexes, while mode 3 also fills last_succ and user_select from the
	 * result row.
	 */
	private void addTopicWithResult(ContentValues topic, ContentValues result, int exportMode) {
		Integer lastSucc = 0;
		Integer userSelect = 0;
		Integer topicIndex = 0;
		// 1: practice state, 2: 450 practice state, 3: stored exam answers
		switch (exportMode) {
			case 1:
				topicIndex = (Integer) result.get("last_succ");
				break;
			case 2:
				topicIndex = (Integer) result.get("last_succ_450");
				break;
			case 3:
				topicIndex = (Integer) result.get("last_succ");
				lastSucc = (Integer) result.get("last_succ");
				userSelect = (Integer) result.get("user_select");
				break;
		}
		indexes.add(topicIndex);
		ContentValues resultValues = new ContentValues();
		resultValues.put("last_succ", lastSucc);
		resultValues.put("user_select", userSelect);
		selectedTopics.add(topic);
		selectedResults.add(resultValues);
	}

	/**
	 * Mode 0 clears the normal practice state in the database, in memory and in the counters; mode
	 * 1 does the same for the 450 fields. Any other mode changes nothing, yet true is still
	 * returned.
	 */
	public boolean resetProgress(int resetMode) {
		ContentValues values = new ContentValues();
		if (resetMode == 0) {
			values.put("last_succ", 0);
			values.put("user_select", 0);
			DbManager.getInstance().update("EXERCISES", values, "subject=" + subject, null);
			for (ContentValues topic : topics) {
				topic.put("last_succ", 0);
				topic.put("user_select", 0);
			}
			stats.put("succ_num", 0);
			stats.put("fail_num", 0);
			SplashActivity.prefs.edit().putInt(String.format("index-%s-%s-%s", subject, resetMode, 0), 1).apply();
		} else if (resetMode == 1) {
			values.put("last_succ_450", 0);
			values.put("user_select_450", 0);
			DbManager.getInstance().update("EXERCISES", values, "simple_450=1 and subject=" + subject, null);
			for (ContentValues topic : topics) {
				topic.put("last_succ_450", 0);
				topic.put("user_select_450", 0);
			}
			SplashActivity.prefs.edit().putInt(String.format("index-%s-%s-%s", subject, resetMode, 0), 1).apply();
			stats.put("succ_num_450", 0);
			stats.put("fail_num_450", 0);
		}
		return true;
	}

	/**
	 * One listener per query id; a later registration replaces the earlier one.
	 */
	public void registerCallback(UDNID callbackId, ISqliteDbCallback callback) {
		callbacks.put(callbackId, callback);
	}

	public void reloadStatistics() {
		loadStatistics(subject);
	}

	/**
	 * Sources 11 to 15 create an exam package after selection, and so does source 10 through
	 * buildRandomPaper. An unfinished package cached for the source is resumed instead, and that
	 * path returns before the size log.
	 */
	public void loadTopics(int source, int mode) {
		indexes.clear();
		if (mode != 4 && mode != 5) {
			selectedResults.clear();
			// Mode 6 restores the selection saved by the wrong-only filter, if there is one, and
			// restarts it as a new exam with all results at zero.
			if (source >= 10 && mode == 6) {
				if (backupTopics != null) {
					selectedTopics = backupTopics;
					backupTopics = null;
				}
				for (int i = 0; i < selectedTopics.size(); ++i) {
					indexes.add(0);
					ContentValues resultValues = new ContentValues();
					resultValues.put("last_succ", 0);
					resultValues.put("user_select", 0);
					selectedResults.add(resultValues);
				}
				createExamPackage(source);
			} else {
				backupTopics = null;
				selectedTopics.clear();
				ContentValues pkg = packages.get(source);
				if (pkg != null && getValueOrDefault(pkg, "is_finish", 0) == 0) {
					applyExamTopicResults(pkg);
					return;
				} else if (source == 10) {
					buildRandomPaper(source);
				} else {
					for (ContentValues topic : topics) {
						if (source == 0) {
							filterTopicByMode(mode, topic, "last_succ", 1);
						} else if (source == 1 && Objects.equals(Integer.valueOf(1), topic.get("simple_450"))) {
							filterTopicByMode(mode, topic, "last_succ_450", 2);
						} else {
							String tableName = tableNames.get(source);
							if (tableName != null && Objects.equals(Integer.valueOf(1), topic.get(tableName))) {
								addTopic(topic, 0);
							}
						}
					}
					if (source > 10) {
						createExamPackage(source);
					}
				}
				Logger.log("Topics size:" + indexes.size(), toString());
			}
		} else {
			// Keep only the topics last answered wrong
			backupTopics = selectedTopics;
			List<ContentValues> previousResults = selectedResults;
			selectedTopics = new ArrayList<>();
			selectedResults = new ArrayList<>();
			for (int i = 0; i < previousResults.size(); ++i) {
				ContentValues resultValues = previousResults.get(i);
				if (Objects.equals(resultValues.get("last_succ"), Integer.valueOf(2))) {
					// Mode 5 keeps the stored answers via mode 3, while mode 4 restarts the kept
					// topics with zero results.
					addTopicWithResult(backupTopics.get(i), resultValues, mode == 5 ? 3 : 0);
				}
			}
		}
	}

	/**
	 * The summary total is the number of stored topics that matched loaded rows, which can be
	 * below the package total_num. The exam is cached under its group_id, or under 10 when that is
	 * missing.
	 */
	public boolean resumeExam(ContentValues exam) {
		indexes.clear();
		selectedTopics.clear();
		selectedResults.clear();
		applyExamTopicResults(exam);
		summary.clear();
		summary.put("succ_num", getValueOrDefault(exam, "succ_num", 0));
		summary.put("fail_num", getValueOrDefault(exam, "fail_num", 0));
		summary.put("totalSuccNum", getValueOrDefault(exam, "succ_num", 0));
		summary.put("totalFailNum", getValueOrDefault(exam, "fail_num", 0));
		summary.put("index", 1);
		summary.put("startTime", getValueOrDefault(exam, "start_time", 0));
		summary.put("score", getValueOrDefault(exam, "exam_result", 0));
		summary.put("total", indexes.size());
		packages.put(getValueOrDefault(exam, "group_id", 10), exam);
		return true;
	}

	public boolean toggleFavorite(int topicIndex) {
		ContentValues topic = getTopic(topicIndex);
		if (topic == null) {
			return false;
		}
		// XOR with 1 flips the flag: 0 becomes 1 and 1 becomes 0.
		int fav = getValueOrDefault(topic, "bfav", 0) ^ 1;
		topic.put("bfav", fav);
		ContentValues updates = new ContentValues();
		updates.put("bfav", fav);
		DbManager.getInstance().update("EXERCISES", updates, "id=" + topic.get("id"), null);
		boolean enabled = fav == 1;
		Integer favCount = getValueOrDefault(stats, "fav_num", 0);
		// The cached counters are adjusted by one instead of being requeried, so they match the
		// database only while stats came from the last STAT query.
		if (!enabled) {
			stats.put("fav_num", favCount - 1);
		} else {
			stats.put("fav_num", favCount + 1);
		}
		if (getValueOrDefault(topic, "simple_450", 0) == 1) {
			Integer favorite450Count = getValueOrDefault(stats, "fav_num_450", 0);
			if (!enabled) {
				stats.put("fav_num_450", favorite450Count - 1);
			} else {
				stats.put("fav_num_450", favorite450Count + 1);
			}
		}
		return enabled;
	}

	@Override
	public void onQueryResult(UDNID udnid, List<ContentValues> list) {
		switch (udnid) {
			case STAT:
				if (list.size() > 0) {
					// An empty STAT result keeps the previous statistics.
					stats = list.get(0);
				}
				break;
			case TOPIC:
				topics = list;
				break;
			case LOCAL_TOPIC:
				if (list.size() > 0) {
					topics.addAll(list);
				}
				break;
			case HISTORY:
				history = list;
				break;
			case VIDEO:
				videos = list;
				break;
			case PACKAGE:
				for (ContentValues pkg : list) {
					packages.put((Integer) pkg.get("group"), pkg);
					Integer groupId = (Integer) pkg.get("group_id");
					ContentValues existing = packages.get(groupId);
					if (existing != null) {
						// Another unfinished package of this group is already known; close this duplicate
						ContentValues finishValues = new ContentValues();
						finishValues.put("is_finish", 1);
						DbManager.getInstance().update("EXAM_PACKAGE", finishValues, "id=" + pkg.get("id"), null);
					} else {
						packages.put(groupId, pkg);
						// Fills the cached package's success and failure counts from its stored
						// topic rows with a synchronous query.
						List<ContentValues> results = DbManager.getInstance().query("select count(case when last_succ=1 then 1 else null end) AS succ_num,count(case when last_succ=2 then 1 else null end) AS fail_num from EXAM_TOPIC where exam_id=" + pkg.get("id"));
						if (results.size() > 0) {
							pkg.put("succ_num", (Integer) results.get(0).get("succ_num"));
							pkg.put("fail_num", (Integer) results.get(0).get("fail_num"));
						}
					}
				}
				break;
		}
		// The listener runs after the state above has been updated and receives the same list
		// object.
		ISqliteDbCallback callback = callbacks.get(udnid);
		if (callback != null) {
			callback.onQueryResult(udnid, list);
		}
	}

	/**
	 * Returns the live session objects, not copies, so changes by callers affect this session
	 * directly.
	 */
	public ContentValues getSummary() {
		return summary;
	}

	public List<ContentValues> getHistory() {
		return history;
	}

	public ContentValues getStats() {
		return stats;
	}

	public List<Integer> getIndexes() {
		return indexes;
	}

	public Map<Integer, ContentValues> getPackages() {
		return packages;
	}

	public ContentValues getTopic(int index) {
		// An index at or past the end of the selection gives null instead of an exception.
		if (index >= selectedTopics.size()) {
			return null;
		}
		return selectedTopics.get(index);
	}

	public List<ContentValues> getTopics() {
		return selectedTopics;
	}

	public ContentValues getResult(int index) {
		if (index >= selectedResults.size()) {
			return null;
		}
		return selectedResults.get(index);
	}

	public List<ContentValues> getVideos(int subject) {
		return videos;
	}
}
