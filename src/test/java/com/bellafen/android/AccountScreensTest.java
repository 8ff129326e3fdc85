/*
 * Robolectric tests drive the register, login, forgotten-password and help activities by typing
 * into their EditTexts and calling their click handlers directly with a null View. Each test gets
 * its own ApiServer, which answers the app's HTTP requests through the proxy that Backend.start
 * sets. Local checks are asserted at once from the latest toast. Anything that goes to the server
 * is awaited with Backend.waitFor, which idles the main looper until a toast, a visibility change
 * or a started activity shows up. Mailed codes are read back with codeMailedTo, and stored results
 * are checked in the "userdetails" SharedPreferences.
 */
package com.bellafen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.ApiServer;

/** Register, login, forgotten password and help, each against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
    ApiServer api;

    @Before
    public void start() throws Exception {
        // 0 is the minimumVersion handed to ApiServer; the loader tests pass 24 to force the
        // update message.
        api = Backend.start(0);
    }

    @After
    public void stop() {
        api.stop();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Written as text.equals(latest), so a missing toast simply keeps the loop waiting instead of
     * throwing.
     */
    private static void waitForToast(String text) throws InterruptedException {
        Backend.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 30);
    }

    /**
     * Peeking first leaves the Intent queued while waiting; getNextStartedActivity then removes
     * it, so successive calls see successive starts in order.
     */
    private static String waitForStarted(Activity activity) throws InterruptedException {
        Backend.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 30);
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Mode 0 is MODE_PRIVATE; "userdetails" is the same preferences file the other tests read and
     * seed.
     */
    private static SharedPreferences user() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("userdetails", 0);
    }

    @Test
    public void registerChecksFormVerifiesMailedCodeAndLogsIn() throws Exception {
        Mirror_Register register = Robolectric.buildActivity(Mirror_Register.class).setup().get();
        // The password fields are still empty here, yet the toast is the email one, so the email
        // check reports before the password checks.
        type(register, R.id.emailEditBoxReg, "new@example");
        register.register(null);
        assertEquals("Invalid Email Address", ShadowToast.getTextOfLatestToast());
        type(register, R.id.emailEditBoxReg, "new@example.com");
        type(register, R.id.passwordEditBoxReg, "12345");
        register.register(null);
        assertEquals("Password cannot be smaller than 6 chars", ShadowToast.getTextOfLatestToast());
        type(register, R.id.passwordEditBoxReg, "123456");
        type(register, R.id.repasswordEditBoxReg, "123457");
        register.register(null);
        assertEquals("Password not match with Re-Password Field", ShadowToast.getTextOfLatestToast());
        // Nothing was mailed, which shows the three refusals above were made locally without
        // contacting the server.
        assertNull(api.codeMailedTo("new@example.com"));

        type(register, R.id.repasswordEditBoxReg, "123456");
        register.register(null);
        // verifyLayOutReg appears only after the server accepts the registration; the code is then
        // requested with sendCodeReg and read back from the server.
        Backend.waitFor(() -> register.findViewById(R.id.verifyLayOutReg).getVisibility() == View.VISIBLE, 30);
        register.sendCodeReg(null);
        waitForToast("Code Sent , Please Check Your Email");
        type(register, R.id.verifyEditBoxReg, api.codeMailedTo("new@example.com"));
        register.verify(null);
        // A verified new account lands on home with isLoggedIn "1", its email and account_type "0"
        // stored.
        assertEquals(oo.class.getName(), waitForStarted(register));
        assertEquals("1", user().getString("isLoggedIn", null));
        assertEquals("new@example.com", user().getString("email", null));
        assertEquals("0", user().getString("account_type", null));

        // A fresh activity with the same address but another password shows the server refusing a
        // second registration of one email.
        Mirror_Register again = Robolectric.buildActivity(Mirror_Register.class).setup().get();
        type(again, R.id.emailEditBoxReg, "new@example.com");
        type(again, R.id.passwordEditBoxReg, "abcdef");
        type(again, R.id.repasswordEditBoxReg, "abcdef");
        again.register(null);
        waitForToast("This email is already registered");
    }

    @Test
    public void loginStoresAccountOrAsksForVerificationOrRefuses() throws Exception {
        // Creates and verifies the account directly over HTTP, so this test starts with a known
        // login.
        Backend.verifiedAccount(api, "known@example.com", "secret1");
        Mirror_Login login = Robolectric.buildActivity(Mirror_Login.class).setup().get();
        type(login, R.id.emailEditBox, "known@example.com");
        type(login, R.id.passwordEditBox, "wrong1");
        login.login(null);
        waitForToast("Wrong Email or password");
        type(login, R.id.passwordEditBox, "secret1");
        login.login(null);
        assertEquals(oo.class.getName(), waitForStarted(login));
        assertEquals("1", user().getString("isLoggedIn", null));
        // The password is kept in preferences as typed, and the saved public_key must be one the
        // server reports an account type for.
        assertEquals("secret1", user().getString("password", null));
        assertTrue(api.accountType(user().getString("public_key", null)) != null);

        // Creates the account but skips the verify call, leaving it unverified for the next login.
        Backend.get("http://api.service.example/apiV1.0//createWebUser.php?user_key=-1&email=late@example.com&password=secret2");
        Mirror_Login unverified = Robolectric.buildActivity(Mirror_Login.class).setup().get();
        type(unverified, R.id.emailEditBox, "late@example.com");
        type(unverified, R.id.passwordEditBox, "secret2");
        unverified.login(null);
        // For an unverified account, login hides loginLayOut and shows verifyLayOut instead of
        // starting home.
        Backend.waitFor(() -> unverified.findViewById(R.id.verifyLayOut).getVisibility() == View.VISIBLE, 30);
        assertEquals(View.GONE, unverified.findViewById(R.id.loginLayOut).getVisibility());
        type(unverified, R.id.verifyEditBox, "0");
        unverified.verify(null);
        // startsWith is used because the refusal toast carries more text after "Wrong Code".
        Backend.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Wrong Code"), 30);
        unverified.findViewById(R.id.sendCodeTitle).performClick();
        waitForToast("Code Sent , Please Check Your Email");
        type(unverified, R.id.verifyEditBox, api.codeMailedTo("late@example.com"));
        unverified.verify(null);
        assertEquals(oo.class.getName(), waitForStarted(unverified));
        assertEquals("late@example.com", user().getString("email", null));

        // Each earlier start was already consumed, so these three calls are checked one by one:
        // register, forgotten password, then home.
        unverified.openRegisterUI(null);
        assertEquals(Mirror_Register.class.getName(), waitForStarted(unverified));
        unverified.openForgetPassword(null);
        assertEquals(Mirror_Forget.class.getName(), waitForStarted(unverified));
        unverified.returnToMenu(null);
        assertEquals(oo.class.getName(), waitForStarted(unverified));
    }

    @Test
    public void forgottenPasswordIsChangedWithTheMailedCode() throws Exception {
        Backend.verifiedAccount(api, "lost@example.com", "secret1");
        Mirror_Forget forget = Robolectric.buildActivity(Mirror_Forget.class).setup().get();
        type(forget, R.id.emailEditBoxForget, "nobody@example.com");
        forget.generateCode(null);
        waitForToast("Email is Not Registered");
        type(forget, R.id.emailEditBoxForget, "lost@example.com");
        forget.generateCode(null);
        // LOSTEPTWOForget, the code and new-password step, appears only for an address the server
        // knows.
        Backend.waitFor(() -> forget.findViewById(R.id.LOSTEPTWOForget).getVisibility() == View.VISIBLE, 30);

        // The three Recovery refusals are asserted at once, so they are local checks, made in this
        // order: code, then length (a 5-char password fails), then the repeat match.
        type(forget, R.id.codeEditBoxForget, "123");
        forget.Recovery(null);
        assertEquals("Invalid Code Please Check Your Email", ShadowToast.getTextOfLatestToast());
        type(forget, R.id.codeEditBoxForget, api.codeMailedTo("lost@example.com"));
        type(forget, R.id.newPasswordEditBoxForget, "new12");
        forget.Recovery(null);
        assertEquals("Password must be bigger than 5 chars", ShadowToast.getTextOfLatestToast());
        type(forget, R.id.newPasswordEditBoxForget, "new123");
        type(forget, R.id.renewPasswordEditBoxForget, "new124");
        forget.Recovery(null);
        assertEquals("Repeat new password filed not equal new password field", ShadowToast.getTextOfLatestToast());
        type(forget, R.id.renewPasswordEditBoxForget, "new123");
        forget.Recovery(null);
        waitForToast("Password Changed");
        // After the change the screen moves on to login, and the new password is then proven
        // against the server directly.
        assertEquals(Mirror_Login.class.getName(), waitForStarted(forget));
        assertTrue(Backend.get("http://api.service.example/apiV1.0/LoginWebUser.php?email=lost@example.com&password=new123").contains("<public_key>"));
    }

    @Test
    public void helpSendsTicketOnlyWithValidEmailAndMessage() throws Exception {
        // Seeded with apply() before the activity is built, so onCreate finds the email and
        // prefills the field.
        user().edit().putString("isLoggedIn", "1").putString("email", "me@example.com").putString("public_key", "key-1").apply();
        Mirror_Help help = Robolectric.buildActivity(Mirror_Help.class).setup().get();
        assertEquals("me@example.com", ((EditText) help.findViewById(R.id.emailEditBox)).getText().toString());
        type(help, R.id.descEditBox, "too short");
        // Clicking sendBTN and calling sendMessage are both used; either way a failed field turns
        // its title red.
        help.findViewById(R.id.sendBTN).performClick();
        assertEquals(Color.RED, ((TextView) help.findViewById(R.id.descTitle)).getCurrentTextColor());
        type(help, R.id.emailEditBox, "me@example");
        type(help, R.id.descEditBox, "The VPN drops every hour");
        help.sendMessage(null);
        assertEquals(Color.RED, ((TextView) help.findViewById(R.id.emailTitle)).getCurrentTextColor());
        assertEquals("Please Check Your Email!", ShadowToast.getTextOfLatestToast());
        // No ticket reached the server, so both refusals were local.
        assertTrue(api.tickets().isEmpty());

        type(help, R.id.emailEditBox, "me@example.com");
        // With the server stopped the request fails, the error toast shows, and sendBTN is visible
        // again for a retry.
        api.stop();
        help.sendMessage(null);
        waitForToast("Error On Sending :Error");
        assertEquals(View.VISIBLE, help.findViewById(R.id.sendBTN).getVisibility());

        // The new server may listen on another port; Backend.start points the proxy properties at
        // it again.
        api = Backend.start(0);
        help.sendMessage(null);
        assertEquals(oo.class.getName(), waitForStarted(help));
        assertEquals("Ticket Sent , we will respond on your email!", ShadowToast.getTextOfLatestToast());
        // The server records the ticket built from the typed email, the stored public_key and the
        // description.
        assertEquals("ticket from me@example.com (key-1): The VPN drops every hour", api.tickets().get(0));
    }
}
