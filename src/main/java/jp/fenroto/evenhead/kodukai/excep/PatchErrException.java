/*
 * Reports in Japanese that repairing one year's data in the file at the contract's display path
 * failed.
 */
package jp.fenroto.evenhead.kodukai.excep;

import jp.fenroto.evenhead.common.FileContract;

public class PatchErrException extends ControlException {
    public PatchErrException(FileContract contract, int year) {
        super(contract.getDisplayPath() + "の" + year + "年度のデータ修復に失敗しました。");
    }
}
