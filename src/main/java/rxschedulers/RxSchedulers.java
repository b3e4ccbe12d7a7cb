/*
 * Sets up four suppliers of k_2 instances when the class loads. Each supplier returns one instance
 * kept in its own holder class. The JVM builds that instance only when the holder is first
 * touched, and builds it just once. The static block passes the suppliers to u7.a_2 in a fixed
 * order and keeps the result for NewThreadSupplier in SCHEDULER.
 */
package rxschedulers;

import m7.k_2;

public final class RxSchedulers {
	static final k_2 SCHEDULER;

	static {
		u7.a_2.h(new SingleSupplier());

		u7.a_2.e(new IoSupplier());

		SCHEDULER = u7.a_2.f(new NewThreadSupplier()) ;
		io.reactivex.rxjava3.internal.schedulers.h_2.f();

		u7.a_2.g(new ComputationSupplier());
	}

	public static k_2 getScheduler() {

		// Each call passes the stored SCHEDULER through u7.a_2.p instead of returning it directly.
		return u7.a_2.p(SCHEDULER) ;
	}

	static final class SingleSupplier implements q7.h_2<k_2> {
		@Override public k_2 get() {
			return SingleHolder.INSTANCE;
		}
	}

	static final class SingleHolder {
		static final k_2 INSTANCE = new io.reactivex.rxjava3.internal.schedulers.g_2();
	}

	static final class IoSupplier implements q7.h_2<k_2> {
		@Override public k_2 get() {
			return IoHolder.INSTANCE;
		}
	}

	static final class IoHolder {
		static final k_2 INSTANCE = new io.reactivex.rxjava3.internal.schedulers.b_2();
	}

	static final class NewThreadSupplier implements q7.h_2<k_2> {
		@Override public k_2 get() {
			return NewThreadHolder.INSTANCE;
		}
	}

	static final class NewThreadHolder {
		static final k_2 INSTANCE = new io.reactivex.rxjava3.internal.schedulers.c_2();
	}

	static final class ComputationSupplier implements q7.h_2<k_2>{
		@Override public k_2 get() {
			return ComputationHolder.INSTANCE;
		}
	}

	static final class ComputationHolder {
		static final k_2 INSTANCE = new io.reactivex.rxjava3.internal.schedulers.d_2();
	}
}
