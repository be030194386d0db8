/*
 * Exercises the device-service methods the engine calls on the activity: contact lookups, photo
 * picking, e-mail and web-page intents, the account user name, permissions, battery level and
 * configuration facts. Each test clears the engine's recorded calls and builds a fresh activity.
 * RowsProvider is registered with Robolectric's content resolver under the authority being
 * queried. Contact and media queries therefore read tables the test sets up, and each result can
 * be predicted row by row.
 */
package com.zalnezo.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;

import com.zalnezo.CribbageLite.CribbageLiteActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import libcribbage.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class DeviceServicesTest {
	private CribbageLiteActivity activity;

	/** A provider that answers each query with the rows a test put under its uri and first argument. */
	public static class RowsProvider extends ContentProvider {
		/**
		 * Keys are the query uri as a string, plus '?' and the first selection argument when args
		 * is non-null. Each value holds the column names in row 0 and the data rows after it.
		 */
		final Map<String, Object[][]> tables = new HashMap<>();

		/** Puts a table (column names, then rows) under a uri and, for a filtered query, its argument. */
		RowsProvider put(String key, Object[]... table)
		{
			tables.put(key, table);
			return this;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder)
		{
			// A key with no table gives a cursor with only an _id column and no rows. For example,
			// the email query for contact 2 finds no key and so returns zero rows.
			Object[][] table = tables.getOrDefault(uri + (args == null ? "" : "?" + args[0]), new Object[][] { new String[] { "_id" } });
			// put stores its rows as Object[], but the header passed in each call is a String[],
			// so this cast holds at runtime.
			MatrixCursor cursor = new MatrixCursor((String[]) table[0]);
			for (int i = 1; i < table.length; i++) cursor.addRow(table[i]);
			return cursor;
		}

		/**
		 * The remaining operations store nothing and return true, null or zero.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Before
	public void setUp()
	{
		Engine.reset();
		activity = Robolectric.buildActivity(CribbageLiteActivity.class).setup().get();
	}

	/**
	 * Registers three contacts. The first has two addresses, the second none and the third one.
	 * Email tables are keyed by the Email content uri, '?' and the contact id, so a filtered query
	 * whose first argument is that id finds them.
	 */
	private void contacts()
	{
		String emails = ContactsContract.CommonDataKinds.Email.CONTENT_URI + "?";
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new RowsProvider()
				.put(ContactsContract.Contacts.CONTENT_URI.toString(), new String[] { "_id", "display_name" },
						new Object[] { "1", "Ann" }, new Object[] { "2", "Bob" }, new Object[] { "3", "Cy" })
				.put(emails + "1", new String[] { "data1" }, new Object[] { "ann@x.org" }, new Object[] { "a2@x.org" })
				.put(emails + "3", new String[] { "data1" }, new Object[] { "cy@x.org" }));
	}

	/**
	 * Reads the buffer up to its first NUL, the terminator written after the text. With no NUL,
	 * indexOf gives -1 and the String constructor throws.
	 */
	private String text(char[] buffer)
	{
		return new String(buffer, 0, new String(buffer).indexOf('\0'));
	}

	@Test
	public void contactsCountAndInfoFollowTheEmailFilter()
	{
		contacts();
		// Unfiltered, all three contacts count. With the email filter the contact with no address
		// drops out, which leaves two.
		assertEquals(3, activity.getNumContacts(false));
		assertEquals(2, activity.getNumContacts(true));
		char[] buffer = new char[32];
		// Unfiltered, index 1 is the second contact, name only. Filtered, index 1 skips the
		// addressless contact and lands on the third, giving its name, a newline and its address.
		assertTrue(activity.getContactInfo(false, 1, buffer, 32));
		assertEquals("Bob", text(buffer));
		assertTrue(activity.getContactInfo(true, 1, buffer, 32));
		assertEquals("Cy\ncy@x.org", text(buffer));
	}

	@Test
	public void contactInfoRefusesSmallOrBadBuffersAndIndexesPastTheEnd()
	{
		contacts();
		char[] buffer = new char[32];
		assertFalse(activity.getContactInfo(true, 0, buffer, 13)); // "Ann\nann@x.org" and '\0' need 14
		assertTrue(activity.getContactInfo(true, 0, buffer, 14));
		// A null buffer, a zero length and an index equal to the filtered count of two all give
		// false.
		assertFalse(activity.getContactInfo(false, 0, null, 32));
		assertFalse(activity.getContactInfo(false, 0, buffer, 0));
		assertFalse(activity.getContactInfo(true, 2, buffer, 32));
	}

	@Test
	public void pickedPhotoPathReachesTheEngineThroughTheActivityResult()
	{
		// The picked uri resolves through a RowsProvider under the media authority to one row
		// whose _data column holds a file path.
		Uri picked = Uri.parse("content://media/external/images/media/5");
		ShadowContentResolver.registerProviderInternal("media", new RowsProvider()
				.put(picked.toString(), new String[] { "_data" }, new Object[] { "/sdcard/DCIM/hand.jpg" }));
		assertTrue(activity.startPickingPhoto());
		IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals("image/*", pick.intent.getType());
		assertEquals(11, pick.requestCode);

		// Three results follow: a uri the provider knows, one it does not, and a cancel. The
		// engine's last two calls must be the resolved path and then one empty path.
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/6")));
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
		List<String> calls = Engine.calls();
		assertEquals(List.of("GameActivity.nativeOnPhotoSelected[/sdcard/DCIM/hand.jpg]", "GameActivity.nativeOnPhotoSelected[]"),
				calls.subList(calls.size() - 2, calls.size()));
	}

	@Test
	public void emailAndPagesStartTheirIntentsOrGiveFalseWhenNothingHandlesThem()
	{
		assertTrue(activity.sendEMail("ann@x.org", "Ann", "Game", "Your turn"));
		// sendEMail starts a chooser wrapping an ACTION_SEND intent. The recipient goes in as a
		// one-element array, and subject and body go in as extras.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertArrayEquals(new String[] { "ann@x.org" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Game", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Your turn", send.getStringExtra(Intent.EXTRA_TEXT));

		// The market page is built from the app's own package name, and the other store page from
		// the package passed in.
		assertTrue(activity.openWebPageInExternalBrowser("http://127.0.0.1/rules"));
		assertTrue(activity.openMarketPageForCurrentApp());
		assertTrue(activity.openAmazonPageForApp("com.example.other"));
		String[] uris = { "amzn://apps/android?p=com.example.other",
				"market://details?id=com.zalnezo.CribbageLite", "http://127.0.0.1/rules" }; // latest first
		for (String uri : uris) {
			Intent view = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(uri, view.getDataString());
		}

		// With activity checking on, startActivity fails for intents that no activity resolves,
		// and each launcher then reports false instead of starting anything.
		shadowOf(activity.getApplication()).checkActivities(true);
		assertFalse(activity.sendEMail("ann@x.org", "Ann", "Game", "Your turn"));
		assertFalse(activity.openWebPageInExternalBrowser("http://127.0.0.1/rules"));
		assertFalse(activity.openMarketPageForCurrentApp());
		assertFalse(activity.openAmazonPageForCurrentApp());
	}

	@Test
	public void deviceFactsOnAPhone()
	{
		// No accounts are registered yet, so there is no user name.
		assertNull(activity.getUserName());
		AccountManager accounts = AccountManager.get(activity);
		shadowOf(accounts).addAccount(new Account("jane.doe@gmail.com", "com.google"));
		shadowOf(accounts).addAccount(new Account("joe@gmail.com", "com.google"));
		// With two accounts present, the name is the part before '@' of the first one added.
		assertEquals("jane.doe", activity.getUserName());
		// The default test configuration has a normal-size screen, so this is not a tablet.
		assertFalse(activity.isTabletDevice());

		// Both permissions are denied until they are granted on the shadow application.
		assertFalse(activity.hasWriteToExternalStoragePermission());
		assertFalse(activity.hasGetAccountsPermission());
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS);
		assertTrue(activity.hasWriteToExternalStoragePermission());
		assertTrue(activity.hasGetAccountsPermission());

		// The level arrives through a broadcast receiver, and the main looper must be idled so the
		// broadcast is delivered before the level is read.
		activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 42));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(42, activity.getBatteryLevel());
	}

	/**
	 * The qualifiers set a German locale, a large screen, landscape orientation and medium
	 * density. The tablet check and the two getters read those facts. The getters are reached
	 * through GameActivity, a supertype of the lite activity.
	 */
	@Test
	@Config(qualifiers = "de-rDE-large-land-mdpi")
	public void deviceFactsOnALargeMediumDensityTablet()
	{
		assertTrue(activity.isTabletDevice());
		assertEquals("DE", ((GameActivity) activity).getLocalCountryCode());
		assertEquals(Configuration.ORIENTATION_LANDSCAPE, ((GameActivity) activity).getConfigOrientation());
	}
}
