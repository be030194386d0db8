/*
 * Checks the text-entry and popup dialogs the engine opens through the activity. A request only
 * posts work to the main looper, so shown() idles the looper and takes the newest AlertDialog. The
 * tests then drive its EditText or buttons and read back the engine's recorded calls. Covered
 * rules: the text is sent once, on done, enter or focus loss; input type follows flag precedence;
 * popup titles and icons follow the flags; and a new dialog closes the one already open.
 */
package com.zalnezo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.zalnezo.CribbageLite.CribbageLiteActivity;
import com.zalnezo.CribbageLite.R;

import java.util.Collections;
import java.util.List;

import libcribbage.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
	private CribbageLiteActivity activity;

	@Before
	public void setUp()
	{
		Engine.reset();
		activity = Robolectric.buildActivity(CribbageLiteActivity.class).setup().get();
	}

	/** Lets the activity's handler show what the engine asked for, and gives that dialog. */
	private AlertDialog shown()
	{
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void keyboardShowsTitleAndTextAndSendsItOnceOnDone()
	{
		// The third argument asks for a password field, which shows as a
		// PasswordTransformationMethod on the edit.
		assertTrue(activity.showKeyboard("Your name", "Bob", true, false, false, false));
		AlertDialog dialog = shown();
		assertEquals("Your name", shadowOf(dialog).getTitle());
		EditText edit = (EditText) shadowOf(dialog).getView();
		assertEquals("Bob", edit.getText().toString());
		assertTrue(edit.getTransformationMethod() instanceof PasswordTransformationMethod);
		edit.setText("Ann");
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertFalse(dialog.isShowing());
		// A second done after the dialog has closed must not send the text again, so the finished
		// call appears exactly once.
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(1, Collections.frequency(Engine.calls(), "GameActivity.nativeOnKeyboardFinished[Ann]"));
	}

	@Test
	public void keyboardSendsTheTextOnEnterAndOnFocusLoss()
	{
		activity.showKeyboard("t", "Hi", false, false, false, false);
		EditText edit = (EditText) shadowOf(shown()).getView();
		// Enter on key down finishes the first dialog. The next showKeyboard gives a new dialog
		// whose edit then loses focus, and each path sends its own text.
		edit.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		activity.showKeyboard("t", "Yo", false, false, false, false);
		edit = (EditText) shadowOf(shown()).getView();
		edit.getOnFocusChangeListener().onFocusChange(edit, false);
		List<String> calls = Engine.calls();
		assertEquals(List.of("GameActivity.nativeOnKeyboardFinished[Hi]", "GameActivity.nativeOnKeyboardFinished[Yo]"),
				calls.subList(calls.size() - 2, calls.size()));
	}

	@Test
	public void keyboardInputTypeFollowsEmailOverNumberOverCaps()
	{
		// Each row holds the email, number and caps flags, then the type expected. Email wins over
		// number, number wins over caps, and email also turns off suggestions. The password flag
		// is false throughout, so no row may get a password transformation.
		int[][] cases = { // email, number, caps, expected type
				{ 1, 1, 1, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS },
				{ 0, 1, 1, InputType.TYPE_CLASS_NUMBER },
				{ 0, 0, 1, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES },
				{ 0, 0, 0, InputType.TYPE_CLASS_TEXT } };
		for (int[] c : cases) {
			activity.showKeyboard("t", "", false, c[0] == 1, c[1] == 1, c[2] == 1);
			EditText edit = (EditText) shadowOf(shown()).getView();
			assertEquals(c[3], edit.getInputType());
			assertFalse(edit.getTransformationMethod() instanceof PasswordTransformationMethod);
		}
	}

	@Test
	public void popupTitlesAndIconsFollowTheFlagsAndOkCloses()
	{
		activity.showPopup("Scores", "Saved", false, false);
		AlertDialog dialog = shown();
		assertEquals("Scores", shadowOf(dialog).getTitle());
		assertEquals("Saved", shadowOf(dialog).getMessage());
		// Icon id 0 means no icon is set when neither flag is true.
		assertEquals(0, shadowOf(dialog).getIconId());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The button's dismissal is posted to the main looper, which must be idled before the
		// dialog reports closed.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());

		// An empty or null title is replaced by a default that depends on the flags. Both flags
		// set gives 'Warning' and the alert icon. Only the last set gives 'Error'. Only the third
		// set gives the info icon.
		activity.showPopup("", "m", true, true);
		dialog = shown();
		assertEquals("Warning", shadowOf(dialog).getTitle());
		assertEquals(R.drawable.ic_dialog_alert, shadowOf(dialog).getIconId());

		activity.showPopup(null, "m", false, true);
		assertEquals("Error", shadowOf(shown()).getTitle());
		activity.showPopup("", "m", true, false);
		assertEquals(R.drawable.ic_dialog_info, shadowOf(shown()).getIconId());
	}

	@Test
	public void popupClosesAnOpenKeyboardAndAnOpenPopup()
	{
		// Each new popup first dismisses the keyboard or popup already open, leaving only the
		// newest one showing.
		activity.showKeyboard("t", "", false, false, false, false);
		AlertDialog keyboard = shown();
		activity.showPopup("First", "m", false, false);
		assertFalse(keyboard.isShowing());
		AlertDialog first = shown();
		activity.showPopup("Second", "m", false, false);
		assertFalse(first.isShowing());
		assertTrue(shown().isShowing());
	}
}
