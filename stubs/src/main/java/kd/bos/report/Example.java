package kd.bos.report;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.BasedataEdit;
import kd.bos.servicehelper.SaveServiceHelper;
import kd.tmc.pec.helper.ClosePeriodHelper;

/**
 * Stand-in of the host's part for a first run: saves a little data, opens both reports, runs
 * their jobs as a user would and prints what each shows.
 */
public class Example {

    public static void main(String[] args) {
        DynamicObject[] apps = new DynamicObject[7];
        String[] numbers = {"cas", "cfm", "lc", "cim", "bdim", "cdm", "ifm"};
        for (int i = 0; i < apps.length; i++) {
            apps[i] = new DynamicObject("bos_devportal_bizapp", "id", 1L + i, "number", numbers[i]);
        }
        DynamicObject org = new DynamicObject("bos_org", "id", 100L, "number", "F01", "name", "Fund org",
                "fisaccounting", true, "fisbankroll", true);
        DynamicObject monthly = new DynamicObject("bd_periodtype", "id", 10L, "name", "Monthly");
        DynamicObject[] periods = new DynamicObject[4];
        for (int i = 0; i < periods.length; i++) {
            periods[i] = new DynamicObject("bd_period", "id", 201L + i, "number", "2026-0" + (i + 1),
                    "name", "2026-0" + (i + 1), "periodtype", monthly, "isadjustperiod", false,
                    "begindate", Date.from(LocalDate.of(2026, i + 1, 1).atStartOfDay(ZoneId.systemDefault()).toInstant()));
        }
        DynamicObject bookType = new DynamicObject("bd_accountbookstype", "id", 30L, "name", "Main book");
        DynamicObjectCollection relateOrgs = new DynamicObjectCollection();
        relateOrgs.add(new DynamicObject("o_relateorg", "fbasedataid", org));
        DynamicObjectCollection entries = new DynamicObjectCollection();
        entries.add(new DynamicObject("o_entry", "o_app", apps[0], "o_relateorg", relateOrgs));
        SaveServiceHelper.save(apps);
        SaveServiceHelper.save(periods);
        SaveServiceHelper.save(org, monthly, bookType,
                new DynamicObject("gl_accountbook", "id", 40L, "org", org, "bookstype", bookType, "periodtype", monthly,
                        "startperiod", periods[0], "curperiod", periods[2], "o_entry", entries),
                new DynamicObject("frm_task", "id", 50L, "org", org, "bizapp", apps[1], "booktype", bookType,
                        "period", periods[1], "reconresult", "1", "createtime", new Date()),
                new DynamicObject("frm_task", "id", 51L, "org", org, "bizapp", apps[2], "booktype", bookType,
                        "period", periods[1], "reconresult", "5", "createtime", new Date()),
                new DynamicObject("pec_settle_enable", "id", 60L, "org", org, "periodtype", monthly,
                        "cfmstartperiod", periods[0], "cfmcurrentperiod", periods[2],
                        "lcstartperiod", periods[1], "lccurrentperiod", periods[1]),
                new DynamicObject("pec_financialcloselog", "id", 70L, "org", org, "bizappid", apps[2],
                        "curperiod", periods[1], "createdate", new Date(), "logtype", "closeperiod",
                        "faildetails", "bank journal not posted", "detailslink", "link"),
                new DynamicObject("fcm_checklog", "id", 80L, "operationid",
                        ClosePeriodHelper.genCacheKey(100L, "lc", 202L), "createtime", new Date()));

        System.out.println("== pec_reconciliationcenter ==");
        ReportView rec = ReportView.open("pec_reconciliationcenter");
        System.out.println("org selector: " + ((BasedataEdit) rec.getControl("filter_org")).select());
        rec.getModel().setValue("filter_queryway", "org");
        rec.getModel().setValue("filter_org", Arrays.asList(100L));
        rec.getModel().setValue("filter_accbooktype", 30L);
        System.out.println("period selector: " + ((BasedataEdit) rec.getControl("filter_recperiod")).select());
        rec.getModel().setValue("filter_recperiod", 202L);
        rec.getModel().setValue("filter_recbizapp", ",cfm,lc,cim,");
        rec.getModel().setValue("filter_recstatus", ",1,2,3,4,");
        rec.clickQuery();
        print(rec);
        ((ReportList) rec.getControl("reportlistap")).selectRows(0);
        rec.invokeOperation("batchrec");

        System.out.println("== pec_settleacctcenter ==");
        ReportView settle = ReportView.open("pec_settleacctcenter");
        settle.getModel().setValue("filter_queryway", "org");
        settle.getModel().setValue("filter_org", Arrays.asList(100L));
        System.out.println("period type: " + settle.getModel().getValue("filter_periodtype"));
        settle.getModel().setValue("filter_period", 202L);
        settle.getModel().setValue("filter_bizapp", ",cfm,lc,cim,");
        settle.getModel().setValue("filter_status", ",1,2,3,4,");
        settle.clickQuery();
        print(settle);
        ReportList list = settle.getControl("reportlistap");
        list.clickLink(1, "detailslink");
        list.selectRows(0);
        System.out.println("revert variables: " + settle.invokeOperation("revertsettleacct").getOption().getVariableValue("orgAppPair"));
    }

    private static void print(ReportView view) {
        ReportList list = view.getControl("reportlistap");
        list.getColumns().forEach(r -> System.out.print(r.getFieldKey() + " "));
        System.out.println();
        list.getRows().forEach(System.out::println);
    }
}
