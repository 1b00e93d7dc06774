/*
 * Asks a remote HTTPS endpoint whether the app may continue, and shows an alert that blocks until
 * closed when it may not. Callers are expected to call start with an Activity context, then
 * setConfig, then canPerform; perform only drops the context. requestAuth builds name=value pairs
 * from the requestParams table, reading values by reflection from public fields of the
 * CpConnection config. It sends them as a GET query, tries again on early timeouts, and compares
 * the reply body with a fixed string. The dialog and its listener share authDialog and
 * dialogDismissed.
 */
package jp.co.telteno.android.bsreaderfors.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.KeyEvent;

import java.io.InputStream;
import java.io.PrintWriter;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import jp.co.telteno.android.bsreader.actions.ActionHandler;
import jp.co.telteno.android.bsreader.dialog.CpConnection;
import jp.co.telteno.android.bsreader.dialog.HeaderTables;
import jp.co.telteno.android.bsreader.error.ErrorCode;
import jp.co.telteno.android.bsreader.error.ErrorMessages;
import jp.co.telteno.android.bsreader.labels.DialogText;
import jp.co.telteno.android.bsreader.labels.LocaleText;

/**
 * 認証APIにアクセスし、認証を行う
 */
public final class AuthClient implements ActionHandler, HeaderTables {

    /** 認証通信で使用する文字セットの名前 */
    private static final String charsetName = Charset.defaultCharset().displayName();

    /** リクエストパラメータ：0：パラメータ名、1：config項目名、2：デフォルト値、3：encode属性（encodeを行う場合は非nullを指定） */
    private static final String[][] requestParams = {
        { "cpid",     "cpId",       "blank",  "" },
        { "name",     "contentName", "blank",  "" },
        { "file",     null,         "FASTBOOT",  "" },
        { "key",      "keyCode",    "blank",  "" },
        { "vu",       "vuCode",     "blank",  "" },
        { "cgi",      "cgiPath",    "blank/blank",  "" },
        { "aid",      "appId",      "",  "" },
        { "xid",      "xId",        "",  "" },
        { "yid",      "yId",        "",  "" },
        { "bsrsver",  null,   "",  "" },   // BS READERのバージョン
    };

    /** APIリクエストメソッド */
    private static final HttpMethod requestMethod = HttpMethod.GET;

    /** リクエストメソッドの定義 */
    private static enum HttpMethod { GET, POST }

    /**
     * Set by start and cleared by perform; showAuthDialog casts it to Activity, so it must be one
     * whenever a refusal is shown.
     */
    private Context context;
    
    /** コンフィグレーション・情報 */
    private CpConnection config = null;

    /** 認証用ダイアログ */
    private AlertDialog authDialog = null;
    /**
     * Set by the UI-thread listener or the runnable's catch, and polled by the thread waiting in
     * showAuthDialog.
     */
    private boolean dialogDismissed = false;

    /**
     * コンストラクタ
     */
    public AuthClient() {
    }

    /**
     * 認証エラーを意味するダイアログを表示。
     * ユーザの操作により閉じられるまで待機する
     */
    private void showAuthDialog() {
        // Reset first so a flag left from an earlier dialog cannot end the wait below at once.
        authDialog = null;
        dialogDismissed = false;
        final Activity activity = (Activity)context;
        // The dialog is built on the UI thread while this method's own thread goes on to the
        // polling loop.
        activity.runOnUiThread(new Runnable(){
            public void run(){
                try{
                    // One listener handles OK, cancel and the search key, so any of them ends the
                    // wait.
                    DismissListener listener = new DismissListener();
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(LocaleText.localizedTitle(DialogText.AUTHORIZE_DIALOG_TITLE));
                    authDialog = builder
                        .setMessage(ErrorMessages.getMessage(ErrorCode.ERRCODE_AUTHORIZE))
                        .setPositiveButton(android.R.string.ok, listener)
                        .setOnCancelListener(listener)
                        .setOnKeyListener(listener)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .create();
                    if (authDialog != null)
                        authDialog.show();
                }catch(Exception ex){
                    // If building or showing fails, the flag is set here so the waiting thread
                    // does not loop forever.
                    dialogDismissed = true;
                }
            }
        });

        // Blocks the calling thread, checking every 40 ms, and an interrupt does not end the wait.
        // Run from the UI thread, this loop would keep that thread from delivering the click that
        // sets the flag.
        while( !dialogDismissed ){
            try{
                Thread.sleep(40);
            }catch(InterruptedException ex){
                // そのまま待機待機する
            }
        }
        authDialog = null;
        dialogDismissed = false;
    }

    /**
     * 処理の実行
     */
    @Override
    public void perform(){
        // 解放
        context = null;
    }

    /**
     * 実行可能状態かを判定する。
     * 
     * @return     true：可能　false：不可能
     */
    @Override
    public boolean canPerform(){
        // On a refusal this shows the alert and waits, so the call can block until the user closes
        // it.
        boolean result = requestAuth();

        // 結果の評価
        if( !result ){
            // 認証エラーの場合にはエラーメッセージを表示
            showAuthDialog();
        }

        return result;
    }

    /**
     * 認証APIに問い合わせる（ダイアログは表示しない）。ハイブリッド側のBsAuthClientも使用する。
     *
     * @return     true：可能　false：認証エラー
     */
    public boolean requestAuth(){
        // Starts true, and only a body equal to the fixed string sets it false, so errors, HTTP
        // failures and used-up retries all count as allowed.
        boolean result = true;
        String[] params = new String[requestParams.length];

        try{
            // パラメータを生成
            for( int i=0; i<requestParams.length; i++ ){
                String fieldName = requestParams[i][1];
                String fieldValue = null;

                if( fieldName != null ){
                    try{
                        // A missing field, a non-String value or a null config throws here and is
                        // caught, leaving the default. With cpId "A1" the pair is cpid=A1; without
                        // it, cpid=blank.
                        fieldValue = (String)config.getClass().getField( requestParams[i][1] ).get( config );
                    }catch(Exception ex){
                        // 取得できない場合はデフォルト値を使用する
                    }
                }
                // Null and empty both fall back to column 2. Rows with no config name, like file,
                // always send their default, so file=FASTBOOT, and aid gives aid=.
                if( fieldValue == null || fieldValue.equals("") )
                    params[i] = requestParams[i][0] + "=" + requestParams[i][2];
                else{
                    String value = fieldValue;
                    // Column 3 is a non-null empty string in every row, so each config value is
                    // URL-encoded; defaults are used as written.
                    if( requestParams[i][3] != null )
                        value = URLEncoder.encode(fieldValue, charsetName);
                    params[i] = requestParams[i][0] + "=" + value;
                }
            }

            boolean breakRetry = false;

            // At most three attempts. Only a SocketTimeoutException in the outer try leads to
            // another; any other exception goes to the outer catch and stops them all.
            for( int retry=0; retry<3 && !breakRetry; retry++ ){
                HttpsURLConnection connection = null;
                PrintWriter pw = null;
                InputStream is = null;
                int timeout = 1000;

                // 通信実施
                try{
                    StringBuffer urlBuffer = new StringBuffer(512);
                    StringBuffer postBuffer = new StringBuffer(128);

                    urlBuffer.append("https://");
                    // Host and path come from the bs.auth.url system property, with the built-in
                    // address as fallback; the scheme is always https.
                    urlBuffer.append(System.getProperty("bs.auth.url", "auth.example/api/auth.php"));

                    // クエリーの作成
                    StringBuffer query;
                    // For GET the query goes onto the URL buffer itself, after '?'; for POST it
                    // goes into a separate body buffer.
                    if( requestMethod == HttpMethod.GET ){
                        urlBuffer.append('?');
                        query = urlBuffer;
                    }
                    else
                        query = postBuffer;

                    // Counts pairs already written so '&' falls only between them, giving e.g.
                    // cpid=A1&name=blank&file=FASTBOOT.
                    int paramCount = 0;
                    for( int i=0; i<params.length; i++ ){
                        if( paramCount > 0 )
                            query.append('&');
                        if( params[i] != null || params[i].equals("") ){
                            query.append(params[i]);
                            paramCount++;
                        }
                    }

                    connection = (HttpsURLConnection)(new URL(urlBuffer.toString())).openConnection();
                    connection.setConnectTimeout( timeout );
                    connection.setReadTimeout( timeout );
                    connection.setDoOutput( requestMethod == HttpMethod.POST );
                    connection.setRequestMethod( requestMethod == HttpMethod.POST ? "POST" : "GET" );

                    // POST時はリクエストパラメータを設定
                    if( requestMethod == HttpMethod.POST ){
                        pw = new PrintWriter(connection.getOutputStream());
                        pw.print(query.toString());
                        pw.close();
                    }

                    // Reading the response code sends the request, so a timeout here happens
                    // before the reply and is retried.
                    int resultCode = connection.getResponseCode();
                    // Codes 300 to 599 throw, ending the check with the result unchanged; other
                    // codes go on to read the body.
                    if( resultCode >= 300 ){
                        if( resultCode < 600 )
                            throw new Exception("Https Result Code　: " + resultCode);
                    }
                    // A timeout while reading the body is caught here, so it reaches breakRetry
                    // and is not retried.
                    try{
                        is = connection.getInputStream();

                        // 入力データの取得
                        byte[] dst = null;
                        int fileSize = connection.getContentLength();

                        // getContentLength gives -1 when the length is unknown, which picks the
                        // one-byte-at-a-time read into a growing list, then copies it into an
                        // exact-size array.
                        if( fileSize == -1 ){
                            if( fileSize != -1 )
                                throw new Exception("input size invailed : " + fileSize);

                            // 上記メソッドでサイズが取得できなかった場合のデータ取得
                            ArrayList<Byte> tempBytes = new ArrayList<Byte>();
                            int b = 0;
                            while( b != -1 ){
                                b = is.read();
                                if( b != -1 ){
                                    tempBytes.add(new Byte( (byte)(b & 0xFF) ));
                                }
                            }
                            dst = new byte[tempBytes.size()];
                            for( int cnt=0; cnt<dst.length; cnt++ ){
                                dst[cnt] = tempBytes.get(cnt).byteValue();
                            }
                        }
                        else{
                            dst = new byte[fileSize];
                            int size = 0, readSize = 0;
                            // Fills the array until fileSize bytes are read or the stream ends
                            // early; a short body leaves the rest zero.
                            while( size < fileSize && readSize != -1 ){
                                try{
                                    readSize = is.read(dst, size, fileSize - size);
                                    // A zero-byte read counts as a failure: dst becomes null and
                                    // no comparison is made.
                                    if( readSize != -1 && readSize <= 0 )
                                        throw new Exception("readSize negative");
                                    size += readSize;
                                }catch(Exception ex){
                                    // 読み込みに失敗した場合は結果なしとする
                                    dst = null;
                                    break;
                                }
                            }
                        }

                        if( dst != null ){
                            String authString = null;
                            try{
                                authString = new String(dst, charsetName);
                            }catch(Exception ex){
                                // Ignore
                            }

                            // Only an exact match of the whole body denies access; any other text,
                            // even with extra whitespace, counts as allowed.
                            if( authString != null && "VCM9WRwAPA".equals(authString) ){
                                result = false;
                            }
                        }
                    } catch(SocketTimeoutException ex){
                        // 応答取得後のタイムアウトは再試行しない
                    }
                    // Reached after any reply that did not throw, so no more attempts follow,
                    // whatever the body said.
                    breakRetry = true;
                } catch(SocketTimeoutException ex){
                    // 応答取得前のタイムアウトは再試行する
                } finally {
                    // Closes stream, writer and connection after every attempt, including failed
                    // ones, so each try opens fresh resources.
                    try {
                        if (is != null)
                            is.close();
                    } catch (Exception e) {
                    }
                    if (pw != null)
                        pw.close();
                    if (connection != null)
                        connection.disconnect();
                }
            }

        }catch(Exception ex){
            // 処理を中断し、それまでの判定結果を返す
        }

        // Also returned when the outer catch fires, e.g. on an HTTP error code or a bad URL.
        return result;
    }

    /**
     * ActionHandlerのオブジェクトを初期化する。
     * 
     * @param context        コンテキスト
     */
    @Override
    public void start(Context context) {
        this.context = context;

        try{
            PackageInfo packageInfo = null;
            // Writes the app version into the bsrsver row's default column, changing the shared
            // static table for every instance.
            for( String[] s : requestParams ){
                if( s != null && s.length >= 3 && "bsrsver".equals(s[0]) ){
                    String ver = "0.0.0";
                    int verCode = 0;
                    try{
                        packageInfo = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), PackageManager.GET_ACTIVITIES);
                        ver = packageInfo.versionName;
                        verCode = packageInfo.versionCode;
                    }
                    catch (Exception e) {
                        // 一応エラーも捨ててみる
                    }
                    finally{
                        try{
                            // Joins versionName and versionCode with an underscore and URL-encodes
                            // it, so 1.2.0 and 5 become 1.2.0_5, or 0.0.0_0 if the lookup failed.
                            // The row has no config field, so this default is what gets sent.
                            s[2] = URLEncoder.encode( ver + "_" + verCode, charsetName);
                        }catch(Exception ex){
                            // ignore
                            s[2] = "0.0.0_0";
                        }
                    }
                }
            }
        }catch(Exception ex){
            // ignore
        }
    }

    /**
     * コンフィグレーションの項目をセットする。
     * 
     * @param conf        コンフィグレーションの指定
     */
    public void setConfig( final CpConnection conf ){
        // 代入
        config = (conf == null ? null : conf);
    }

    /**
     * ダイアログリスナー
     */
    private class DismissListener implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener, DialogInterface.OnKeyListener{
        public void onCancel(DialogInterface d){
            dismiss();
        }
        public void onClick(DialogInterface d,int key){
            dismiss();
        }
        /**
         * Only the search key closes the dialog here; returning false leaves other keys, such as
         * back, to the default handling.
         */
        public boolean onKey(DialogInterface d,int key,KeyEvent event){
            if( key == KeyEvent.KEYCODE_SEARCH ){
                dismiss();
                return true;
            }
            return false;
        }

        // 共通処理
        private void dismiss(){
            // The flag is set first, so the waiting thread is released even when authDialog is
            // already null.
            dialogDismissed = true;
            if( authDialog != null )
                authDialog.dismiss();
        }
    }
}
