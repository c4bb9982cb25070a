/*
 * Report form logic for a period-close centre. Users filter by fund organisation or organisation
 * view, period type, period, business app and status. The form fills in the period type from the
 * organisation, checks that required fields are set, and adds organisation ids and the period name
 * to each query. Before a settle or revert-settle operation it checks the selected rows and passes
 * their org/app pairs and a period id to the operation as option variables. After the operation
 * succeeds it searches again. A link column opens the newest check log for a row.
 */
package kd.tmc.pec.report.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.ReportOrgQueryWayEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.pec.helper.ClosePeriodHelper;

/**
 * @描述: 结账中心报表插件
 */
public class SettleAcctCenterFormPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener, HyperLinkClickListener {

    @Override
    public void registerListener(EventObject e) {
        // The base registration runs first. This plugin then attaches itself to the period picker
        // and the report list; without these listeners, beforeF7Select and hyperLinkClick would
        // never be called.
        super.registerListener(e);
        BasedataEdit period = this.getControl("filter_period");
        period.addBeforeF7SelectListener(this);
        ReportList reportListAp = (ReportList) getView().getControl("reportlistap");
        reportListAp.addHyperClickListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String field = evt.getProperty().getName();
        // Only the period picker is restricted; other pickers keep their default lists.
        switch (field) {
            case "filter_period":
                DynamicObject periodType = (DynamicObject) this.getModel().getValue("filter_periodtype");
                // A period cannot be narrowed without a period type, so the picker is cancelled
                // with a tip instead of showing every period.
                if (EmptyUtil.isEmpty(periodType)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择期间类型。", "SettleAcctCenterFormPlugin_1", "tmc-pec-report"));
                    evt.setCancel(true);
                    return;
                }
                ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
                List<QFilter> qFilters = formShowParameter.getListFilterParameter().getQFilters();
                // Adds to the list's own filter list, so only periods whose periodtype equals the
                // chosen type can be picked.
                qFilters.add(new QFilter("periodtype", "=", periodType.getPkValue()));
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        String field = evt.getProperty().getName();
        switch (field) {
            case "filter_periodtype":
                // The period type filter applies only when the picker opens. A period chosen
                // earlier may not belong to the new type, so it is cleared.
                this.getModel().setValue("filter_period", null);
                break;
            case "filter_org":
                // Choosing organisations fills in the period type from their period-close
                // settings.
                setPeriodType();
                break;
            default:
                break;
        }
    }


    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        String queryWay = (String) this.getModel().getValue("filter_queryway");
        // In org mode filter_org must be set, and in org-view mode filter_orgview must be set. Any
        // other query way skips both checks and relies on the required-field check below.
        if (ReportOrgQueryWayEnum.ORG.getValue().equals(queryWay)) {
            if (EmptyUtil.isEmpty(this.getModel().getValue("filter_org"))) {
                this.getView().showTipNotification(ResManager.loadKDString("资金组织不能为空", "ReconciliationCenterFormPlugin_2", "tmc-pec-report"));
                return false;
            }
        } else if (ReportOrgQueryWayEnum.ORGVIEW.getValue().equals(queryWay)) {
            if (EmptyUtil.isEmpty(this.getModel().getValue("filter_orgview"))) {
                this.getView().showTipNotification(ResManager.loadKDString("资金组织视图不能为空", "ReconciliationCenterFormPlugin_3", "tmc-pec-report"));
                return false;
            }
        }
        // Stops the query when any listed filter field is empty, so beforeQuery can read
        // filter_period without a null check.
        boolean isNeed = TmcViewInputHelper.checkMustInput(this.getView(), this.getModel(), false, "filter_queryway", "filter_periodtype", "filter_period", "filter_bizapp", "filter_status");
        if (!isNeed) {
            return false;
        }
        return super.verifyQuery(queryParam);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        switch (operateKey) {
            case "settleacct":
            case "revertsettleacct":
                ReportList reportList = this.getControl("reportlistap");
                // The selected indexes point into the report model's rows and are read by both
                // validation helpers.
                int[] selectedRows = reportList.getEntryState().getSelectedRows();
                // An empty selection cancels either operation before any database lookups.
                if (selectedRows.length < 1) {
                    args.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据", "SettleAcctCenterFormPlugin_2", "tmc-pec-report"));
                    return;
                }

                // Each helper either cancels args with a tip, or leaves option variables for the
                // operation to read.
                if (operateKey.equals("settleacct")) {
                    doSettleAccount(selectedRows, reportList, args);
                } else {
                    revertSettleAccount(selectedRows, reportList, args);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        OperationResult operationResult = args.getOperationResult();
        // Without a result, or when it failed, nothing is refreshed, so the grid keeps its
        // pre-operation rows.
        if (operationResult == null || !operationResult.isSuccess()) {
            return;
        }
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "settleacct":
            case "revertsettleacct":
                // A fresh search makes the status column show the rows just settled or reverted.
                this.autoSearch();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        this.addOrgFilterItem(queryParam);
        DynamicObject period = (DynamicObject) getModel().getValue("filter_period");
        // Relies on verifyQuery having required filter_period. The filter item holds the period's
        // name, not its id.
        queryParam.getFilter().addFilterItem("periodname", period.getString("name"));
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        switch (fieldName) {
            case "detailslink":
                // Only the detailslink column reacts; other hyperlinks do nothing.
                showFailDetail(evt);
                break;
            default:
                break;
        }
    }

    /**
     * 根据所选资金组织的结账启用设置带出期间类型
     */
    private void setPeriodType() {
        // With no organisation, the period type is cleared.
        if (EmptyUtil.isEmpty(this.getModel().getValue("filter_org"))) {
            this.getModel().setValue("filter_periodtype", null);
            return;
        }

        // filter_org is a multi-select collection; each element holds the real organisation under
        // fbasedataid.
        DynamicObjectCollection orgDynamicObjectCollection = (DynamicObjectCollection) this.getModel().getValue("filter_org");

        if (EmptyUtil.isEmpty(orgDynamicObjectCollection)) {
            return;
        }
        // For example, selected organisations with ids 10 and 20 become [10, 20] for the "in"
        // filter.
        Object[] orgList = orgDynamicObjectCollection.stream().map(v -> v.getDynamicObject("fbasedataid"))
                .map(v -> v.getLong("id")).toArray();
        QFilter qFilter = new QFilter("org", "in", orgList);
        // Only one pec_settle_enable record's period type is applied, even when several
        // organisations are selected.
        DynamicObject sett = TmcDataServiceHelper.loadSingle("pec_settle_enable", "periodtype", new QFilter[]{qFilter});
        // With no settings for these organisations, the current period type is left unchanged.
        if (EmptyUtil.isEmpty(sett)) {
            return;
        }
        DynamicObject periodType = sett.getDynamicObject("periodtype");
        this.getModel().setValue("filter_periodtype", periodType);
    }

    /**
     * 向查询参数的Filter 添加组织过滤项
     */
    public void addOrgFilterItem(ReportQueryParam queryParam) {
        String queryWay = (String) this.getModel().getValue("filter_queryway");
        List<Long> orgIds;
        // Org-view mode expands the view id into organisation ids. Any other query way reads the
        // selected organisations directly.
        if (ReportOrgQueryWayEnum.ORGVIEW.getValue().equals(queryWay)) {
            DynamicObject orgView = (DynamicObject) this.getModel().getValue("filter_orgview");
            orgIds = TmcOrgDataHelper.getOrgIds(orgView.getLong("id"));
        } else {
            DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel().getValue("filter_org");
            orgIds = orgs.stream().map(org -> org.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
        }
        // The "org" filter item is a List<Long> of organisation ids.
        queryParam.getFilter().addFilterItem("org", orgIds);
    }

    private void autoSearch() {
        ReportFilter rptFilter = getControl("reportfilterap");
        // A failed search raises KDBizException. It is shown as an error notice instead of
        // escaping afterDoOperation.
        if (!EmptyUtil.isEmpty(rptFilter)) {
            try {
                rptFilter.search();
            } catch (KDBizException bizEx) {
                this.getView().showErrorNotification(bizEx.getMessage());
            }
        }
    }

    /**
     * 结账前校验所选数据的期间范围并设置操作参数
     */
    private void doSettleAccount(int[] selectedRows, ReportList reportList, BeforeDoOperationEventArgs args) {
        // orgId,bizApp
        List<String> pairList = new ArrayList<>(selectedRows.length);
        // The loop stops at the first failing row, so at most one flag changes and only that one
        // tip is shown.
        boolean isAnySett = false;
        boolean isAllCurrPeriod = true;
        // Starts as the filter period but is replaced by each row's period. After the loop it
        // holds the last checked row's period, which is sent as currentPeriod.
        DynamicObject periodDyn = (DynamicObject) this.getModel().getValue("filter_period");
        for (int index : selectedRows) {
            DynamicObject row = reportList.getReportModel().getRowData(index);
            // 有一条状态是已结账，就不给结账
            if ("1".equals(row.getString("status"))) {
                isAnySett = true;
                break;
            }
            // 不是当前期间结账范围也不能执行
            // 检查是不是当前结账期间，当前期间字段名需拼上业务应用名称
            DynamicObject orgDyn = row.getDynamicObject("org");
            Object orgId = orgDyn.getPkValue();
            QFilter qFilter = new QFilter("org", "=", orgId);
            String bizApp = row.getString("bizapp");
            periodDyn = row.getDynamicObject("period");
            Object periodId = periodDyn.getPkValue();
            // The field name joins the row's bizapp with "currentperiod", so bizapp "cfm" queries
            // cfmcurrentperiod. The row passes only if its period is that app's current period for
            // the organisation.
            qFilter.and(new QFilter(bizApp + "currentperiod", "=", periodId));
            if (!QueryServiceHelper.exists("pec_settle_enable", new QFilter[]{qFilter})) {
                isAllCurrPeriod = false;
                break;
            }
            // 收集资金组织与业务应用
            String pair = orgId + "," + bizApp;
            // For example, organisation 100 with app "cfm" gives "100,cfm".
            pairList.add(pair);
        }

        if (isAnySett) {
            args.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请选择当前期间需要结账的数据", "SettleAcctCenterFormPlugin_3", "tmc-pec-report"));
            return;
        }

        if (!isAllCurrPeriod) {
            args.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请选择当前期间的上一期间为已结账的数据", "SettleAcctCenterFormPlugin_4", "tmc-pec-report"));
            return;
        }
        // 可以直接执行
        OperateOption option = ((FormOperate) args.getSource()).getOption();
        // 设置自定义参数
        option.setVariableValue("orgAppPair", SerializationUtils.toJsonString(pairList));
        // Falls back to 0 when no period object is available; otherwise sends the last row's
        // period id.
        Long periodId = Optional.ofNullable(periodDyn).map(r -> r.getLong("id")).orElse(0L);
        option.setVariableValue("currentPeriod", periodId.toString());
    }

    /**
     * 反结账前校验所选数据的期间范围并设置操作参数
     */
    private void revertSettleAccount(int[] selectedRows, ReportList reportList, BeforeDoOperationEventArgs args) {
        // orgId,bizApp
        List<String> pairList = new ArrayList<>(selectedRows.length);
        // Each loop pass checks three things in order: settled, latest and not before the start
        // period. The loop stops at the first failure, and the tips below follow the same order.
        boolean isAllSett = true;
        boolean isAllLatest = true;
        boolean isAllLargerThanStart = true;
        DynamicObject periodDyn = (DynamicObject) this.getModel().getValue("filter_period");
        for (int index : selectedRows) {
            DynamicObject row = reportList.getReportModel().getRowData(index);
            // 有一条状态不是已结账，就不给反结账
            if (!"1".equals(row.getString("status"))) {
                isAllSett = false;
                break;
            }
            periodDyn = row.getDynamicObject("period");
            // 已结账的期间Id
            Object currPeriodId = periodDyn.getPkValue();
            // The period after the settled one. A row counts as latest only if the app's current
            // period already equals it. For example, settled period P with next period Q requires
            // current period Q.
            long nextPeriodId = ClosePeriodHelper.getNextPeriod(currPeriodId, false);

            // 校验此次反结账的期间是否是最新期间
            Object orgId = row.getDynamicObject("org").getPkValue();
            QFilter qFilter = new QFilter("org", "=", orgId);
            // The period type condition is added only when a period type is selected.
            DynamicObject periodType = (DynamicObject) this.getModel().getValue("filter_periodtype");
            if (EmptyUtil.isNoEmpty(periodType)) {
                qFilter.and(new QFilter("periodtype", "=", periodType.getPkValue()));
            }
            // Loads every app's current-period, start-period and status columns so the fields for
            // this row's bizapp can be read by name.
            DynamicObject settEnableDyn = TmcDataServiceHelper.loadSingle("pec_settle_enable", "org" +
                            ",periodtype" +
                            ",cfmcurrentperiod" +
                            ",cfmstartperiod" +
                            ",cfmstatus" +
                            ",lccurrentperiod" +
                            ",lcstartperiod" +
                            ",lcstatus" +
                            ",cimcurrentperiod" +
                            ",cimstartperiod" +
                            ",cimstatus" +
                            ",bdimcurrentperiod" +
                            ",bdimstartperiod" +
                            ",bdimstatus" +
                            ",cdmcurrentperiod" +
                            ",cdmstartperiod" +
                            ",cdmstatus"
                    , new QFilter[]{qFilter});
            String bizApp = row.getString("bizapp");
            // The "_id" suffix reads the id of the current-period reference for comparison with
            // nextPeriodId.
            if (nextPeriodId != settEnableDyn.getLong(bizApp + "currentperiod_id")) {
                isAllLatest = false;
                break;
            }

            // 还要校验此次反结账的期间是否大于或等于启用期间
            if (ClosePeriodHelper.compareTwoPeriod(periodDyn, settEnableDyn.getDynamicObject(bizApp + "startperiod")) < 0) {
                isAllLargerThanStart = false;
                break;
            }

            // 收集资金组织与业务应用
            String pair = orgId + "," + bizApp;
            pairList.add(pair);
        }

        if (!isAllSett) {
            args.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请选择当前期间为已结账的数据", "SettleAcctCenterFormPlugin_5", "tmc-pec-report"));
            return;
        }

        if (!isAllLatest) {
            args.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("只能反结账最新的一条数据", "SettleAcctCenterFormPlugin_6", "tmc-pec-report"));
            return;
        }

        if (!isAllLargerThanStart) {
            args.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请选择报表查询期间大于或等于启用期间的数据", "SettleAcctCenterFormPlugin_7", "tmc-pec-report"));
            return;
        }
        // 可以直接执行
        OperateOption option = ((FormOperate) args.getSource()).getOption();
        // 设置自定义参数
        option.setVariableValue("orgAppPair", SerializationUtils.toJsonString(pairList));
        // Same fallback as settling: 0 when no period object is available, otherwise the last
        // checked row's period id.
        Long periodId = Optional.ofNullable(periodDyn).map(r -> r.getLong("id")).orElse(0L);
        option.setVariableValue("currentPeriod", periodId.toString());
    }

    /**
     * 查看结账结果
     */
    private void showFailDetail(HyperLinkClickEvent evt) {
        int rowIndex = evt.getRowIndex();
        ReportList reportList = this.getControl("reportlistap");
        // The link event's row index selects the row in the report model.
        DynamicObject rowData = reportList.getReportModel().getRowData(rowIndex);


        long orgId = rowData.getDynamicObject("org").getLong("id");
        long period = rowData.getDynamicObject("period").getLong("id");
        // A key built from the organisation id, bizapp and period id; fcm_checklog stores it in
        // operationid.
        String partKey = ClosePeriodHelper.genCacheKey(orgId, rowData.getString("bizapp"), period);

        ListShowParameter showParameter = new ListShowParameter();
        // 业务模型标识
        showParameter.setBillFormId("fcm_checklog");
        // 设置打开页面标识
        showParameter.setFormId("bos_list");

        // 查询满足条件的Id
        List<Object> detailIds = QueryServiceHelper.queryPrimaryKeys("fcm_checklog",
                new QFilter[]{new QFilter("operationid", "=", partKey)},
                "createtime desc", 1);
        // The list shows only the ids found; if none matched, the filter holds an empty id list.
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", detailIds));
        // Opens the log list in a new main tab, leaving the report open.
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }
}
