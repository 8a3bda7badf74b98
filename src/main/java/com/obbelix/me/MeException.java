package com.obbelix.me;

import com.alibaba.fastjson.JSONObject;

public class MeException {

	protected int code = -1;
	protected String msg;

	public MeException(int _code, String _msg) {
		code = _code;
		msg = _msg;
	}
	
	public MeException(JSONObject param) {
		code = param.getInteger("errCode");
		msg = param.getString("errMsg");
	}
	
	public int getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}

	/**
	 * Error code indicating an unknown local error.
	 */
	public final static MeException LOCAL_INVALID_ERR = new MeException(-1,
			"Local unknow error.");

	/**
	 * Error code indicating that something has gone wrong with the server.
	 * If you get this error code, it is MeCloud's fault.
	 */
	public final static MeException INTERNAL_SERVER_ERR = new MeException(1,
			"Internal server error. No information available.");

	/**
	 * Error code indicating the connection to the MeCloud servers failed.
	 */
	public final static MeException CONNECTION_SERVER_ERR = new MeException(100,
					"The connection to the MeCloud servers failed.");

	/**
	 * Error code indicating that the username is missing or empty.
	 */
	public final static MeException USERNAME_MISSING_ERR = new MeException(200,
					"Username is missing or empty");

	/**
	 * Error code indicating that the password is missing or empty.
	 */
	public final static MeException PASSWORD_MISSING_ERR = new MeException(201,
					"Password is missing or empty.");

}
