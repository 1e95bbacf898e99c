// Stand-in for the game platform's SDK (a sign-in and billing service that no registry serves).
package com.velrito.efunfunplatformbasesdk.ui;

import android.app.Activity;

import com.velrito.core.Form;

/**
 * Base of the platform's screens, which answer its requests.
 */
public abstract class VelritoBaseView extends Activity {

	public abstract void requestSuccess(Form form);

	public abstract void requestFail(Form form);
}
