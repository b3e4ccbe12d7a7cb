/*
 * Refreshes VIP membership and lesson purchase data from the server in the background, then
 * applies everything at once. run starts one VIP request when logged in and one lesson request per
 * subject. Every callback, success or error, calls onTaskDone. The last one to finish merges the
 * VIP values into the user data, patches the cached video lists, saves preferences and broadcasts
 * completion. The lesson callbacks also write each changed lesson to the VIDEO table as soon as it
 * arrives.
 */
package app.update;

import android.content.ContentValues;
import android.content.Intent;
import android.util.Log;

import com.lib.base.exception.ResultException;
import com.telteria.exam.App;

import app.login.ExamSession;
import http.HttpManager;
import callback.HttpCallback;
import storage.SharedPrefs;
import db.DbManager;
import config.AppConfig;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class VipSyncTask implements Runnable {

    /**
     * Collected from the VIP reply under k1_ and k4_ keys, and merged into user data only at the
     * end.
     */
    private ContentValues vipValues = new ContentValues();
    /**
     * Maps lesson id to the columns that changed. It is filled by every subject's callback and
     * applied to the in-memory video lists in onTaskDone.
     */
    private Map<Integer, ContentValues> lessonValues = new HashMap<Integer, ContentValues>();
    // number of requests still running; the results are applied once it reaches zero
    private int pendingTasks = 0;

    private boolean isExpired(String date) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // The date parses to midnight at the start of that day, so an end date equal to today
            // is already expired. Unparseable text, including the empty default, logs and returns
            // false.
            return sdf.parse(date).compareTo(new Date()) <= 0;
        } catch (Exception e) {
            Log.e("expire_out", e.getMessage());
        }
        return false;
    }

    private void onTaskDone(int flag) {
        // Every request's callback comes through here, so only the final decrement reaches the
        // merge below.
        pendingTasks--;
        if (pendingTasks > 0) return;
        //VIP SERVER SYNC COMPLETED
        ExamSession.getUserData().putAll(vipValues);
        if (lessonValues.size() > 0) {
            for (Integer subject : ExamSession.subjectIds) {
                int type = subject.intValue();
                for (ContentValues item : ExamSession.getInstance(type).getVideos(type)) {
                    // Videos are matched to server lessons by their "id" value.
                    ContentValues changes = lessonValues.get(item.getAsInteger("id"));
                    if (changes != null) item.putAll(changes);
                }
            }
        }

        // Preferences are saved before the broadcast, so listeners see the stored values.
        SharedPrefs.save();
        App.getInstance().sendBroadcast(new Intent("com.renlalio.exam.vip_complete"));
    }

    @Override
    public void run() {
        // The counter covers every request before any is started. For example, three subjects
        // while logged in give 4, and only the fourth callback applies the results.
        pendingTasks = ExamSession.subjectIds.length;
        boolean logged = ExamSession.isLoggedIn();
        if (logged) {
            pendingTasks++;
            HttpManager.Companion.getInstance().get(AppConfig.vipUrl, new HashMap<>(), new HashMap<>(), null, new HttpCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject data) {

                    data = ExamSession.optJsonValue(data, "data", null);
                    if (data != null) {
                        JSONObject vip1 = ExamSession.optJsonValue(data, "userVip1", null);
                        if (vip1 != null) {
                            String expireTime = ExamSession.optJsonValue(vip1, "vipEndTime", "");
                            // Expiry is stored only while the membership is still running; right,
                            // isRefund and salesActivityId are always stored.
                            if (!isExpired(expireTime)) {
                                vipValues.put("k1_expire", expireTime);
                            }
                            vipValues.put("k1_right", ExamSession.optJsonValue(vip1, "right", 0));
                            vipValues.put("k1_isRefund", ExamSession.optJsonValue(vip1, "isRefund", 0));
                            vipValues.put("k1_miniVip", ExamSession.optJsonValue(vip1, "salesActivityId", 0));
                        }
                        JSONObject vip4 = ExamSession.optJsonValue(data, "userVip4", null);
                        if (vip4 != null) {
                            String expireTime = ExamSession.optJsonValue(vip4, "vipEndTime", "");
                            if (!isExpired(expireTime)) {
                                vipValues.put("k4_expire", expireTime);
                            }
                            vipValues.put("k4_right", ExamSession.optJsonValue(vip4, "right", 0));
                            vipValues.put("k4_isRefund", ExamSession.optJsonValue(vip4, "isRefund", 0));
                            vipValues.put("k4_miniVip", ExamSession.optJsonValue(vip4, "salesActivityId", 0));
                        }
                    }
                    onTaskDone(1);
                }

                @Override
                public void onError(ResultException e) {
                    HttpCallback.super.onError(e);
                    // The error path must also count down, or the merge would never run.
                    onTaskDone(1);
                }
            });
        }
        for (Integer subject : ExamSession.subjectIds) {
            int type = subject.intValue();
            // Logged-in users use the VIP lesson endpoint. Each subject asks for page 0 with a
            // page size of 1000.
            String lessonApi = logged ? AppConfig.lessonsVipUrl : AppConfig.lessonsUrl;
            lessonApi = lessonApi + "?subjectType=" + type + "&page=0&size=1000";
            HttpManager.Companion.getInstance().get(lessonApi, new HashMap<>(), new HashMap<>(), null, new HttpCallback<JSONObject>() {

                @Override
                public void onSuccess(JSONObject object) {
                    try {
                        // A reply without "data" throws, which is logged below; the request is
                        // still counted.
                        object = object.getJSONObject("data");
                        if (object != null && object.has("records")) {
                            JSONArray data = object.getJSONArray("records");
                            for (int i = 0; i < data.length(); i++) {

                                JSONObject items = (JSONObject) data.get(i);
                                int id = ExamSession.optJsonValue(items, "id", 0);
                                // Lessons without an id are skipped because they cannot be matched
                                // to a VIDEO row.
                                if (id != 0) {
                                    ContentValues values = new ContentValues();
                                    // Only non-default fields are recorded, so isBuy 0, price 0 or
                                    // an empty name never overwrites stored data. A lesson once
                                    // marked ordered stays ordered.
                                    if (ExamSession.optJsonValue(items, "isBuy", 0) != 0) {
                                        values.put("ordered", 1);
                                    }
                                    double fee = ExamSession.optJsonValue(items, "truePrice", 0.0);
                                    if (0 != fee) {
                                        values.put("fee", fee);
                                    }
                                    String title = ExamSession.optJsonValue(items, "lessonName", "");
                                    if (!title.isEmpty()) {
                                        values.put("title", title);
                                    }
                                    String lecturer = ExamSession.optJsonValue(items, "lecturer", "");
                                    if (!lecturer.isEmpty()) {
                                        values.put("lecturer", lecturer);
                                    }
                                    if (items.has("tags")) {
                                        JSONArray tag = items.getJSONArray("tags");
                                        if (tag != null && tag.length() > 0) {
                                            values.put("tag", tag.toString());
                                        }
                                    }
                                    int vtype = ExamSession.optJsonValue(items, "type", 0);
                                    if (vtype != 0) {
                                        values.put("type", vtype);
                                    }
                                    int vtags = ExamSession.optJsonValue(items, "subjectType", 0);
                                    if (vtags != 0) {
                                        values.put("subject", vtags);
                                    }
                                    // Lessons with no changed fields touch neither the database
                                    // nor the cache.
                                    if (values.size() > 0) {
                                        DbManager.getInstance().update("VIDEO", values, "id=" + id, null);
                                        lessonValues.put(id, values);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e(getClass().getName(), e.getMessage());
                    }
                    // Sits outside the try, so a parse failure still counts this request as done.
                    onTaskDone(1);
                }

                @Override
                public void onError(ResultException e) {
                    Log.e(getClass().getName(), getClass().getName() + "_LESSON" + e.getMessage());
                    onTaskDone(1);
                }
            });
        }
    }
}
