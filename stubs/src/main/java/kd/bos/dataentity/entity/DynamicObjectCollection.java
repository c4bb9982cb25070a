package kd.bos.dataentity.entity;

import java.util.ArrayList;

/**
 * Stand-in of the host platform's collection of data objects: the rows of an entry, the elements
 * of a multi-basedata field or the result of a query.
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
}
