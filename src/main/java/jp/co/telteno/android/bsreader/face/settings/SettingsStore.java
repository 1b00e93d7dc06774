/*
 * Reads and writes viewer settings (display mode, rotation and status-bar visibility) in the
 * activity's default SharedPreferences. Four header ints stored alongside them act as a stamp.
 * resetDefaults compares them with the constants and, on any mismatch, rewrites the stamp and puts
 * the display mode and status bar back to their defaults. Every setter uses commit, which writes
 * synchronously, so a value is persisted by the time the call returns.
 */
package jp.co.telteno.android.bsreader.face.settings;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * 設定値の保存・読み出し。
 * SharedPreferencesを利用する。
 * @see	android.preference.PreferenceManager#getDefaultSharedPreferences(android.content.Context)
 */
public class SettingsStore
{
	/**
	 * ヘッダ未設定時のデフォルト値。
	 */
	static private final int DEFAULT_SIG = 859132738;
	static private final int DEFAULT_MAJORVER = 5;
	static private final int DEFAULT_MINORVER = 3;
	static private final int DEFAULT_RSVER = 0;

	/**
	 * デフォルトの表示モード。
	 */
	static private final int DEFAULT_DISPMODE = 0;

	/**
	 * デフォルトの回転方向。
	 */
	static private final int DEFAULT_ROTATION = 0;

	/**
	 * 設定の保持。
	 */
	private SharedPreferences prefs;

	/**
	 * 設定値の読み出し、保存をする。
	 * @param activity 関連づけるアクティビティ
	 */
	@SuppressWarnings("deprecation")
	public SettingsStore( Activity activity )
	{
		prefs = PreferenceManager.getDefaultSharedPreferences( activity );
	}

	/**
	 * シグネチャをチェックする。
	 * @return シグネチャが異なる場合はfalse
	 */
	private boolean isHeaderValid()
	{
		// Missing keys read as 0, so on a fresh install the signature check fails and
		// resetDefaults goes on to initialise the store.
		int sig = prefs.getInt( "RSHEAD_SIG", 0 );
		int mv = prefs.getInt( "RSHEAD_MAJORVER", 0 );
		int mnv = prefs.getInt( "RSHEAD_MINORVER", 0 );
		int rsv = prefs.getInt( "RSHEAD_RSVER", 0 );

		if( sig != DEFAULT_SIG ) return false;
		if( mv != DEFAULT_MAJORVER ) return false;
		if( mnv != DEFAULT_MINORVER ) return false;
		if( rsv != DEFAULT_RSVER ) return false;

		return true;
	}

	/**
	 * 保存した表示モードを取得する。
	 * @return 表示モード
	 */
	public int getDispMode()
	{
		return prefs.getInt( "bs_disp_mode", DEFAULT_DISPMODE );
	}

	/**
	 * 保存した回転方向を取得する。
	 * @return 回転方向
	 */
	public int getRotation()
	{
		return prefs.getInt( "bs_rotation", DEFAULT_ROTATION );
	}

	/**
	 * 設定値を初期化する。
	 * シグネチャが異なる場合に動作する。
	 */
	public void resetDefaults()
	{
		if( isHeaderValid() ) return;

		// Each key goes through a separate edit and commit. If one is not written, the header
		// still mismatches, and the next resetDefaults call repeats the whole reset.
		prefs.edit().putInt( "RSHEAD_SIG", DEFAULT_SIG ).commit();
		prefs.edit().putInt( "RSHEAD_MAJORVER", DEFAULT_MAJORVER ).commit();
		prefs.edit().putInt( "RSHEAD_MINORVER", DEFAULT_MINORVER ).commit();
		prefs.edit().putInt( "RSHEAD_RSVER", DEFAULT_RSVER ).commit();

		// Only the display mode and status bar are reset here, so a stored rotation survives a
		// header mismatch.
		setDispMode( DEFAULT_DISPMODE );
		setStatusBarShown( false );

	}

	/**
	 * 設定でステータスバーの表示をするかどうかを取得する。
	 * @return 表示する場合はtrue
	 */
	public boolean isStatusBarShown()
	{
		return prefs.getBoolean( "status_bar_setting", false );
	}

	/**
	 * 保存用に表示モードを設定する。
	 * @param mode 保存用
	 */
	public void setDispMode( int mode )
	{
		prefs.edit().putInt( "bs_disp_mode", mode ).commit();
	}

	/**
	 * 保存用に回転方向を設定する。
	 * @param rotation 回転方向
	 */
	public void setRotation( int rotation )
	{
		prefs.edit().putInt( "bs_rotation", rotation ).commit();
	}

	/**
	 * 設定でステータスバーの表示をするかどうかを設定する。
	 * @param visible 設定用
	 */
	public void setStatusBarShown( boolean visible )
	{
		prefs.edit().putBoolean( "status_bar_setting", visible ).commit();
	}
}
