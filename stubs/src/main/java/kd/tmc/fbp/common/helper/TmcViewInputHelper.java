/*
 * Lists the fields whose model values are empty; if any are empty, one tip joins their names with
 * commas.
 */
package kd.tmc.fbp.common.helper;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.FormModel;
import kd.bos.report.ReportView;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Stand-in of the shared treasury library's check of required fields.
 */
public class TmcViewInputHelper {

    /**
     * @return 必录字段都有值时为 true，否则提示为空的字段并返回 false
     */
    public static boolean checkMustInput(ReportView view, FormModel model, boolean isEntry, String... fields) {
        List<String> empty = Arrays.stream(fields).filter(r -> EmptyUtil.isEmpty(model.getValue(r))).collect(Collectors.toList());
        if (!empty.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("请填写必录项：%s", "TmcViewInputHelper_0", "tmc-fbp-common", String.join(",", empty)));
        }
        return empty.isEmpty();
    }
}
