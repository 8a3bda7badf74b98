/*
 * Told of the logged-in user on success, or the error on failure.
 */
package com.obbelix.me;

public interface LoginCallback {

	public void onSuccess(MeUser user);

	public void onFailure(MeException e);

}
