/*
 * Handles a list of extended resources. A hyperlink click opens the resource editor instead of the
 * default bill view, and an editor that closes returning a map refreshes the list. After the
 * "deleteext" operation succeeds for some rows, two parameterized statements run on the "ISCB"
 * connection: the first resets the extension columns in t_iscx_res_main, the second deletes the
 * matching rows in t_iscx_res_ext_depends. A notification and a refresh follow. The SQL helpers
 * add one placeholder per id and keep the JDBC type list aligned with the value list.
 */
package kd.isc.iscx.formplugin.res;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

public class ResourceExtListPlugin extends AbstractListPlugin implements ListRowClickListener {
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		super.billListHyperLinkClick(args);
		args.setCancel(true);//取消单据默认的超链接行为
		
		// The focused row's primary key is converted to long, and "refresh_list" is the action id
		// that closedCallBack matches to refresh the list after the editor closes.
		long id = D.l(getFocusRowPkId());
		ResourceEditorUtil.openResourceEditor(id, this, "refresh_list");
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		Object returnData = event.getReturnData();
		if (returnData instanceof Map) {
			if ("refresh_list".equals(event.getActionId())) {
				//刷新列表
				getView().invokeOperation("refresh");
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		if ("deleteext".equals(args.getOperateKey())) {
			List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
			// Skipped when no row succeeded, because appendSqlStr would then add no placeholders
			// and leave an empty in() in both statements.
			if (!successPkIds.isEmpty()){
				try {
					// The reset runs before the delete, and if it throws, the delete is not
					// attempted. Any exception from either statement is shown as an error message
					// instead of the success notification.
					ClearExtResource(successPkIds);
					deleteExtResourceDepends(successPkIds);
					getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "ResourceExtListPlugin_0", "isc-iscx-platform-formplugin", new Object[0]));
					getView().invokeOperation("refresh");
				} catch (Exception e){
					FormOpener.showErrorMessage(getView(), e);
				}
			}
		}
	}

	private void deleteExtResourceDepends(List<Object> successPkIds) {
		StringBuilder sql = new StringBuilder();
		sql.append("delete from t_iscx_res_ext_depends where fid in(");
		int idCount = successPkIds.size();
		List<Integer> types = new ArrayList<>(idCount);
		appendSqlStr(sql, idCount, types);
		sql.append(')');

		executeSql(sql, types, successPkIds);
	}

	private void ClearExtResource(List<Object> successPkIds) {
		StringBuilder sql = new StringBuilder();
		// The five leading placeholders are typed CHAR, BIGINT, TIMESTAMP, VARCHAR and VARCHAR,
		// followed by one BIGINT per id. For two ids the type list has seven entries, matching the
		// values '0', 0, null, null, null, id1, id2.
		sql.append("update t_iscx_res_main set fis_extended=?, fextendor=?,fextendedtime=?,fextensions=?,fextensions_tag=? where fid in(");
		int idCount = successPkIds.size();
		List<Integer> paramType = Arrays.asList(
				Types.CHAR, Types.BIGINT, Types.TIMESTAMP, Types.VARCHAR, Types.VARCHAR);
		List<Integer> types = new ArrayList<>(paramType);
		appendSqlStr(sql, idCount, types);
		sql.append(')');

		List<Object> param = Arrays.asList('0', 0, null, null, null);
		List<Object> values = new ArrayList<>(param);
		values.addAll(successPkIds);
		executeSql(sql, types, values);
	}

	private void executeSql(StringBuilder sql, List<Integer> types, List<Object> values) {
		// Each call opens its own connection and closes it in finally, so the two statements run
		// as separate executions.
		Connection cn = TX.__getConnection("ISCB", false);
		try {
			DbUtil.executeUpdate(cn, String.valueOf(sql), values, types);
		} finally {
			DbUtil.close(cn, true);
		}
	}

	/**
	 * For three ids this appends "?, ?, ?" and adds three BIGINT entries to types, keeping
	 * placeholders and types in step.
	 */
	private void appendSqlStr(StringBuilder sql, int idCount, List<Integer> types) {
		for (int i = 0; i < idCount; i++) {
			if (i == 0) {
				sql.append('?');
			} else {
				sql.append(", ?");
			}
			types.add(Types.BIGINT);
		}
	}
}
