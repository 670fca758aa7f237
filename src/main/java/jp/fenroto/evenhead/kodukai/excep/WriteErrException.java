package jp.fenroto.evenhead.kodukai.excep;

import jp.fenroto.evenhead.common.FileContract;

/**
 * Reports a failed write of the definition file, or with the year constructor of one year's data,
 * in Japanese with the contract's display path.
 */
public class WriteErrException extends ControlException {
    public WriteErrException(FileContract contract) {
        super(contract.getDisplayPath() + "の定義ファイルの書き込みに失敗しました。");
    }

    public WriteErrException(FileContract contract, int year) {
        super(contract.getDisplayPath() + "の" + year + "年度のデータの書き込みに失敗しました。");
    }
}
