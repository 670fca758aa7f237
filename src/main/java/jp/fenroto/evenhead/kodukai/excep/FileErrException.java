package jp.fenroto.evenhead.kodukai.excep;

import jp.fenroto.evenhead.common.FileContract;

/**
 * Reports a corrupt file in Japanese, naming the contract's display path and, with the second
 * constructor, the year whose data is bad.
 */
public class FileErrException extends ControlException {
    public FileErrException(FileContract contract) {
        super(contract.getDisplayPath() + "の定義ファイルは異常です。");
    }

    public FileErrException(FileContract contract, int year) {
        super(contract.getDisplayPath() + "の" + year + "年度のデータは異常です。");
    }
}
