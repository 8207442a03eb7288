/*
 * Reads source rows for a data-flow start node and turns each row into a FiberTask queued on the
 * owning DataStream, pausing whenever this node's share of the work area is full. The reader and
 * connection are opened lazily on the first doJob and released by close. Progress is kept as a row
 * index plus a CRC32 over the configured fields. innerToJson saves the last enqueued position, and
 * a restored task re-reads and hashes that many rows, refusing to resume if the total count or the
 * checksum no longer matches.
 */
package kd.isc.iscx.platform.core.res.runtime.job.task;

import java.util.Map;
import java.util.zip.CRC32;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.dp.AbstractDataQuery;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.DataFlowDefine;
import kd.isc.iscx.platform.core.res.runtime.DataFlowException;
import kd.isc.iscx.platform.core.res.runtime.job.DataStream;
import kd.isc.iscx.platform.core.res.runtime.job.DataTask;

public final class StreamTask extends DataTask implements Comparable<StreamTask> {

	private Flow fiberFlow;
	private AbstractDataQuery query;
	private String startNodeId;
	private Map<String, Object> params;
	private Connector connector;
	private String[] crcFields;
	/**
	 * index counts rows read in this run, including rows replayed during a resume; targetIndex is
	 * the count last committed by refreshCounter and is the value that gets persisted.
	 */
	private int index;
	/**
	 * Starts at Integer.MIN_VALUE so that either a reported row count or the first row index
	 * replaces it.
	 */
	private int total;
	private CRC32 crc;

	/**
	 * Mirrors crc only at commit points; on restore it holds the saved checksum that the replayed
	 * rows must reproduce.
	 */
	private transient long targetCRC;
	private transient int targetIndex;
	private transient ObjectReader<? extends Map<String, Object>> reader;
	private transient ConnectionWrapper cn;
	/**
	 * 单次从数据库中读取数据的槽位数量，指一次读取的数据量不能超过栈指定的槽位数量。
	 */
	private transient int bufferSize;

	private String readerSummery;

	public StreamTask(DataStream stream, String startNodeId, AbstractDataQuery query, Connector connector, Map<String, Object> params) {
		super(stream);
		// 初始化缓冲区大小
		this.initBufferSize();

		this.fiberFlow = stream.getFiberFlow();
		this.startNodeId = startNodeId;
		this.query = query;
		this.params = params;
		this.connector = connector;
		this.crcFields = query.getCrcFields();
		this.index = 0;
		this.targetIndex = 0;
		this.crc = new CRC32();
		this.targetCRC = this.crc.getValue();
		// 总行数先设为负值，读取数据后再更新
		this.total = Integer.MIN_VALUE;
	}

	private void initBufferSize() {
		DataFlowDefine dataFlow = this.getStream().getDataFlow();
		int workAreaSize = dataFlow.getWorkAreaSize();
		int terminalCount = dataFlow.getTerminalNodeCount();
		// 除去流加载节点存储行数据时预留的一个槽位
		this.bufferSize = Math.max(workAreaSize / (terminalCount + 1) - 1, 1);
	}

	@SuppressWarnings("unchecked")
	StreamTask(DataStream stream, Map<String, Object> json) {
		super(stream, json);
		// 初始化缓冲区大小
		this.initBufferSize();

		this.fiberFlow = stream.getFiberFlow();
		this.startNodeId = D.s(json.get("startNodeId"));
		this.query = (AbstractDataQuery) CacheableObjectManager.get(Resource.class, D.l(json.get("query")));
		this.params = (Map<String, Object>) json.get("params");
		this.connector = Connector.get(D.l(json.get("connector")));
		this.crcFields = query.getCrcFields();
		this.index = 0;
		this.targetIndex = D.i(json.get("index"));
		this.crc = new CRC32();
		this.targetCRC = D.l(json.get("crc"));
		this.total = D.i(json.get("total"));

		this.readerSummery = (String) json.get("reader");
	}

	@Override
	protected void innerToJson(Map<String, Object> json) {
		json.put("startNodeId", this.startNodeId);
		json.put("query", this.query.getId());
		json.put("params", this.params);
		json.put("connector", this.connector.getId());
		json.put("index", this.targetIndex);
		json.put("total", this.total);
		json.put("crc", this.targetCRC);
		json.put("reader", this.readerSummery);
	}

	@Override
	public boolean isResumeable() {
		// Resumable only while this start node still has free buffer slots.
		return !this.isBufferFull();
	}

	private boolean isBufferFull() {
		if (this.getStream().isWorkAreaFull()) {
			// 整个工作区满的时候，不能再读了
			return true;
		}
		// Compares the fiber tasks pending for this start node against the per-node slot quota
		// computed in initBufferSize.
		return this.getStream().fiberTaskCount(this.startNodeId) >= this.bufferSize;
	}

	@Override
	protected void doJob() {
		if (this.isBufferFull()) {
			// 缓冲区满了，暂停任务执行
			this.compareAndSetState(State.Blocked, State.Running);
			return;
		}
		long start = System.currentTimeMillis();
		try {
			this.prepareReader();
			this.doRead();
		} catch (Throwable err) {
			String nodeTitle = this.fiberFlow.getNode(startNodeId).getTitle();
			throw new DataFlowException(startNodeId, nodeTitle, query.getInput(), params, err);
		} finally {
			// Elapsed milliseconds are added to the node counter whether reading succeeded or
			// threw.
			this.getStream().getNodeCounter(this.startNodeId).add(System.currentTimeMillis() - start);
		}
	}

	private void doRead() {
		while (!this.isBufferFull()) {
			// Cancellation is checked before each row, so a cancel stops at a row boundary.
			SignalManager.checkCancelSignal();
			Map<String, Object> row = this.readRow();
			if (row == null) {
				// End of data finishes the task as Success; the reader and connection stay open
				// until close.
				this.setState(State.Success);
				return;
			}
			FiberTask fiberTask = this.createFiberTask(row);
			super.enqueue(fiberTask);
			// The commit comes only after the fiber task is enqueued, so the persisted position
			// never counts a row that was not handed on.
			this.refreshCounter();
		}
	}

	private void refreshCounter() {
		this.targetIndex = this.index;
		this.targetCRC = this.crc.getValue();
		// When the reader reported no count, total is still MIN_VALUE or the last index, so each
		// new row raises it by one and bumps the stream total; rows counted before a resume are
		// not counted again.
		if (this.index > this.total) {
			this.total = this.index;
			this.getStream().getCounter().incTotalCount();
		}
	}

	private FiberTask createFiberTask(Map<String, Object> row) {
		return new FiberTask(this.getStream(), this.startNodeId, this.query.getOutput(), row);
	}

	/**
	 * 从数据源读取一行，同时递增行号并用校验字段更新CRC值
	 * @return 读取到的行数据或空
	 */
	private Map<String, Object> readRow() {
		Map<String, Object> row = this.reader.read();
		if (row == null) {
			return null;
		}
		this.index++;
		for (String field : this.crcFields) {
			Object value = row.get(field);
			// Null values hash as the text "null" and fields hash in crcFields order, so
			// reordering the fields changes every checksum.
			String s = (value == null) ? "null" : value.toString();
			this.crc.update(s.getBytes(D.UTF_8));
		}
		return row;
	}

	private void prepareReader() {
		// 惰性机制，首次执行doJob时才连接数据库建立读取器
		if (this.reader == null) {
			// Kept in cn so that close can release it.
			this.cn = this.connector.getConnection();
			Map<String, Object> params = this.query.getInput().getDataType().narrow(this.params);
			// The reader is given bufferSize as its per-fetch limit.
			this.reader = query.invoke(this.getStream(), cn, params, this.bufferSize);
			this.readerSummery = this.reader.toString();
			int total = this.reader.getTotalCount();
			// A negative count means the reader cannot tell the total; totals are then counted row
			// by row in refreshCounter.
			if (total >= 0) {
				// 尝试设置总数据条数
				if (this.total < 0) {
					this.total = total;
					this.getStream().getCounter().incTotalCount(total);
				} else if (this.total != total) {
					throw new IscBizException(ResManager.loadKDString("由于源系统端的数据总行数在上次执行后发生了变化，当前数据流任务无法恢复，不能重试。", "StreamTask_0", "isc-iscx-platform-core", new Object[0]));
				}
			}
			// 跳过已处理的前targetIndex行（断点恢复操作）
			while (this.index < this.targetIndex && this.readRow() != null);

			// With targetIndex 0 both checksums are fresh values, so a new task passes; after a
			// replay, a mismatch means the hashed fields of the replayed rows differ.
			if (this.crc.getValue() != this.targetCRC) {
				throw new IscBizException(ResManager.loadKDString("由于源系统端的数据内容在上次执行后发生了变化，当前数据流任务无法恢复，不能重试。", "StreamTask_1", "isc-iscx-platform-core", new Object[0]));
			}
		}
	}

	@Override
	public void close() {
		try {
			// Fields are cleared before closing so a repeated close does nothing, and the
			// connection is closed in finally even if the reader's close throws.
			ObjectReader<?> reader = this.reader;
			this.reader = null;
			if (reader != null) {
				reader.close();
			}
		} finally {
			ConnectionWrapper cn = this.cn;
			this.cn = null;
			if (cn != null) {
				cn.close();
			}
		}
	}

	@Override
	public String innerGetContextDigest() {
		return this.query.getName() + " : " + this.query.getInput().digest(this.params);
	}

	@Override
	public int compareTo(StreamTask o) {
		// The comparison is reversed, so larger ids sort first.
		return Long.compare(o.getId(), this.getId());
	}
}
