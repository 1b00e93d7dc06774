/*
 * Holds one content provider's connection parameters and uses the host view to talk to that
 * provider's server. The constructor reads the parameters from a string map, defaults any missing
 * entry to an empty string and derives the http and https base URLs once. Requests check
 * availability (mode=1), download the search result (mode=2), fetch key codes and the cpinfo data.
 * The search result is split into a Reply, and parseReply turns that Reply into a status code and
 * a URL or message. queryAvailability must run before loadSearchResult, because only it sets the
 * loaded flag that loadSearchResult requires.
 */
package jp.co.telteno.android.bsreader.dialog;

import java.util.HashMap;

import jp.co.telteno.android.bsreader.error.ErrorCode;
import jp.co.telteno.android.bsreader.error.StoryException;
import jp.co.telteno.android.bsreader.labels.DialogText;
import jp.co.telteno.android.bsreader.labels.LocaleText;
import jp.co.telteno.android.bsreader.view.BookView;

public class CpConnection
{
    // 接続パラメータ..
    public String cgiPath;
    public String contentName;
    public String cpId;
    public String appId;
    public String xId;
    public String yId;
    public String mixed;
    public String scale;
    public String vuCode;
    public String keyCode;
    public String imei;
    public String imsi;
    public String ssoId;
    public String androidId;
    public String telNo;
    public String simInfo;
    public String renc;
    public String extraFlags;
    public String useSsl;
    /**
     * Not read from the parameter map: the constructor builds both bases, and toParamMap leaves
     * them out, so a rebuilt connection derives them again.
     */
    public String httpBase;
    public String httpsBase;

    // 読み込みリザルトコード..
    private int loadStatus;

    //依頼結果を格納するためのデータ群..
    public class Reply {
        public String command = null;
        public String name = null;
        public String appId = null;
        public String xId = null;
        public String mixed = null;

        /**
         * Any array whose length is not exactly five leaves every field null.
         */
        public Reply(String[] items) {
            if (items.length != 5) return;
            command = items[0];
            name = items[1];
            appId = items[2];
            xId = items[3];
            mixed = items[4];
        }
    }

    // リザルトの文言テーブル..
    private String[] loadResult = {
            LocaleText.localizedTitle(DialogText.NS_FAILED_MESSAGE),
            LocaleText.localizedTitle(DialogText.NS_NOEXIST_MESSAGE),
            LocaleText.localizedTitle(DialogText.NS_EXIST_MESSAGE),
    };

    // 接続状態..
    private BookView host = null;
    /**
     * Replaced by loadSearchResult on success and by applyPreset on failure, and read by
     * applyReply.
     */
    public Reply reply = null;
    private boolean loaded = false;
    private String resolvedUrl = null;
    private int failCount = 0;
    /**
     * When set, fetchSearchResult sends altName instead of contentName; reset clears both.
     */
    private boolean useAltName = false;
    private String altName = null;

    private boolean ready = false;

    /** コンストラクタ */
    public CpConnection(BookView host, HashMap<String,String> param) {
        this.host = host;
        // Every parameter follows the same pattern: a missing key becomes "", so later equals and
        // append calls never see null.
        cgiPath = param.get("cgi");
        cgiPath = (cgiPath != null) ? cgiPath : "";
        contentName = param.get("name");
        contentName = (contentName != null) ? contentName : "";
        cpId = param.get("cpid");
        cpId = (cpId != null) ? cpId : "";
        appId = param.get("aid");
        appId = (appId != null) ? appId : "";
        xId = param.get("xid");
        xId = (xId != null) ? xId : "";
        yId = param.get("yid");
        yId = (yId != null) ? yId : "";
        mixed = param.get("mixed");
        mixed = (mixed != null) ? mixed : "";
        scale = param.get("scale");
        scale = (scale != null) ? scale : "";
        vuCode = param.get("vu");
        vuCode = (vuCode != null) ? vuCode : "";
        keyCode = param.get("key");
        keyCode = (keyCode != null) ? keyCode : "";
        imei = param.get("imei");
        imei = (imei != null) ? imei : "";
        imsi = param.get("imsi");
        imsi = (imsi != null) ? imsi : "";
        ssoId = param.get("ssoid");
        ssoId = (ssoId != null) ? ssoId : "";
        androidId = param.get("androidid");
        androidId = (androidId != null) ? androidId : "";
        telNo = param.get("telno");
        telNo = (telNo != null) ? telNo : "";
        simInfo = param.get("sims");
        simInfo = (simInfo != null) ? simInfo : "";
        renc = param.get("renc");
        renc = (renc != null) ? renc : "";
        extraFlags = param.get("ef");
        extraFlags = (extraFlags != null) ? extraFlags : "";
        useSsl = param.get("ssl");
        useSsl = (useSsl != null) ? useSsl : "";

        //ベースURLを作成..
        int last = cgiPath.lastIndexOf("/");
        String cgiBase = "";
        try {
            cgiBase = cgiPath.substring(0, last + 1);
            int cut = cgiBase.lastIndexOf(cpId);
            if (cut != -1) {
                cgiBase = cgiBase.substring(0, cut);
            }
            httpsBase = "https://" + cgiBase;
            httpBase = "http://" + cgiBase;
        } catch (Exception e) {
            httpBase = "http://";
            httpsBase = "https://";
        }
    }

    /** 代替名のフラグをリセット */
    private void reset() {
        // Runs after applyReply so the next search uses the plain content name again.
        altName = null;
        useAltName = false;
        System.gc();
    }

    /** リザルトコードを内部データに適用 */
    private void applyPreset(String commandName) {
        // Builds a Reply that carries only a command such as "#0". parseReply then sets
        // resolvedUrl to the matching message and returns 0, because the name is null; loadStatus
        // is not touched here.
        reply = new Reply(new String[] {
                commandName,
                null,
                null,
                null,
                null
        });
        parseReply(reply);
    }

    /** 処理結果のURLを取得 */
    public String getResolvedUrl() {
        return resolvedUrl;
    }

    /** 処理結果コードを取得 */
    public int getLoadResult() {
        return loadStatus;
    }

    /** 再接続に必要なデータをパッキング */
    public HashMap<String, String> toParamMap() {
        // Uses the same keys the constructor reads, so passing this map to a new CpConnection
        // reproduces the parameters, including any vu and key codes updated by verifyKey.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("cgi", cgiPath);
        map.put("name", contentName);
        map.put("cpid", cpId);
        map.put("aid", appId);
        map.put("xid", xId);
        map.put("yid", yId);
        map.put("mixed", mixed);
        map.put("scale", scale);
        map.put("vu", vuCode);
        map.put("key", keyCode);
        map.put("imei", imei);
        map.put("imsi", imsi);
        map.put("ssoid", ssoId);
        map.put("androidid", androidId);
        map.put("telno", telNo);
        map.put("sims", simInfo);
        map.put("renc", renc);
        map.put("ef", extraFlags);
        map.put("ssl", useSsl);
        return map;
    }

    /** 接続準備が済んでいるか確認 */
    public boolean isReady() {
        return ready;
    }

    /** 接続が確立しているか確認 */
    public boolean isLoaded() {
        return loaded;
    }

    /** cpinfo.phpを取得 */
    public byte[] fetchCpInfo() {
        // Returns null without a request when failCount is positive or no cp id was given.
        if (failCount > 0) {
            return null;
        }
        if (cpId.equals("")) {
            return null;
        }

        StringBuffer url = new StringBuffer(512);
        // Only the exact string "1" selects https; any other value, including "", uses http.
        String base = (useSsl.equals("1")) ? httpsBase : httpBase;
        url.append(base).append("cpinfo.php");
        url.append("?cpid=").append(cpId);

        return host.readData(url.toString(), 257);
    }

    /** VUキーを取得 */
    protected boolean verifyKey(String name) {
        // Always requests over the https base, whatever useSsl says. It returns true only when
        // both a VU: line and a KEY: line were found, and only then are vuCode and keyCode
        // overwritten.
        host.streamController.reset();
        String baseUrl = httpsBase;

        StringBuilder url = new StringBuilder(512);

        url.append(baseUrl);
        url.append("keygen.php");
        url.append("?name=").append(name);
        if (cpId != null) {
            url.append("&cpid=").append(cpId);
        }
        //VUキー要求の実行..
        byte[] resultBuffer = host.readData(url.toString(), 17);
        String response = "";
        try {
            // A null buffer from readData makes this constructor throw, which is caught and
            // reported as false.
            response = new String(resultBuffer);
        } catch(Exception e) {
            host.blockReader.close();
            return false;
        }
        //結果を雑に解析..
        int max = host.blockReader.size();
        String vuCode = null;
        String keyCode = null;
        // Scans CRLF-terminated lines. A line longer than 256 characters, a missing CRLF or a
        // double CRLF ends the scan. After a non-empty line, p sits on its CRLF, so the next pass
        // sees a zero-length line and steps over the two bytes.
        for (int p = 0; p < max; ) {
            int e = ByteReader.indexOfCrlf(response, p);
            if (e == -1) {
                break;
            }
            int len = e - p;
            if (len > 256) {
                break;
            }
            if (len > 0) {
                String t = "VU:";
                if (response.indexOf(t, p) == p){
                    vuCode = response.substring(p + t.length(), e);
                } else {
                    t = "KEY:";
                    if (response.indexOf(t, p) == p){
                        keyCode = response.substring(p + t.length(), e);
                    }
                }
                p = e;
            } else {
                //CRNLで区切ります..
                if (ByteReader.isDoubleCrlfAt(response, p)) {
                    break;
                }
                p = p + 2;
            }
        }

        host.blockReader.close();

        //コードを適用..
        if (vuCode == null || keyCode == null) {
            return false;
        } else {
            this.vuCode = vuCode;
            this.keyCode = keyCode;
        }
        return true;
    }

     /** 検索結果文字列を取得 */
    public String fetchSearchResult(int version) {
        if (httpBase == null) {
            return null;
        }

        // Concatenates digits into a string rather than adding them, so version 16 gives "5" + "3"
        // + "1" = "531".
        String determiner = String.valueOf(5) + String.valueOf(3) +
                String.valueOf(version / 10);

        // Set to true before the read and back to false right after it, whether or not the read
        // returned data.
        host.postRotation(true);
        host.streamController.reset();
        String baseUrl = (useSsl.equals("1")) ? httpsBase : httpBase;

        StringBuilder url = new StringBuilder(256);
        url.append(baseUrl).append("r0004/nextsearch.php");
        url.append("?mode=2");
        if (cpId != null) {
            url.append("&cp=").append(cpId);
        }
        // Returns the decoded MS932 text, or null when the read fails or decoding throws;
        // blockReader is closed on both paths.
        url.append("&name=").append((useAltName) ? altName : contentName);
        url.append("&xid=").append(xId);
        url.append("&aid=").append(appId);
        url.append("&ver=").append(determiner);

        byte[] replyBuffer = host.readData(url.toString(), 1);
        host.postRotation(false);
        if (replyBuffer == null) {
            host.blockReader.close();
            return null;
        }

        String responseString = null;
        try {
            responseString = ByteReader.decodeWithCharset(replyBuffer, 0, replyBuffer.length, true, "MS932");
        } catch (Exception e) {}
        host.blockReader.close();
        return responseString;
    }

    /** 設定を反映 */
    public void applyReply() {
        // contentName is always taken from the reply, while appId, xId and mixed change only when
        // the reply carries a value. The new key is then requested for that name, and a failure is
        // shown as a VU-key error.
        if (reply == null) {
            return;
        }
        contentName = reply.name;
        if (reply.appId != null) {
            appId = reply.appId;
        }
        if (reply.xId != null) {
            xId = reply.xId;
        }
        if (reply.mixed != null) {
            mixed = reply.mixed;
        }

        if (!verifyKey(contentName)) {
            host.errorDialogController.handleError(
                    new StoryException(ErrorCode.ERRCODE_VUKEY));
        }

        reset();
    }

    /** 接続が可能かどうかを判定 */
    public boolean queryAvailability(int version){
        if (httpBase == null) {
            return false;
        }

        boolean status = false;
        // A cached count other than -1 answers without any request; isNonZero on that count gives
        // the result.
        if (host.byteCache.count() != -1) {
            //通信の必要なし、即返却..
            status = ByteReader.isNonZero(host.byteCache.count());
        } else {
            //依頼の実行..
            host.streamController.reset();

            String determiner = String.valueOf(5) + String.valueOf(3) +
                    String.valueOf(version / 10);

            StringBuilder url = new StringBuilder(256);
            String baseUrl = (useSsl.equals("1")) ? httpsBase : httpBase;
            url.append(baseUrl).append("r0004/nextsearch.php");
            url.append("?mode=1");
            if (cpId != null) {
                url.append("&cp=").append(cpId);
            }
            url.append("&xid=").append(xId);
            url.append("&ver=").append(determiner);

            byte[] replyBuffer = host.readData(url.toString(), 1);
            if (replyBuffer == null) {
                host.blockReader.close();
                return false;
            }

            int codeValue;
            try {
                // The status is true only when the whole body parses as the integer 1; any other
                // number or a parse failure leaves it false.
                codeValue = Integer.parseInt(new String(replyBuffer));
                status = (codeValue == 1) ? true : false;
            } catch (Exception e) {}
            host.blockReader.close();
        }

        // Also stored, because loadSearchResult returns false at once unless this was true.
        loaded = status;
        return status;
    }

    /** 応答を解析し、リザルトコードを返す */
    protected int parseReply(Reply reply) {
        int rv = 0;

        // Cleared first so a reply without a command leaves no URL from an earlier call.
        resolvedUrl = null;
        //コマンド（URL or 空文字）を解析..
        if (reply.command != null) {
            if (reply.command.startsWith("#")) {
                try {
                    // "#n" selects a message from loadResult. An index at or beyond the table size
                    // falls back to 0, and a negative or non-numeric index throws into the catch,
                    // which also uses entry 0. For example, "#1" gives the second message and "#7"
                    // the first.
                    int index = Integer.parseInt(
                            reply.command.substring(1));
                    index = (index < loadResult.length) ? index : 0;
                    resolvedUrl = loadResult[index];
                } catch (Exception e) {
                    resolvedUrl = loadResult[0];
                }
            } else {
                // Any command not starting with # is taken as a URL, with its escaped newlines
                // restored.
                resolvedUrl = ByteReader.unescapeNewlines(reply.command);
            }
        }
        //コンテンツファイル名の種別を取得..
        if (reply.name != null) {
            // The result is 1 for an http or https URL, 2 for any other name except "none", and 0
            // for "none" or a null name.
            if (reply.name.startsWith("http://")
                    || reply.name.startsWith("https://")) {
                rv = 1;
            } else if (!reply.name.equals("none")) {
                rv = 2;
            } else {
                rv = 0;
            }
        }

        if (rv == 2
                && !host.isOptionMenuPending()) {
            // Only a plain file name triggers the 500 ms vibration, and not while the option menu
            // is pending.
            host.soundPlayer.vibrate(500);
        }

        return rv;
    }

    /** ネットワークからリザルトを取得 */
    public boolean loadSearchResult(int version) {
        if (!loaded) {
            return false;
        }

        //結果をダウンロードし、Reply型に格納..
        String responseString = fetchSearchResult(version);

        if (responseString == null) {
            //通信に失敗..
            applyPreset("#0");
            return false;
        }

        // Any response ending in "none" counts as "not found" and returns false with message #1.
        if (responseString.endsWith("none")) {
            //none以外が返ってきた場合のみ先に進む..
            applyPreset("#1");
            return false;
        }

        //格納フィールドを解析..
        int index = 0;
        int pointer = 0;
        // Splits at most five comma-separated fields into an array of five; empty fields become
        // null. For example, "u,b,,x" yields u, b, null, x, null.
        String field[] = new String[5];
        while (index < field.length) {
            field[index] = null;

            int cursor = responseString.indexOf(",", pointer);
            if (cursor == -1) {
                try {
                    field[index] = responseString.substring(pointer);
                } catch (Exception e) {}
                responseString = null;
            } else {
                try {
                    field[index] = responseString.substring(pointer, cursor);
                } catch (Exception e) {}
                pointer = cursor + 1;
            }
            if (field[index] != null
                    && field[index].length() == 0) {
                field[index] = null;
            }

            // Stops once a field had no trailing comma, so index counts the fields read before the
            // last one.
            if (responseString == null
                    || (responseString.length() < pointer)) {
                break;
            }
            index++;
        }

        // index stays 0 only when the response has no comma at all; that is treated as a failure.
        if (index < 1) {
            applyPreset("#0");
            return false;
        }

        // A missing command falls back to the second message entry.
        if (field[0] == null) {
            field[0] = "#1";
        }

        reply = new Reply(field);
        loadStatus = parseReply(reply);

        // True when the reply name is a URL (1) or a plain file name (2).
        return (loadStatus != 0)
                ? true : false;
    }

    /** 接続準備完了の旨を設定 */
    public void setReady(boolean isReady) {
        ready = isReady;
    }

    public void setVerbose(boolean status) {

    }
}
