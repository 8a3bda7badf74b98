/*
 * Told of the saved object on success, or the error on failure.
 */
package com.obbelix.me;

public interface SaveCallback {

	public void onSuccess(MeObject object);

	public void onFailure(MeException e);

}
