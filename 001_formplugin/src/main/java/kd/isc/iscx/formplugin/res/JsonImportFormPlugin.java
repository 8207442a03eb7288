/*
 * Loads a JSON document into a code editor, either from a file uploaded to the attachment panel or
 * from typed text, and on confirmation turns its top-level object into a list of field descriptors
 * that is sent back to the parent form. An uploaded file is fetched from the temp file cache using
 * the query parameters of its URL, and its text is shown in the editor. The "buttonap" operation
 * is cancelled and replaced by a Yes/No prompt, and only a Yes answer parses the editor text.
 * Parsing walks the JSON recursively, and nested objects and arrays of objects get their own
 * "fields" list.
 */
package kd.isc.iscx.formplugin.res;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.IDService;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.ShowStackTraceUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.Script;

public class JsonImportFormPlugin extends AbstractFormPlugin implements UploadListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("upload");
        this.addClickListeners("buttonap");
        AttachmentPanel attachmentPanel = this.getView().getControl("attachmentpanelap");
        attachmentPanel.addUploadListener(this);
    }

    /**
     * Only the first uploaded URL is read, and its text replaces whatever the editor held. If
     * reading fails, the editor keeps its old text and an error message naming that URL is shown
     * with the stack trace.
     */
    public void afterUpload(UploadEvent evt) {
        List<String> fileUrls = new ArrayList<String>(1);
        for (Object url : evt.getUrls()) {
            fileUrls.add((String) ((Map) url).get("url"));
        }
        try {
            String jsonEditer = this.getJsonData(fileUrls.get(0));
            CodeEdit codeEdit = this.getView().getControl("codeeditap");
            codeEdit.setText(jsonEditer);
        } catch (IOException e) {
            FormOpener.showErrorMessage(this.getView(),
                    String.format(ResManager.loadKDString("方案从redis缓存%s中下载失败，无法导入！", "JsonImportFormPlugin_5", "isc-iscx-platform-formplugin", new Object[0]), fileUrls.get(0)),
                    ShowStackTraceUtil.getErrorMsg(e));
        }
    }

    private String getJsonData(String fileUrl) throws IOException {
        return getData(fileUrl);
    }

    /**
     * Splits the URL query into name/value pairs, so "?configKey=k&id=7" gives {configKey=k,
     * id=7}. It then fetches the cached content with those two values and reads the whole stream
     * as text.
     */
    private String getData(String fileUrl) throws IOException {
        TempFileCacheDownloadable downLoad = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
        String[] queryParams = new URL(fileUrl).getQuery().split("&");
        Map<String, String> downloadFileParams = new HashMap<String, String>(2);
        for (String queryParam : queryParams) {
            String[] p = queryParam.split("=");
            downloadFileParams.put(p[0], p[1]);
        }
        TempFileCacheDownloadable.Content content = downLoad.get(downloadFileParams.get("configKey"), downloadFileParams.get("id"));
        return NetUtil.readText(content.getInputStream());
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof AbstractOperate) {
            AbstractOperate operate = (AbstractOperate) args.getSource();
            String operateKey = operate.getOperateKey();
            if ("buttonap".equals(operateKey)) {
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("ok", this);
                this.getView().showConfirm(ResManager.loadKDString("导入的Json文件将覆盖原配置详情，是否确认？", "JsonImportFormPlugin_2", "isc-iscx-platform-formplugin", new Object[0]), MessageBoxOptions.YesNo, confirmCallBacks);
                // Cancelling stops the operation from running now. The data is returned later,
                // only from confirmCallBack when the user answers Yes to the prompt whose callback
                // id is "ok".
                args.setCancel(true);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // Answering No leaves the form open with the editor text unchanged.
        if (evt.getResult() == MessageBoxResult.Yes) {
            this.returnDataToParent();
        }
    }

    private void returnDataToParent() {
        // The form's own custom parameters are what is sent back, with the parsed list added under
        // "jsonTag".
        Map<String, Object> returns = this.getView().getFormShowParameter().getCustomParams();
        CodeEdit control = this.getView().getControl("codeeditap");
        String jsonStr = D.s(control.getText());
        // Empty text shows a tip and keeps the form open without parsing.
        if (StringUtil.isEmpty(jsonStr)) {
            this.getView().showTipNotification(ResManager.loadKDString("请输入json数据", "JsonImportFormPlugin_3", "isc-iscx-platform-formplugin", new Object[0]));
            return;
        }
        try {
            // The cast expects the top-level JSON to be an object. A top-level array or scalar,
            // like malformed JSON, ends in the catch below and shows the parse error with its
            // stack trace.
            List<Map<String, Object>> fields = this.formatJsonData((Map<String, Object>) Script.parseJson(jsonStr));
            returns.put("jsonTag", fields);
            this.getView().returnDataToParent(returns);
            this.getView().close();
        } catch (Exception e) {
            FormOpener.showErrorMessage(this.getView(), ResManager.loadKDString("解析json内容出错，请校验！", "JsonImportFormPlugin_4", "isc-iscx-platform-formplugin", new Object[0]),
                    ShowStackTraceUtil.getErrorMsg(e));
        }
    }

    /**
     * Builds one descriptor per key, in the parsed map's entry order, and uses the key as both
     * field and label. Every call, including the recursive ones, draws fresh ids, so the same JSON
     * gets new ids on each import. For example, {"name":"a","items":[{"qty":1}]} yields "name" as
     * string and "items" as a multiple STRUCT with one nested field "qty".
     */
    private List<Map<String, Object>> formatJsonData(Map<String, Object> jsonDataMap) {
        List<Map<String, Object>> fields = new ArrayList<Map<String, Object>>(jsonDataMap.size());
        for (Map.Entry<String, Object> entry : jsonDataMap.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            Map<String, Object> details = new HashMap();
            details.put("id", IDService.get().genLongId());
            details.put("field", key);
            details.put("label", key);
            this.setTypeAndFields(value, details);
            fields.add(details);
        }
        return fields;
    }

    private void setTypeAndFields(Object value, Map<String, Object> details) {
        // Only the first element decides an array's type. An empty array gets neither is_multiple
        // nor data_type, only its id, field and label.
        if (value instanceof List) {
            List list = (List) value;
            if (!list.isEmpty()) {
                Object o = list.get(0);
                details.put("is_multiple", Boolean.TRUE);
                if (o instanceof Map) {
                    details.put("data_type", "STRUCT");
                    details.put("fields", this.formatJsonData((Map<String, Object>) o));
                } else {
                    this.setSimpleValueType(o, details);
                }
            }
        } else if (value instanceof Map) {
            details.put("data_type", "STRUCT");
            details.put("fields", this.formatJsonData((Map<String, Object>) value));
        } else {
            this.setSimpleValueType(value, details);
        }
    }

    /**
     * Null and String values both become "string". Any class not listed here, such as a Float,
     * gets an empty data_type.
     */
    private void setSimpleValueType(Object value, Map<String, Object> details) {
        if (value instanceof Integer) {
            details.put("data_type", "integer");
        } else if (value instanceof Long) {
            details.put("data_type", "long");
        } else if (value != null && !(value instanceof String)) {
            if (value instanceof Date) {
                details.put("data_type", "datetime");
            } else if (value instanceof Double) {
                details.put("data_type", "double");
            } else if (value instanceof BigDecimal) {
                details.put("data_type", "decimal");
            } else if (value instanceof Boolean) {
                details.put("data_type", "boolean");
            } else {
                details.put("data_type", "");
            }
        } else {
            details.put("data_type", "string");
        }
    }
}
