package storage;

import app.login.ExamSession;

import java.text.SimpleDateFormat;

public class DateFormats {
	public static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/** The skill and pay tips after a wrong answer are for users without VIP for the subject. */
	public static boolean isTipsDisabled(int subject) {
		return hasVip(subject);
	}

	/** The skill buttons of a question are for VIP users of the subject only. */
	public static boolean isSkillHidden(int subject) {
		return !hasVip(subject);
	}

	// VIP state as the server last reported it (VipSyncTask keeps only unexpired dates)
	private static boolean hasVip(int subject) {
		// Keys look like "k1_expire" for subject 1. Only presence counts; the date itself is not
		// compared.
		return ExamSession.getUserData().get("k" + subject + "_expire") != null;
	}
}
