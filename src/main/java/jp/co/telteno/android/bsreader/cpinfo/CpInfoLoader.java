/*
 * Sends a GET request with the cpid to a fixed path and only tracks whether it is outstanding.
 * fetch raises the volatile requesting flag before calling HttpRequest.execute. The completion
 * callback, a thrown exception or cancel lowers it, and the response bytes are dropped.
 */
package jp.co.telteno.android.bsreader.cpinfo;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import app.http.HttpRequest;

/**
 * cpinfo.phpを取得する（非同期）。BS側のCpConnection.fetchCpInfoと同じ要求（GET、cpid）。
 * HybridControllerはgetRequestingで完了を待つだけで、応答の内容は使わない。
 */
public class CpInfoLoader {

    private final HttpRequest client = new HttpRequest();
    private final String baseUrl;
    private final String path;
    private final boolean ssl;

    private volatile boolean requesting = false;

    /**
     * @param context コンテキスト
     * @param baseUrl スキームなしのベースURL（例 "srv/app/"）
     * @param path    ベースURLからのパス（"cpinfo.php"）
     * @param ssl     trueならHTTPS
     */
    public CpInfoLoader(Context context, String baseUrl, String path, boolean ssl) {
        this.baseUrl = baseUrl;
        this.path = path;
        this.ssl = ssl;
    }

    /**
     * cpinfoを要求する。
     */
    public synchronized void fetch(String cpid) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("cpid", cpid);

        // The flag is raised before execute, so a caller polling getRequesting right after fetch
        // sees the request as pending until the callback runs.
        requesting = true;
        try {
            client.execute(ssl ? HttpRequest.Protocol.HTTPS : HttpRequest.Protocol.HTTP, baseUrl, path,
                    HttpRequest.HttpMethod.GET, params, new HttpRequest.Callback() {
                        @Override
                        public void onComplete(HttpRequest.Result result, byte[] responseBytes) {
                            requesting = false;
                        }
                    }, 5);
        } catch (Exception e) {
            // Without this, a request that failed to start would leave the flag set and a poller
            // waiting.
            requesting = false;
        }
    }

    /**
     * 要求中かどうか。
     */
    public boolean getRequesting() {
        return requesting;
    }

    /**
     * 要求を取り消す。
     */
    public void cancel() {
        client.cancel();
        requesting = false;
    }
}
