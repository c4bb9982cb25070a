/*
 * Runs the settlement center report on fixture data. saveData stores apps, fund orgs, a view,
 * periods, per-org enable settings that give each app a start and current period, close logs and
 * check logs. Tests query, select rows by "org,app" key, and run settle, revert or the details
 * link. The expected status depends on the app's current period relative to the query period, and,
 * where the two are equal, on the newest close log. Setting the period type clears the period, so
 * the period is always set after the type or org.
 */
package kd.tmc.pec.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;
import kd.tmc.pec.helper.ClosePeriodHelper;

/**
 * 结账中心报表的各项操作及其规则
 */
class SettleAcctCenterTest {

    @BeforeAll
    static void saveData() {
        String[] numbers = {"cfm", "lc", "cim", "bdim", "cdm"};
        for (int i = 0; i < numbers.length; i++) {
            // Ids 2 to 6 in this order, so lc is 3 and cdm is 6, the ids passed to log().
            SaveServiceHelper.save(new DynamicObject("bos_devportal_bizapp", "id", 2L + i, "number", numbers[i]));
        }
        // 100 基准；101 无启用设置；102 有启用期间无当前期间；103 另一组织
        for (long id = 100L; id <= 103L; id++) {
            SaveServiceHelper.save(new DynamicObject("bos_org", "id", id, "name", "org" + id, "fisbankroll", true));
        }
        DynamicObject view = new DynamicObject("bos_org_view", "id", 90L);
        // View 90 holds only org 100.
        SaveServiceHelper.save(view, new DynamicObject("bos_org_structure", "id", 91L, "view", view, "org", find("bos_org", 100L)));
        SaveServiceHelper.save(new DynamicObject("bd_periodtype", "id", 10L, "name", "monthly"),
                new DynamicObject("bd_periodtype", "id", 11L, "name", "other"));
        // Adjust period 206 starts on 15 February, between 202 and 203; 301 has type 11.
        SaveServiceHelper.save(period(201L, 10L, 1, 1, false), period(202L, 10L, 2, 1, false), period(206L, 10L, 2, 15, true),
                period(203L, 10L, 3, 1, false), period(204L, 10L, 4, 1, false), period(301L, 11L, 1, 1, false));
        // Org 100: cfm stands at 203 past 202, lc and cdm stand at 202, bdim starts at 203, and
        // cim has no setting. Org 103: cfm stands at 202 and lc at 204. Org 102: cfm has a start
        // but no current period. Org 101 has no record.
        SaveServiceHelper.save(enable(60L, 100L, "cfm", 201L, 203L, "lc", 202L, 202L, "bdim", 203L, 203L, "cdm", 201L, 202L),
                enable(61L, 103L, "cfm", 201L, 202L, "lc", 201L, 204L), enable(62L, 102L, "cfm", 201L, null));
        // lc 最新一条结账日志失败；cdm 最新一条为其他类型
        SaveServiceHelper.save(log(70L, 3L, 1, "closeperiod", "old"), log(71L, 3L, 2, "closeperiod", "bank journal not posted"),
                log(72L, 6L, 1, "closeperiod", "old"), log(73L, 6L, 2, "revert", "other"));
        // lc has two check logs, and 81 is the newer.
        SaveServiceHelper.save(checkLog(80L, "lc", 1), checkLog(81L, "lc", 2), checkLog(82L, "cdm", 3));
    }

    private static DynamicObject find(String entity, Object id) {
        // A null id gives null, which enable() uses to leave a period empty.
        return id == null ? null : QueryServiceHelper.load(entity, new QFilter("id", "=", id).toArray()).get(0);
    }

    private static Date date(int month, int day) {
        return Date.from(LocalDate.of(2026, month, day).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private static DynamicObject period(long id, long type, int month, int day, boolean adjust) {
        return new DynamicObject("bd_period", "id", id, "name", "p" + id, "periodtype", find("bd_periodtype", type),
                "isadjustperiod", adjust, "begindate", date(month, day));
    }

    /**
     * @param apps 应用、启用期间、当前期间依次排列
     */
    private static DynamicObject enable(long id, long org, Object... apps) {
        // apps is read in triples (app, start, current) into <app>startperiod and
        // <app>currentperiod; a length that is not a multiple of three overruns the array.
        DynamicObject enable = new DynamicObject("pec_settle_enable", "id", id, "org", find("bos_org", org),
                "periodtype", find("bd_periodtype", 10L));
        for (int i = 0; i < apps.length; i += 3) {
            enable.set(apps[i] + "startperiod", find("bd_period", apps[i + 1]));
            enable.set(apps[i] + "currentperiod", find("bd_period", apps[i + 2]));
        }
        return enable;
    }

    private static DynamicObject log(long id, long app, int day, String type, String details) {
        return new DynamicObject("pec_financialcloselog", "id", id, "org", find("bos_org", 100L),
                "bizappid", find("bos_devportal_bizapp", app), "curperiod", find("bd_period", 202L),
                "createdate", date(3, day), "logtype", type, "faildetails", details, "detailslink", "link");
    }

    private static DynamicObject checkLog(long id, String app, int day) {
        return new DynamicObject("fcm_checklog", "id", id, "operationid", ClosePeriodHelper.genCacheKey(100L, app, 202L),
                "createtime", date(3, day));
    }

    private static ReportView open(String statuses, Object... orgIds) {
        ReportView view = ReportView.open("pec_settleacctcenter");
        view.getModel().setValue("filter_queryway", "org");
        // The period is set after the org because changing the org refills the period type.
        view.getModel().setValue("filter_org", Arrays.asList(orgIds));
        view.getModel().setValue("filter_period", 202L);
        view.getModel().setValue("filter_bizapp", ",cfm,lc,cim,bdim,cdm,");
        view.getModel().setValue("filter_status", statuses);
        return view;
    }

    private static ReportList list(ReportView view) {
        return view.getControl("reportlistap");
    }

    private static Map<String, DynamicObject> rows(ReportView view) {
        // Key is "org,app", e.g. "100,lc"; toMap fails on a duplicate.
        return list(view).getRows().stream().collect(Collectors.toMap(
                r -> r.getDynamicObject("org").getLong("id") + "," + r.getString("bizapp"), r -> r));
    }

    /**
     * 选中各行（组织,应用）后执行操作
     */
    private static OperateOption operate(ReportView view, String operateKey, String... keys) {
        List<String> rowKeys = list(view).getRows().stream()
                .map(r -> r.getDynamicObject("org").getLong("id") + "," + r.getString("bizapp")).collect(Collectors.toList());
        // Keys are matched against the current rows; with no keys nothing is selected.
        list(view).selectRows(Arrays.stream(keys).mapToInt(rowKeys::indexOf).toArray());
        // orgAppPair stays null when the operation is refused.
        return view.invokeOperation(operateKey).getOption();
    }

    @Test
    void filterPanelFillsPeriodTypeAndClearsPeriod() {
        ReportView view = ReportView.open("pec_settleacctcenter");
        BasedataEdit periodEdit = view.getControl("filter_period");
        assertNull(periodEdit.select());
        assertEquals(Arrays.asList("请先选择期间类型。"), view.getTips());
        view.getModel().setValue("filter_org", Arrays.asList(100L));
        // Org 100's enable record is of type 10.
        assertEquals(10L, ((DynamicObject) view.getModel().getValue("filter_periodtype")).getLong("id"));
        // Ordered by begin date, with adjust period 206 and without 301.
        assertEquals(Arrays.asList(201L, 202L, 206L, 203L, 204L),
                periodEdit.select().stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        view.getModel().setValue("filter_period", 202L);
        view.getModel().setValue("filter_periodtype", 11L);
        assertNull(view.getModel().getValue("filter_period"));
        view.getModel().setValue("filter_org", null);
        assertNull(view.getModel().getValue("filter_periodtype"));
    }

    @Test
    void verifyQueryNeedsOrgOrOrgViewAndRequiredFields() {
        ReportView view = open(",1,2,3,4,");
        view.getModel().setValue("filter_org", null);
        view.clickQuery();
        view.getModel().setValue("filter_queryway", "orgview");
        view.clickQuery();
        view.getModel().setValue("filter_orgview", 90L);
        // This clears the 202 set by open, so the third query is refused on the required period.
        view.getModel().setValue("filter_periodtype", 10L);
        view.clickQuery();
        assertEquals(Arrays.asList("资金组织不能为空", "资金组织视图不能为空", "请填写必录项：filter_period"), view.getTips());
        view.getModel().setValue("filter_period", 202L);
        view.clickQuery();
        // cfm stands at 203, past 202, so it reads as settled.
        assertEquals("p202结账成功", rows(view).get("100,cfm").getString("dealres"));
        // Five rows, one per selected app of org 100, cim included.
        assertEquals(5, list(view).getRows().size());
    }

    @Test
    void queryDecidesEachStatusFromPeriodsAndNewestCloseLog() {
        ReportView view = open(",1,2,3,4,", 100L, 103L);
        view.clickQuery();
        Map<String, DynamicObject> rows = rows(view);
        Map<String, String> statuses = rows.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, r -> r.getValue().getString("status")));
        // Org 100: cfm past 202 and bdim before its start read 1, lc at 202 with a failed newest
        // log reads 2, cdm at 202 with a revert as its newest log reads 3, and cim with no setting
        // reads 4. Org 103: cfm at 202 with no log reads 3, lc at 204 reads 1, and the rest read
        // 4.
        assertEquals(Map.of("100,cfm", "1", "100,lc", "2", "100,cim", "4", "100,bdim", "1", "100,cdm", "3",
                "103,cfm", "3", "103,lc", "1", "103,cim", "4", "103,bdim", "4", "103,cdm", "4"), statuses);
        DynamicObject failed = rows.get("100,lc");
        // Failure details come from the newest log, 71.
        assertEquals(Arrays.asList("p202结账失败", "bank journal not posted", "查看详情"),
                Arrays.asList(failed.getString("dealres"), failed.getString("faildetails"), failed.getString("detailslink")));
        assertEquals(202L, failed.getDynamicObject("period").getLong("id"));
        assertEquals(Arrays.asList("", "", null), Arrays.asList(rows.get("100,cdm").getString("dealres"),
                rows.get("100,cdm").getString("faildetails"), rows.get("100,cdm").getString("detailslink")));
        view.getModel().setValue("filter_status", ",2,");
        view.clickQuery();
        // Only the row with status 2 is kept.
        assertEquals(List.of("100,lc"), List.copyOf(rows(view).keySet()));
    }

    @Test
    void queryFailsWithoutEnableRecordOrCurrentPeriod() {
        ReportView view = open(",1,2,3,4,", 101L);
        // Org 101 has no enable record, so the type is set by hand.
        view.getModel().setValue("filter_periodtype", 10L);
        view.getModel().setValue("filter_period", 202L);
        view.clickQuery();
        view.getModel().setValue("filter_org", Arrays.asList(102L));
        view.getModel().setValue("filter_period", 202L);
        view.clickQuery();
        // Both refusals are errors, not tips.
        assertEquals(Arrays.asList("所选资金组织与期间类型在结账启用设置中未配置，请检查",
                "结账启用详情中存在启用期间不为空当前期间为空的应用，请检查。"), view.getErrors());
    }

    @Test
    void settleRefusesSettledOrNonCurrentRowsAndPassesTheOthers() {
        ReportView view = open(",1,2,3,4,", 100L, 103L);
        view.clickQuery();
        operate(view, "settleacct");
        // cfm stands at 203, not 202, so the whole pair is refused even though lc alone passes
        // below.
        assertNull(operate(view, "settleacct", "100,lc", "100,cfm").getVariableValue("orgAppPair"));
        // cim has no setting and gets the previous-period tip.
        assertNull(operate(view, "settleacct", "100,cim").getVariableValue("orgAppPair"));
        assertEquals(Arrays.asList("请选择要执行的数据", "请选择当前期间需要结账的数据", "请选择当前期间的上一期间为已结账的数据"),
                view.getTips());
        DynamicObjectCollection before = list(view).getRows();
        OperateOption option = operate(view, "settleacct", "100,lc", "103,cfm");
        // Both selected apps stand at 202; the period id is passed as a string.
        assertEquals("[\"100,lc\",\"103,cfm\"]", option.getVariableValue("orgAppPair"));
        assertEquals("202", option.getVariableValue("currentPeriod"));
        // A passing settle refreshes the list.
        assertNotSame(before, list(view).getRows());
    }

    @Test
    void revertNeedsSettledLatestRowsFromTheStartPeriodOn() {
        ReportView view = open(",1,2,3,4,", 100L, 103L);
        view.clickQuery();
        operate(view, "revertsettleacct");
        // 100,lc failed instead of settling; 103,lc stands at 204; 100,bdim is queried before its
        // start 203.
        for (String row : new String[]{"100,lc", "103,lc", "100,bdim"}) {
            assertNull(operate(view, "revertsettleacct", row).getVariableValue("orgAppPair"));
        }
        assertEquals(Arrays.asList("请选择要执行的数据", "请选择当前期间为已结账的数据", "只能反结账最新的一条数据",
                "请选择报表查询期间大于或等于启用期间的数据"), view.getTips());
        DynamicObjectCollection before = list(view).getRows();
        // cfm stands at 203, the period after 202 once adjust period 206 is skipped.
        OperateOption option = operate(view, "revertsettleacct", "100,cfm");
        assertEquals("[\"100,cfm\"]", option.getVariableValue("orgAppPair"));
        assertEquals("202", option.getVariableValue("currentPeriod"));
        assertNotSame(before, list(view).getRows());
    }

    @Test
    void failDetailsLinkOpensTheNewestCheckLog() {
        ReportView view = open(",2,", 100L);
        view.clickQuery();
        // Row 0 is 100,lc, the only row with status 2.
        list(view).clickLink(0, "detailslink");
        ListShowParameter shown = (ListShowParameter) view.getShownForms().get(0);
        assertEquals(Arrays.asList("bos_list", "fcm_checklog", ShowType.MainNewTabPage),
                Arrays.asList(shown.getFormId(), shown.getBillFormId(), shown.getOpenStyle().getShowType()));
        // Only 81 matches: it is the newer of the two logs keyed 100_lc_202, and 82, though later,
        // is keyed for cdm.
        assertEquals(List.of(81L), QueryServiceHelper.queryPrimaryKeys("fcm_checklog",
                shown.getListFilterParameter().getQFilters().toArray(new QFilter[0]), null, -1));
    }
}
