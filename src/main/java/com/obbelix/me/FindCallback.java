/*
 * Receives the list of objects a query found, or its error.
 */
package com.obbelix.me;

import java.util.List;

public interface FindCallback {

	public void done(List<MeObject> objects, MeException e);

}
