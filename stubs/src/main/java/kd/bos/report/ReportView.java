/*
 * Opens a report from a layout map: appid, formplugin and dataplugin name the app and the two
 * plug-in classes, filters maps filter fields to types, and a type containing a space gets a
 * BasedataEdit for its second word. search reads each filter value into a query parameter, lets
 * the form plug-in verify and adjust it, asks the data plug-in for rows, builds the columns, and
 * writes the rows to the list control.
 */
package kd.bos.report;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.FormModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in of the host platform's report view: opens a report by form id from its layout, makes
 * its plug-ins, and runs search, operations and shown forms as a user's actions call them.
 */
public class ReportView {

    private final Map<String, Object> layout;

    private final ReportShowParameter showParameter = new ReportShowParameter();

    private final FormModel model;

    private final AbstractReportFormPlugin plugin;

    private final AbstractReportListDataPlugin dataPlugin;

    private final Map<String, Object> controls = new HashMap<>();

    private final List<String> tips = new ArrayList<>();

    private final List<String> errors = new ArrayList<>();

    private final List<FormShowParameter> shownForms = new ArrayList<>();

    @SuppressWarnings("unchecked")
    private ReportView(String formId) throws ReflectiveOperationException {
        layout = FormMetadataCache.getLayout(formId);
        showParameter.setFormId(formId);
        showParameter.setAppId((String) layout.get("appid"));
        plugin = (AbstractReportFormPlugin) Class.forName((String) layout.get("formplugin")).getDeclaredConstructor().newInstance();
        dataPlugin = (AbstractReportListDataPlugin) Class.forName((String) layout.get("dataplugin")).getDeclaredConstructor().newInstance();
        Map<String, String> fields = (Map<String, String>) layout.get("filters");
        model = new FormModel(formId, fields, plugin::propertyChanged);
        fields.forEach((k, v) -> {
            if (v.contains(" ")) {
                controls.put(k, new BasedataEdit(k, v.split(" ")[1]));
            }
        });
        controls.put("reportlistap", new ReportList());
        controls.put("reportfilterap", new ReportFilter(this));
        plugin.setView(this);
        plugin.registerListener(new EventObject(this));
    }

    /**
     * 按表单标识打开报表
     */
    public static ReportView open(String formId) {
        try {
            return new ReportView(formId);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(formId, e);
        }
    }

    public FormModel getModel() {
        return model;
    }

    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        return (T) controls.get(key);
    }

    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    public void showTipNotification(String message) {
        tips.add(message);
        // Tips and errors are printed and kept for getTips and getErrors rather than shown to a
        // user.
        System.out.println("[tip] " + message);
    }

    public void showErrorNotification(String message) {
        errors.add(message);
        System.out.println("[error] " + message);
    }

    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
        System.out.println("[showForm] " + parameter.getFormId() + " " + parameter.getCustomParams());
    }

    public List<String> getTips() {
        return tips;
    }

    public List<String> getErrors() {
        return errors;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /**
     * 用户关闭已显示的表单，回调其 CloseCallBack
     */
    public void closeForm(FormShowParameter parameter) {
        if (parameter.getCloseCallBack() != null) {
            plugin.closedCallBack(new ClosedCallBackEvent(parameter.getCloseCallBack().getActionId()));
        }
    }

    /**
     * 用户点击查询按钮：业务异常显示为错误
     */
    public void clickQuery() {
        try {
            search();
        } catch (KDBizException e) {
            showErrorNotification(e.getMessage());
        }
    }

    /**
     * 执行操作：refresh 即查询，其余操作成功后通知插件；业务异常显示为错误
     */
    public FormOperate invokeOperation(String operateKey) {
        FormOperate operate = new FormOperate(operateKey, new OperateOption());
        try {
            BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(operate);
            plugin.beforeDoOperation(args);
            if (args.isCancel()) {
                return operate;
            }
            if ("refresh".equals(operateKey)) {
                search();
            } else {
                // Operations other than refresh are never run here, and afterDoOperation always
                // gets a success result.
                plugin.afterDoOperation(new AfterDoOperationEventArgs(operateKey, new OperationResult(true)));
            }
        } catch (KDBizException e) {
            showErrorNotification(e.getMessage());
        }
        return operate;
    }

    /**
     * 查询：校验、查询前、取数、建列，结果行写入列表，基础资料列取其对象
     */
    @SuppressWarnings("unchecked")
    public void search() {
        ReportQueryParam queryParam = new ReportQueryParam();
        ((Map<String, String>) layout.get("filters")).keySet()
                .forEach(r -> queryParam.getFilter().addFilterItem(r, model.getValue(r)));
        if (!plugin.verifyQuery(queryParam)) {
            return;
        }
        plugin.beforeQuery(queryParam);
        DataSet dataSet;
        try {
            dataSet = dataPlugin.query(queryParam, null);
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
        List<AbstractReportColumn> columns = new ArrayList<>();
        Map<String, String> entities = new HashMap<>();
        for (Object column : (List<Object>) layout.get("columns")) {
            if (column instanceof String) {
                String[] parts = ((String) column).split(" ");
                // A column "org bos_org" yields column org, and each row's non-null org value is
                // replaced by the bos_org object loaded with that id.
                columns.add(new ReportColumn(parts[0], parts.length > 1 ? parts[1] : null));
                entities.put(parts[0], parts.length > 1 ? parts[1] : null);
            } else {
                ((Map<String, List<String>>) column).forEach((group, children) -> {
                    ReportColumnGroup columnGroup = new ReportColumnGroup(group);
                    children.forEach(r -> columnGroup.getChildren().add(new ReportColumn(r, null)));
                    columns.add(columnGroup);
                });
            }
        }
        plugin.afterCreateColumn(new CreateColumnEvent(columns));
        String[] names = dataSet.getRowMeta().getFieldNames();
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (Iterator<Row> it = dataSet.iterator(); it.hasNext(); ) {
            Row row = it.next();
            DynamicObject obj = new DynamicObject(showParameter.getFormId());
            for (String name : names) {
                String entity = entities.get(name);
                obj.set(name, entity == null || row.get(name) == null ? row.get(name)
                        : QueryServiceHelper.load(entity, new QFilter("id", "=", row.get(name)).toArray()).stream().findFirst().orElse(null));
            }
            rows.add(obj);
        }
        ((ReportList) getControl("reportlistap")).setData(columns, rows);
    }
}
