// Stand-in for the base platform's JobFactory: restores the jobs of one type, found by the job engine through java.util.ServiceLoader.
package kd.isc.iscb.platform.core.job;

public interface JobFactory {
	String getType();

	/** The entity whose rows own the jobs of this type. */
	String getOwnerEntity();

	Job restore(String title, String param);

	/** Called when a job that has not started yet is cancelled, with the job's owner id. */
	default void cancel(long ownerId) {
	}
}
