/*
 * Fetches the last-viewed page and two bookmark pages for a book over HTTPS and keeps the parsed
 * answer for polling. fetch builds the target URI with buildUri and the POST form with
 * buildParams, then starts an HttpRequest whose callback stores the result status and, on success,
 * the map produced by ResponseParser. The request object, status and results are shared between
 * the caller's thread and that callback, so every access is synchronized on the fetcher instance.
 * Callers start with fetch, poll isRequesting or the status methods, and then read pages through
 * getDataPage, getBookmark1Page and getBookmark2Page, which return -1 until a valid answer is
 * stored.
 */
package jp.co.telteno.android.bsreader.bookinfo;

import app.http.HttpRequest;
import app.xml.XmlParser;
import app.xml.XmlTag;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 作品情報ファイルの取得処理を行うクラス
 */
public class BookInfoFetcher {
    /** HTTP クライアント */
    private HttpRequest client  = null;
    /** リクエスト先 URI */
    private URI         uri     = null;
    /** リクエストパラメータ */
    private Map<String, String> params  = null;
    /** 応答内容 */
    private Map<String, SizeInfo>   results = null;
    /** ステータス */
    private HttpRequest.Result status = HttpRequest.Result.SUCCESS;
    /** クライアントイベントを受け取るためのリスナー */
    private HttpRequest.Callback listener = new HttpRequest.Callback() {
        /**
         * コールバックを受け取るメソッド
         * @param result アクセス完了種別
         * @param resp 応答内容
         */
        @Override
        public void onComplete(HttpRequest.Result result, byte[] resp) {
            // Locks the outer fetcher, not the anonymous listener, so these updates share one lock
            // with fetch and the synchronized getters.
            synchronized (BookInfoFetcher.this) {
                // リクエストが完了したので client メンバーを消す
                client = null;
                // ステータスを更新する
                status = result;
                // 応答が取れたので内容を解析する
                if (result == HttpRequest.Result.SUCCESS) {
                    // Results are replaced only on success; after a failed request they keep the
                    // null that fetch set.
                    results = ResponseParser.parse(resp);
                }
            }
        }
    };

    /**
     * URL からリクエスト送信先 URI を生成する
     * @param url 通常イメージ取得先の URL
     * @return リクエスト送信先 URI
     */
    public static URI buildUri(String url) {
        // The metadata script name that is appended to the directory part of the image URL.
        final String    metadata_file = "lorazepam.php";

        // Null or empty URLs give no URI, and fetch then returns false.
        if (url == null || url.length() <= 0) {
            return null;
        }

        int i = url.lastIndexOf("/");
        if (i < 0) {
            return null;
        }
        String root = url.substring(0, i+1);
        if (root == null) {
            return null;
        }

        String u = "https://" + root + metadata_file;

        try {
            return new URI(u);
        } catch (URISyntaxException e) {
            // A malformed URI falls through to the final return, so callers only ever see null on
            // failure.
            e.printStackTrace();
        }

        return null;
    }

    /**
     * スケーラブルブックページ情報ファイルの取得に必要なパラメータ一式を生成する
     * @param config ビューワ初期化パラメータ一式
     * @param book_size 獲得する書籍サイズ
     * @param asset_size 獲得するアセットサイズ
     * @param book_page 書籍本体の最終ページ位置
     * @param sub1_page サブブック 1 の最終ページ位置、不明な場合はマイナス値
     * @param sub2_page サブブック 2 の最終ページ位置、不明な場合はマイナス値
     * @return リクエストパラメータ一式
     */
    public static Map<String, String> buildParams(
            Map<String, Object> config,
            String book_size, String asset_size,
            int book_page, int sub1_page, int sub2_page)
    {
        // A null config yields null, which fetch treats as a reason not to start.
        if (config != null) {
            Map<String, String> p = new HashMap<String, String>();
            if (config.containsKey("cpid")) {
                // Only keys that are present are copied, each value converted with toString.
                p.put("cpid", config.get("cpid").toString());
            }
            if (config.containsKey("name")) {
                p.put("name", config.get("name").toString());
            }
            if (config.containsKey("key")) {
                p.put("key", config.get("key").toString());
            }
            if (config.containsKey("vu")) {
                p.put("vu", config.get("vu").toString());
            }
            if (config.containsKey("aid")) {
                p.put("aid", config.get("aid").toString());
            }
            if (config.containsKey("xid")) {
                p.put("xid", config.get("xid").toString());
            }

            // The book page and both sizes are always sent.
            p.put("bpage", Integer.toString(book_page));
            p.put("bsize", book_size);
            p.put("asize", asset_size);
            // Negative sub-book pages mean unknown and leave out their parameter; sub1_page = -1
            // sends no s1page.
            if (sub1_page >= 0)
                p.put("s1page", Integer.toString(sub1_page));
            if (sub2_page >= 0)
                p.put("s2page", Integer.toString(sub2_page));

            return p;
        }

        return null;
    }

    /**
     * ページ位置またはエラーコードを格納するクラス
     */
    public static class SizeInfo {
        /**
         * Holds the server's positive error code, or 20 or 30 from the parser, or a code recovered
         * from parseResultCode's negative results.
         */
        public int  error = 0;           // 0 以外ならエラーコード
        public int  value = -1;          // ページ位置、無効な場合は -1
        public boolean hasError() {
            return this.error != 0;
        }
    }

    /**
     * 応答 XML を解析するクラス
     */
    public static class ResponseParser {
        /**
         * Returns a page number (0 or more) or a negative code; the caller negates a negative
         * value into SizeInfo.error. -7 means no tag, -3 no Code, -2 an empty Code, -1 a
         * non-numeric Code, -6 no Content, -5 an empty Content and -4 a non-numeric Content.
         */
        private static int parseResultCode(XmlTag tag) {
            if (tag == null) {
                return -7;
            }

            XmlTag child = tag.findChild("Code");
            if (child == null) {
                return -3;
            }

            String value = child.getValue();
            if (value == null) {
                return -2;
            }

            int code;
            try {
                code = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return -1;
            }

            int ret;

            // Only Code 1000 carries a page in Content. Any other code is returned negated, so
            // Code 404 becomes -404 and then error 404.
            if (code == 1000) {
                child = tag.findChild("Content");
                if (child == null) {
                    ret = -6;
                } else {
                    value = child.getValue();
                    if (value != null) {
                        try {
                            ret = Integer.parseInt(value);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            ret = -4;
                        }
                    } else {
                        ret = -5;
                    }
                }
            } else {
                ret = -code;
            }

            return ret;
        }

        public static Map<String, SizeInfo> parse(byte[] resp) {
           return parseWithCharset(resp, "UTF-8");
        }

        public static Map<String, SizeInfo> parseWithCharset(byte[] resp, String charset) {
            return parseEntries(XmlParser.parseTags(resp, charset));
        }

        private static Map<String, SizeInfo> parseEntries(List<XmlTag> tags) {
            // An empty or unparsed response is still reported as a Data entry with error 30, so
            // getDataCount can report it.
            if (tags == null || tags.size() < 1) {
                // データが空の場合はエラーコード 30
                SizeInfo info = new SizeInfo();
                Map<String, SizeInfo> map = new HashMap<String, SizeInfo>();
                info.error = 30;
                map.put("Data", info);
                return map;
            }

            XmlTag tag = tags.get(0);

            Map<String, SizeInfo> map = new HashMap<String, SizeInfo>();

            // tag name が "Result" でないということはおかしい
            if (!tag.hasName("Result")) {
                // A non-Result root gives an empty map, so getDataPage returns -1 while
                // getDataCount still reports 1000.
                return map;
            }

            // <Data></Data>
            tag = tag.findChild("Data");
            SizeInfo info = new SizeInfo();
            if (tag != null) {
                // Content "12" with Code 1000 gives value 12; Code 500 gives error 500.
                int value = parseResultCode(tag);
                if (value >= 0) {
                    // 正常なページ位置を獲得
                    info.value = value;
                } else {
                    // エラーコード
                    info.error = -value;
                }
            } else {
                // <Data> が無い場合はエラーコード 20
                info.error = 20;
            }
            map.put("Data", info);

            // Each lookup starts again from the root tag, because tag was reassigned to the Data
            // child above.
            tag = tags.get(0);
            tag = tag.findChild("Bookmark1Data");
            // Bookmark entries are added only when their tags exist; if a tag is missing, its
            // getter returns -1.
            if (tag != null) {
                info = new SizeInfo();
                int value = parseResultCode(tag);
                if (value >= 0) {
                    info.value = value;
                } else {
                    info.error = -value;
                }
                map.put("Bookmark1Data", info);
            }
            tag = tags.get(0);
            tag = tag.findChild("Bookmark2Data");
            if (tag != null) {
                info = new SizeInfo();
                int value = parseResultCode(tag);
                if (value >= 0) {
                    info.value = value;
                } else {
                    info.error = -value;
                }
                map.put("Bookmark2Data", info);
            }

            return map;
        }
    }

    /**
     * 最後に表示したデータがあるページを獲得する (共通)
     * @param key 対象データ名
     */
    private synchronized int getIntValue(String key) {
        // Returns -1 when nothing is stored yet, when the key is absent or when the entry carries
        // an error.
        if (key != null && this.results != null) {
            if (this.results.containsKey(key)) {
                SizeInfo info = this.results.get(key);
                if (!info.hasError()) {
                    return info.value;
                }
            }
        }

        // 無効な場合は -1
        return -1;
    }

    /**
     * "Bookmark1Data" のページを獲得する
     * @return ページ、無効な場合は -1
     */
    public int getBookmark1Page() {
        return this.getIntValue("Bookmark1Data");
    }

    /**
     * "Bookmark2Data" のページを獲得する
     * @return ページ、無効な場合は -1
     */
    public int getBookmark2Page() {
        return this.getIntValue("Bookmark2Data");
    }

    /**
     * 最後に表示したページを獲得する (スケーラブルブック)
     * @return ページ、無効な場合は -1
     */
    public int getDataPage() {
        return this.getIntValue("Data");
    }

    /**
     * "Data" のエラーコードを獲得する
     * @return エラーコード、エラーが無い場合は 1000
     */
    public synchronized int getDataCount() {
        // Reports 1000 both when there is no error and when no answer or no Data entry exists, the
        // same value as the server's success code.
        return (this.results == null || this.results.get("Data") == null) ? 1000
            : (this.results.get("Data").hasError() ? this.results.get("Data").error : 1000);
    }

    /**
     * ステータスを取得する
     * @return ステータス
     */
    public synchronized HttpRequest.Result  getStatus() {
        return this.status;
    }

    /**
     * 実行中か否か
     * @return 実行中なら true
     */
    public synchronized boolean isRequesting() {
        return this.client != null;
    }

    /**
     * エラーがあったか否か
     * @return エラーなら true
     */
    public synchronized boolean isFailed() {
        return this.status != HttpRequest.Result.SUCCESS;
    }

    /**
     * アクセスが失敗した場合、またはアクセスは成功したがデータにエラーがある場合は true を返す
     * @return 上記の場合は true
     */
    public synchronized boolean isComplete() {
        // Returns false only when the request succeeded and Data holds a valid page. Any failure,
        // a Data error, a missing Data entry or results that are still null (including while a
        // request is running) gives true.
        boolean complete = true;
        if (this.status == HttpRequest.Result.SUCCESS && this.results != null) {
            SizeInfo info = this.results.get("Data");
            if (info != null) {
                complete = info.hasError();
            }
        }
        return complete;
    }

    /**
     * ステータスを HttpRequest.isRecoverableError で判定する
     * @return ステータスが無い場合は false
     */
    public synchronized boolean isFinished() {
        // status starts as SUCCESS and fetch never resets it, so the answer reflects the last
        // completed request.
        return this.status != null ? HttpRequest.isRecoverableError(this.status): false;
    }

    /**
     * 作品情報の取得を開始する
     * @param url 通常イメージ取得先の URL
     * @param config ビューワ初期化パラメータ一式
     * @return 開始できたなら true
     */
    public synchronized boolean fetch(String url, String extra,
            Map<String, Object> config,
            String book_size, String asset_size,
            int book_page, int sub1_page, int sub2_page)
    {
        // 多重接続防止、2 重に実行させない
        if (this.client != null) {
            // Only one request per fetcher is allowed; client is cleared only by the callback.
            return false;
        }

        // リクエスト先 URI を獲得する
        if ((this.uri = buildUri(url)) == null) {
            // A failed URI or params build leaves client null, so a later fetch can still start.
            return false;
        }

        // リクエストパラメータ一式を生成する
        if ((this.params = buildParams(config,
                book_size, asset_size,
                book_page, sub1_page, sub2_page)) == null)
        {
            return false;
        }

        // 接続を開始する
        this.client = new HttpRequest(2000, 1000, 3);
        // Only the authority (host and port) and path of uri are used; the scheme comes from Protocol.HTTPS.
        this.client.execute(HttpRequest.Protocol.HTTPS, uri.getAuthority(), uri.getPath(),
            HttpRequest.HttpMethod.POST, params, listener, 5);
        // Cleared only after the request is started, so the page getters return -1 until the
        // callback stores a new map. status keeps the previous request's value until then.
        this.results = null;    // 結果設定前は null にクリアしておく

        return true;
    }
}
