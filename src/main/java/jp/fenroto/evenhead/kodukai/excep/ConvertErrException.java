package jp.fenroto.evenhead.kodukai.excep;

import jp.fenroto.evenhead.common.FileContract;

/**
 * Reports, in Japanese, that updating the file named by the contract's display path failed.
 */
public class ConvertErrException extends ControlException {
    public ConvertErrException(FileContract contract) {
        super(contract.getDisplayPath() + "の更新に失敗しました。");
    }
}
