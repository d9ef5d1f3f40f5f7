package app.ValtaVel;

import android.app.Activity;

/**
 * Declared for MyService's registerIntent; nothing starts it.
 */
public class RegisterActivity extends Activity {
}
