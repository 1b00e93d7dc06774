/*
 * Runs a license check on a background thread. setParams stores the context and query fields,
 * authenticate starts the AuthClient request, and callers poll isConnecting until it drops, then
 * read isAuthenticated. The three volatile flags are the state shared between the caller and the
 * worker thread; after cancel the worker leaves the refusal flag as authenticate reset it.
 */
package jp.co.telteno.android.bsreader;

import android.content.Context;

import java.util.HashMap;

import jp.co.telteno.android.bsreader.dialog.CpConnection;
import jp.co.telteno.android.bsreaderfors.auth.AuthClient;

/**
 * ハイブリッド側の認証（ライセンス確認）。
 * BS側のAuthClientと同じパラメータで同じ認証APIに問い合わせ、同じ判定を使う。
 * 問い合わせは別スレッドで行い、HybridControllerがisConnectingで完了を待つ。
 */
public class BsAuthClient {

    /** 認証APIへの問い合わせ（BS側と共通） */
    private final AuthClient client = new AuthClient();

    private Context context = null;
    private HashMap<String, String> params = new HashMap<String, String>();

    private volatile boolean connecting = false;
    private volatile boolean cancelled = false;
    private volatile boolean refused = false;

    /**
     * 認証パラメータを設定する。typeは認証APIには送らない（BS側と同じパラメータ）。
     */
    public void setParams(Context context, String cpid, String name, String key, String vu, String cgi,
            String aid, String xid, String yid, String type) {
        this.context = context;
        params = new HashMap<String, String>();
        params.put("cpid", cpid);
        params.put("name", name);
        params.put("key", key);
        params.put("vu", vu);
        params.put("cgi", cgi);
        params.put("aid", aid);
        params.put("xid", xid);
        params.put("yid", yid);
    }

    /**
     * 認証を開始する（非同期）。
     */
    public synchronized void authenticate() {
        // A call made while a check is still marked as running does nothing.
        if (connecting) {
            return;
        }
        connecting = true;
        cancelled = false;
        refused = false;

        new Thread(new Runnable() {
            @Override
            public void run() {
                // 問い合わせに至らなかった場合も認証エラーとする
                boolean permitted = false;
                try {
                    client.start(context);
                    client.setConfig(new CpConnection(null, params));
                    permitted = client.requestAuth();
                    client.perform();
                } finally {
                    // If requestAuth or an earlier call throws, permitted is still false, so the
                    // check counts as refused; after cancel the flag keeps the false value
                    // authenticate set.
                    if (!cancelled) {
                        refused = !permitted;
                    }
                    connecting = false;
                }
            }
        }).start();
    }

    /**
     * 認証中かどうか。
     */
    public boolean isConnecting() {
        return connecting;
    }

    /**
     * 認証を中断する。以後の結果は使わない。
     */
    public void cancel() {
        cancelled = true;
        connecting = false;
    }

    /**
     * 認証APIが認証エラーを返したかどうか（HybridControllerはtrueでSETUP_AUTHORIZEとする）。
     */
    public boolean isAuthenticated() {
        // True means the last finished, uncancelled check was refused or failed; authenticate
        // resets it to false when a check starts.
        return refused;
    }
}
