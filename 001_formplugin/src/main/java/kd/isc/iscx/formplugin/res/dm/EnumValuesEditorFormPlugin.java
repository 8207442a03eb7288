/*
 * Drives an enum-value editor dialog. On open, it fills the enum_values entry from a JSON map that
 * the parent passes in old_values, where each key becomes a row's value and each map value becomes
 * its text; when dm_readOnly is set, the view switches to view status. Before the save_enum
 * operation, rows whose value repeats block the save. After a successful save, it builds a
 * value-to-text map and returns it to the parent under new_values, then closes, unless the JSON
 * form of the map exceeds 2000 characters.
 */
package kd.isc.iscx.formplugin.res.dm;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

public class EnumValuesEditorFormPlugin extends AbstractFormPlugin {

  @Override
  public void afterCreateNewData(EventObject e) {
    Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
    String old_values = D.s(params.get("old_values"));
    @SuppressWarnings("unchecked")
    Map<String, String> map = (Map<String, String>) Json.toObject(old_values);
    if (old_values != null) {
      DynamicObjectCollection enum_values = this.getModel().getDataEntity(true).getDynamicObjectCollection("enum_values");
      // Existing rows are cleared first, so the entry matches the passed map exactly; row order
      // follows the map's iteration order.
      enum_values.clear();
      for (Map.Entry<String, String> entry : map.entrySet()) {
        DynamicObject item = enum_values.addNew();
        item.set("text", entry.getValue());
        item.set("value", entry.getKey());
      }
    }

    if (D.x(params.get("dm_readOnly"))) {
      this.getView().setStatus(OperationStatus.VIEW);
    }
  }

  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    super.beforeDoOperation(args);
    if (args.getSource() instanceof AbstractOperate) {
      AbstractOperate oper = (AbstractOperate) args.getSource();
      if ("save_enum".equals(oper.getOperateKey())) {
        DynamicObjectCollection enum_values = this.getModel().getDataEntity(true).getDynamicObjectCollection("enum_values");
        Map<String, String> map = new HashMap<String, String>(enum_values.size());
        Set<String> errRows = new HashSet<String>();
        for (int i = 0; i < enum_values.size(); i++) {
          DynamicObject item = enum_values.get(i);
          String value = D.s(item.get("value"));
          // The map only records which values have been seen, with the row number as a marker. For
          // values a, b, a, the third row finds "a" already present and adds "a" to errRows.
          String key = map.get(value);
          if (key == null) {
            map.put(value, D.s(i + 1));
          } else {
            errRows.add(value);
          }
        }
        if (!errRows.isEmpty()) {
          this.getView().showTipNotification(
              String.format(ResManager.loadKDString("枚举分录存在重复的枚举值：%s，请修改后重新保存。", "EnumValuesEditorFormPlugin_4", "isc-iscx-platform-formplugin",
                  new Object[0]), Json.toString(errRows, true)));
          // Cancelling stops the save, so afterDoOperation sees no success and the dialog stays
          // open for editing.
          args.setCancel(true);
        }
      }
    }
  }

  @Override
  public void afterDoOperation(AfterDoOperationEventArgs e) {
    super.afterDoOperation(e);
    if ("save_enum".equals(e.getOperateKey())) {
      if (e.getOperationResult().isSuccess()) {
        DynamicObjectCollection enum_values = this.getModel().getDataEntity(true).getDynamicObjectCollection("enum_values");
        Map<String, String> map = new HashMap<String, String>(enum_values.size());
        for (DynamicObject enum_value : enum_values) {
          // The map has the same value-to-text shape as old_values, so the parent can reopen the
          // editor with the result.
          map.put(D.s(enum_value.get("value")), D.s(enum_value.get("text")));
        }
        String toString = Json.toString(map, true);
        int max = 2000;
        // The length is measured on the JSON string; the message calls 2000 the parent field's
        // maximum length. The dialog stays open so the user can remove entries.
        if (toString != null && toString.length() > max) {
          this.getView().showTipNotification(
              String.format(ResManager.loadKDString("当前枚举信息过多，超过父页面字段最大长度：%s，请进行适当删减。", "EnumValuesEditorFormPlugin_5", "isc-iscx-platform-formplugin",
                  new Object[0]), max));
          return;
        }
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        // The original show parameters are reused, so the parent receives them with new_values
        // added.
        params.put("new_values", map);
        this.getView().returnDataToParent(params);
        this.getView().close();
      }
    }
  }
}
