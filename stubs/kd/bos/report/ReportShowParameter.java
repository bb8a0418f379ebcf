// Stand-in for the host platform (kd.bos): show parameter of a report.
package kd.bos.report;

import kd.bos.form.FormShowParameter;

public class ReportShowParameter extends FormShowParameter {
}
