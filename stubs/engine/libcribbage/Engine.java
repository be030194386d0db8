/*
 * Stand-in for libcribbage, the native engine (the C++ engine and the game, with its renderer),
 * which is not in this repository and is not rebuilt. The shadows beside this file take the
 * place of the native methods: each records its call here, with its arguments, and answers
 * plainly (false, 0: no key or touch taken, title bar kept). nativeInit keeps the object that
 * calls it, as the engine does to call it back.
 */
package libcribbage;

import com.zalnezo.common.GameActivity;
import com.zalnezo.common.GameSounds;
import com.zalnezo.common.billing.GgBilling;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Engine {
	// Calls come from the UI, GL and timer threads.
	private static final List<String> sCalls = new ArrayList<String>();

	/** The objects that called nativeInit. */
	public static volatile GameActivity activity = null;
	public static volatile GameSounds sounds = null;
	public static volatile GgBilling billing = null;

	private Engine() {
	}

	/** Records a call as "Class.method[arg, ...]". */
	static synchronized void record(String call, Object... args)
	{
		sCalls.add(call + Arrays.toString(args));
	}

	/** The calls so far, oldest first. */
	public static synchronized List<String> calls()
	{
		return new ArrayList<String>(sCalls);
	}

	/** Forgets all calls and objects. */
	public static synchronized void reset()
	{
		sCalls.clear();
		activity = null;
		sounds = null;
		billing = null;
	}
}
