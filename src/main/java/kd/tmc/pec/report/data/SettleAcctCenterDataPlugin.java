/*
 * Builds the period-close report: for each chosen organisation and application, it gives the
 * status of the selected period, 1 closed, 2 failed, 3 not closed or 4 not enabled, with a message
 * and failure details. query crosses organisations with the selected applications and inner-joins
 * an enable status worked out from pec_settle_enable. It then left-joins the newest close log for
 * the period and uses that log to resolve the placeholder status 99. The enable data and the log
 * data are both keyed by organisation id and application number, so that the joins match the base
 * rows.
 */
package kd.tmc.pec.report.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.data.AbstractTmcListDataPlugin;
import kd.tmc.pec.common.enums.SettleAcctTypeEnum;

/**
 * Only the five applications in appArr can appear in the result, since the enable data set lists
 * no others.
 */
public class SettleAcctCenterDataPlugin extends AbstractTmcListDataPlugin {

    /**
     * 参与结账的应用
     */
    private static final String[] appArr = {"cfm","lc","cim","bdim","cdm"};

    @Override
    public DataSet query(ReportQueryParam queryParam, Object o) throws Throwable {
        Map<String, Object> paraMap = transQueryParam(queryParam);
        DataSet baseDs = buildBaseDs(paraMap);
        DataSet settEnableDs = buildSettleEnableDs(paraMap);
        // Inner join, so organisations without an enable record and applications outside appArr
        // drop out here.
        DataSet tmpDs = baseDs.join(settEnableDs)
                .on("org", "org")
                .on("bizapp", "bizapp")
                .select(new String[]{"org", "period","periodname", "bizapp"}, new String[]{"status"})
                .finish();
        DataSet logDs = buildSettleLogDs(paraMap);
        // Joins only on org and bizapp because buildSettleLogDs already limits logs to the
        // selected period; a row with no log keeps a null logid.
        DataSet finalDsTmp = tmpDs.leftJoin(logDs)
                .on("org", "org")
                .on("bizapp", "bizapp")
                .select(tmpDs.getRowMeta().getFieldNames(), new String[]{"logid", "faildetails","detailslink"})
                .finish();
        // status逻辑 1-已结账 2-结账失败 3-未结账
        finalDsTmp = finalDsTmp.select("org,bizapp,period,periodname,faildetails,detailslink," +
                "case when status!='99' then status else (case when logid is null then '3' else '2' end) end as status");
        // After the previous select turned 99 into 3 (no log) or 2 (log found), only status 1 and
        // 2 rows get a message, made of the period name followed by the localised success or
        // failure text. Only status 2 rows keep faildetails and the details link label.
        finalDsTmp = finalDsTmp.select("org,bizapp,period," +
                "case when status='2' then faildetails else '' end faildetails,status," +
                "case when status='1' then periodname+'"+getSuccessTip()+"' " +
                "when status='2' then periodname+'"+getFailTip()+"' else '' end as dealres, " +
                "case when status='2' then '" + getDetailInfo() + "' else null end as detailslink");
        String statusStr = (String) paraMap.get("filter_status");
        // Empty pieces are dropped, so "2,3" becomes status in ('2','3').
        List<String> statusList = Arrays.stream(statusStr.split(","))
                .filter(EmptyUtil::isNoEmpty).collect(Collectors.toList());
        return finalDsTmp.filter(String.format("status in ('%s')"
                ,String.join("','",statusList)));
    }

    /**
     * 基础数据集
     *
     * @param paraMap 参数
     * @return 数据集合
     */
    private DataSet buildBaseDs(Map<String, Object> paraMap) {
        List<Field> field = new ArrayList<>(10);
        field.add(new Field("org", DataType.LongType));
        field.add(new Field("period", DataType.LongType));
        field.add(new Field("periodname", DataType.StringType));
        field.add(new Field("bizapp", DataType.StringType));
        RowMeta rowMeta = new RowMeta(field.toArray(new Field[0]));
        Algo algo = Algo.create("SettleAcctCenterDataPlugin_BaseDataSet");
        DataSetBuilder dsBuilder = algo.createDataSetBuilder(rowMeta);
        List<Long> orgList = (List<Long>) paraMap.get("org");
        // A missing period falls back to id 0.
        Long period = Optional.ofNullable((DynamicObject) paraMap.get("filter_period"))
                .map(r->r.getLong("id")).orElse(0L);
        String periodName = (String) paraMap.get("periodname");
        // bizapp
        String apps = (String) paraMap.get("filter_bizapp");
        // Each organisation is repeated once per selected application, and the join in query later
        // removes applications outside appArr.
        List<String> appList = Arrays.stream(apps.split(","))
                .filter(EmptyUtil::isNoEmpty).collect(Collectors.toList());
        for (Long org : orgList) {
            // 应用
            for(String app:appList){
                Object[] obj = {org, period, periodName, app};
                dsBuilder.append(obj);
            }
        }
        return dsBuilder.build();
    }

    /**
     * 构建结账启用数据集
     *
     * @param paraMap 参数
     * @return 数据集合
     */
    private DataSet buildSettleEnableDs(Map<String, Object> paraMap) {
        List<Long> orgList = (List<Long>) paraMap.get("org");
        QFilter qFilter = new QFilter("org", "in", orgList);
        // The period type defaults to id 0 when none is chosen.
        Long periodType = Optional.ofNullable((DynamicObject) paraMap.get("filter_periodtype"))
                .map(r->r.getLong("id")).orElse(0L);
        qFilter.and(new QFilter("periodtype","=",periodType));
        DynamicObject[] settCols = TmcDataServiceHelper.load("pec_settle_enable",
                "org,cfmstartperiod,cfmcurrentperiod,lcstartperiod,lccurrentperiod," +
                        "cimstartperiod,cimcurrentperiod,bdimstartperiod,bdimcurrentperiod," +
                        "cdmstartperiod,cdmcurrentperiod", new QFilter[]{qFilter});
        // Throws instead of returning an empty report when no chosen organisation has an enable
        // record for the period type.
        if (EmptyUtil.isEmpty(settCols)) {
            throw new KDBizException(ResManager.loadKDString("所选资金组织与期间类型在结账启用设置中未配置，请检查"
                    ,"SettleAcctCenterDataPlugin_1","tmc-pec-report"));
        }
        List<Field> field = new ArrayList<>(10);
        field.add(new Field("org", DataType.LongType));
        field.add(new Field("bizapp", DataType.StringType));
        field.add(new Field("status", DataType.StringType));
        RowMeta rowMeta = new RowMeta(field.toArray(new Field[0]));
        Algo algo = Algo.create("SettleAcctCenterDataPlugin_SettleEnable");
        DataSetBuilder dsBuilder = algo.createDataSetBuilder(rowMeta);
        DynamicObject periodRpt = (DynamicObject) paraMap.get("filter_period");
        // Emits one row for each loaded enable record and each application in appArr.
        for (DynamicObject dyn : settCols) {
            long orgId = dyn.getDynamicObject("org").getLong("id");
            for (String app : appArr) {
                fillDsData(dsBuilder, orgId, app, dyn,periodRpt);
            }
        }
        return dsBuilder.build();
    }

    /**
     * 填充应用的结账启用状态
     *
     * @param dsBuilder 集合构建器
     * @param orgId     orgId
     * @param app       app
     * @param dyn       数据
     * @param periodRpt 期间
     */
    private void fillDsData(DataSetBuilder dsBuilder, long orgId, String app, DynamicObject dyn,
                            DynamicObject periodRpt) {
        // 1-已结账 4-未启用 99-需按结账日志判断
        String status = "";
        // Field names are built from the application code, so cfm reads cfmstartperiod and
        // cfmcurrentperiod.
        DynamicObject startPeriod = dyn.getDynamicObject(app + "startperiod");
        if (EmptyUtil.isEmpty(startPeriod)) {
            status = "4";
        } else {
            // 所选期间早于启用期间
            int startCompare = compareTwoPeriod(periodRpt, startPeriod);
            // Periods are compared by begin date. With a start of Jan and a current period of Apr,
            // a selected period before Jan or in Feb–Mar gives 1, while Apr or later gives 99,
            // which is left to the close log to decide.
            if (startCompare < 0) {
                status = "1";
            } else {
                // 所选期间不早于当前期间时，需查结账日志
                int currentCompare = compareTwoPeriod(periodRpt, dyn.getDynamicObject(app + "currentperiod"));
                if (currentCompare >= 0) {
                    status = "99";
                } else {
                    status = "1";
                }
            }
        }
        Object[] obj = {orgId, app, status};
        dsBuilder.append(obj);
    }

    /**
     * 期间比较
     *
     * @param prePeriod   被比较的期间
     * @param afterPeriod 后比较的期间
     * @return 按开始日期比较的结果，负数表示prePeriod在前
     */
    private int compareTwoPeriod(DynamicObject prePeriod, DynamicObject afterPeriod) {
        // 指定期间为空表示异常数据
        if (EmptyUtil.isEmpty(afterPeriod)) {
            // fillDsData checks the start period before calling, so an empty period here means a
            // current period missing while a start period is set.
            throw new KDBizException(ResManager.loadKDString("结账启用详情中存在启用期间不为空当前期间为空的应用，请检查。"
                    ,"SettleAcctCenterDataPlugin_5","tmc-pec-report"));
        }
        return prePeriod.getDate("begindate")
                .compareTo(afterPeriod.getDate("begindate"));
    }

    /**
     * 构建结账日志数据集
     *
     * @param paraMap 参数
     * @return 数据集合
     */
    private DataSet buildSettleLogDs(Map<String, Object> paraMap) {
        List<Long> orgList = (List<Long>) paraMap.get("org");
        QFilter qFilter = new QFilter("org", "in", orgList);
        Long period = Optional.ofNullable((DynamicObject) paraMap.get("filter_period"))
                .map(r->r.getLong("id")).orElse(0L);
        qFilter.and(new QFilter("curperiod","=",period));
        // Sorted by org, application, period and createdate descending, so the first log met for
        // each group is the newest.
        DynamicObjectCollection logCols = QueryServiceHelper.query("pec_financialcloselog",
                "id,org,bizappid,curperiod", new QFilter[]{qFilter},
                "org,bizappid,curperiod,createdate desc",-1);
        // Returns an empty set with the columns that query's left join selects, so the join still
        // works when there are no logs.
        if (EmptyUtil.isEmpty(logCols)) {
            return createEmptyDS();
        }
        //取org+application+curperiod最新一条记录
        Set<String> groupSet = new HashSet<>();
        Set<Long> idSet = new HashSet<>();
        for(DynamicObject log : logCols) {
            String group = "" + log.getLong("org") + log.getString("bizappid")
                    + log.getString("curperiod");
            // Keeps only the first and therefore newest id for each key.
            if (groupSet.add(group)) {
                idSet.add(log.getLong("id"));
            }
        }
        QFilter distinctFilter = new QFilter("id","in",idSet);
        // The CLOSEPERIOD type is applied after the newest log is picked, so a group whose newest
        // log has another type contributes no row and ends up as status 3.
        distinctFilter.and("logtype","=",SettleAcctTypeEnum.CLOSEPERIOD.getValue());
        // bizappid.number is selected as bizapp so that it matches the application numbers in the
        // base and enable data.
        return QueryServiceHelper.queryDataSet("buildSettleLogDs",
                "pec_financialcloselog", "id logid,org,bizappid.number bizapp,curperiod,faildetails,detailslink"
                , new QFilter[]{distinctFilter}, "",-1);
    }

    /**
     * 空数据集
     * @return 空
     */
    private DataSet createEmptyDS() {
        // Column names and types match those that query selects from the log side of the join.
        RowMeta rowMeta = new RowMeta(new String[] {"org", "bizapp", "logid", "faildetails", "detailslink"},
                new DataType[] { DataType.LongType, DataType.StringType, DataType.LongType, DataType.StringType, DataType.StringType });
        return Algo.create("EmptyDataSet").createDataSetBuilder(rowMeta).build();
    }

    /**
     * 结账成功
     * @return  结账成功
     */
    private String getSuccessTip() {
        // These texts are spliced into the select expression in query as quoted literals appended
        // to periodname.
        return  ResManager.loadKDString("结账成功","SettleAcctCenterDataPlugin_2","tmc-pec-report");
    }

    /**
     * 结账失败
     * @return  结账失败
     */
    private String getFailTip() {
        return  ResManager.loadKDString("结账失败","SettleAcctCenterDataPlugin_3","tmc-pec-report");
    }

    /**
     * 查看详情
     * @return  查看详情
     */
    private String getDetailInfo() {
        // Used as the detailslink value of failed rows.
        return  ResManager.loadKDString("查看详情","SettleAcctCenterDataPlugin_4","tmc-pec-report");
    }
}
