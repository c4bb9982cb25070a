package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in of the host platform's basedata field and its selector (F7).
 */
public class BasedataEdit {

    private final String key;

    private final String entityName;

    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();

    public BasedataEdit(String key, String entityName) {
        this.key = key;
        this.entityName = entityName;
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    /**
     * 用户打开选择器：监听者可取消（返回 null）或加过滤，custom param "range" 限定可选主键
     */
    public List<DynamicObject> select() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(entityName);
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(() -> key, parameter);
        listeners.forEach(r -> r.beforeF7Select(evt));
        if (evt.isCancel()) {
            return null;
        }
        List<QFilter> filters = new ArrayList<>(parameter.getListFilterParameter().getQFilters());
        if (parameter.getCustomParam("range") != null) {
            filters.add(new QFilter("id", "in", parameter.getCustomParam("range")));
        }
        return QueryServiceHelper.load(entityName, filters.toArray(new QFilter[0]));
    }
}
