// Stand-in for the host platform (kd.bos): a form operation with its option.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class FormOperate extends AbstractOperate {
    private final OperateOption option;

    public FormOperate(String operateKey, String operateType, OperateOption option) {
        super(operateKey, operateType);
        this.option = option == null ? OperateOption.create() : option;
    }

    public OperateOption getOption() { return option; }
}
