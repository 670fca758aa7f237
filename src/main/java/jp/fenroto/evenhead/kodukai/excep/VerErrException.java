package jp.fenroto.evenhead.kodukai.excep;

import java.util.Locale;

import jp.fenroto.evenhead.common.FileContract;

/**
 * Reports that this program cannot read the file, and names the program version to use instead,
 * formatted from an integer version code.
 */
public class VerErrException extends ControlException {
    public VerErrException(FileContract contract, int version) {
        super(buildMessage(contract, version));
    }

    private static String buildMessage(FileContract contract, int version) {
        String buf = contract.getDisplayPath() + "はこのプログラムでは読めません。\n" +
                "プログラムバージョン";
        // Splits the code into a major part and a two-digit minor part; e.g. 132 gives 1 and 32,
        // shown as 1.32, and 110 shows as 1.10.
        int major = version / 100;
        int minor = version % 100;
        buf += String.format(Locale.JAPAN, "%d.%02d", major, minor);
        buf += "以降を御使用ください。";
        return buf;
    }
}
