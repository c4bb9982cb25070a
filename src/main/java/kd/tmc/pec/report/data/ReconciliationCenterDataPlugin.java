/*
 * Builds the reconciliation report, with one row per accounting organisation, book type and
 * period, and a status and time column pair for each application. query crosses the organisation
 * pairs from the parameters with the selected applications and left-joins the newest frm_task
 * record for each combination. It then passes the result to dealJoinDs, which defaults missing
 * results, applies the status filter and pivots the application rows into columns. Both helpers
 * read the same book type, period and org-pair entries from the parameter map, so their join keys
 * line up.
 */
package kd.tmc.pec.report.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.data.AbstractTmcListDataPlugin;

/**
 * @Description 对账中心
 */
public class ReconciliationCenterDataPlugin extends AbstractTmcListDataPlugin {

    /**
     * 参与对账的应用
     */
    private static final String[] appArr = {"cfm", "lc", "cim", "bdim", "cdm", "ifm"};

    /**
     * The left join keeps every base row even when no task exists; such rows get a null
     * reconresult and createtime, which dealJoinDs turns into status 3. bizapp is matched as an
     * application number, because the task query selects bizapp.number.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam) {
        Map<String, Object> paraMap = transQueryParam(reportQueryParam);
        // 基础数据集合
        DataSet baseDs = buildBaseDs(paraMap);
        // 查询任务数据
        DataSet frmTaskDs = queryFrmTaskData(paraMap);
        // 关联两张数据
        DataSet joinedDs = baseDs.leftJoin(frmTaskDs)
                .on("accountingorg", "org")
                .on("bizapp", "bizapp")
                .on("accbooktype", "booktype")
                .on("recperiod", "period")
                .select(baseDs.getRowMeta().getFieldNames(), new String[]{"reconresult", "createtime"})
                .finish();
        // 处理
        return dealJoinDs(paraMap, joinedDs);
    }

    /**
     * 处理数据
     * @param paraMap 参数
     * @param joinedDs  关联集合
     * @return  结果
     */
    private DataSet dealJoinDs(Map<String, Object> paraMap, DataSet joinedDs) {
        String statusStr = (String) paraMap.get("filter_recstatus");
        // Empty pieces are dropped, so "1,,3," gives [1, 3] and the filter below becomes
        // reconresult in ('1','3').
        List<String> statusList = Arrays.stream(statusStr.split(",")).filter(EmptyUtil::isNoEmpty).collect(Collectors.toList());
        // 无状态的展现为未对账（3）
        DataSet filteredDs = joinedDs
                .select("accountingorg,bankrollorg,accbooktype,recperiod,bizapp,createtime," +
                        "case when reconresult is null then '3' else reconresult end reconresult")
                .filter("reconresult in ('" + String.join("','", statusList) + "')");
        // Pivots each group by summing an application's status cast to an integer and taking its
        // max createtime. With one base row per application in a group, the sum is that row's
        // status: cfm with '2' gives cfmrecstatus 2. An application that was not selected, or
        // whose row the status filter removed, gives 0 and a null time.
        return filteredDs.executeSql("select accountingorg,bankrollorg,accbooktype,recperiod," +
                "sum(case when bizapp = 'cfm' then cast(reconresult as Integer) else 0 end) as cfmrecstatus," +
                "max(case when bizapp = 'cfm' then createtime end) as cfmrectime," +
                "sum(case when bizapp = 'cim' then cast(reconresult as Integer) else 0 end) as cimrecstatus," +
                "max(case when bizapp = 'cim' then createtime end) as cimrectime," +
                "sum(case when bizapp = 'ifm' then cast(reconresult as Integer) else 0 end) as ifmrecstatus," +
                "max(case when bizapp = 'ifm' then createtime end) as ifmrectime," +
                "sum(case when bizapp = 'cdm' then cast(reconresult as Integer) else 0 end) as cdmrecstatus," +
                "max(case when bizapp = 'cdm' then createtime end) as cdmrectime," +
                "sum(case when bizapp = 'bdim' then cast(reconresult as Integer) else 0 end) as bdimrecstatus," +
                "max(case when bizapp = 'bdim' then createtime end) as bdimrectime," +
                "sum(case when bizapp = 'lc' then cast(reconresult as Integer) else 0 end) as lcrecstatus," +
                "max(case when bizapp = 'lc' then createtime end) as lcrectime " +
                "group by accountingorg,bankrollorg,accbooktype,recperiod");
    }

    /**
     * 基础数据集
     *
     * @param paraMap 参数
     * @return 数据集合
     */
    private DataSet buildBaseDs(Map<String, Object> paraMap) {
        List<Field> field = new ArrayList<>(10);
        field.add(new Field("accountingorg", DataType.LongType));
        field.add(new Field("bankrollorg", DataType.LongType));
        field.add(new Field("accbooktype", DataType.LongType));
        field.add(new Field("recperiod", DataType.LongType));
        field.add(new Field("bizapp", DataType.StringType));
        RowMeta rowMeta = new RowMeta(field.toArray(new Field[0]));
        Algo algo = Algo.create("SettleAcctCenterDataPlugin_BaseDataSet");
        DataSetBuilder dsBuilder = algo.createDataSetBuilder(rowMeta);
        Map<Long, Long> orgPair = (Map<Long, Long>) paraMap.get("orgpair");
        // The orgPair key is the accounting organisation and its value the bankroll organisation;
        // the same key is matched against frm_task org in queryFrmTaskData.
        long bookType = ((DynamicObject) paraMap.get("filter_accbooktype")).getLong("id");
        long period = ((DynamicObject) paraMap.get("filter_recperiod")).getLong("id");
        // bizapp
        String bizApps = (String) paraMap.get("filter_recbizapp");
        // Each org pair is repeated once per selected application, so two pairs and "cfm,lc" yield
        // four rows.
        List<String> appList = Arrays.stream(bizApps.split(",")).filter(EmptyUtil::isNoEmpty).collect(Collectors.toList());
        for (Map.Entry<Long, Long> entry : orgPair.entrySet()) {
            // 应用
            for (String app : appList) {
                Object[] obj = {entry.getKey(), entry.getValue(), bookType, period, app};
                dsBuilder.append(obj);
            }
        }
        return dsBuilder.build();
    }


    /**
     * 查询任务表数据
     *
     * @param paraMap 参数
     */
    private DataSet queryFrmTaskData(Map<String, Object> paraMap) {
        Map<Long, Long> orgPair = (Map<Long, Long>) paraMap.get("orgpair");
        QFilter qFilter = new QFilter("org", "in", orgPair.keySet());
        long bookType = ((DynamicObject) paraMap.get("filter_accbooktype")).getLong("id");
        qFilter.and("booktype", "=", bookType);
        long period = ((DynamicObject) paraMap.get("filter_recperiod")).getLong("id");
        qFilter.and("period", "=", period);
        // 应用
        Map<Object, DynamicObject> bizAppMap = TmcDataServiceHelper.loadFromCache("bos_devportal_bizapp",
                "id", new QFilter[]{new QFilter("number", "in", appArr)});
        // Restricts tasks to the bizapp ids of the applications in appArr, which are looked up by
        // number.
        qFilter.and("bizapp", "in", bizAppMap.keySet());
        // Results other than '1' and '2' become '4'. Sorting by the join key and then by
        // createtime descending puts the newest task first in each group.
        DataSet taskDs = QueryServiceHelper.queryDataSet("SettleAcctCenterDataPlugin_queryFrmTask",
                "frm_task", "id, org, bizapp.number bizapp, reconresult, createtime, booktype, period",
                qFilter.toArray(),null).select("id,org, bizapp, case when ('1' = reconresult or '2' = reconresult) " +
                        "then reconresult else '4' end as reconresult, createtime, booktype, period")
                .orderBy(new String[]{"org", "bizapp", "booktype", "period", "createtime desc"});

        // 过滤，只取最新的一条
        Set<String> groupKeySet = new HashSet<>(16);
        Set<String> groupValueSet = new HashSet<>(16);
        // Iterates a copy so that taskDs itself can still be filtered below. The first row seen
        // for each key is the newest, and only its id is kept.
        Iterator<Row> it = taskDs.copy().iterator();
        while (it.hasNext()) {
            Row row = it.next();
            String groupKey = "" + row.get("org") + row.get("bizapp") + row.get("booktype") + row.get("period");
            if (groupKeySet.add(groupKey)) {
                groupValueSet.add(row.getLong("id") + "");
            }
        }
        // With no tasks the id set is empty, and the empty taskDs is returned as it is instead of
        // being filtered with an empty id list.
        if (EmptyUtil.isNoEmpty(groupValueSet)) {
            taskDs = taskDs.filter("id in (" + String.join(",", groupValueSet) + ")");
        }
        return taskDs;
    }


}
