/*
 * Stores and reads single values in one private SharedPreferences file, picking the typed setter
 * or getter from the runtime type of the value or default, and saves through apply when Editor
 * exposes it, falling back to commit.
 */
package device.info;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PrefsHelper {
    /**
     * val must be non-null: a null fails every instanceof test and reaches the last branch, whose
     * toString call throws. Types other than String, Integer, Boolean, Float and Long are stored
     * as their toString text.
     */
    public static void put(Context ctx, String name, Object val) {
        SharedPreferences mPrefs = ctx.getSharedPreferences("cn.jiguang.verifysdk.sms",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPrefs.edit();
        if (val instanceof String) {
            editor.putString(name, (String) val);
        } else if (val instanceof Integer) {
            editor.putInt(name, (Integer) val);
        } else if (val instanceof Boolean) {
            editor.putBoolean(name, (Boolean) val);
        } else if (val instanceof Float) {
            editor.putFloat(name, (Float) val);
        } else if (val instanceof Long) {
            editor.putLong(name, (Long) val);
        } else {
            editor.putString(name, val.toString());
        }
        EditorCompat.apply(editor);
    }

    /**
     * The default's type picks the getter, so reading a key saved under another type throws
     * ClassCastException. A null default, or one of any other type, returns null without reading.
     */
    public static Object get(Context ctx, String name, Object defaultValue) {
        SharedPreferences mPrefs = ctx.getSharedPreferences("cn.jiguang.verifysdk.sms",
                Context.MODE_PRIVATE);
        if (defaultValue instanceof String) {
            return mPrefs.getString(name, (String) defaultValue);
        } else if (defaultValue instanceof Integer) {
            return mPrefs.getInt(name, (Integer) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            return Boolean.valueOf(mPrefs.getBoolean(name, (Boolean) defaultValue));
        } else if (defaultValue instanceof Float) {
            return Float.valueOf(mPrefs.getFloat(name, (Float) defaultValue));
        } else if (defaultValue instanceof Long) {
            return Long.valueOf(mPrefs.getLong(name, (Long) defaultValue));
        }
        return null;
    }

    private static class EditorCompat {

        /**
         * Resolved once when the class loads, and null if Editor has no public apply method.
         */
        private final static Method applyMethod = findApplyMethod();

        private static Method findApplyMethod() {
            try {
                Class cls = SharedPreferences.Editor.class;
                return cls.getMethod("apply");
            } catch (NoSuchMethodException unused) {
                return null;
            }
        }

        /**
         * apply writes to disk asynchronously; when it is missing or its reflective call fails,
         * commit writes synchronously instead.
         */
        public static void apply(SharedPreferences.Editor editor) {
            try {
                if (applyMethod != null) {
                    applyMethod.invoke(editor);
                    return;
                }
            } catch (IllegalArgumentException | IllegalAccessException
                     | InvocationTargetException unused) {
            }
            editor.commit();
        }
    }
}
