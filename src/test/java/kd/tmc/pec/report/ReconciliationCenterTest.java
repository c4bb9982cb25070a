/*
 * Runs the reconciliation center report end to end on fixture data that saveData stores once. Each
 * test opens the form, fills the filters through open, then queries, selects rows or invokes an
 * operation, and checks rows, columns, tips, errors or the shown form. A fund org reaches an
 * accounting org only through a cas account book whose related orgs include it. Each app's status
 * column comes from the newest task. Tips accumulate across clicks, so several tests assert one
 * ordered list at the end.
 */
package kd.tmc.pec.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;

/**
 * 对账中心报表的各项操作及其规则
 */
class ReconciliationCenterTest {

    /**
     * Saved as bizapps with ids 1 to 7 in this order, so cfm is 2 and lc is 3; the appIds
     * ["2","3"] asserted in the batch test depend on this order.
     */
    private static final String[] APPS = {"cas", "cfm", "lc", "cim", "bdim", "cdm", "ifm"};

    private static final DynamicObject[] ORGS = new DynamicObject[5];

    @BeforeAll
    static void saveData() {
        DynamicObject[] apps = new DynamicObject[APPS.length];
        for (int i = 0; i < APPS.length; i++) {
            apps[i] = new DynamicObject("bos_devportal_bizapp", "id", 1L + i, "number", APPS[i]);
        }
        SaveServiceHelper.save(apps);
        // 100 基准；101 关联到核算组织110的账簿；102 无账簿；103 关联两个账簿；104 非核算组织
        for (int i = 0; i < ORGS.length; i++) {
            // Only index 4, org 104, is not an accounting org; all five are fund orgs.
            ORGS[i] = org(100L + i, i < 4, true);
        }
        SaveServiceHelper.save(ORGS);
        // Accounting orgs 110 to 112 are not fund orgs, so the org selector never offers them;
        // they only own account books.
        SaveServiceHelper.save(org(110L, true, false), org(111L, true, false), org(112L, true, false));
        // View 90 holds fund orgs 100 and 101 only.
        DynamicObject view = new DynamicObject("bos_org_view", "id", 90L, "name", "view");
        SaveServiceHelper.save(view, new DynamicObject("bos_org_structure", "id", 91L, "view", view, "org", ORGS[0]),
                new DynamicObject("bos_org_structure", "id", 92L, "view", view, "org", ORGS[1]));
        DynamicObject monthly = new DynamicObject("bd_periodtype", "id", 10L, "name", "monthly");
        DynamicObject other = new DynamicObject("bd_periodtype", "id", 11L, "name", "other");
        // Saved before the books and tasks, because book() and task() load these records back
        // through find. Adjust period 205 and period 301, which has another type, should never be
        // offered.
        SaveServiceHelper.save(monthly, other, new DynamicObject("bd_accountbookstype", "id", 30L, "name", "main"),
                period(201L, monthly, 1, false), period(202L, monthly, 2, false), period(203L, monthly, 3, false),
                period(204L, monthly, 4, false), period(205L, monthly, 4, true), period(301L, other, 1, false));
        // Book 40 maps org 100 to itself from period 202. Book 41 maps fund org 101 to accounting
        // org 110. Books 42 and 43 both relate 103, giving it two accounting orgs. Book 44 relates
        // 102 only under cfm, so 102 is left without an accounting org.
        SaveServiceHelper.save(book(40L, 100L, 202L, apps[0], ORGS[0]), book(41L, 110L, 201L, apps[0], ORGS[1]),
                book(42L, 111L, 201L, apps[0], ORGS[3]), book(43L, 112L, 201L, apps[0], ORGS[3]),
                book(44L, 111L, 201L, apps[1], ORGS[2]));
        // cfm 最新一条为1，lc 为其他结果，cim 无任务
        SaveServiceHelper.save(task(50L, 100L, apps[1], "2", 1), task(51L, 100L, apps[1], "1", 2),
                task(52L, 100L, apps[2], "7", 1), task(53L, 110L, apps[1], "2", 1));
    }

    private static DynamicObject org(long id, boolean accounting, boolean bankroll) {
        return new DynamicObject("bos_org", "id", id, "number", "o" + id, "name", "org" + id,
                "fisaccounting", accounting, "fisbankroll", bankroll);
    }

    private static DynamicObject period(long id, DynamicObject type, int month, boolean adjust) {
        return new DynamicObject("bd_period", "id", id, "number", "p" + id, "name", "p" + id, "periodtype", type,
                "isadjustperiod", adjust, "begindate", date(month));
    }

    /**
     * Midnight on the first of the month in the default zone, so a rebuilt date(2) equals the
     * stored createtime.
     */
    private static Date date(int month) {
        return Date.from(LocalDate.of(2026, month, 1).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * One entry for the given app whose related-org subentry holds the fund org; all books use
     * type 30 and period type 10.
     */
    private static DynamicObject book(long id, long org, long startPeriod, DynamicObject app, DynamicObject fundOrg) {
        DynamicObjectCollection relateOrgs = new DynamicObjectCollection();
        relateOrgs.add(new DynamicObject("o_relateorg", "fbasedataid", fundOrg));
        DynamicObjectCollection entries = new DynamicObjectCollection();
        entries.add(new DynamicObject("o_entry", "o_app", app, "o_relateorg", relateOrgs));
        return new DynamicObject("gl_accountbook", "id", id, "org", find("bos_org", org), "bookstype", find("bd_accountbookstype", 30L),
                "periodtype", find("bd_periodtype", 10L), "startperiod", find("bd_period", startPeriod), "o_entry", entries);
    }

    private static DynamicObject task(long id, long org, DynamicObject app, String result, int month) {
        return new DynamicObject("frm_task", "id", id, "org", find("bos_org", org), "bizapp", app,
                "booktype", find("bd_accountbookstype", 30L), "period", find("bd_period", 202L),
                "reconresult", result, "createtime", date(month));
    }

    /**
     * get(0) expects the record to be saved already.
     */
    private static DynamicObject find(String entity, long id) {
        return QueryServiceHelper.load(entity, new QFilter("id", "=", id).toArray()).get(0);
    }

    /**
     * 按资金组织打开并填好过滤条件
     */
    private static ReportView open(String apps, String statuses, Object... orgIds) {
        // apps and statuses are comma-wrapped lists such as ",cfm,lc," and ",1,2,"; null leaves
        // the field empty. Book type 30 and period 202 are fixed to match every fixture task.
        ReportView view = ReportView.open("pec_reconciliationcenter");
        view.getModel().setValue("filter_queryway", "org");
        view.getModel().setValue("filter_org", Arrays.asList(orgIds));
        view.getModel().setValue("filter_accbooktype", 30L);
        view.getModel().setValue("filter_recperiod", 202L);
        view.getModel().setValue("filter_recbizapp", apps);
        view.getModel().setValue("filter_recstatus", statuses);
        return view;
    }

    private static ReportList list(ReportView view) {
        return view.getControl("reportlistap");
    }

    private static List<Object> ids(List<DynamicObject> objects) {
        return objects.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    private static Map<Long, DynamicObject> rowsByOrg(ReportView view) {
        // Keys rows by accounting org id; Collectors.toMap throws on a duplicate key, so two rows
        // for one accounting org fail the test.
        return list(view).getRows().stream().collect(Collectors.toMap(r -> r.getDynamicObject("accountingorg").getLong("id"), r -> r));
    }

    @Test
    void orgSelectorOffersAuthorizedFundOrgsThatAreAccountingOrgs() {
        ReportView view = ReportView.open("pec_reconciliationcenter");
        // 104 is left out as a non-accounting org and 110 to 112 as non-fund orgs; ids keeps the
        // select() order, so order is checked too.
        assertEquals(Arrays.asList(100L, 101L, 102L, 103L), ids(((BasedataEdit) view.getControl("filter_org")).select()));
    }

    @Test
    void periodSelectorOffersNonAdjustPeriodsFromTheEarliestStartPeriod() {
        ReportView view = open(",cfm,", ",1,", 100L);
        // Book 40 starts at 202, so 201 is left out.
        assertEquals(Arrays.asList(202L, 203L, 204L), ids(((BasedataEdit) view.getControl("filter_recperiod")).select()));
        // 资金组织关联到另一核算组织的 cas 账簿时，读该核算组织的账簿
        view.getModel().setValue("filter_org", Arrays.asList(101L));
        // Book 41, which starts at 201, now decides.
        assertEquals(Arrays.asList(201L, 202L, 203L, 204L), ids(((BasedataEdit) view.getControl("filter_recperiod")).select()));
    }

    @Test
    void periodSelectorIsCancelledWithATipWhileOrgOrBookTypeIsEmpty() {
        ReportView view = ReportView.open("pec_reconciliationcenter");
        view.getModel().setValue("filter_queryway", "org");
        view.getModel().setValue("filter_accbooktype", 30L);
        // Org way with no org chosen.
        assertNull(((BasedataEdit) view.getControl("filter_recperiod")).select());
        view.getModel().setValue("filter_queryway", "orgview");
        // View way with no view chosen.
        assertNull(((BasedataEdit) view.getControl("filter_recperiod")).select());
        view.getModel().setValue("filter_orgview", 90L);
        view.getModel().setValue("filter_accbooktype", null);
        // View chosen but book type cleared; the three refusals give one tip each.
        assertNull(((BasedataEdit) view.getControl("filter_recperiod")).select());
        assertEquals(3, view.getTips().size());
    }

    @Test
    void queryGivesNewestTaskStatusOfEachSelectedApp() {
        ReportView view = open(",cfm,lc,cim,", ",1,2,3,4,", 100L, 101L);
        view.clickQuery();
        Map<Long, DynamicObject> rows = rowsByOrg(view);
        DynamicObject row = rows.get(100L);
        assertEquals(100L, row.getDynamicObject("bankrollorg").getLong("id"));
        assertEquals(30L, row.getDynamicObject("accbooktype").getLong("id"));
        assertEquals(202L, row.getDynamicObject("recperiod").getLong("id"));
        // cfm reads 1 from its newest task 51. lc's only task has result "7" and reads 4. cim has
        // no task and reads 3. ifm is not selected and reads 0.
        assertEquals(Arrays.asList(1L, 4L, 3L, 0L), Arrays.asList(row.getLong("cfmrecstatus"),
                row.getLong("lcrecstatus"), row.getLong("cimrecstatus"), row.getLong("ifmrecstatus")));
        assertEquals(date(2), row.get("cfmrectime"));
        // Fund org 101 yields a row for accounting org 110, whose task 53 gives cfm 2.
        assertEquals(101L, rows.get(110L).getDynamicObject("bankrollorg").getLong("id"));
        assertEquals(2L, rows.get(110L).getLong("cfmrecstatus"));
    }

    @Test
    void queryKeepsOnlyTheSelectedStatuses() {
        ReportView view = open(",cfm,lc,cim,", ",1,3,", 100L, 101L);
        view.clickQuery();
        Map<Long, DynamicObject> rows = rowsByOrg(view);
        // With statuses 1 and 3, org 100's lc (4) and org 110's cfm (2) read 0 like an unselected
        // app, while matching statuses stay.
        assertEquals(Arrays.asList(1L, 0L, 3L), Arrays.asList(rows.get(100L).getLong("cfmrecstatus"),
                rows.get(100L).getLong("lcrecstatus"), rows.get(100L).getLong("cimrecstatus")));
        assertEquals(Arrays.asList(0L, 3L, 3L), Arrays.asList(rows.get(110L).getLong("cfmrecstatus"),
                rows.get(110L).getLong("lcrecstatus"), rows.get(110L).getLong("cimrecstatus")));
        view.getModel().setValue("filter_recstatus", ",2,");
        view.getModel().setValue("filter_org", Arrays.asList(100L));
        view.clickQuery();
        // Org 100's statuses are 1, 4 and 3, so with only 2 selected its whole row is dropped.
        assertTrue(list(view).getRows().isEmpty());
    }

    @Test
    void columnsKeepSelectedAppsWithTimeOnlyWhenDisplayed() {
        ReportView view = open(",cfm,lc,", ",1,2,3,4,", 100L);
        view.clickQuery();
        List<AbstractReportColumn> columns = list(view).getColumns();
        // Fixed columns first, then one group per selected app in filter order, keyed groupap plus
        // the app number.
        assertEquals(Arrays.asList("accountingorg", "bankrollorg", "accbooktype", "recperiod", "groupapcfm", "groupaplc"),
                columns.stream().map(AbstractReportColumn::getFieldKey).collect(Collectors.toList()));
        assertEquals(1, ((ReportColumnGroup) columns.get(4)).getChildren().size());
        view.getModel().setValue("filter_displaytime", true);
        view.clickQuery();
        // With display time on, each group gains the time column as its second child.
        assertEquals("lcrectime", ((ReportColumnGroup) list(view).getColumns().get(5)).getChildren().get(1).getFieldKey());
    }

    @Test
    void verifyQueryRefusesEachIncompleteOrUnmatchedFilter() {
        ReportView view = open(",cfm,", null, 100L);
        // Refused first on the empty status field.
        view.clickQuery();
        view.getModel().setValue("filter_recstatus", ",1,2,");
        view.getModel().setValue("filter_org", null);
        view.clickQuery();
        view.getModel().setValue("filter_queryway", "orgview");
        view.clickQuery();
        view.getModel().setValue("filter_queryway", "org");
        // 104 is not accounting, 102 has no cas book and 103 has two; each refusal names the org.
        for (long org : new long[]{104L, 102L, 103L}) {
            view.getModel().setValue("filter_org", Arrays.asList(org));
            view.clickQuery();
        }
        assertEquals(Arrays.asList("请填写必录项：filter_recstatus", "资金组织不能为空", "资金组织视图不能为空",
                "视图中存在非核算组织的资金组织【org104】，无法使用", "资金组织：org102 没有对应的核算组织，无法对账",
                "资金组织：org103 对应多个核算组织，无法对账"), view.getTips());
        assertTrue(list(view).getRows().isEmpty());
        view.getModel().setValue("filter_queryway", "orgview");
        view.getModel().setValue("filter_orgview", 90L);
        view.clickQuery();
        // Fund orgs 100 and 101 of view 90 resolve to accounting orgs 100 and 110.
        assertEquals(Arrays.asList(100L, 110L), rowsByOrg(view).keySet().stream().sorted().collect(Collectors.toList()));
    }

    @Test
    void batchReconcileOpensTheResultOfTheSelectedRowsAndRefreshesOnClose() {
        ReportView view = open(",cfm,lc,", ",1,2,3,4,", 100L, 101L);
        view.getModel().setValue("filter_recperiod", null);
        // Batch reconcile checks required filters itself, before any query.
        view.invokeOperation("batchrec");
        assertEquals(Arrays.asList("请填写必录项：filter_recperiod"), view.getTips());
        view.getModel().setValue("filter_recperiod", 202L);
        view.clickQuery();
        view.invokeOperation("batchrec");
        // With no row selected the refusal comes as an error, not a tip.
        assertEquals(Arrays.asList("请选择要执行的数据。"), view.getErrors());
        ReportList list = list(view);
        list.selectRows(1);
        // Row order is not asserted, so the expected org is read from the selected row.
        long org = list.getRowData(1).getDynamicObject("accountingorg").getLong("id");
        view.invokeOperation("batchrec");
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("frm_reconciliation_rst_new", shown.getFormId());
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
        assertEquals("tabap", shown.getOpenStyle().getTargetKey());
        // The app ids are cfm's and lc's bizapp ids as strings.
        assertEquals("{\"orgIds\":[" + org + "],\"appIds\":[\"2\",\"3\"],\"bookTypeId\":30,\"periodId\":202}",
                shown.getCustomParam("model"));
        DynamicObjectCollection before = list.getRows();
        // Closing the result form reruns the query, giving a new, non-empty row collection.
        view.closeForm(shown);
        assertNotSame(before, list.getRows());
        assertFalse(list.getRows().isEmpty());
    }
}
