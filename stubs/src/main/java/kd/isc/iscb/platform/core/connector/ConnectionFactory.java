// Stand-in for the base platform's ConnectionFactory (signatures only until its issue gives it behaviour).
package kd.isc.iscb.platform.core.connector;

import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.io.ObjectReader;

public abstract class ConnectionFactory {
	public void attachEvents(ConnectionWrapper connectionWrapper, String text, EventBindingUtil.TriggerType triggerType, long id, String text2, String[] strings, Map<String,Object> map) {
		throw new UnsupportedOperationException();
	}

	public Response callDataHandler(ConnectionWrapper connectionWrapper, String text, Map<String,Object> map, Map<String,List<String>> map2, String text2) {
		throw new UnsupportedOperationException();
	}

	public void detachEvents(ConnectionWrapper connectionWrapper, String text, EventBindingUtil.TriggerType triggerType, long id, String text2) {
		throw new UnsupportedOperationException();
	}

	public List<Response> doBatchBizAction(ConnectionWrapper connectionWrapper, String text, List<Map<String,Object>> list, String text2, Map<String,List<String>> map, String text3, Map<String,Object> map2, String text4) {
		throw new UnsupportedOperationException();
	}

	public Response doBizAction(ConnectionWrapper connectionWrapper, String text, Map<String,Object> map, Map<String,List<String>> map2, List<String> list, Map<String,Object> map3, String text2) {
		throw new UnsupportedOperationException();
	}

	public Response doDataAction(ConnectionWrapper connectionWrapper, Map<String,Object> map, Table table, Map map2, Map<String,List<String>> map3, List<String> list) {
		throw new UnsupportedOperationException();
	}

	public ObjectReader<Map<String,Object>> query(ConnectionWrapper connectionWrapper, String text, Map<String,Object> map, List<Map<String,Object>> list, List<Map<String,String>> list2) {
		throw new UnsupportedOperationException();
	}

	public boolean supportsBizBatchAction(ConnectionWrapper connectionWrapper) {
		throw new UnsupportedOperationException();
	}
}
