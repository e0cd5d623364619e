/*
 * Abstract Activity base adding no members that implements androidx.lifecycle.p_2.
 */
package androidx.activity;

import android.app.Activity;

import androidx.lifecycle.p_2;

public abstract class a_2 extends Activity implements p_2 {
}
