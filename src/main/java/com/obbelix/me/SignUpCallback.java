/*
 * Told of the signed-up user on success, or the error on failure.
 */
package com.obbelix.me;

public interface SignUpCallback {

	public void onSuccess(MeUser user);

	public void onFailure(MeException e);

}
