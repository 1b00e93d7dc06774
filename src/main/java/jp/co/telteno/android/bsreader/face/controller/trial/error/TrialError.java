/*
 * Enumerates the error codes for trial-reading launch parameter checks, each pairing a numeric
 * code with a string resource name exposed through the ErrorCode interface.
 */
package jp.co.telteno.android.bsreader.face.controller.trial.error;

import jp.co.telteno.android.bsreader.exception.ErrorCode;

/**
 * チェックパラメータエラーコード。
 */
public enum TrialError implements ErrorCode
{
	/**
	 * パラメータ解析失敗。
	 */
	TRIAL_PARAM_PARSE( 5000, "STR_LAUNCH_PARAM_ERROR" ),

	/**
	 * パラメータ不一致。
	 */
	TRIAL_PARAM_MISMATCH( 5001, "STR_LAUNCH_PARAM_ERROR" ),

	/**
	 * パラメータ不正。
	 */
	TRIAL_PARAM_INVALID( 5002, "STR_LAUNCH_PARAM_ERROR" ),

	/**
	 * 試し読み開始パラメータ不一致。
	 */
	TRIAL_BEGIN_PARAM_MISMATCH( 5003, "STR_LAUNCH_PARAM_ERROR" ),


	/**
	 * 成功。
	 */
	END( Integer.MAX_VALUE,	"STR_SUCCESS" );

	/**
	 * コード。
	 */
	private Integer code;

	/**
	 * リソース名。
	 */
	private String message;

	/**
	 * 列挙子を作成する。
	 * @param code コード。
	 * @param message リソース名。
	 */
	private TrialError( int code, String message )
	{
		this.code = code;
		this.message = message;
	}

	@Override
	public Integer getCode()
	{
		return code;
	}

	@Override
	public String getResourceName()
	{
		return message;
	}

	@Override
	public String getName()
	{
		// Returns the constant's declared identifier, such as "TRIAL_PARAM_MISMATCH", not its
		// resource name. The four parameter errors share one resource name, so only this name or
		// getCode tells them apart.
		return name();
	}
}
