package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in of the host platform's query filter: a dotted property path compared by "=", "in",
 * "&gt;=" or "&gt;" with a value, and the filters joined to it by and.
 */
public class QFilter {

    private final String property;

    private final String cp;

    private final Object value;

    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /**
     * 本过滤及其并列过滤涉及的属性路径
     */
    public List<String> getProperties() {
        List<String> properties = new ArrayList<>();
        properties.add(property);
        ands.forEach(r -> properties.addAll(r.getProperties()));
        return properties;
    }

    /**
     * @param row 按属性路径取一行的值
     * @return 该行是否满足本过滤及其并列过滤
     */
    public boolean test(Function<String, Object> row) {
        Object actual = row.apply(property);
        boolean pass;
        if ("in".equals(cp)) {
            Collection<?> range = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
            pass = range.stream().anyMatch(r -> compare(actual, r) == 0);
        } else {
            int result = compare(actual, value);
            // Any compare sign other than "in", ">=" or ">" is tested here as equality, so a
            // filter built with "<", "!=" or "like" passes only on a match, whereas the platform's
            // QFilter applies each of those as its own comparison.
            pass = ">=".equals(cp) ? result >= 0 : ">".equals(cp) ? result > 0 : result == 0;
        }
        return pass && ands.stream().allMatch(r -> r.test(row));
    }

    /**
     * 比较两个值：引用按其主键，数值按大小；有一方为空时返回负数，不满足任何比较
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        a = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
        b = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
        if (a == null || b == null) {
            return Integer.MIN_VALUE;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        return Integer.signum(((Comparable) a).compareTo(b));
    }
}
