package jp.fenroto.evenhead.kodukai.data;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Locale;

import jp.fenroto.evenhead.common.FileContract;
import jp.fenroto.evenhead.common.FileUtil;
import jp.fenroto.evenhead.common.StateOfProgress;
import jp.fenroto.evenhead.kodukai.excep.ConvertErrException;
import jp.fenroto.evenhead.kodukai.excep.FileErrException;
import jp.fenroto.evenhead.kodukai.excep.PatchErrException;
import jp.fenroto.evenhead.kodukai.excep.VerErrException;
import jp.fenroto.evenhead.kodukai.excep.WriteErrException;
import jp.fenroto.evenhead.kodukai.holder.Holder;

/**
 * Keeps no ledger state of its own: every list, total, path, start year and month and the
 * current-year marker lives in m_holder, so several DataMgr instances built on one Holder would
 * see the same data.
 */
public class DataMgr
{
    /**
     * Shared store that every public method reads or writes; loadDefine and convertData set its
     * path and start month, which the fiscal-year arithmetic in getTaxYear, getStartTaxMonth and
     * getEndTaxMonth depends on.
     */
    private final Holder m_holder;
    /**
     * Progress tracker restarted by loadDefine, loadData and patchData with the number of items
     * about to be inserted, and then handed to the holder's insert methods so they can report
     * against that count.
     */
    private final StateOfProgress m_state;

    ///////////////////////////////////////////////////////////////////////////
    //!
    //! コンストラクタ
    //!
    //! @param[in] holder    アプリの情報保持部
    //!
    ///////////////////////////////////////////////////////////////////////////
    public DataMgr( Holder holder )
    {
        m_holder = holder;
        // Created once per DataMgr and reused for every load, so getStateOfProgress always returns
        // the same object even across several loads.
        m_state = new StateOfProgress( m_holder );
    }


    ///////////////////////////////////////////////////////////////////////////
    //!
    //! データのバージョン取得
    //!
    //! @param[in] path  ファイルを保持するフォルダの情報
    //! @retval DataVersion   データバージョン
    //!
    //! @exception ConvertErrException  ファイルの読み込みエラー
    //!
    ///////////////////////////////////////////////////////////////////////////
    public DataVersion  getDataVersion( FileContract path ) throws ConvertErrException
    {
        // Ver1.0の場合、定義ファイルは無い
        FileContract defFile = path.findFile( "kodukai.def" );
        // A folder with no kodukai.def is in the Ver1.0 layout; the code then tells the bank and
        // no-bank variants apart by scanning the kind column of kodukai.dat.
        if( defFile == null ){

            // データファイルが無い場合は、Ver1.0未保存(銀行なし) と判断する
            FileContract dataFile = path.findFile( "kodukai.dat" );
            // With neither file present there is nothing to convert, and the folder is reported as
            // a Ver1.0 folder without banks, which convertData handles by writing an empty year.
            if( dataFile == null ){
                return DataVersion.VER100_NOBANK;
            }

            // データファイルが存在する場合
            try{
                // ファイル読み込み
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(
                                dataFile.openInputStream(), "MS932"
                        )
                );

                // １行ずつの処理
                for( ArrayList<String> row = FileUtil.CsvRead( reader ); row != null; row = FileUtil.CsvRead( reader ) ){

                    // 入出金種別が2より大きければ銀行の情報が入っている
                    if( Integer.parseInt( row.get( 2 ) ) > 2 ){
                        // The reader is not in a try-with-resources block, so it is closed by hand
                        // on this early return as well as after the loop; the scan stops at the
                        // first row whose kind code names a bank or combined movement (3 to 6 in
                        // getKindFromIo).
                        reader.close();
                        return DataVersion.VER100_BANK;
                    }
                }

                reader.close();

            }catch( IOException e ){
                // Failures to open or read kodukai.dat are reported as a conversion error for the
                // whole folder rather than as a version.
                throw new ConvertErrException( path );
            }

            // 銀行のデータが無い場合は、Ver1.0(銀行なし) と判断する
            return DataVersion.VER100_NOBANK;
        }


        //
        // 定義ファイルが存在する場合、ヘッダを読み込む
        //
        ByteBuffer byteData;
        // The whole file is read in one go into a byte array sized by stream.available(), and the
        // single read call is expected to fill it; the same pattern appears in
        // loadDefineForConvert and loadDefine.
        try( InputStream stream = defFile.openInputStream() ){
            byteData = ByteBuffer.allocate( stream.available() );

            // Big-endian matches DataOutputStream, which writes shorts and ints high byte first,
            // so getShort on this buffer reads back what saveDefine and convertData wrote.
            byteData.order( ByteOrder.BIG_ENDIAN );   // ビックエンディアンにする

            int size = stream.read( byteData.array() ); // ファイルをそのまま読み込み
            // An empty file cannot hold either layout, so it is a conversion error rather than
            // being taken as Ver1.1.
            if( 0 == size ){
                throw new ConvertErrException( path );
            }

        }catch( IOException e ){
            throw new ConvertErrException( path );
        }

        // The Ver1.2 file starts with the three ASCII bytes "KOD"; the Ver1.1 file starts directly
        // with the income category count, as loadDefineForConvert reads it, so any other first
        // three bytes mean Ver1.1.
        try{
            // 頭の3文字は "KOD" であること
            if( !FileUtil.getFixString( byteData, 3 ).equals( "KOD" ) ){
                return DataVersion.VER110; // 頭が存在しない（問答無用でVer1.1以前と判断する）
            }
        }catch( BufferUnderflowException e ){
            // A definition file shorter than three bytes throws BufferUnderflowException inside
            // getFixString and is also treated as Ver1.1.
            return DataVersion.VER110; // 頭を読み込めない（問答無用でVer1.1以前と判断する）
        }

        // ヘッダが存在する場合はVer1.2
        return DataVersion.VER120;
    }


    ///////////////////////////////////////////////////////////////////////////
    //!
    //! Ver1.0形式のデータをVer1.2形式に変換
    //!
    //! @param[in] path      ファイルを保持するフォルダの情報
    //! @param[in] startMonth 年度の開始月（1~12）
    //! @param[in] includePrev 年度の開始が前年か
    //! @param[in] bankName 定義ファイルが存在しない場合に設定する銀行名（Null設定時：銀行なし）
    //!
    //! @exception ConvertErrException  ファイルの変換エラー
    //!
    ///////////////////////////////////////////////////////////////////////////
    public void convertData( FileContract path, int startMonth, boolean includePrev, String bankName ) throws ConvertErrException
    {
        // Converts a folder in the Ver1.0 or Ver1.1 layout to Ver1.2. It reads the old category
        // and bank names, splits the rows of kodukai.dat into at most two fiscal years, writes one
        // '<year>.kod' file per year and a new kodukai.def, and then replaces the old files.
        // startMonth is a 1-based month. includePrev means the fiscal year starts in the previous
        // calendar year, so it is labelled by the year it ends in.

        //------------------------------------
        // Ver1.0の定義ファイルを読み込む
        //------------------------------------
        // 部数
        ArrayList<String> inCategoryNameList = new ArrayList<>();
        // The three name lists are filled by loadDefineForConvert and written unchanged into the
        // new kodukai.def; they hold only the named entries, without the category 0 slot.
        ArrayList<String> outCategoryNameList = new ArrayList<>();
        ArrayList<String> bankNameList = new ArrayList<>();

        // 定義ファイルの読み込み
        loadDefineForConvert( path, bankName, inCategoryNameList, outCategoryNameList, bankNameList );

        // 部数設定 (category 0, 雑益/雑費, comes before the named ones, as in loadData)
        int numberOfInDepart = inCategoryNameList.size() + 1;
        int numberOfOutDepart = outCategoryNameList.size() + 1;
        // Banks have no 0 slot: loadBank turns the stored 0-based index into an id from 1, so a
        // row passes when its id is at most the list size, e.g. with one bank only stored index 0
        // is accepted.
        int numberOfBank = bankNameList.size();

        // 対象年の確定
        Calendar curDate = Calendar.getInstance();
        // startYear starts as the fiscal-year label of today, worked out the same way as in getTaxYear.
        // After the rows are read, it is moved back to the label of the first row's fiscal year.
        int startYear = curDate.get( GregorianCalendar.YEAR );
        // The holder is only given startMonth and includePrev at the end of this method, so the
        // fiscal-year label of today is worked out here from the parameters instead of through
        // getTaxYear.
        if( includePrev ){
            if( ( curDate.get( GregorianCalendar.MONTH ) + 1 ) >= startMonth ){
                ++startYear;
            }
        }else{
            if( ( curDate.get( GregorianCalendar.MONTH ) + 1 ) < startMonth ){
                --startYear;
            }
        }

        // Today's month and day are used in the first pass to decide whether a row lies after
        // today within the 12-month cycle that starts at the first row's month.
        int month  = curDate.get( GregorianCalendar.MONTH ) + 1;
        int day    = curDate.get( GregorianCalendar.DAY_OF_MONTH );


        //------------------------------------
        // Ver1.2のデータを構築
        //------------------------------------
        ArrayList<KodukaiData> preList = new ArrayList<>();  // 最初の年度の Kodukaiデータ
        ArrayList<KodukaiData> postList = new ArrayList<>(); // 次の年度の Kodukaiデータ
        // Index 0 of totalList belongs to the fiscal year of the first row (preList) and index 1,
        // when present, to the following year (postList).
        ArrayList<Total> totalList = new ArrayList<>();  // 年合計のリスト ※高々2年度分

        // One inner list per bank in bankNameList order, so bank id n is found at index n - 1,
        // each inner list holding one Total per fiscal year.
        ArrayList<ArrayList<Total>> bankTotalList = new ArrayList<>();  // 銀行の年合計のリスト

        // データの年数
        int dataYearNum;

        // データファイルの有無
        FileContract dataFile = path.findFile( "kodukai.dat" );
        // Without kodukai.dat the else branch still writes one empty year of totals so that
        // loadDefine can read a year count of 1.
        if( dataFile != null ){

            //------------------------------------
            // Ver1.0のデータを読み込む
            //------------------------------------
            ArrayList<ArrayList<String>> dataList = new ArrayList<>();

            // 最初のデータの月を基準とした相対位置
            int firstMon = 0;   // 最初のデータの月
            // Month positions are counted from the first row's month modulo 12, so rows are taken
            // to cover at most twelve months starting at that month; a position of 0 is the first
            // row's month.
            int startMon = 0;   // 開始月の相対位置
            int curMon = 0;     // 現在月の相対位置
            int beMon = 0;      // 各データの月の相対位置
            // Set when any row's position comes after today's position, or shares today's month
            // with a later day; the branches after the loop use it to move startYear back.
            boolean isFuture = false; // 現在日より後の日付のデータが存在するか

            // ファイル読み込み
            try( BufferedReader reader = new BufferedReader(
                        new InputStreamReader(
                                dataFile.openInputStream(), "MS932"
                        )
                ) ){

                // Starts at one year and becomes two once a row lands on or after the fiscal start
                // month while the first row did not start there.
                dataYearNum = 1;

                // １行ずつの処理
                for( ArrayList<String> row = FileUtil.CsvRead( reader ); row != null; row = FileUtil.CsvRead( reader ) ){

                    // 列数確認
                    if( row.size() != 6 ){
                        // Six columns are required, in the same order saveData writes them; a
                        // short or long row fails the whole conversion instead of being skipped.
                        throw new ConvertErrException( path );
                    }


                    // 月をチェック
                    String dateStr = row.get( 0 );
                    // The date is "MM/DD": characters 0-1 give the month and 3-4 the day, and the
                    // year is worked out later from the fiscal year.
                    int dataMonth = Integer.parseInt( dateStr.substring( 0, 2 ) );
                    if( dataMonth < 1 || dataMonth > 12 ){
                        throw new ConvertErrException( path ); // エラー
                    }

                    // 日
                    int dataDay = Integer.parseInt( dateStr.substring( 3, 5 ) );

                    // 最初のデータの月を基準にする
                    if( firstMon == 0 ){
                        // The first row fixes the reference month. Example: first row in January,
                        // startMonth 4, today in June gives startMon (4 - 1 + 12) % 12 = 3 and
                        // curMon (6 - 1 + 12) % 12 = 5.
                        startMon = (startMonth - dataMonth + 12) % 12;
                        curMon = (month - dataMonth + 12) % 12;
                        firstMon = dataMonth;
                    }

                    // 基準からの位置を算出
                    beMon = (dataMonth - firstMon + 12) % 12;

                    // 2年度に跨るデータかの判断
                    if( firstMon != startMonth && beMon >= startMon ){
                        // When the first row is not in the start month, reaching the start-month
                        // position means the rows crossed into the next fiscal year; with firstMon
                        // 1 and startMon 3, an April row (position 3) makes dataYearNum 2.
                        dataYearNum = 2;
                    }

                    // 現在日より後のデータかの判断
                    if( beMon > curMon || ( beMon == curMon && dataDay > day ) ){
                        // With curMon 5 and day 15, a July row (position 6), or a June row
                        // (position 5) dated after the 15th, sets the flag.
                        isFuture = true;
                    }

                    // Rows are kept as strings because each row's calendar year depends on
                    // startYear, which is only settled after every row has been seen.
                    dataList.add( row );
                }

            }catch( IOException e ){
                // Any read failure aborts before files are written, so the folder is left as it
                // was.
                throw new ConvertErrException( path );
            }

            // 最初のデータの年度に合わせる
            if( firstMon == startMonth ){
                // After the loop, beMon holds the position of the last row read. The branches
                // below decide how far startYear moves back so that it labels the fiscal year of the
                // first row.
                if( isFuture ){
                    // Here all rows fall into one fiscal year. Example: startMonth 4, includePrev
                    // false, today 15 June 2021 gives startYear 2021; a July row cannot be in the
                    // future, so it is July 2020 and the year label drops to 2020.
                    --startYear;
                }
            }else if( startMon > beMon ){
                // The last row's position is still before the start-month offset; the label drops
                // by one when the start-month position has already passed today or a future row
                // was seen.
                if( startMon <= curMon || isFuture ){
                    --startYear;
                }
            }else if( startMon <= curMon && isFuture ){
                // The start-month position is not after today and future rows exist, so the first
                // row lies two fiscal years back from today's label.
                startYear -= 2;
            }else{
                // Worked example: start month 4, includePrev false, today 15 June 2021, so startYear is
                // 2021. Rows from January to May give firstMon 1, startMon 3, curMon 5, a last
                // beMon of 4 and no future rows. This branch then sets startYear to 2020, so January to
                // March rows go to 2020.kod and April and May rows go to 2021.kod.
                --startYear;
            }

            //------------------------------------
            // Ver1.2のデータに整形
            //------------------------------------
            for( ArrayList<String> dataVer100 : dataList ) {

                // 1) 日付部分を整形
                String dateStr = dataVer100.get( 0 );
                // Same month check as the first pass; the day can only be checked now, because its
                // limit depends on the calendar year chosen below.
                int dataMonth = Integer.parseInt( dateStr.substring( 0, 2 ) );
                if( dataMonth < 1 || dataMonth > 12 ){
                    throw new ConvertErrException( path ); // エラー
                }

                // 対象年度から見て前半か後半かを判定し年の設定
                int year;
                // Turns the fiscal label into the row's calendar year, as loadData does. Example:
                // includePrev false, startMonth 4, startYear 2020: a February row is February 2021
                // and a May row is May 2020.
                if( includePrev ){
                    if( dataMonth >= startMonth ){
                        year = startYear - 1;
                    }else{
                        year = startYear;
                    }
                }else{
                    if( dataMonth < startMonth ){
                        year = startYear + 1;
                    }else{
                        year = startYear;
                    }
                }

                // 残りの日付をチェック
                int dataDay = Integer.parseInt( dateStr.substring( 3, 5 ) );
                // The day must fit the month in the derived calendar year, so 02/29 is accepted
                // only when that year is a leap year according to getMaxDay.
                if( dataDay < 1 || dataDay > getMaxDay( year, dataMonth ) ){
                    throw new ConvertErrException( path ); // エラー
                }

                // Calender作成
                GregorianCalendar calendar = new GregorianCalendar( year, dataMonth - 1, dataDay );

                // 2) データ部分を整形
                String description = dataVer100.get( 1 );

                // 改行を半角スペースに変換
                description = description.replace( "\n", " " );

                // 入出金種別
                int  ioKindVer100 = Integer.parseInt( dataVer100.get( 2 ) );
                Kind kind;
                try{
                   // An unknown kind code raises IOException in getKindFromIo and becomes a
                   // conversion error here.
                   kind = getKindFromIo( ioKindVer100 );
                }catch( IOException e ){
                    throw new ConvertErrException( path );
                }


                // 部
                int category = loadCategory( dataVer100, kind, numberOfInDepart, numberOfOutDepart );
                // loadCategory returns -1 for an index at or above the count, which for a Ver1.0
                // folder with no definition file leaves 0 as the only valid category.
                if( category < 0 ){
                    throw new ConvertErrException( path );
                }

                // 銀行
                int bank = loadBank( dataVer100, kind, numberOfBank );
                // loadBank returns -1 when the stored bank index is past the bank list, e.g. a
                // bank row in a Ver1.0 folder converted with a null bankName.
                if( bank < 0 ){
                    throw new ConvertErrException( path );
                }

                // 合計はそのまま
                int moneyTotal = Integer.parseInt( dataVer100.get( 5 ) );

                // データを設定
                KodukaiData data = new KodukaiData( calendar, description, kind, bank, category, moneyTotal );

                // 最初の年度か次の年度かの判断
                int relativeMonth = (dataMonth - firstMon + 12) % 12;
                // Same test as the first pass: a row at or after the start-month position goes to
                // the second fiscal year, and when the first row is in the start month every row
                // goes to preList.
                if( firstMon != startMonth && relativeMonth >= startMon ){
                    postList.add( data );
                }else{
                    preList.add( data );
                }

            }


            // 合計の構築
            for( int i = 0; i < dataYearNum; ++i ){
                // One zeroed Total per fiscal year present, so the year count written below and
                // the totals written match.
                totalList.add( new Total() );
            }

            for( int i = 0; i < bankNameList.size(); ++ i ){

                // Each bank gets its own per-year Totals in the same order as bankNameList, which
                // keeps bank id n at index n - 1.
                ArrayList<Total> totalTmpList = new ArrayList<>();
                for( int j = 0; j < dataYearNum; ++ j ){
                    totalTmpList.add( new Total() );
                }

                bankTotalList.add( totalTmpList );
            }

            // Year index 0 always gets preList; postList is only summed when a second year was
            // detected, because otherwise it is empty and has no Total slot.
            setTotalForConvert( 0, preList, totalList, bankTotalList );
            if( dataYearNum == 2 ){
                setTotalForConvert( 1, postList, totalList, bankTotalList );
            }

        }else{
            // データが無い場合も合計データを作成しておく
            totalList.add( new Total() );
            // Matches the single Total added above, so an empty folder still yields a definition
            // file with one year of zero totals.
            dataYearNum = 1;
        }


        //-----------------------------------------------
        // Ver1.2の定義ファイルを出力（一平時ファイル）
        //-----------------------------------------------
        // 定義ファイル取得
        FileContract writeDefFile = path.createFile( "kodukai_new.def" );


        // The new definition is written to kodukai_new.def first, so the old kodukai.def read by
        // loadDefineForConvert stays in place until the new file and the year files are complete.
        try{
            // Layout: "KOD", two shorts (100 and 120), three count-prefixed name lists, the start
            // year as a short, the start month as a byte (plus 100 when includePrev), the year
            // count as a byte, an in/out int pair per year, then per bank an in/out pair per year;
            // loadDefine reads exactly this order.
            OutputStream        outputStream = writeDefFile.openOutputStream();
            DataOutputStream    defStream = new DataOutputStream( outputStream );

            //　ヘッダ "KOD"
            defStream.write( 'K' );
            defStream.write( 'O' );
            defStream.write( 'D' );

            // バージョン
            defStream.writeShort( 100 );
            // loadDefine rejects a first short above 100 and only reports the second one, so these
            // two values are what make the file readable there.
            defStream.writeShort( 120 );

            // 部の情報を書き込む
            writeArrayString( defStream, inCategoryNameList );
            writeArrayString( defStream, outCategoryNameList );
            writeArrayString( defStream, bankNameList );

            // 開始年
            defStream.writeShort( startYear );

            // 開始月 (年度の開始が前年の場合100を足す)
            if( includePrev ){
                // DataOutputStream.write keeps the low 8 bits, so a start month of 12 stored with
                // includePrev becomes 112, which loadDefine turns back into 12 with its above-100
                // test.
                defStream.write( startMonth + 100 );
            }else{
                defStream.write( startMonth );
            }

            // データの年数
            defStream.write( dataYearNum );

            // データ年数分の部の合計
            for( Total total : totalList ){
                // Each year's pair is written as the in total followed by the out total, the same
                // order saveDefine uses for every year it writes.
                defStream.writeInt( total.getInTotal() );
                defStream.writeInt( total.getOutTotal() );
            }

            // データ年数分の銀行の合計
            for( ArrayList<Total> bankTotalTmp : bankTotalList ){
                // Bank-major order: all years of the first bank, then all years of the next,
                // matching the nested loop in loadDefine.
                for( Total total : bankTotalTmp ){
                    defStream.writeInt( total.getInTotal() );
                    defStream.writeInt( total.getOutTotal() );
                }
            }


            // ストリームをクローズ
            defStream.close();

            //---------------------
            // データを出力
            //---------------------
            saveData( path, startYear, preList );
            // The first year file is labelled startYear, which is why the label had to be moved
            // back to the first row's fiscal year before this point.
            if( dataYearNum == 2 ){
                // The second year's file is labelled one more than startYear, matching the postList
                // split.
                saveData( path, startYear + 1, postList );
            }

        }catch( IOException e ) {
            // An IOException here leaves kodukai_new.def and possibly some year files behind, but
            // kodukai.def and kodukai.dat are untouched because they are only deleted below.
            throw new ConvertErrException( path );
        }


        //
        // 不要ファイル（旧定義ファイル）を削除
        //
        FileContract deleteFile = path.findFile( "kodukai.def" );
        // A Ver1.1 definition is deleted before the rename; a failed delete stops the conversion
        // so the new file is never renamed over a file still present.
        if( deleteFile != null ){
            if( !deleteFile.delete() ){
                throw new ConvertErrException( path );
            }
        }

        // 一平時ファイルの名前をDEFに変更
        writeDefFile.renameTo( "kodukai.def" );

        // Ver1.0のデータファイルを削除
        if( dataFile != null ){
            // The Ver1.0 data file is removed last, after its rows have been written to the year
            // files.
            dataFile.delete();
        }


        // 編集するPathを設定
        m_holder.setPath( path );
        // Only the path and start month are stored in the holder here; the start year, names and
        // totals reach it when loadDefine reads the new kodukai.def.
        m_holder.setStartMonth( startMonth, includePrev );

    }


    ///////////////////////////////////////////////////////////////////////////
    //!
    //! 変換用に旧定義ファイルの枠組みのみを読み込み
    //!
    //! @param[in] path             ファイル保存場所
    //! @param[in] bankNameForVer10 定義ファイルが存在しない場合に追加する銀行名
    //!
    //! @exception ConvertErrException  ファイルの読み込みに失敗
    //!
    ///////////////////////////////////////////////////////////////////////////
    private void loadDefineForConvert( FileContract path,
                                       String bankNameForVer10,
                                       ArrayList<String> inCategoryNameList,
                                       ArrayList<String> outCategoryNameList,
                                       ArrayList<String> bankNameList
    )
    throws ConvertErrException
    {
        // 定義ファイルへのパスを作成
        FileContract defFile = path.findFile( "kodukai.def" );
        // A Ver1.0 folder has no definition file: the category lists stay empty and, when a bank
        // name is given, it becomes the only bank so that rows with bank index 0 get id 1 and pass
        // loadBank.
        if( defFile == null ){
            if( bankNameForVer10 != null ){
                // 定義ファイルが無い場合は銀行名を追加するだけ
                bankNameList.add( bankNameForVer10 );
            }
            return;
        }

        //------------------------------------
        // 定義ファイルを読み込み
        //------------------------------------
        ByteBuffer byteData;
        // Same whole-file read as getDataVersion; here an empty file is a conversion error.
        try( InputStream stream = defFile.openInputStream() ){
            byteData = ByteBuffer.allocate( stream.available() );

            byteData.order( ByteOrder.BIG_ENDIAN );   // ビックエンディアンにする

            int size = stream.read( byteData.array() ); // ファイルをそのまま読み込み
            if( 0 == size ){
                throw new ConvertErrException( path );
            }

        }catch( IOException e ){
            throw new ConvertErrException( path );
        }


        // The Ver1.1 layout has no "KOD" header and no version: it is the three count-prefixed
        // name lists, each count one byte, and any bytes after the bank names are ignored.
        try{
            // 収入部の数
            byte numberOfInDepart = byteData.get();

            // 収入部を読み込む
            for( int i = 0; i < numberOfInDepart; ++i ){
                // FileUtil.getString reads one name; the same call with argument 1 is used in
                // loadDefine, and FileUtil.writeString with 1 writes names, so the encoding
                // matches on both sides.
                String departName = FileUtil.getString( byteData, 1 );
                inCategoryNameList.add( departName );
            }

            // 支出部の数
            byte numberOfOutDepart = byteData.get();

            // 支出部を読み込む
            for( int i = 0; i < numberOfOutDepart; ++i ){
                String departName = FileUtil.getString( byteData, 1 );
                outCategoryNameList.add( departName );
            }

            // 銀行数
            byte numberOfBank = byteData.get();

            // 銀行を読み込む
            for( int i = 0; i < numberOfBank; ++i ){
                String bankName = FileUtil.getString( byteData, 1 );
                bankNameList.add( bankName );
            }

        }catch( BufferUnderflowException e ){
            // A list count that runs past the end of the file raises BufferUnderflowException and
            // fails the conversion instead of keeping a partial list.
            throw new ConvertErrException( path );
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    //!
    //! データの合計金額をセット
    //!
    //! @param[in] index     0:最初の年度　1:次の年度
    //! @param[in] dataList  各データ
    //! @param[in] totalList 各合計リスト
    //! @param[in] bankTotalList 各銀行の合計リスト
    //!
    ///////////////////////////////////////////////////////////////////////////
    private void setTotalForConvert( int index, ArrayList<KodukaiData> dataList, ArrayList<Total> totalList, ArrayList<ArrayList<Total>> bankTotalList )
    {
        // Adds each row of one fiscal year into slot index. Combined kinds count twice: an ALL_OUT
        // row of 500 with bank 1 adds 500 to the category out total and 500 to the first bank's
        // out total.
        for( KodukaiData data : dataList ){

            int money = data.getPrice();
            Kind  kind = data.getKind();

            // 部の合計金額
            if( kind == Kind.KIND_CASH_IN || kind == Kind.KIND_ALL_IN ){
                totalList.get( index ).addTotal( money, 0 );
            }else if( kind == Kind.KIND_CASH_OUT || kind == Kind.KIND_ALL_OUT ){
                totalList.get( index ).addTotal( 0, money );
            }

            // 銀行の合計金額
            if( kind != Kind.KIND_CASH_IN && kind != Kind.KIND_CASH_OUT ){
                // Bank ids come from loadBank and start at 1, so the bank's list sits at bankId -
                // 1.
                int bankId = data.getBank();
                if( kind == Kind.KIND_BANK_IN || kind == Kind.KIND_ALL_IN ){
                    // Only BANK_IN and ALL_IN count as bank income; the else branch covers
                    // BANK_OUT and ALL_OUT, since the cash kinds were excluded by the outer test.
                    bankTotalList.get( bankId - 1 ).get( index ).addTotal( money, 0 );
                }else{
                    bankTotalList.get( bankId - 1 ).get( index ).addTotal( 0, money );
                }
            }
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    //!
    //! 文字列リストを件数付きで書き込み
    //!
    //! @param[in] stream    出力先
    //! @param[in] itemList  書き込む文字列リスト
    //!
    ///////////////////////////////////////////////////////////////////////////
    private void writeArrayString( DataOutputStream stream, ArrayList<String> itemList ) throws IOException
    {
        // 部数得
        int numberOfDepart = itemList.size();
        // The count is written as a single byte (the low 8 bits of the size), which the readers
        // take back with ByteBuffer.get.
        stream.write( numberOfDepart );

        // 部名を書き込む
        for( String departName : itemList ){
            FileUtil.writeString( stream, departName, 1 );
        }
    }



    ///////////////////////////////////////////////////////////////////////////
    //!
    //! 定義ファイルの読み込み
    //!
    //! @param[in] path  ファイルを保持するフォルダの情報
    //! @param[in] state 処理の進捗ステータス
    //!
    //! @exception VerErrException  対応バージョン外
    //! @exception FileErrException ファイルの読み込みに失敗
    //!
    ///////////////////////////////////////////////////////////////////////////
    public void loadDefine( FileContract path, int state )
    throws VerErrException, FileErrException
    {

        //-----------------------------
        // 定義ファイルを取得
        //-----------------------------
        FileContract defFile = path.findFile( "kodukai.def" );
        // Unlike getDataVersion, a missing definition file is an error here; folders in older
        // layouts have to go through convertData first.
        if( defFile == null ){
            throw new FileErrException( path );
        }

        //------------------------------------
        // 定義ファイルを読み込み
        //------------------------------------
        ByteBuffer byteData;
        // Whole-file read as in getDataVersion; after the header check the buffer position is just
        // past "KOD".
        try( InputStream stream = defFile.openInputStream() ){
            byteData = ByteBuffer.allocate( stream.available() );

            byteData.order( ByteOrder.BIG_ENDIAN );   // ビックエンディアンにする

            int size = stream.read( byteData.array() ); // ファイルをそのまま読み込み
            if( 0 == size ){
                throw new FileErrException( path );
            }

            // 頭の3文字は "KOD" であること
            if( !FileUtil.getFixString( byteData, 3 ).equals( "KOD" ) ){
                // A file without the "KOD" header is not converted here; it is reported as a read
                // error.
                throw new FileErrException( path );
            }
        }catch( IOException e ){
            throw new FileErrException( path );
        }


        //------------------------------------
        // バージョン確認
        //------------------------------------
        short major, minor;
        try{
            // Major and minor versions are the two shorts written by saveDefine and convertData
            // (100 and 120).
            major = byteData.getShort();
            minor = byteData.getShort();
        }catch( BufferUnderflowException e ){
            throw new FileErrException( path );
        }

        // Only a major version above 100 is rejected; the minor version is passed along so the
        // error can name it.
        if( major > 100 ){
            throw new VerErrException( path, minor );
        }


        //--------------------------------
        // 各情報設定
        //--------------------------------
        // 部数
        ArrayList<String> inCategoryNameList = new ArrayList<>();
        ArrayList<String> outCategoryNameList = new ArrayList<>();
        ArrayList<String> bankNameList = new ArrayList<>();

        // 部合計
        ArrayList<Total> totalList = new ArrayList<>();

        // 銀行合計
        ArrayList<ArrayList<Total>> bankTotalList = new ArrayList<>();

        // 年情報
        short startYear = -1;
        // These defaults are always replaced inside the try block, since any underflow there
        // throws before they are used.
        int startMon = -1;
        boolean isSecondHalf = false;

        // データの年度数
        byte countOfYear;

        try{
            // 収入部の数
            byte numberOfInDepart = byteData.get();

            // 収入部を読み込む
            for( int i = 0; i < numberOfInDepart; ++i ){
                String departName = FileUtil.getString( byteData, 1 );
                inCategoryNameList.add( departName );
            }

            // 支出部の数
            byte numberOfOutDepart = byteData.get();

            // 支出部を読み込む
            for( int i = 0; i < numberOfOutDepart; ++i ){
                String departName = FileUtil.getString( byteData, 1 );
                outCategoryNameList.add( departName );
            }

            // 銀行数
            byte numberOfBank = byteData.get();

            // 銀行を読み込む
            for( int i = 0; i < numberOfBank; ++i ){
                String bankName = FileUtil.getString( byteData, 1 );
                bankNameList.add( bankName );
            }

            // 開始年
            startYear = byteData.getShort();

            // 開始月
            startMon = byteData.get();
            // A stored month above 100 means the fiscal year starts in the previous calendar year.
            // For example, 104 becomes April with isSecondHalf set.
            if( startMon > 100 ){     // 100を超える場合は、年度の開始が前年
                startMon = startMon - 100;
                // The flag says the fiscal year is labelled by the calendar year it ends in;
                // getTaxYear and the other date helpers read it back from the holder.
                isSecondHalf = true;
            }

            // データ年数
            countOfYear = byteData.get();
            // Each year's totals are parsed by Total.load, which is given the major version read
            // above.
            for( int i = 0; i < countOfYear; ++i ){
                Total totalCur = Total.load( byteData, major );
                totalList.add( totalCur );
            }

            // 銀行の年度毎の合計金額を読み込む
            for( String bankName : bankNameList ){

                // One list of per-year Totals per bank name, in the bank-major order convertData
                // and saveDefine write.
                ArrayList<Total> curYearBankTotalList = new ArrayList<>();
                for( int i = 0; i < countOfYear; ++i ){
                    Total curTotal = Total.load( byteData, major );
                    curYearBankTotalList.add( curTotal );
                }

                bankTotalList.add( curYearBankTotalList );
            }


        }catch( BufferUnderflowException e ){
            // Any section that runs past the end of the file makes the whole load fail before the
            // holder is changed.
            throw new FileErrException( path );
        }



        //------------------------------------
        // 各情報設定
        //------------------------------------
        // どのレベルの処理かステータスを設定
        m_state.start( state, inCategoryNameList.size() + outCategoryNameList.size() + countOfYear +  bankNameList.size()*(countOfYear + 1) );

        // 編集するPathを設定
        m_holder.setPath( path );

        // 開始年をセット
        m_holder.setStartYear( startYear );

        // 開始月をセット
        m_holder.setStartMonth( startMon, isSecondHalf );

        // 各情報を設定
        m_holder.insertDefine( state, inCategoryNameList, outCategoryNameList, bankNameList, totalList, bankTotalList, m_state );

        // 合計セット初期化
        m_holder.setCurYear( 0 );
    }


    ///////////////////////////////////////////////////////////////////////////
    //!
    //! 家計簿のデータを読み込み
    //!
    //! @param[in] state 処理の進捗ステータス
    //! @param[in] year  対象年
    //!
    //! @exception FileErrException  ファイル読み込みエラー
    //!
    ///////////////////////////////////////////////////////////////////////////
    private void loadData( int state, int year )
    throws FileErrException
    {

        //--------------------------------
        // 部の情報を取得
        //--------------------------------
        int numberOfInDepart = getInCategoryList().size();
        // The holder's category lists include the slot 0 entry that saveDefine skips when writing,
        // so these sizes match the +1 counts convertData uses, and category values 0 to size - 1
        // are valid.
        int numberOfOutDepart = getOutCategoryList().size();

        //--------------------------------
        // 銀行数、各銀行の金額を保持するリストを取得
        //--------------------------------
        ArrayList<Integer> bankInTotalList = new ArrayList<>();
        ArrayList<Integer> bankOutTotalList = new ArrayList<>();

        int numberOfBank = getBankList().size();
        // Index i holds the totals for bank id i + 1, the same mapping setBankTotal and the check
        // below use.
        for( int i = 0; i < numberOfBank; ++ i ){ // 全て0から開始なので、銀行数分0を追加しておく
            bankInTotalList.add( 0 );
            bankOutTotalList.add( 0 );
        }


        //--------------------------------
        // 開始月を取得
        //--------------------------------
        boolean isSecondHalf = m_holder.isSecondHalf(); // 年度の開始が前年か
        // Together with isSecondHalf this decides which calendar year each row's month belongs to
        // inside the requested fiscal year.
        int startMon = m_holder.getStartMonth(); // 開始月


        //--------------------------------
        // 一時的にKodukaiデータを保持するデータを作成
        //--------------------------------
        ArrayList<KodukaiData> kodukaiDataList = new ArrayList<>();


        // 部全体合計
        int yearInTotal       = 0;
        int yearOutTotal      = 0;

        //--------------------------------
        // 対象年のデータファイル取得
        //--------------------------------
        FileContract path = m_holder.getPath();
        // Year files are named by fiscal label, e.g. fiscal year 2021 is read from "2021.kod".
        FileContract targetYearFile = path.findFile( year + ".kod" );

        // A missing year file is not an error by itself: the rows stay empty and the totals check
        // below decides, so a year whose stored totals are all zero loads as empty.
        if( targetYearFile != null ){

            //-----------------------------------------
            // データの読み込み
            //-----------------------------------------
            // 一行毎のデータ
            ArrayList<String> dataStringList;

            //　ファイルを開く
            BufferedReader reader = null;
            try{
                reader = new BufferedReader( new InputStreamReader(
                    targetYearFile.openInputStream(), "MS932"
                ));

                //--------------------------------------------
                // 一行ずつ読み込み
                //--------------------------------------------
                // 一行ずつ取得
                for( dataStringList = FileUtil.CsvRead( reader );
                     dataStringList != null;
                     dataStringList = FileUtil.CsvRead( reader ) ){

                    // 列数チェック
                    if( dataStringList.size() != 6 ){
                        // A wrong column count fails the year, unlike in patchData where bad
                        // dates, categories and banks are skipped.
                        throw new FileErrException( path, year );
                    }

                    // 月をチェック
                    String dateStr = dataStringList.get( 0 );
                    int month = Integer.parseInt( dateStr.substring( 0, 2 ) );
                    if( month < 1 || month > 12 ){
                        throw new FileErrException( path, year );
                    }

                    // 対象年度から見て前半か後半の判定
                    int yearFromData;
                    // Example with startMon 4 and year 2021: with isSecondHalf, April to December
                    // rows are dated 2020 and January to March 2021; without it, April to December
                    // are 2021 and January to March 2022.
                    if( isSecondHalf ){
                        if( month >= startMon ){
                            yearFromData = year - 1;  // 前半
                        }else{
                            yearFromData = year; // 後半
                        }
                    }else{
                        if( month < startMon ){
                            yearFromData = year + 1;  // 後半
                        }else{
                            yearFromData = year; // 前半
                        }
                    }

                    // 残りの日付をチェック
                    int day = Integer.parseInt( dateStr.substring( 3, 5 ) );
                    // The day limit uses the derived calendar year, so 02/29 only passes in a leap
                    // year.
                    if( day < 1 || day > getMaxDay( yearFromData, month ) ){
                        throw new FileErrException( path, year );
                    }

                    // データの月日から日付を作成
                    GregorianCalendar calendar = new GregorianCalendar( yearFromData, month - 1, day );

                    // 内容の改行を半角スペースに変換
                    String description = dataStringList.get( 1 );
                    description = description.replace( "\n", " " );

                    // 入出金種別
                    int ioKind = Integer.parseInt( dataStringList.get( 2 ) );
                    // An unknown kind code makes getKindFromIo throw IOException, caught below and
                    // turned into FileErrException for this year.
                    Kind kind = getKindFromIo( ioKind );

                    // 部
                    int category = loadCategory( dataStringList, kind, numberOfInDepart, numberOfOutDepart );
                    if( category < 0 ){
                        throw new FileErrException( path, year );
                    }

                    // 銀行
                    int bank = loadBank( dataStringList, kind, numberOfBank );
                    if( bank < 0 ){
                        throw new FileErrException( path, year );
                    }

                    // 合計はそのまま
                    int moneyTotal = Integer.parseInt( dataStringList.get( 5 ) );

                    // データを設定
                    KodukaiData data = new KodukaiData( calendar, description, kind, bank, category, moneyTotal );

                    // データをリストに追加
                    kodukaiDataList.add( data );

                    // 合計の算出
                    if( kind == Kind.KIND_CASH_IN || kind == Kind.KIND_ALL_IN ){
                        // Category totals cover the cash and combined kinds, the same split
                        // addTotal applies when rows are edited.
                        yearInTotal += moneyTotal;
                    }

                    if( kind == Kind.KIND_CASH_OUT || kind == Kind.KIND_ALL_OUT ){
                        yearOutTotal += moneyTotal;
                    }

                    // Bank totals cover the bank and combined kinds; cash rows fall through
                    // setBankTotal without a change.
                    setBankTotal( kind, bank, moneyTotal, bankInTotalList, bankOutTotalList );

                }

            }catch( IOException ex ){
                throw new FileErrException( path, year );

            }finally{
                // ストリームが作成されていたら閉じておく
                if( reader != null ){
                    try{
                        reader.close();

                    }catch( IOException e1 ){
                        throw new FileErrException( path, year );
                    }
                }
            }

        }

        //-----------------------------------------
        // 合計値がKodukaiDataで作成した合計と一致するのか
        //-----------------------------------------
        if( yearInTotal != m_holder.getYearInTotal( year ) || yearOutTotal != m_holder.getYearOutTotal( year ) ){
            // The sums of the rows must equal the totals stored in kodukai.def; patchData is the
            // variant that reconciles a mismatch instead of failing.
            throw new FileErrException( path, year );
        }

        // Each bank is compared separately, bank id i + 1 against list slot i.
        for( int i = 0; i < numberOfBank; ++ i ){
            if(
                bankInTotalList.get( i ) != m_holder.getBankYearInTotal( year, i + 1 ) ||
                bankOutTotalList.get( i ) != m_holder.getBankYearOutTotal( year, i + 1 )
            ){
                throw new FileErrException( path, year );
            }
        }

        //
        // どのレベルの処理かステータスを設定
        //
        m_state.start( state, kodukaiDataList.size() );

        // 開始年より前の場合は開始年を更新
        if( year < m_holder.getStartYear() ){
            // Moving the start year back widens the range saveDefine writes, from this year up to
            // the current fiscal year.
            m_holder.setStartYear( year );
        }

        // 合計セットを初期化
        m_holder.setCurYear( year );

        // 読み込んだデータをインサート
        m_holder.insert( state, kodukaiDataList, m_state );

    }


    ///////////////////////////////////////////////////////////////////////////
    //!
    //! 引数で入力されたデータ中から部を取得
    //!
    //! @param[in] dataStringList   データ群
    //! @param[in] kind             種別
    //! @param[in] numberOfInDepart 収入部数
    //! @param[in] numberOfOutDepart 支出部数
    //!
    ///////////////////////////////////////////////////////////////////////////
    private int loadCategory( ArrayList<String> dataStringList, Kind kind, int numberOfInDepart, int numberOfOutDepart )
    {
        int category;
        // Bank-only rows have no category and get 0 whatever column 3 holds; every other kind is
        // checked against its own side's count.
        if( kind == Kind.KIND_BANK_IN || kind == Kind.KIND_BANK_OUT ){
            // 銀行の場合は部は無し
            category = 0;
        }else{
            category = Integer.parseInt( dataStringList.get( 3 ) );
            if( kind == Kind.KIND_CASH_IN || kind == Kind.KIND_ALL_IN ){ // 入金の場合は収入部
                // Income and combined-income rows index the income list; with 3 income categories
                // (slot 0 plus two names) values 0 to 2 pass and 3 returns -1.
                if( category >= numberOfInDepart ){
                    return -1;
                }
            }else{ // 出金の場合は支出部
                if( category >= numberOfOutDepart ){
                    return -1;
                }
            }
        }

        return category;
    }


    ///////////////////////////////////////////////////////////////////////////
    //!
    //! 引数で入力されたデータ中から銀行を取得
    //!
    //! @param[in] dataStringList   データ群
    //! @param[in] kind             種別
    //! @param[in] numberOfBank     銀行数
    //!
    //! @return 銀行ID（0の場合は対応銀行無し）
    //!
    ///////////////////////////////////////////////////////////////////////////
    private int loadBank( ArrayList<String> dataStringList, Kind kind, int numberOfBank )
    {
        int bank;
        // Cash rows have no bank and get id 0 whatever column 4 holds.
        if( kind == Kind.KIND_CASH_IN || kind == Kind.KIND_CASH_OUT ){
            // 現金の場合は銀行は無し
            bank = 0;
        }else{
            bank = Integer.parseInt( dataStringList.get( 4 ) );
            // Column 4 holds a 0-based index and ids start at 1, so stored 0 becomes id 1; with
            // two banks a stored 2 gives 3 and returns -1.
            ++ bank; // １を足して銀行IDに変換（0は銀行無し）
            if( bank > numberOfBank ){
                return -1;
            }
        }

        return bank;
    }


    ///////////////////////////////////////////////////////////////////////////
    //!
    //! 銀行の合計値を設定
    //!
    //! @param[in] kind  家計簿データの種別
    //! @param[in] bank  銀行ID
    //! @param[in] price 金額
    //! @param[in] bankInTotalList  銀行毎入金合計保持
    //! @param[in] bankOutTotalList 銀行毎出金合計保持
    //!
    ///////////////////////////////////////////////////////////////////////////
    private void setBankTotal( Kind kind, int bank, int price, ArrayList<Integer> bankInTotalList, ArrayList<Integer> bankOutTotalList )
    {

        // 銀行の合計算出
        if( kind == Kind.KIND_BANK_IN || kind == Kind.KIND_ALL_IN ){

            // Bank id n lives at list index n - 1; the caller only reaches this for bank and
            // combined kinds with an id from loadBank.
            int bankInTotal = bankInTotalList.get( bank - 1 );
            bankInTotal += price;
            bankInTotalList.set( bank - 1, bankInTotal );
        }

        // A separate test rather than else, so a cash kind matches neither branch and leaves both
        // lists unchanged.
        if( kind == Kind.KIND_BANK_OUT || kind == Kind.KIND_ALL_OUT ){

            int bankOutTotal = bankOutTotalList.get( bank - 1 );
            bankOutTotal += price;
            bankOutTotalList.set( bank - 1, bankOutTotal );
        }

    }


    ///////////////////////////////////////////////////////////////////////////
    //!
    //! データと合計が一致しない分を不明データとして補正
    //!
    //! @param[in] state    処理の進捗ステータス
    //! @param[in] writeCal 対象年度を決める日付
    //!
    //! @exception PatchErrException    パッチファイルへの書き込みに失敗
    //!
    ///////////////////////////////////////////////////////////////////////////
    public void patchData( int state, Calendar writeCal )
    throws PatchErrException
    {
        // ファイルに書き込む年を取得（税対応）
        int year = getTaxYear( writeCal );

        // 書き込み
        patchData( state, year );

    }


    ///////////////////////////////////////////////////////////////////////////
    //!
    //! データと合計が一致しない分を不明データとして補正
    //!
    //! @param[in] state 処理の進捗ステータス
    //! @param[in] year  対象年
    //!
    //! @exception PatchErrException    パッチファイルへの書き込みに失敗
    //!
    ///////////////////////////////////////////////////////////////////////////
    public void patchData( int state, int year )
    throws PatchErrException
    {
        // Works like loadData, but tolerates bad rows. A wrong column count still throws. Rows
        // with a bad month, day, category or bank are dropped, and a read error or unknown kind
        // code ends reading early instead of failing. A shortfall against the stored totals is
        // added as a row labelled "不明", and an excess raises the stored total, so rows and totals
        // agree afterwards. The file is then rewritten, the definition saved and the year loaded
        // into the holder.
        //--------------------------------
        // 部数を取得
        //--------------------------------
        int numberOfInDepart = getInCategoryList().size();
        // Same setup as loadData: the category counts include the slot 0 entry, and bank id n is
        // kept at index n - 1.
        int numberOfOutDepart = getOutCategoryList().size();

        //--------------------------------
        // 銀行数、各銀行の金額を保持するリストを取得
        //--------------------------------
        ArrayList<Integer> bankInTotalList = new ArrayList<>();
        ArrayList<Integer> bankOutTotalList = new ArrayList<>();

        int numberOfBank = getBankList().size();
        for( int i = 0; i < numberOfBank; ++ i ){ // 全て0から開始なので、銀行数分0を追加しておく
            bankInTotalList.add( 0 );
            bankOutTotalList.add( 0 );
        }


        //--------------------------------
        // 開始月を取得
        //--------------------------------
        boolean isSecondHalf = m_holder.isSecondHalf(); // 年度の開始が前年か
        int startMon         = m_holder.getStartMonth(); // 開始月


        //--------------------------------
        // 一時的にKodukaiデータを保持するデータを作成
        //--------------------------------
        ArrayList<KodukaiData> kodukaiDataList = new ArrayList<>();


        // 部全体合計
        int yearInTotal     = 0;
        int yearOutTotal    = 0;

        //--------------------------------
        // 対象年のデータファイル取得
        //--------------------------------
        FileContract path = m_holder.getPath();
        // Even with no year file the totals below are reconciled, so missing rows are written as
        // "不明" rows covering the stored totals.
        FileContract targetYearFile = path.findFile( year + ".kod" );

        // データファイル無しでもデータチェック自体は実施するので、nullの場合は処理を中断しない
        if( targetYearFile != null ){

            //-----------------------------------------
            // データの読み込み
            //-----------------------------------------
            // 一行毎のデータ
            ArrayList<String> dataStringList;

            //　ファイルを開く
            BufferedReader reader = null;
            try{
                reader = new BufferedReader( new InputStreamReader(
                        targetYearFile.openInputStream(), "MS932"
                ));

                //--------------------------------------------
                // 一行ずつ読み込み
                //--------------------------------------------
                // 一行ずつ取得
                for( dataStringList = FileUtil.CsvRead( reader );
                     dataStringList != null;
                     dataStringList = FileUtil.CsvRead( reader ) ){

                    // 列数チェック
                    if( dataStringList.size() != 6 ){
                        // The column count is the one check that still fails the patch, since a
                        // row of the wrong shape cannot be split into fields.
                        throw new PatchErrException( path, year );
                    }

                    // 月をチェック
                    String dateStr = dataStringList.get( 0 );
                    int month = Integer.parseInt( dateStr.substring( 0, 2 ) );
                    if( month < 1 || month > 12 ){
                        // Skipped rows add nothing to the running sums, so their amounts resurface
                        // below as part of the "不明" shortfall rows.
                        continue;
                    }

                    // 対象年度から見て前半か後半の判定
                    int yearFromData;
                    if( isSecondHalf ){
                        if( month >= startMon ){
                            yearFromData = year - 1;  // 前半
                        }else{
                            yearFromData = year; // 後半
                        }
                    }else{
                        if( month < startMon ){
                            yearFromData = year + 1;  // 後半
                        }else{
                            yearFromData = year; // 前半
                        }
                    }

                    // 残りの日付をチェック
                    int day = Integer.parseInt( dateStr.substring( 3, 5 ) );
                    if( day < 1 || day > getMaxDay( yearFromData, month ) ){
                        continue;
                    }

                    // データの月日から日付を作成
                    GregorianCalendar calendar = new GregorianCalendar( yearFromData, month - 1, day );

                    // 内容の改行を半角スペースに変換
                    String description = dataStringList.get( 1 );
                    description = description.replace( "\n", " " );

                    // 入出金種別
                    int ioKind = Integer.parseInt( dataStringList.get( 2 ) );
                    // An unknown kind code throws IOException, which the catch below swallows,
                    // keeping every row read before it.
                    Kind kind = getKindFromIo( ioKind );

                    // 部
                    int category = loadCategory( dataStringList, kind, numberOfInDepart, numberOfOutDepart );
                    if( category < 0 ){
                        continue;
                    }

                    // 銀行
                    int bank = loadBank( dataStringList, kind, numberOfBank );
                    if( bank < 0 ){
                        continue;
                    }

                    // 合計はそのまま
                    int moneyTotal = Integer.parseInt( dataStringList.get( 5 ) );

                    // データを設定
                    KodukaiData data = new KodukaiData( calendar, description, kind, bank, category, moneyTotal );

                    // データをリストに追加
                    kodukaiDataList.add( data );

                    // 合計の算出
                    if( kind == Kind.KIND_CASH_IN || kind == Kind.KIND_ALL_IN ){
                        // Same rules as loadData: category sums for cash and combined kinds, bank
                        // sums through setBankTotal.
                        yearInTotal += moneyTotal;
                    }

                    if( kind == Kind.KIND_CASH_OUT || kind == Kind.KIND_ALL_OUT ){
                        yearOutTotal += moneyTotal;
                    }

                    setBankTotal( kind, bank, moneyTotal, bankInTotalList, bankOutTotalList );

                }

            }catch( IOException ex ){
                // 今回の補正処理は部分的に正常でない物があっても良いので状態は見ずに進行する
            }

            // ファイルクローズ
            if( reader != null ){
                // The reader is closed whether reading finished or stopped early; a close failure
                // is ignored like the read failure.
                try{
                    reader.close();
                }catch( IOException e ){
                }
            }

        }


        //-----------------------------------------
        // 不明データを作成
        //-----------------------------------------
        // 日付
        Calendar unknownDate = Calendar.getInstance();
        // The "不明" rows are dated today when the year is today's fiscal year, otherwise on the
        // last day of that year's final month.
        int curYear = getTaxYear( unknownDate );
        // Example with startMon 4, not isSecondHalf, year 2020: getEndTaxMonth gives 1 March 2021,
        // and the day is then set to 31.
        if( curYear != year ){  // 対象年が本日の年度と一致しない場合は、対象年度の最終日付を設定する

            // 対象年度の最終月を取得
            unknownDate = getEndTaxMonth( year );

            // 日にちを設定
            unknownDate.set( unknownDate.get( GregorianCalendar.YEAR ), unknownDate.get( GregorianCalendar.MONTH ), getMaxDay( unknownDate.get( GregorianCalendar.YEAR ), unknownDate.get( GregorianCalendar.MONTH ) + 1 ) );
        }

        // 部全体の不明入金
        int yearInTotalAll = m_holder.getYearInTotal( year );
        // Example: stored income 10000 and rows summing to 9000 add a cash-in "不明" row of 1000;
        // rows summing to 11000 instead raise the stored total by 1000.
        if( yearInTotal < yearInTotalAll ){

            // 不足分を現金入金の不明データとして追加
            kodukaiDataList.add( new KodukaiData( unknownDate, "不明", Kind.KIND_CASH_IN, 0, 0, yearInTotalAll - yearInTotal ) );
        }else if( yearInTotal > yearInTotalAll ){  // データの方が多い場合は、合計を補正する

            m_holder.addTotal( year, yearInTotal - yearInTotalAll, 0 );
        }


        // 部全体の不明出金
        int yearOutTotalAll = m_holder.getYearOutTotal( year );
        // Same rule for spending, with a cash-out "不明" row carrying the shortfall and category 0.
        if( yearOutTotal < yearOutTotalAll ){

            // 不足分を現金出金の不明データとして追加
            kodukaiDataList.add( new KodukaiData( unknownDate, "不明", Kind.KIND_CASH_OUT, 0, 0, yearOutTotalAll - yearOutTotal ) );
        }else if( yearOutTotal > yearOutTotalAll ){  // データの方が多い場合は、合計を補正する

            m_holder.addTotal( year, 0, yearOutTotal - yearOutTotalAll );
        }


        for( int i = 0; i < numberOfBank; ++ i ){

            // 銀行入金
            int bankInTotal = m_holder.getBankYearInTotal( year, i + 1 );
            // A bank shortfall becomes a BANK_IN "不明" row with bank id i + 1, which saveData later
            // writes back as index i.
            if( bankInTotalList.get( i ) < bankInTotal ){

                // 不足分を銀行入金の不明データとして追加
                kodukaiDataList.add( new KodukaiData( unknownDate, "不明", Kind.KIND_BANK_IN, i + 1, 0, bankInTotal - bankInTotalList.get( i ) ) );
            }else if( bankInTotalList.get( i ) > bankInTotal ){

                m_holder.addBankTotal( year, i + 1, bankInTotalList.get( i ) - bankInTotal, 0 );
            }

            // 銀行出金
            int bankOutTotal = m_holder.getBankYearOutTotal( year, i + 1 );
            // Same for bank spending; after this loop every stored total equals the sum of
            // kodukaiDataList for its kind.
            if( bankOutTotalList.get( i ) < bankOutTotal ){

                // 不足分を銀行出金の不明データとして追加
                kodukaiDataList.add( new KodukaiData( unknownDate, "不明", Kind.KIND_BANK_OUT, i + 1, 0, bankOutTotal - bankOutTotalList.get( i ) ) );
            }else if( bankOutTotalList.get( i ) > bankOutTotal ){

                m_holder.addBankTotal( year, i + 1, 0, bankOutTotalList.get( i ) - bankOutTotal );
            }
        }



        //-----------------------------------------
        // パッチファイルへ保存
        //-----------------------------------------

        // 一平時ファイルを作成（同ファイルが存在する場合上書き）
        FileContract writeFile = path.findFile( year + "_patch.kod" );
        // Rows go to '<year>_patch.kod' first and only replace '<year>.kod' after the write and
        // the definition save succeed; a file left from an earlier run is reused and overwritten.
        if( writeFile == null ){
            writeFile = path.createFile( year + "_patch.kod" );
        }

        // ファイル書き込み準備
        BufferedWriter writer = null;

        // 日付と内容のみダブルクォーテーションを付けるフラグを作成
        ArrayList<Boolean> isQuoteList = new ArrayList<>();
        // One flag per column in write order, so only the date and description are quoted.
        isQuoteList.add( true ); // 日付のダブルクォーテーションは有り
        isQuoteList.add( true ); // 内容のダブルクォーテーションは有り
        isQuoteList.add( false );
        isQuoteList.add( false );
        isQuoteList.add( false );
        isQuoteList.add( false );

        try{
            writer = new BufferedWriter( new OutputStreamWriter(
                    writeFile.openOutputStream(), "MS932"
            ));

            // 一つずつ追記していく
            for( KodukaiData data : kodukaiDataList ){

                // 現金の場合は銀行は0
                int bank = 0;

                // 種別を取得
                Kind kind = data.getKind();
                // getIoFromKind is the inverse of getKindFromIo, so the codes written here load
                // back to the same kind.
                int ioKind = getIoFromKind( kind );

                // 銀行のみ銀行を設定
                if( kind != Kind.KIND_CASH_IN && kind != Kind.KIND_CASH_OUT ){
                    // Held rows carry 1-based bank ids while the file stores 0-based indexes, so 1
                    // is taken off; cash rows keep 0.
                    bank = data.getBank() - 1;
                }

                // 追記データ
                ArrayList<String> writeData = new ArrayList<>();

                // 追記データを挿入
                Calendar dataCal = data.getDate();
                // Only month and day are written, e.g. 3 March becomes "03/03"; the year comes
                // back from the file name when the file is loaded.
                writeData.add( String.format( Locale.JAPAN,
                    "%02d/%02d", dataCal.get( GregorianCalendar.MONTH ) + 1,
                    dataCal.get( GregorianCalendar.DAY_OF_MONTH )
                ));
                writeData.add( data.getDescription() );
                writeData.add( String.valueOf( ioKind ) );
                writeData.add( String.valueOf( data.getCategory() ) );
                writeData.add( String.valueOf( bank ) );
                writeData.add( String.valueOf( data.getPrice() ) );

                // 追記
                FileUtil.CsvWrite( writer, writeData, isQuoteList, false );
            }

            // 一平時ファイルを閉じる
            writer.close();

            // 定義ファイルを保存
            saveDefine();

        }catch( IOException e ){
            // ライター開いてた場合は閉じる
            if( writer != null ){
                try{
                    writer.close();
                }catch( IOException e1 ){
                }
            }

            // パッチファイル書き込みエラー
            throw new PatchErrException( path, year );
        }

        // 既存のバックアップファイルを削除
        FileContract bakFile = path.findFile( year + ".bak" );
        // A single backup per year is kept: an earlier '<year>.bak' is deleted before the current
        // file takes that name.
        if( bakFile != null ){
            bakFile.delete();
        }

        // 元のデータファイルが存在する場合は、バックアップ
        if( targetYearFile != null ){
            // The original file is kept as the backup before the patch file takes its name, so the
            // unpatched rows survive the rename.
            targetYearFile.renameTo( year + ".bak" );
        }

        // 一平時ファイルの名前を本来のデータファイルの名前にリネーム
        writeFile.renameTo( year + ".kod" );

        //
        // どのレベルの処理かステータスを設定
        //
        m_state.start( state, kodukaiDataList.size() );

        // 開始年より前の場合は開始年を更新
        if( year < m_holder.getStartYear() ){
            // As in loadData, loading a year before the start year widens the range saveDefine
            // writes.
            m_holder.setStartYear( year );
        }

        // 合計セットを初期化
        m_holder.setCurYear( year );

        // 読み込んだデータをインサート
        m_holder.insert( state, kodukaiDataList, m_state );
    }


    ///////////////////////////////////////////////////////////////////////////
    //!
    //! 入出金種別のInt値から種別を取得
    //!
    //! @param[in] io 入出金種別のInt値
    //!
    //! @exception IOException    対応しない値
    //!
    ///////////////////////////////////////////////////////////////////////////
    private Kind getKindFromIo( int io ) throws IOException
    {
        // Codes 1 to 6 map to cash in and out, bank in and out, and combined in and out; anything
        // else, including 0, is rejected with IOException.
        switch( io ){

            case 1: return Kind.KIND_CASH_IN;
            case 2: return Kind.KIND_CASH_OUT;
            case 3: return Kind.KIND_BANK_IN;
            case 4: return Kind.KIND_BANK_OUT;
            case 5: return Kind.KIND_ALL_IN;
            case 6: return Kind.KIND_ALL_OUT;
            default: throw new IOException();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    //!
    //! 月の最終日を取得
    //!
    //! @param[in] year  年
    //! @param[in] month 月（1~12）
    //!
    ///////////////////////////////////////////////////////////////////////////
    private int getMaxDay( int year, int month )
    {
        // The month is 1-based; February follows GregorianCalendar.isLeapYear, so getMaxDay(2024,
        // 2) is 29 and getMaxDay(2023, 2) is 28.
        if( month == 2 ){
            GregorianCalendar cal = new GregorianCalendar();
            if( cal.isLeapYear( year ) ){
                return 29;
            }else{
                return 28;
            }
        }else if( month == 4 || month == 6 || month == 9 || month == 11 ){
            return 30;
        }

        return 31;
    }


    ///////////////////////////////////////////////////////////////////////////
    //!
    //! 家計簿のデータを書き込み
    //!
    //!
    //! @exception WriteErrException    ファイルの書き込みに失敗
    //!
    ///////////////////////////////////////////////////////////////////////////
    public void save() throws WriteErrException
    {
        // 再書き込みが必要な場合
        if( m_holder.isModify() ){

            // Nothing is written unless the holder reports a change; the definition goes first,
            // then the rows of the year currently held.
            FileContract file = m_holder.getPath();

            //
            // 定義ファイルに書き込む
            //
            try{
                // 定義ファイルの書き込み
                saveDefine();

            }catch( IOException e ){
                // A definition failure stops before the year file is touched and leaves the modify
                // flag set, because clearModify is never reached.
                throw new WriteErrException( file );
            }


            //
            // 家計簿データのファイルに書き込む
            //
            int curYear = m_holder.getCurYear();
            // The rows are written to the file of the held fiscal year, e.g. '2021.kod' when
            // getCurYear is 2021.
            try{
                // 家計簿の書き込み
                saveData( file, curYear, m_holder.getAllList() );

            }catch( IOException e ){
                throw new WriteErrException( file, curYear );
            }

        }

        // 変更フラグをクリア
        m_holder.clearModify();
    }


    ///////////////////////////////////////////////////////////////////////////
    //!
    //! 定義ファイルの書き込み
    //!
    //!
    //! @exception IOException    ファイルの書き込みに失敗
    //!
    ///////////////////////////////////////////////////////////////////////////
    private void saveDefine() throws IOException
    {
        // Rewrites the whole definition in the layout loadDefine reads. The year range runs from
        // the stored start year to the current fiscal year, so totals for years outside that range
        // are not written.
        // 定義ファイルを取得
        FileContract file = m_holder.getPath();
        // The definition is rewritten in full each time, and the file is created if the folder
        // lacks one.
        FileContract defFile = file.findFile( "kodukai.def" );
        if( defFile == null ){
            defFile = file.createFile( "kodukai.def" );
        }

        // ファイルオープン
        OutputStream        outputStream = defFile.openOutputStream();
        DataOutputStream    defStream = new DataOutputStream( outputStream );


        //-----------------------------
        // 各データの書き込み
        //-----------------------------
        //　ヘッダ "KOD"
        defStream.write( 'K' );
        defStream.write( 'O' );
        defStream.write( 'D' );

        // バージョン
        defStream.writeShort( 100 );
        defStream.writeShort( 120 );


        //---------------------
        // 収入部の書き込み
        //---------------------
        ArrayList<Category> inCategoryList = m_holder.getInCategoryList();

        // 部数（先頭の要素は除く）
        defStream.write( inCategoryList.size() - 1 );

        // 部を書き込む
        Iterator<Category> itr = inCategoryList.iterator();
        // The first element of each category list is the slot 0 category, which is not stored; the
        // count written is size - 1 to match, and loadData adds the slot back.
        itr.next();
        while( itr.hasNext() ){
            // Each name is fetched through getInCategoryName with the category's id, so the file
            // holds the names in list order.
            FileUtil.writeString( defStream, getInCategoryName( itr.next().getId() ), 1 );
        }


        //---------------------
        // 支出部の書き込み
        //---------------------
        ArrayList<Category> outCategoryList = m_holder.getOutCategoryList();

        // 部数（先頭の要素は除く）
        defStream.write( outCategoryList.size() - 1 );

        // 部を書き込む
        Iterator<Category> itrOut = outCategoryList.iterator();
        itrOut.next();
        while( itrOut.hasNext() ){
            FileUtil.writeString( defStream, getOutCategoryName( itrOut.next().getId() ), 1 );
        }


        //---------------------
        // バンク情報の書き込み
        //---------------------
        ArrayList<Bank> bankList = m_holder.getBankList();
        // Every bank is written, with no slot to skip.
        defStream.write( bankList.size() );
        for( Bank bank : bankList ){

            // 銀行名
            FileUtil.writeString( defStream, bank.getName(), 1 );
        }


        //---------------------
        // 開始年月を書き込み
        //---------------------
        int startYear = m_holder.getStartYear();
        defStream.writeShort( startYear );

        // 月情報
        if( !m_holder.isSecondHalf() ){
            defStream.write( m_holder.getStartMonth() );
        }else{
            // Adding 100 marks a fiscal year labelled by the calendar year it ends in, which
            // loadDefine decodes with its above-100 test.
            defStream.write( m_holder.getStartMonth() + 100 ); // 年度の開始が前年の場合は100を足す
        }

        // 税対応を考慮した現在年
        int curTaxYear = getTaxYear( Calendar.getInstance() );

        // データの年数
        int dataYears = curTaxYear - startYear + 1;
        // Example: start year 2019 and today's fiscal year 2021 give three years of totals; the
        // count is stored as one byte.
        defStream.write( dataYears );

        //---------------------
        // 部の年毎の合計金額
        //---------------------
        for( int year = startYear; year <= curTaxYear; ++year ){
            // Each year from the start year up to the current fiscal year gets its in and out
            // pair, read from the holder even for years never loaded in this session.
            defStream.writeInt( m_holder.getYearInTotal( year ) );
            defStream.writeInt( m_holder.getYearOutTotal( year ) );
        }


        //---------------------
        // 銀行の年毎の合計金額
        //---------------------
        for( Bank bank : bankList ){
            // Bank-major order, and bank ids from getId are used for the lookups, matching the
            // nesting loadDefine reads.
            for( int year = startYear; year <= curTaxYear; ++year ){
                defStream.writeInt( m_holder.getBankYearInTotal( year, bank.getId() ) );
                defStream.writeInt( m_holder.getBankYearOutTotal( year, bank.getId() ) );
            }
        }

        //---------------------
        // ファイルへの出力タイミング
        //---------------------
        defStream.close();

    }


    ///////////////////////////////////////////////////////////////////////////
    //!
    //! データの書き込み
    //!
    //! @param[in] path     ファイルを保持するフォルダの情報
    //! @param[in] year     年
    //! @param[in] dataList 保存するデータ
    //!
    //! @exception IOException    ファイルの書き込みに失敗
    //!
    ///////////////////////////////////////////////////////////////////////////
    private void saveData( FileContract path, int year, ArrayList<KodukaiData> dataList ) throws IOException
    {
        // Writes one fiscal year's rows to '<year>.kod' in the column order the readers expect:
        // MM/DD, description, kind code, category, 0-based bank index, amount. Only month and day
        // are stored, so the year comes from the file name.
        // ファイルを取得
        FileContract file = path.findFile( year + ".kod" );
        // An existing year file is opened for writing and a missing one is created, so the rows
        // always land in '<year>.kod'.
        if( file == null ){
            file = path.createFile( year + ".kod" );
        }


        // 日付と内容のみダブルクォーテーションを付けるフラグを作成
        ArrayList<Boolean> isQuoteList = new ArrayList<>();

        isQuoteList.add( true ); // 日付のダブルクォーテーションは有り
        isQuoteList.add( true ); // 内容のダブルクォーテーションは有り
        isQuoteList.add( false );
        isQuoteList.add( false );
        isQuoteList.add( false );
        isQuoteList.add( false );


        // ファイルオープン
        BufferedWriter                  writer;

        // ファイルを開く
        writer = new BufferedWriter( new OutputStreamWriter(
                file.openOutputStream(), "MS932"
        ));


        // データ分追記して終了
        for( KodukaiData data : dataList ){

            // 現金の場合は銀行は0
            int bank = 0;

            // 種別を取得
            Kind kind = data.getKind();
            int ioKind = getIoFromKind( kind );

            // 銀行のみ銀行を設定
            if( kind != Kind.KIND_CASH_IN && kind != Kind.KIND_CASH_OUT ){
                // Bank rows are stored as a 0-based index, the inverse of the +1 in loadBank; cash
                // rows store 0.
                bank = data.getBank() - 1;
            }

            // 追記データ
            ArrayList<String> writeData = new ArrayList<>();

            Calendar dataCal = data.getDate();
            // Month is zero-padded and made 1-based, day zero-padded, giving the "MM/DD" that the
            // readers slice with substring.
            writeData.add( String.format( Locale.JAPAN,
                 "%02d/%02d", dataCal.get( GregorianCalendar.MONTH ) + 1,
                               dataCal.get( GregorianCalendar.DAY_OF_MONTH )
            ));

            // 追記データを挿入
            writeData.add( data.getDescription() );
            writeData.add( String.valueOf( ioKind ) );
            writeData.add( String.valueOf( data.getCategory() ) );
            writeData.add( String.valueOf( bank ) );
            writeData.add( String.valueOf( data.getPrice() ) );

            // 追記
            FileUtil.CsvWrite( writer, writeData, isQuoteList, false );
        }


        // ファイルへの出力タイミング
        writer.close();
    }


    ///////////////////////////////////////////////////////////////////////////
    //!
    //! 入出金種別からInt値を取得
    //!
    //! @param[in] kind 入出金種別
    //!
    //! @return int値
    //!
    ///////////////////////////////////////////////////////////////////////////
    private int getIoFromKind( Kind kind )
    {
        int ioKind;
        // Mirror of getKindFromIo, so writing and reading a row keeps its kind.
        switch( kind ){
            case KIND_CASH_IN:{ ioKind = 1; break; }
            case KIND_CASH_OUT:{ ioKind = 2; break; }
            case KIND_BANK_IN:{ ioKind = 3; break; }
            case KIND_BANK_OUT:{ ioKind = 4; break; }
            case KIND_ALL_IN:{ ioKind = 5; break; }
            case KIND_ALL_OUT:{ ioKind = 6; break; }
            default: ioKind = 0;
        }

        return ioKind;
    }


    ///////////////////////////////////////////////////////////////////////////
    //!
    //! 編集するパスを取得
    //!
    //! @return パス
    //!
    ///////////////////////////////////////////////////////////////////////////
    public FileContract getPath()
    {
        return m_holder.getPath();
    }


    ///////////////////////////////////////////////////////////////////////////
    //!
    //! 家計簿データの追加
    //!
    //! @param[in] data   データ
    //!
    ///////////////////////////////////////////////////////////////////////////
    public int addData( KodukaiData data )
    {
        // 合計の追加
        addTotal( data );

        // Totals are booked by the fiscal year of the row's date before the row is stored;
        // modifyData and reModifyData call checkYear first so that year is the one the holder
        // holds.
        return m_holder.insert( data );
    }


    ///////////////////////////////////////////////////////////////////////////
    //!
    //! 家計簿データの変更
    //!
    //! @param[in] state     ステータス
    //! @param[in] oldData   データ
    //! @param[in] newData   データ
    //!
    //! @exception WriteErrException    ファイルの書き込みに失敗
    //! @exception FileErrException     ファイルの読み込みに失敗
    //!
    ///////////////////////////////////////////////////////////////////////////
    public int modifyData( int state, KodukaiData oldData, KodukaiData newData )
    throws WriteErrException, FileErrException
    {
        // 日付に変更が無い場合はそのまま更新
        if( compareData( oldData, newData ) == 0 ){
            // compareData gives 0 only for the same calendar year, month and day, so the fiscal
            // year is unchanged and the row is replaced in place, with the old amount removed from
            // the totals before the new one is added.
            delTotal( oldData );
            addTotal( newData );
            int ret = oldData.getId();
            m_holder.update( ret, newData );
            return ret;

        }else{
            // 日付に変更がある場合は一旦除去
            delData( oldData );

            // 日付の移動で対象の年度が異なる可能性があるので年度の再確認
            checkYear( state, newData.getDate() );

            // The old row is removed from the held year before checkYear, so if the new date lies
            // in another fiscal year, save() writes the held year without it and the new year is
            // loaded before the row is added.
            return addData( newData );
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    //!
    //! 家計簿データの再追加
    //!
    //! @param[in] state     ステータス
    //! @param[in] data   データ
    //!
    //! @exception WriteErrException    ファイルの書き込みに失敗
    //! @exception FileErrException     ファイルの読み込みに失敗
    //!
    ///////////////////////////////////////////////////////////////////////////
    public int reModifyData( int state, KodukaiData data )
    throws WriteErrException, FileErrException
    {
        // 対象の年度が異なる可能性があるので年度の再確認
        checkYear( state, data.getDate() );

        // Used when a row is added back after its date may have moved to another fiscal year;
        // checkYear loads that year before the row and its totals are booked.
        return addData( data );
    }


    ///////////////////////////////////////////////////////////////////////////
    //!
    //! 家計簿データの除去
    //!
    //! @param[in] data   データ
    //!
    ///////////////////////////////////////////////////////////////////////////
    public void delData( KodukaiData data )
    {
        // 合計の除去
        delTotal( data );

        // The totals are taken off using the row's own date and amount, so the row passed in must
        // still carry the values it was booked with.
        m_holder.remove( data.getId() );
    }


    ///////////////////////////////////////////////////////////////////////////
    //!
    //! データの合計金額をセット
    //!
    //! @param[in] data     追加するデータ
    //!
    ///////////////////////////////////////////////////////////////////////////
    private void addTotal( KodukaiData data )
    {
        // 日付の年を取得(税対応)
        int year = getTaxYear( data.getDate() );

        // Example: a CASH_IN row of 800 dated in fiscal year 2021 adds 800 to 2021's income total
        // and nothing to any bank.
        int money = data.getPrice();

        // データの種別による足し込み
        Kind kind = data.getKind();
        if( kind == Kind.KIND_CASH_IN || kind == Kind.KIND_ALL_IN ){
            m_holder.addTotal( year, money, 0 );
        }else if( kind == Kind.KIND_CASH_OUT || kind == Kind.KIND_ALL_OUT ){
            m_holder.addTotal( year, 0, money );
        }

        int bank = data.getBank();
        // Bank and combined kinds also book the amount against the row's 1-based bank id; cash
        // kinds match neither branch.
        if( kind == Kind.KIND_BANK_IN || kind == Kind.KIND_ALL_IN ){
            m_holder.addBankTotal( year, bank, money, 0 );
        }else if( kind == Kind.KIND_BANK_OUT || kind == Kind.KIND_ALL_OUT ){
            m_holder.addBankTotal( year, bank, 0, money );
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    //!
    //! データの合計金額を除去
    //!
    //! @param[in] data     除去するデータ
    //!
    ///////////////////////////////////////////////////////////////////////////
    private void delTotal( KodukaiData data )
    {
        // 日付の年を取得(税対応)
        int year = getTaxYear( data.getDate() );

        // Exact inverse of addTotal, with the same year, kind and bank rules, so adding and then
        // removing a row leaves the totals as they were.
        int money = data.getPrice();

        // データの種別による除去
        Kind kind = data.getKind();
        if( kind == Kind.KIND_CASH_IN || kind == Kind.KIND_ALL_IN ){
            m_holder.subTotal( year, money, 0 );
        }else if( kind == Kind.KIND_CASH_OUT || kind == Kind.KIND_ALL_OUT ){
            m_holder.subTotal( year, 0, money );
        }

        int bank = data.getBank();
        if( kind == Kind.KIND_BANK_IN || kind == Kind.KIND_ALL_IN ){
            m_holder.subBankTotal( year, bank, money, 0 );
        }else if( kind == Kind.KIND_BANK_OUT || kind == Kind.KIND_ALL_OUT ){
            m_holder.subBankTotal( year, bank, 0, money );
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    //!
    //! 引数のデータの年月日を比較
    //!
    //! @param[in] src1,src2     比較元
    //!
    //! @retval 0    変更なし
    //! @retval 0以上　src1 > src2
    //! @retval 0以下　src1 < src2
    //!
    ///////////////////////////////////////////////////////////////////////////
    public int compareData( KodukaiData src1, KodukaiData src2 )
    {
        Calendar cal1 = src1.getDate();
        Calendar cal2 = src2.getDate();

        // Calendar years are compared first; only with equal years do the months matter, measured
        // from the start month.
        int year1 = cal1.get( GregorianCalendar.YEAR );
        int year2 = cal2.get( GregorianCalendar.YEAR );

        // 年が異なる場合は、年の差分
        if( year1 != year2 ){
            return year1 - year2;
        }

        // 月情報を取得
        int month1, month2;

        // 開始月
        int startMon = m_holder.getStartMonth();

        // 開始月からの相対位置
        month1 = (cal1.get( GregorianCalendar.MONTH ) - startMon + 13 ) % 12;
        // MONTH is 0-based, so (month0 - startMon + 13) % 12 is the position after the start
        // month: with startMon 4, April (3) gives 0 and March (2) gives 11.
        month2 = (cal2.get( GregorianCalendar.MONTH ) - startMon + 13 ) % 12;

        // 月が異なる場合は、月の差分
        if( month1 != month2 ){
            // Within the same year, a month closer to the start month sorts first; modifyData only
            // tests whether the result is 0.
            return month1 - month2;
        }

        // 最後は日付の差分を返す
        return cal1.get( GregorianCalendar.DAY_OF_MONTH ) - cal2.get( GregorianCalendar.DAY_OF_MONTH );
    }


    ///////////////////////////////////////////////////////////////////////////
    //!
    //! 収入部の追加
    //!
    //! @param[in] name   追加する名前
    //!
    ///////////////////////////////////////////////////////////////////////////
    public int addInCategory( String name )
    {
        return m_holder.insertInCategory( name );
    }


    ///////////////////////////////////////////////////////////////////////////
    //!
    //! 支出部の追加
    //!
    //! @param[in] name   追加する名前
    //!
    ///////////////////////////////////////////////////////////////////////////
    public int addOutCategory( String name )
    {
        return m_holder.insertOutCategory( name );
    }


    ///////////////////////////////////////////////////////////////////////////
    //!
    //! 銀行の追加
    //!
    //! @param[in] name   追加する名前
    //!
    ///////////////////////////////////////////////////////////////////////////
    public int addBank( String name )
    {
        return m_holder.insertBank( name );
    }


    ///////////////////////////////////////////////////////////////////////////
    //!
    //! ステータス情報の取得
    //!
    //! @return StateOfProgress ステータス情報の返却
    //!
    ///////////////////////////////////////////////////////////////////////////
    public StateOfProgress getStateOfProgress()
    {
        return m_state;
    }


    ///////////////////////////////////////////////////////////////////////////
    //!
    //! 変更があるかを取得
    //!
    //! @return boolean 変更があるのか否か
    //!
    ///////////////////////////////////////////////////////////////////////////
    public boolean isModify()
    {
        return m_holder.isModify();
    }


    ///////////////////////////////////////////////////////////////////////////
    //!
    //! 銀行リストの返却
    //!
    //! @return ArrayList<Bank> 各銀行情報を返却
    //!
    //!
    ///////////////////////////////////////////////////////////////////////////
    public ArrayList<Bank> getBankList()
    {
        return m_holder.getBankList();
    }


    ///////////////////////////////////////////////////////////////////////////
    //!
    //! 収入部門リストの取得
    //!
    //! @return ArrayList<Category> 各部門情報を返却
    //!
    //!
    ///////////////////////////////////////////////////////////////////////////
    public ArrayList<Category> getInCategoryList()
    {
        return m_holder.getInCategoryList();
    }


    ///////////////////////////////////////////////////////////////////////////
    //!
    //! 支出部門リストの取得
    //!
    //! @return ArrayList<Category> 各部門情報を返却
    //!
    //!
    ///////////////////////////////////////////////////////////////////////////
    public ArrayList<Category> getOutCategoryList()
    {
        return m_holder.getOutCategoryList();
    }


    ///////////////////////////////////////////////////////////////////////////
    //!
    //! 全部門の金額合計返す
    //!
    //! @return int 全部門の合計
    //!
    ///////////////////////////////////////////////////////////////////////////
    public int getTotal()
    {
        return m_holder.getTotal();
    }


    ///////////////////////////////////////////////////////////////////////////
    //!
    //! 銀行の金額合計返す
    //!
    //! @return int 各銀行の合計
    //!
    ///////////////////////////////////////////////////////////////////////////
    public int getBankTotal()
    {
        return m_holder.getBankTotal();
    }


    ///////////////////////////////////////////////////////////////////////////
    //!
    //! 銀行の金額合計返す
    //!
    //! @param[in]  bank   銀行のID
    //!
    //! @return int 銀行の合計
    //!
    ///////////////////////////////////////////////////////////////////////////
    public int getBankTotal( int bank )
    {
        return m_holder.getBankTotal( bank );
    }


    ///////////////////////////////////////////////////////////////////////////
    //!
    //! 月の収入部の合計金額を取得
    //!
    //! @param[in] calendar 日付
    //!
    //!
    ///////////////////////////////////////////////////////////////////////////
    public int getMonthInTotal( Calendar calendar )
    {
        return m_holder.getMonthInTotal( calendar );
    }


    ///////////////////////////////////////////////////////////////////////////
    //!
    //! 月の支出部の合計金額を取得
    //!
    //! @param[in] calendar 日付
    //!
    //!
    ///////////////////////////////////////////////////////////////////////////
    public int getMonthOutTotal( Calendar calendar )
    {
        return m_holder.getMonthOutTotal( calendar );
    }


    ///////////////////////////////////////////////////////////////////////////
    //!
    //! 収入部の年ごとの合計金額を取得
    //!
    //! @param[in]  year  対象年
    //!
    //!
    ///////////////////////////////////////////////////////////////////////////
    public int getYearInTotal( int year )
    {
        return m_holder.getYearInTotal( year );
    }


    ///////////////////////////////////////////////////////////////////////////
    //!
    //! 支出部の年ごとの合計金額を取得
    //!
    //! @param[in]  year  対象年
    //!
    //!
    ///////////////////////////////////////////////////////////////////////////
    public int getYearOutTotal( int year )
    {
        return m_holder.getYearOutTotal( year );
    }


    ///////////////////////////////////////////////////////////////////////////
    //!
    //! 開始月から現在までの年月を取得
    //!
    //!
    ///////////////////////////////////////////////////////////////////////////
    public ArrayList<Calendar> getMonthList()
    {
        // Returns the first day of every month from the first fiscal year's start month up to the
        // current month, oldest first.
        // 年月リストを作成
        ArrayList<Calendar> monthList = new ArrayList<>();

        // 終了日時を設定（現在日を取得）
        GregorianCalendar endCal = new GregorianCalendar();

        // 開始日を設定
        int startYear = m_holder.getStartYear();
        // The first listed month is the start month of the oldest fiscal year held in the
        // definition.
        int startMon = m_holder.getStartMonth();

        // 税対応
        if( m_holder.isSecondHalf() ){
            // A fiscal year labelled by its end year begins in the previous calendar year, e.g.
            // start year 2021 with start month 10 begins in October 2020.
            -- startYear;
        }

        Calendar startCal = new GregorianCalendar( startYear, startMon - 1, 1 );

        // 日付を一月ずつ加算し、現在日より前の月をリストに追加する
        while( startCal.before( endCal ) ){
            // Each month added is its own object, because the loop clones before advancing; the
            // current month is included because its first day is before now.
            monthList.add( startCal );
            startCal = (Calendar)startCal.clone();
            startCal.add( GregorianCalendar.MONTH, 1 );
        }

        return monthList;
    }


    ///////////////////////////////////////////////////////////////////////////
    //!
    //! 開始年から現在の年度までの年を取得
    //!
    //!
    ///////////////////////////////////////////////////////////////////////////
    public ArrayList<Integer> getYearList()
    {
        // 年リストを作成
        ArrayList<Integer> yearList = new ArrayList<>();

        // 終了日時を設定（現在日を取得）
        GregorianCalendar endCal = new GregorianCalendar();

        // 開始年
        int startYear = m_holder.getStartYear();

        // 開始月を取得
        int startMon = m_holder.getStartMonth();

        // 税対応
        int yearAdd = 0;
        // Same rule as getTaxYear applied to today, so the last year listed is today's fiscal-year
        // label.
        if( m_holder.isSecondHalf() ){

            if( endCal.get( GregorianCalendar.MONTH ) + 1 >= startMon ){
                ++ yearAdd;
            }
        }else{
            if( endCal.get( GregorianCalendar.MONTH ) + 1 < startMon ){
                -- yearAdd;
            }
        }

        int endYear = endCal.get( GregorianCalendar.YEAR ) + yearAdd;

        // 開始年から現在の年度までをリストに追加する
        for( int i = startYear; i <= endYear; ++i ){
            yearList.add( i );
        }

        return yearList;
    }


    ///////////////////////////////////////////////////////////////////////////
    //!
    //! 集計開始月を取得
    //!
    //!
    ///////////////////////////////////////////////////////////////////////////
    public Calendar getStartTaxMonth( int year )
    {
        // 集計開始日を設定
        int curYear = year;
        int startMon = m_holder.getStartMonth();

        // 年度の開始が前年の場合は、一年前からの始まり
        if( m_holder.isSecondHalf() ){
            // Example: year 2021, start month 10 and isSecondHalf give 1 October 2020; without the
            // flag it is 1 October 2021.
            curYear -= 1;
        }

        return new GregorianCalendar( curYear, startMon - 1, 1 );
    }


    ///////////////////////////////////////////////////////////////////////////
    //!
    //! 集計終了月を取得
    //!
    //!
    ///////////////////////////////////////////////////////////////////////////
    public Calendar getEndTaxMonth( int year )
    {
        int curYear = year;
        int startMon = m_holder.getStartMonth();
        // startMon - 2 is the 0-based month just before the start month, e.g. start month 4 gives
        // 2, which is March.
        int endMon = startMon - 2;

        // With a January start the fiscal year matches the calendar year, so it ends in December
        // of that same year whatever the flag.
        if( startMon == 1 ){
            return new GregorianCalendar( year, Calendar.DECEMBER, 1 );
        }

        // 年度の開始が当年の場合は、終了月は翌年
        if( !m_holder.isSecondHalf() ){
            // A year labelled by its starting calendar year ends in the following one, e.g. start
            // month 4 and year 2020 give 1 March 2021.
            curYear += 1;
        }

        return new GregorianCalendar( curYear, endMon, 1 );
    }


    ///////////////////////////////////////////////////////////////////////////
    //!
    //! 日付から年度を取得
    //!
    //!
    ///////////////////////////////////////////////////////////////////////////
    private int getTaxYear( Calendar calendar )
    {
        // 日付の年
        int curYear = calendar.get( GregorianCalendar.YEAR );

        // 月情報を取得
        int month = calendar.get( GregorianCalendar.MONTH ) + 1;

        // 開始月を取得
        int startMon = m_holder.getStartMonth();

        // 税対応
        if( m_holder.isSecondHalf() ){

            // Example with start month 10 and isSecondHalf: 5 November 2021 belongs to fiscal year
            // 2022, while 5 September 2021 stays 2021.
            if( month >= startMon ){
                curYear += 1;
            }
        }else{
            // Example with start month 4 and no flag: 15 February 2021 belongs to fiscal year
            // 2020, while 15 April 2021 is 2021.
            if( month < startMon ){
                curYear -= 1;
            }
        }

        return curYear;
    }


    ///////////////////////////////////////////////////////////////////////////
    //!
    //! 家計簿のデータ返却
    //!
    //! @param[in] calendar  日付
    //!
    //! @return ArrayList<KodukaiData> 家計簿のデータ
    //!
    ///////////////////////////////////////////////////////////////////////////
    public ArrayList<KodukaiData> getAllList( Calendar calendar )
    {
        return m_holder.getAllList( calendar );
    }


    ///////////////////////////////////////////////////////////////////////////
    //!
    //! 家計簿のデータ返却
    //!
    //! @param[in] calendar  日付
    //!
    //! @return ArrayList<KodukaiData> 家計簿のデータ
    //!
    ///////////////////////////////////////////////////////////////////////////
    public ArrayList<KodukaiData> getList( Calendar calendar )
    {
        return m_holder.getList( calendar );
    }


    ///////////////////////////////////////////////////////////////////////////
    //!
    //! 銀行の家計簿データ返却
    //!
    //! @param[in] target 未使用
    //! @param[in] bank   銀行ID
    //!
    //! @return ArrayList<KodukaiData>    家計簿のデータ
    //!
    ///////////////////////////////////////////////////////////////////////////
    public ArrayList<KodukaiData> getBankList( int target, int bank )
    {
        return m_holder.getBankList( bank );
    }


    ///////////////////////////////////////////////////////////////////////////
    //!
    //! 月ごとの合計値を一年分返却
    //!
    //! @param[in] year     対象年
    //!
    //!
    ///////////////////////////////////////////////////////////////////////////
    public ArrayList<MonthData> getMonthList( int year )
    {
        ArrayList<MonthData> monthList = new ArrayList<>();

        // getStartTaxMonth returns a new calendar, so stepping it month by month below does not
        // affect any other caller.
        Calendar startCal = getStartTaxMonth( year );

        for( int i = 0; i < 12; ++i ){
            int inTotal = getMonthInTotal( startCal );
            int outTotal = getMonthOutTotal( startCal );

            // Twelve entries follow in fiscal order, each tagged with its 1-based calendar month,
            // e.g. 4, 5, ..., 12, 1, 2, 3 for an April start.
            monthList.add( new MonthData( startCal.get( GregorianCalendar.MONTH ) + 1, inTotal, outTotal ) );

            startCal.add( GregorianCalendar.MONTH, 1 );
        }

        return monthList;
    }


    ///////////////////////////////////////////////////////////////////////////
    //!
    //! 収入部門合計を１年間分返却
    //!
    //!
    ///////////////////////////////////////////////////////////////////////////
    public ArrayList<Category> getTotalInCategory( int year )
    {
        // 対象年度
        int curYear = year;

        // 年度の開始が前年の場合は、一年前からの始まり
        if( m_holder.isSecondHalf() ){
            curYear -= 1;
        }

        // 開始日を取得
        int startMon = m_holder.getStartMonth();
        // The range starts on the first day of the fiscal year's start month.
        GregorianCalendar startCal = new GregorianCalendar( curYear, startMon - 1, 1 );

        Calendar endCal = new GregorianCalendar( curYear, startMon - 1, 1 );
        // The end is the first day twelve months after the start, e.g. 1 April 2020 to 1 April
        // 2021.
        endCal.add( GregorianCalendar.MONTH, 12 );

        // 部の合計を取得
        return m_holder.getTotalInCategory( startCal, endCal );
    }


    ///////////////////////////////////////////////////////////////////////////
    //!
    //! 支出部門合計を１年間分返却
    //!
    //!
    ///////////////////////////////////////////////////////////////////////////
    public ArrayList<Category> getTotalOutCategory( int year )
    {
        // 対象年度
        int curYear = year;

        // 年度の開始が前年の場合は、一年前からの始まり
        if( m_holder.isSecondHalf() ){
            curYear -= 1;
        }

        // 開始日を取得
        int startMon = m_holder.getStartMonth();
        GregorianCalendar startCal = new GregorianCalendar( curYear, startMon - 1, 1 );

        Calendar endCal = new GregorianCalendar( curYear, startMon - 1, 1 );
        // Same range as the income version, handed to the holder's spending totals.
        endCal.add( GregorianCalendar.MONTH, 12 );

        // 部の合計を取得
        return m_holder.getTotalOutCategory( startCal, endCal );
    }


    ///////////////////////////////////////////////////////////////////////////
    //!
    //! 指定月の収入部門合計を取得
    //!
    //!
    ///////////////////////////////////////////////////////////////////////////
    public ArrayList<Category> getTotalInCategory( Calendar calendar )
    {
        // 集計開始日を設定
        Calendar startCal = new GregorianCalendar( calendar.get( GregorianCalendar.YEAR ), calendar.get( GregorianCalendar.MONTH ), 1 );

        // 集計終了日を設定
        Calendar endCal = new GregorianCalendar( calendar.get( GregorianCalendar.YEAR ), calendar.get( GregorianCalendar.MONTH ), 1 );
        // The range covers one calendar month, from the 1st of the given month to the 1st of the
        // next.
        endCal.add( GregorianCalendar.MONTH, 1 );

        // 部の合計を取得
        return m_holder.getTotalInCategory( startCal, endCal );
    }


    ///////////////////////////////////////////////////////////////////////////
    //!
    //! 指定月の支出部門合計を取得
    //!
    //!
    ///////////////////////////////////////////////////////////////////////////
    public ArrayList<Category> getTotalOutCategory( Calendar calendar )
    {
        // 集計開始日を設定
        Calendar startCal = new GregorianCalendar( calendar.get( GregorianCalendar.YEAR ), calendar.get( GregorianCalendar.MONTH ), 1 );

        // 集計終了日を設定
        Calendar endCal = new GregorianCalendar( calendar.get( GregorianCalendar.YEAR ), calendar.get( GregorianCalendar.MONTH ), 1 );
        // Same one-month range as getTotalInCategory(Calendar), for the spending side.
        endCal.add( GregorianCalendar.MONTH, 1 );

        // 部の合計を取得
        return m_holder.getTotalOutCategory( startCal, endCal );
    }


    ///////////////////////////////////////////////////////////////////////////
    //!
    //! 収入部門の指定月のデータを取得
    //!
    //! @param[in] categoryId   収入部門ID
    //! @param[in] calendar     対象月
    //!
    //!
    ///////////////////////////////////////////////////////////////////////////
    public ArrayList<KodukaiData> getInCategoryList( int categoryId, Calendar calendar )
    {
        // 集計開始日を設定
        Calendar startCal = new GregorianCalendar( calendar.get( GregorianCalendar.YEAR ), calendar.get( GregorianCalendar.MONTH ), 1 );

        // 集計終了日を設定
        Calendar endCal = new GregorianCalendar( calendar.get( GregorianCalendar.YEAR ), calendar.get( GregorianCalendar.MONTH ), 1 );
        endCal.add( GregorianCalendar.MONTH, 1 );

        // The range runs from the 1st of the given month to the 1st of the following month.
        return m_holder.getInCategoryList( categoryId, startCal, endCal );
    }


    ///////////////////////////////////////////////////////////////////////////
    //!
    //! 支出部門の指定月のデータを取得
    //!
    //! @param[in] categoryId   支出部門ID
    //! @param[in] calendar     対象月
    //!
    //!
    ///////////////////////////////////////////////////////////////////////////
    public ArrayList<KodukaiData> getOutCategoryList( int categoryId, Calendar calendar )
    {
        // 集計開始日を設定
        Calendar startCal = new GregorianCalendar( calendar.get( GregorianCalendar.YEAR ), calendar.get( GregorianCalendar.MONTH ), 1 );

        // 集計終了日を設定
        Calendar endCal = new GregorianCalendar( calendar.get( GregorianCalendar.YEAR ), calendar.get( GregorianCalendar.MONTH ), 1 );
        endCal.add( GregorianCalendar.MONTH, 1 );

        // Same one-month range, for spending rows of the given category.
        return m_holder.getOutCategoryList( categoryId, startCal, endCal );
    }


    ///////////////////////////////////////////////////////////////////////////
    //!
    //! 収入部門の指定年度のデータを取得
    //!
    //! @param[in] categoryId   収入部門ID
    //! @param[in] year     対象年
    //!
    //!
    ///////////////////////////////////////////////////////////////////////////
    public ArrayList<KodukaiData> getInCategoryList( int categoryId, int year )
    {
        // 対象年度
        int curYear = year;

        // 年度の開始が前年の場合は、一年前からの始まり
        if( m_holder.isSecondHalf() ){
            curYear -= 1;
        }

        // 開始日を取得
        int startMon = m_holder.getStartMonth();
        GregorianCalendar startCal = new GregorianCalendar( curYear, startMon - 1, 1 );

        // 集計終了日を設定
        GregorianCalendar endCal = new GregorianCalendar( curYear + 1, startMon - 1, 1 );
        // The end is one month after the start month of the next calendar year, e.g. start month 4
        // and curYear 2020 give 1 April 2020 to 1 May 2021.
        endCal.add( GregorianCalendar.MONTH, 1 );

        return m_holder.getInCategoryList( categoryId, startCal, endCal );
    }


    ///////////////////////////////////////////////////////////////////////////
    //!
    //! 支出部門の指定年度のデータを取得
    //!
    //! @param[in] categoryId   支出部門ID
    //! @param[in] year     対象年
    //!
    //!
    ///////////////////////////////////////////////////////////////////////////
    public ArrayList<KodukaiData> getOutCategoryList( int categoryId, int year )
    {
        // 対象年度
        int curYear = year;

        // 年度の開始が前年の場合は、一年前からの始まり
        if( m_holder.isSecondHalf() ){
            curYear -= 1;
        }

        // 開始日を取得
        int startMon = m_holder.getStartMonth();
        GregorianCalendar startCal = new GregorianCalendar( curYear, startMon - 1, 1 );

        // 集計終了日を設定
        GregorianCalendar endCal = new GregorianCalendar( curYear + 1, startMon - 1, 1 );
        // Same range rule as the income version, e.g. 1 April 2020 to 1 May 2021 for start month 4
        // and curYear 2020.
        endCal.add( GregorianCalendar.MONTH, 1 );

        return m_holder.getOutCategoryList( categoryId, startCal, endCal );
    }


    ///////////////////////////////////////////////////////////////////////////
    //!
    //! 収入部門の月毎合計を１年間分返却
    //!
    //!
    ///////////////////////////////////////////////////////////////////////////
    public ArrayList<CategoryMonthData> getInCategoryMonthList( int categoryId, int year )
    {
        ArrayList<CategoryMonthData> categoryList = new ArrayList<>();

        // 開始の年月を取得
        Calendar startCal = getStartTaxMonth( year );

        // 一月ずつ合計を取得してリストに追加する
        for( int i = 0; i < 12; ++i ){
            // The holder sums one category for the calendar month that startCal points at, then
            // startCal moves on one month.
            int inTotal = m_holder.getMonthInCategoryTotal( categoryId, startCal );

            categoryList.add( new CategoryMonthData( startCal.get( GregorianCalendar.MONTH ) + 1, inTotal ) );

            // 日付を一月加算する
            startCal.add( GregorianCalendar.MONTH, 1 );
        }

        return categoryList;
    }


    ///////////////////////////////////////////////////////////////////////////
    //!
    //! 支出部門の月毎合計を１年間分返却
    //!
    //!
    ///////////////////////////////////////////////////////////////////////////
    public ArrayList<CategoryMonthData> getOutCategoryMonthList( int categoryId, int year )
    {
        ArrayList<CategoryMonthData> categoryList = new ArrayList<>();

        // 開始の年月を取得
        Calendar startCal = getStartTaxMonth( year );

        // 一月ずつ合計を取得してリストに追加する
        for( int i = 0; i < 12; ++i ){
            // Same walk as getInCategoryMonthList, summing spending for the given category.
            int outTotal = m_holder.getMonthOutCategoryTotal( categoryId, startCal );

            categoryList.add( new CategoryMonthData( startCal.get( GregorianCalendar.MONTH ) + 1, outTotal ) );

            // 日付を一月加算する
            startCal.add( GregorianCalendar.MONTH, 1 );
        }

        return categoryList;
    }


    ///////////////////////////////////////////////////////////////////////////
    //!
    //! 銀行名取得
    //!
    //! @param[in] bank 銀行ID
    //!
    //! @return 銀行名
    //!
    ///////////////////////////////////////////////////////////////////////////
    public String getBankName( int bank )
    {
        return m_holder.getBankName( bank );
    }


    ///////////////////////////////////////////////////////////////////////////
    //!
    //! 収入部名取得
    //!
    //! @param index 部の順序
    //!
    //! @return 部の名前
    //!
    ///////////////////////////////////////////////////////////////////////////
    public String getInCategoryName( int index )
    {
        return m_holder.getInCategoryName( index );
    }


    ///////////////////////////////////////////////////////////////////////////
    //!
    //! 支出部名取得
    //!
    //! @param index 部の順序
    //!
    //! @return 部の名前
    //!
    ///////////////////////////////////////////////////////////////////////////
    public String getOutCategoryName( int index )
    {
        return m_holder.getOutCategoryName( index );
    }


    ///////////////////////////////////////////////////////////////////////////
    //!
    //! 指定された日付の年度が保持中の年度でない場合は、保存後に該当年度のデータを読み込む
    //!
    //! @param[in] state   ステータス
    //! @param[in] argCal 操作した場合の日付
    //!
    //! @exception WriteErrException  現在のデータ保存に失敗
    //! @exception FileErrException   新しいデータの読み込みに失敗
    //!
    //!
    ///////////////////////////////////////////////////////////////////////////
    public void checkYear( int state, Calendar argCal )
    throws WriteErrException, FileErrException
    {
        // 確認のために該当年度を計算
        checkYear( state, getTaxYear( argCal ) );
    }


    ///////////////////////////////////////////////////////////////////////////
    //!
    //! 指定された年度が保持中の年度でない場合は、保存後に該当年度のデータを読み込む
    //!
    //! @param[in] state   ステータス
    //! @param[in] year    対象年度
    //!
    //! @exception WriteErrException  現在のデータ保存に失敗
    //! @exception FileErrException   新しいデータの読み込みに失敗
    //!
    ///////////////////////////////////////////////////////////////////////////
    public void checkYear( int state, int year )
    throws WriteErrException, FileErrException
    {
        // 保持中の年度でない場合は、データを読み込む
        if( m_holder.getCurYear() != year ){

            // 現在の情報を保存
            save();

            // 新しくファイルを読み込み
            loadData( state, year );
        }
    }

}
