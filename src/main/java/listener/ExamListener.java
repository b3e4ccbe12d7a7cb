package listener;

/** Told when a question has been answered, right or wrong. */
public interface ExamListener {
	/**
	 * succ is true for a right answer, false for a wrong one.
	 */
	void onAnswered(boolean succ);
}
