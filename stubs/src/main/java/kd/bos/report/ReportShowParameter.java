package kd.bos.report;

import kd.bos.form.FormShowParameter;

/**
 * Stand-in of the host platform's parameter of an opened report.
 */
public class ReportShowParameter extends FormShowParameter {
}
