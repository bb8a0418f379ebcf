// Stand-in for the host platform (kd.bos): a business basedata field editor.
package kd.bos.form.field;

public class BizBasedataEdit extends BasedataEdit {
}
