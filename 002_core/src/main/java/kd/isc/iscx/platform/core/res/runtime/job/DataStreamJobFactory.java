/*
 * Plugs data stream jobs into the generic job framework. It gives the job type name, rebuilds a
 * DataStreamJob from a title and parameter string, and names the owning entity. It cancels a
 * stream by updating that stream's row in t_iscx_datax_stream directly.
 */
package kd.isc.iscx.platform.core.res.runtime.job;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;

import kd.bos.db.tx.TX;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

public class DataStreamJobFactory implements JobFactory {

	@Override
	public String getType() {
		return "DataStreamJob";
	}

	@Override
	public Job restore(String title, String param) {
		return new DataStreamJob(title, param);
	}

	@Override
	public String getOwnerEntity() {
		return "iscx_data_stream";
	}

	@Override
	public void cancel(long id) {
		Connection cn = TX.getConnection("ISCB", false);
		try {
			// Sets the row to X with the current time. Rows in R or S are left as they are, so
			// cancelling them changes nothing and raises no error.
			String sql = "UPDATE t_iscx_datax_stream SET fstate='X',fmodifytime = ? WHERE fid = ? AND (fstate NOT IN('R','S'))";
			Timestamp now = new Timestamp(System.currentTimeMillis());
			DbUtil.executeUpdate(cn, sql, D.asList(now, id), D.asList(Types.TIMESTAMP, Types.BIGINT));
		} finally {
			DbUtil.close(cn, true);
		}
	}
}
