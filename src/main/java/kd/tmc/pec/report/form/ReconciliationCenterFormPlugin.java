/*
 * Drives a reconciliation-center report form. It narrows the fund-org and period pickers, and
 * trims column groups to the selected business apps. Before each query it checks that every chosen
 * fund org is an accounting org tied to exactly one accounting org through general-ledger account
 * books. It then passes the org ids and an accounting-org to fund-org map as filter items. The
 * batchrec operation checks the required filters, packs the selected rows into a
 * ReconciliationParamModel and opens a result form in a new tab; closing that form refreshes this
 * report.
 */
package kd.tmc.pec.report.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.ReportOrgQueryWayEnum;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.pec.common.model.ReconciliationParamModel;

/**
 * Implements BeforeF7SelectListener so that registerListener can attach this plugin itself to the
 * pickers, with beforeF7Select receiving their events.
 */
public class ReconciliationCenterFormPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    /**
     * Used both as the custom-parameter key carrying the serialized model and as the
     * close-callback action id that closedCallBack matches on, so changing it changes both.
     */
    public static final String MODEL = "model";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only these two fields are registered; beforeF7Select dispatches on the property name, so
        // any field added here also needs a case there.
        BasedataEdit bankrollOrg = this.getControl("filter_org");
        bankrollOrg.addBeforeF7SelectListener(this);
        BasedataEdit recPeriodEdit = this.getControl("filter_recperiod");
        recPeriodEdit.addBeforeF7SelectListener(this);


    }

    /**
     * Changes the picker's list filters in place: the QFilter list comes from the picker's own
     * show parameter, so anything added to it limits the rows the picker offers.
     */
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String propName = event.getProperty().getName();
        String appId = this.getView().getFormShowParameter().getAppId();
        ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();
        List<QFilter> qFilters = formShowParameter.getListFilterParameter().getQFilters();
        switch (propName) {
            case "filter_recperiod":
                this.setPeriodFilter(event, qFilters);
                break;
            case "filter_org":
                // Fund-org picker: the "range" custom parameter carries the org ids authorized for
                // the current user in this app and form entity, and the list is limited to
                // accounting orgs.
                List<Long> comList = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, this.getModel().getDataEntityType().getName(), "47150e89000000ac");
                formShowParameter.setCustomParam("range", comList);
                qFilters.add(new QFilter("fisaccounting", "=", true));
                break;
            default:
                break;
        }
    }

    @Override
    public void afterCreateColumn(CreateColumnEvent event) {
        super.afterCreateColumn(event);
        boolean isDisplayTime = (boolean) this.getModel().getValue("filter_displaytime");
        String bizAppStr = (String) this.getModel().getValue("filter_recbizapp");

        // The business-app filter is a comma-separated string; empty pieces are dropped, so
        // ",cas,ap," gives {cas, ap}.
        Set<String> bizAppSet = Arrays.stream(bizAppStr.split(","))
                .filter(r -> EmptyUtil.isNoEmpty(r))
                .collect(Collectors.toSet());

        List<AbstractReportColumn> columns = event.getColumns();
        // Walks backwards so that removing index i does not shift the columns still to be visited.
        for (int i = columns.size() - 1; i >= 0; i--) {
            if (columns.get(i) instanceof ReportColumnGroup) {
                ReportColumnGroup columnGroup = (ReportColumnGroup) columns.get(i);
                if (!isDisplayTime) {
                    List<AbstractReportColumn> children = columnGroup.getChildren();
                    // Hides the time column by removing the second child of each group, so every
                    // group here must have at least two children.
                    children.remove(1);
                }
                String fieldKey = columnGroup.getFieldKey();
                // A group key such as "groupapcas" becomes "cas" and is kept only if "cas" was
                // selected; columns that are not groups are always kept.
                fieldKey = fieldKey.replace("groupap", "");//表头设置的值
                if (!bizAppSet.contains(fieldKey)) {//传值不包含则移除列
                    columns.remove(i);
                }
            }
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {

        // The same required-field check is used by batchrec; returning false stops the query.
        boolean isNeed = TmcViewInputHelper.checkMustInput(this.getView(), this.getModel(), false, "filter_accbooktype", "filter_recperiod", "filter_recbizapp", "filter_recstatus");
        if(!isNeed){
            return false;
        }
        String queryWay = (String) getModel().getValue("filter_queryway");

        // Stays empty when the query way matches neither value, which leads to an IN filter on an
        // empty list below.
        List<Long> orgIds = new ArrayList<>(8);

        if (ReportOrgQueryWayEnum.ORG.getValue().equals(queryWay)) {
            DynamicObjectCollection orgs = (DynamicObjectCollection)this.getModel().getValue("filter_org");
            if (EmptyUtil.isEmpty(orgs)) {
                this.getView().showTipNotification(ResManager.loadKDString("资金组织不能为空", "ReconciliationCenterFormPlugin_2", "tmc-pec-report"));
                return false;
            }

            // Rows of the multi-select base-data collection hold the referenced org under
            // fbasedataid.
            orgIds = orgs.stream().map(r -> r.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
        } else if (ReportOrgQueryWayEnum.ORGVIEW.getValue().equals(queryWay)) {
            DynamicObject orgView = (DynamicObject)this.getModel().getValue("filter_orgview");
            if (EmptyUtil.isEmpty(orgView)) {
                this.getView().showTipNotification(ResManager.loadKDString("资金组织视图不能为空", "ReconciliationCenterFormPlugin_3", "tmc-pec-report"));
                return false;
            }

            orgIds = TmcOrgDataHelper.getOrgIds(orgView.getLong("id"));
        }

        QFilter qFilter = new QFilter("id", "in", orgIds);

        // Reloads the orgs to read fisaccounting; any non-accounting orgs are named, comma-joined,
        // in one tip.
        DynamicObjectCollection orgCols = QueryServiceHelper.query("bos_org", "id, number, name,fisaccounting", qFilter.toArray());
        List<DynamicObject> notAcctOrgCols = orgCols.stream().filter(r -> !r.getBoolean("fisaccounting")).collect(Collectors.toList());
        if (EmptyUtil.isNoEmpty(notAcctOrgCols)) {
            List<String> orgNames = notAcctOrgCols.stream().map(r -> r.getString("name")).collect(Collectors.toList());
            this.getView().showTipNotification(ResManager.loadKDString("视图中存在非核算组织的资金组织【%s】，无法使用", "ReconciliationCenterFormPlugin_0", "tmc-pec-report", String.join(",", orgNames)));
            return false;
        }

        // Hands the fund-org ids to the data side as the "org" filter item.
        queryParam.getFilter().addFilterItem("org", orgIds);

        //获取组织及核算组织对应关系
        Long bookType = ((DynamicObject)this.getModel().getValue("filter_accbooktype")).getLong("id");
        QFilter bookFilter = new QFilter("bookstype", "=", bookType);
        bookFilter.and(new QFilter("o_entry.o_relateorg.fbasedataid", "in", orgIds));
        bookFilter.and(new QFilter("o_entry.o_app.number", "=", "cas"));
        DynamicObjectCollection acctBookCols = QueryServiceHelper.query
                ("gl_accountbook", "id, accountingsys, org, o_entry.o_relateorg.fbasedataid casorg", new QFilter[]{bookFilter});

        // Maps each fund org (casorg) to the accounting orgs (book org) of the rows that reference
        // it. For example, fund org 10 related in books of orgs 100 and 200 maps to [100, 200].
        Map<Long, List<Long>> accOrgsMap = new HashMap<>(8);

        for(DynamicObject row : acctBookCols){
            List<Long> mapList = accOrgsMap.computeIfAbsent(row.getLong("casorg"),k->new ArrayList<Long>());
            mapList.add(row.getLong("org"));
        }

        // Every loaded fund org needs exactly one accounting org; the first org with none or
        // several shows a tip and rejects the query.
        for(DynamicObject org : orgCols){
            List<Long> acctOrgIds = accOrgsMap.get(org.getLong("id"));
            if(EmptyUtil.isEmpty(acctOrgIds)){
                this.getView().showTipNotification(String.format(ResManager.loadKDString("资金组织：%s 没有对应的核算组织，无法对账","ReconciliationCenterDataPlugin_0","tmc-pec-report"),org.getString("name")));
                return false ;
            }
            if(acctOrgIds.size() > 1){
                this.getView().showTipNotification(String.format(ResManager.loadKDString("资金组织：%s 对应多个核算组织，无法对账","ReconciliationCenterDataPlugin_1","tmc-pec-report"),org.getString("name")));
                return false;
            }

        }

        //将对应关系放进查询参数中过滤
        Map<Long, Long> pair = new HashMap<>(accOrgsMap.size());
        // Inverts the map to accounting org → fund org; after the check above, every list has one
        // element, so get(0) is that element.
        accOrgsMap.entrySet().stream().forEach(r -> {
            pair.put(r.getValue().get(0),r.getKey());//取第一个作为对应关系
        });
        queryParam.getFilter().addFilterItem("orgpair",pair);

        return true;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if ("batchrec".equals(operateKey)) {

            boolean isNeed = TmcViewInputHelper.checkMustInput(this.getView(), this.getModel(), false, "filter_accbooktype", "filter_recperiod", "filter_recbizapp", "filter_recstatus");
            if(!isNeed){
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        // Once batchrec has run, opens the result form for the selected rows.
        if ("batchrec".equals(opKey)) {
            this.showReconciliationReport();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // Only the result form opened by showReconciliationReport closes with this action id;
        // refreshing re-runs the report query.
        if (MODEL.equals(actionId)) {
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * Builds the parameter model from the filters and the selected rows. With no rows selected it
     * throws a KDBizException carrying the message. Ids are added to the sets returned by
     * getOrgIds and getAppIds rather than set afresh.
     */
    private void showReconciliationReport() {
        ReportList rpList = this.getControl("reportlistap");
        int[] selectedRows = rpList.getEntryState().getSelectedRows();
        if (selectedRows.length==0) {
            throw new KDBizException(ResManager.loadKDString("请选择要执行的数据。", "ReconciliationCenterFormPlugin_8", "tmc-pec-report"));
        }
        ReconciliationParamModel model = new ReconciliationParamModel();
        Set<Long> orgIds = model.getOrgIds();
        Set<String> appIds = model.getAppIds();
        model.setBookTypeId(((DynamicObject)this.getModel().getValue("filter_accbooktype")).getLong("id"));
        model.setPeriodId(((DynamicObject)this.getModel().getValue("filter_recperiod")).getLong("id"));
        // Reads each selected row.
        for (int index : selectedRows) {
            // Takes each selected row's accounting org; because the target is a Set, two rows of
            // the same org give one id.
            orgIds.add(rpList.getReportModel().getRowData(index).getDynamicObject("accountingorg").getLong("id"));
        }
        String recBizAppStr = (String)this.getModel().getValue("filter_recbizapp");
        List<String> bizApps = new ArrayList<>(6);
        if (EmptyUtil.isNoEmpty(recBizAppStr)) {
            String[] splits = recBizAppStr.split(",");
            for (String split : splits) {
                if(EmptyUtil.isNoEmpty(split)){
                    bizApps.add(split);
                }
            }
        }
        // Turns the selected app numbers into bos_devportal_bizapp ids as strings; numbers with no
        // matching app add nothing.
        DynamicObjectCollection bizAppIdsQuery = QueryServiceHelper.query("bos_devportal_bizapp","id",new QFilter[]{new QFilter("number","in",bizApps)});
        for (DynamicObject bizApp : bizAppIdsQuery) {
            String id = bizApp.getString("id");
            appIds.add(id);
        }
        FormShowParameter showParameter = new FormShowParameter();
        // Opens the result form in a new main tab inside "tabap", passing the model as JSON under
        // MODEL and calling back to this plugin on close.
        showParameter.setFormId("frm_reconciliation_rst_new");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.getOpenStyle().setTargetKey("tabap");
        Map<String, Object> customParams = new HashMap<>();
        customParams.put(MODEL, SerializationUtils.toJsonString(model));
        showParameter.setCustomParams(customParams);
        showParameter.setCloseCallBack(new CloseCallBack(this, MODEL));
        this.getView().showForm(showParameter);
    }
    /**
     * Cancels the period picker unless the org field for the query way and the book type are
     * filled. Otherwise it resolves the fund orgs to accounting orgs and reads their books of that
     * type. It then limits the periods to ids at or above the earliest start period, to the book's
     * period type, and to non-adjusting periods.
     */
    private void setPeriodFilter(BeforeF7SelectEvent event, List<QFilter> qFilters) {

        String queryWay = (String) getModel().getValue("filter_queryway");
        if (ReportOrgQueryWayEnum.ORG.getValue().equals(queryWay)) {
            if (!TmcViewInputHelper.checkMustInput(this.getView(), this.getModel(), false, "filter_org")) {
                event.setCancel(true);
                return;
            }
        }
        if (ReportOrgQueryWayEnum.ORGVIEW.getValue().equals(queryWay)) {
            if (!TmcViewInputHelper.checkMustInput(this.getView(), this.getModel(), false, "filter_orgview")) {
                event.setCancel(true);
                return;
            }
        }
        if (!TmcViewInputHelper.checkMustInput(this.getView(), this.getModel(), false, "filter_accbooktype")) {
            event.setCancel(true);
            return;
        }
        DynamicObject accBookType = (DynamicObject) getModel().getValue("filter_accbooktype");
        DynamicObjectCollection queryOrg = this.getQueryOrg();
        Set<Long> accOrgIds = this.queryAccOrgByBankOrg(queryOrg, (Long)accBookType.getPkValue());
        // Cancels when no fund org resolved to exactly one accounting org; queryAccOrgByBankOrg
        // has already shown a tip for each such org.
        if (accOrgIds.size() == 0) {
            event.setCancel(true);
            return;
        }
        DynamicObjectCollection acctBooks = getAccBook(new QFilter("bookstype", "=", accBookType.getPkValue()).and("org", "in", accOrgIds));
        long minPeriodId = 0;
        /** 存在多个账簿时，期间类型取最后一个账簿的 */
        long periodTypeId = 0;
        for (DynamicObject acctBook : acctBooks) {
            long startPeriodId = acctBook.getLong("startperiod.id");
            periodTypeId = acctBook.getLong("periodtype.id");
            // Start periods of 0 are ignored. For books starting at 305, 0 and 301, minPeriodId
            // ends at 301.
            if (startPeriodId > 0 && (minPeriodId == 0 || startPeriodId < minPeriodId)) {
                minPeriodId = startPeriodId;
            }
        }
        // Each bound is added only when a book supplied it; the non-adjusting filter applies in
        // every case.
        if(minPeriodId != 0){
            qFilters.add(new QFilter("id", ">=", minPeriodId));
        }
        if(periodTypeId != 0){
            qFilters.add(new QFilter("periodtype", "=", periodTypeId));
        }
        qFilters.add(new QFilter("isadjustperiod","=",Boolean.FALSE));
    }

    /**
     * Runs one book query per fund org. An org with no book or several books gets a tip and is
     * skipped rather than stopping the loop, so the result may cover only some of the orgs.
     */
    private Set<Long> queryAccOrgByBankOrg(DynamicObjectCollection orgs, Long bookType) {
        QFilter qFilter = new QFilter("bookstype", "=", bookType);
        Set<Long> accOrgIds = new HashSet<>();
        for(DynamicObject org : orgs){
            DynamicObjectCollection query = QueryServiceHelper.query("gl_accountbook", "id, accountingsys, org, o_entry.o_relateorg.fbasedataid"
                    , new QFilter[]{qFilter,new QFilter("o_entry.o_relateorg.fbasedataid", "=", org.getLong("id"))});
            if(query.size() == 0){
                this.getView().showTipNotification(String.format(ResManager.loadKDString("资金组织：%s 没有对应的核算组织，无法对账","ReconciliationCenterDataPlugin_0","tmc-pec-report"),org.getString("name")));
                continue;
            }
            if(query.size() > 1){
                this.getView().showTipNotification(String.format(ResManager.loadKDString("资金组织：%s 对应多个核算组织，无法对账","ReconciliationCenterDataPlugin_1","tmc-pec-report")
                        ,org.getString("name")));
                continue;
            }
            // The single matching row's book org is the accounting org.
            accOrgIds.add(query.get(0).getLong("org"));
        }
        return accOrgIds;
    }

    /**
     * Resolves the fund orgs for the current filters. For an org view it takes the view's orgs,
     * and an empty view gives an empty list. Otherwise it takes the picked orgs, or, when none are
     * picked, the orgs the current user is authorized for. Only accounting orgs are loaded.
     */
    public DynamicObjectCollection getQueryOrg() {
        List<Long> orgIds = new ArrayList<>();
        String queryWay = (String) getModel().getValue("filter_queryway");
        if (ReportOrgQueryWayEnum.ORGVIEW.getValue().equals(queryWay)) {
            DynamicObject orgView = (DynamicObject) getModel().getValue("filter_orgview");
            if (EmptyUtil.isNoEmpty(orgView)) {
                orgIds = TmcOrgDataHelper.getOrgIds(orgView.getLong("id"));
            }
        } else {
            DynamicObjectCollection orgs = (DynamicObjectCollection) getModel().getValue("filter_org");
            if (EmptyUtil.isEmpty(orgs)) {//如果F7控件中没有选择资金组织,那么就从当前登录用户所拥有的授权资金组织范围内查询
                Long userId = RequestContext.get().getCurrUserId();
                // The cast needs the form to have been opened with a ReportShowParameter.
                ReportShowParameter parameter = (ReportShowParameter)this.getView().getFormShowParameter();
                String formId = parameter.getFormId();
                String appId = FormMetadataCache.getFormConfig(formId).getAppId();
                orgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(userId, appId, formId, "47150e89000000ac");
            } else {
                orgIds = orgs.stream().map(org -> org.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
            }

        }
        QFilter qFilter = new QFilter("id", "in", orgIds);
        qFilter.and("fisaccounting", "=", true);
        DynamicObjectCollection query = QueryServiceHelper.query("bos_org", "id, number, name", qFilter.toArray());
        // Counts must match: any id that is not an accounting org, or has no bos_org row, makes
        // the lookup throw instead of returning a partial set.
        if (query.size() != orgIds.size()) {
            throw new KDBizException(ResManager.loadKDString("视图中存在非核算组织的资金组织，无法使用", "ReconciliationCenterFormPlugin_1", "tmc-pec-report"));
        }
        return query;
    }

    private DynamicObjectCollection getAccBook(QFilter filter){
        // A null filter becomes a null filter array for the query.
        QFilter[] filters = filter == null ? null:filter.toArray();
        // setPeriodFilter reads startperiod.id and periodtype.id from these fields.
        String acctorgSelectFields = "curperiod, startperiod.id, periodtype.id";
        return QueryServiceHelper.query("gl_accountbook", acctorgSelectFields, filters);
    }
}
