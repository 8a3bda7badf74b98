/*
 * Receives the object a lookup gave, or null and the error.
 */
package com.obbelix.me;

public interface GetCallback {

	public void done(MeObject object, MeException e);

}
