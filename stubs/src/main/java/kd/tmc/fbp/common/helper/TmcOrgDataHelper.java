package kd.tmc.fbp.common.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in of the shared treasury library's org helper. The permission service is not rebuilt:
 * every fund org counts as authorized.
 */
public class TmcOrgDataHelper {

    public static List<Long> getAuthorizedBankOrgId(Long userId, String appId, String entityNum, String permItem) {
        return QueryServiceHelper.query("bos_org", "id", new QFilter("fisbankroll", "=", true).toArray())
                .stream().map(r -> r.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 组织视图下的组织
     */
    public static List<Long> getOrgIds(long viewId) {
        return QueryServiceHelper.query("bos_org_structure", "org", new QFilter("view", "=", viewId).toArray())
                .stream().map(r -> r.getLong("org")).collect(Collectors.toList());
    }
}
