/*
 * Lists the stream states kept in fstate of t_iscx_datax_stream and holds the SQL that moves a row
 * between them. setRunning claims a row and setFailed releases a claimed one. update and refresh
 * both write a snapshot of the stream's work area through save; refresh writes only while the row
 * is still R.
 */
package kd.isc.iscx.platform.core.res.runtime.job;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;

import kd.bos.db.tx.TX;
import kd.isc.iscb.platform.core.IscRuntimeInfo;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;

public enum DataStreamState {
	C, R, F, S, X, A, U;

	/**
	 * Claims the row from C, F, A or U and adds one to fexecute_count. The state filter makes a
	 * second claim return false: a row already in R updates 0 rows.
	 */
	static boolean setRunning(long id) {
		String sql = "UPDATE t_iscx_datax_stream SET fstate='R',fexecute_count =fexecute_count+1, fstart_time=? WHERE fid=? AND fstate IN('C','F','A','U')";
		Connection cn = TX.getConnection("ISCB", false);
		try {
			Timestamp now = new Timestamp(System.currentTimeMillis());
			int affected = DbUtil.executeUpdate(cn, sql, D.asList(now, id), D.asList(Types.TIMESTAMP, Types.BIGINT));
			return affected == 1;
		} finally {
			DbUtil.close(cn, true);
		}

	}

	/** Moves a row from R to F, for a stream that could not be loaded once setRunning succeeded. */
	static void setFailed(long id) {
		String sql = "UPDATE t_iscx_datax_stream SET fstate='F',fmodifytime=? WHERE fid=? AND fstate='R'";
		Connection cn = TX.getConnection("ISCB", false);
		try {
			Timestamp now = new Timestamp(System.currentTimeMillis());
			DbUtil.executeUpdate(cn, sql, D.asList(now, id), D.asList(Types.TIMESTAMP, Types.BIGINT));
		} finally {
			DbUtil.close(cn, true);
		}
	}

	/**
	 * Writes the snapshot whatever state the row is in now.
	 */
	public static void update(DataStream stream) {
		String sql = "UPDATE t_iscx_datax_stream SET fstate=?,fmodifytime=?,fcontext=?,fcontext_tag=?, fhost = ? WHERE fid=?";
		save(stream, sql);
	}

	public static boolean refresh(DataStream stream) {
		String sql = "UPDATE t_iscx_datax_stream SET fstate=?,fmodifytime=?,fcontext=?,fcontext_tag=?, fhost = ? WHERE fid=? AND fstate = 'R'";
		return save(stream, sql);
	}

	/**
	 * Reads state, digest and context JSON from the stream before opening the connection, and cuts
	 * the host id to 50 characters. True means exactly one row matched. The failed counter goes up
	 * in finally whenever the snapshot state is F, even if the update throws or matches nothing.
	 */
	private static boolean save(DataStream stream, String sql) {
		long id = stream.getId();
		DataStreamState state = stream.getWorkArea().getDataStreamState();
		String contextDigest = stream.getContextDigest();
		String contextTag = stream.getWorkArea().generateContextJson();
		String host = StringUtil.trim(NetUtil.getServerId(), 50);
		Connection cn = TX.getConnection("ISCB", false);
		try {
			Timestamp now = new Timestamp(System.currentTimeMillis());
			int affected = DbUtil.executeUpdate(cn, sql, D.asList(state.name(), now, contextDigest, contextTag, host, id), D.asList(Types.VARCHAR, Types.TIMESTAMP, Types.VARCHAR,
					Types.VARCHAR, Types.VARCHAR, Types.BIGINT));
			return affected == 1;
		} finally {
			DbUtil.close(cn, true);
			if (state == DataStreamState.F) {
				IscRuntimeInfo.get().incDataFlowExecuteFailedCount();
			}
		}
	}
}
