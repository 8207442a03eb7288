// Stand-in for the base platform's JobFactory (signatures only until its issue gives it behaviour).
package kd.isc.iscb.platform.core.job;

public interface JobFactory {
	default void cancel(long id) {
	}

	default String getOwnerEntity() {
		throw new UnsupportedOperationException();
	}

	default String getType() {
		throw new UnsupportedOperationException();
	}

	default Job restore(String text, String text2) {
		throw new UnsupportedOperationException();
	}
}
