/*
 * Tests that drive the registration and activation screens through AppTest's helpers (launch,
 * type, keys, click, await) and then check the screen, the latest toast, the stored "cid"
 * preference and the requests recorded by the stub server. The SMS test reads the code that the
 * stub server sent, wraps it in a hand-built SMS-DELIVER PDU and broadcasts it as an incoming SMS.
 * keys and deliverPdu are local helpers, and deliverPdu relies on pack7 for the sender address.
 */
package ru.mellelia.android.client;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import ru.mellelia.android.client.api.preference.PreferenceManager;
import ru.mellelia.android.client.ui.fragments.ActivationFragment;
import ru.mellelia.android.client.ui.fragments.AddressFragment;
import ru.mellelia.android.client.ui.fragments.RegisterFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs 2 (register) and 3 (activate by code), and the rules they rest on. */
public class RegistrationTest extends AppTest {

    @Test
    public void registerFormatsThePhoneAndRefusesBadInput() {
        launch();
        await(RegisterFragment.class);
        // The phone field holds the "+7" prefix before anything is typed.
        assertEquals("+7", text(R.id.user_phone));
        // A name of only spaces counts as no name, so the first refusal is about the name.
        type(R.id.user_name, "   ");
        keys(R.id.user_phone, -1, "9000000000");
        assertEquals("+7 (900) 000-00-00", text(R.id.user_phone));
        click(R.id.button_next);
        assertEquals("Укажите ваше имя", ShadowToast.getTextOfLatestToast());
        type(R.id.user_name, "Анна");
        // Six digits format only partly, and the second refusal is about the phone.
        type(R.id.user_phone, "900123");
        assertEquals("+7 (900) 123", text(R.id.user_phone));
        click(R.id.button_next);
        assertEquals("Укажите корректный номер телефона", ShadowToast.getTextOfLatestToast());
        // Neither refused form reached the server.
        assertNull(stubs.last("register"));
        // This appends the last four digits at the end, completing the ten digits after +7.
        keys(R.id.user_phone, -1, "4567");
        click(R.id.button_next);
        await(ActivationFragment.class);
        assertEquals("Анна", stubs.last("register").params.optString("name"));
        // The phone goes to the server as "+" and the 11 digits, without the mask.
        assertEquals("+79001234567", stubs.last("register").params.optString("phone"));
        assertEquals("+7 (900) 123-45-67", text(R.id.edit_user_phone));
    }

    @Test
    public void activateByWrongTypedThenSmsCode() throws Exception {
        register("Борис", "9005556677");
        String code = stubs.api.lastCode("79005556677");
        // This picks a code that cannot match the real one: 2222 if the real code is 1111, else
        // 1111.
        type(R.id.activation_code, code.equals("1111") ? "2222" : "1111");
        click(R.id.button_next);
        awaitRequest("code");
        // A wrong code shows the generic send error rather than a message of its own.
        waitFor("refusal", () -> activity.getString(R.string.send_api_data_error).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(current() instanceof ActivationFragment);
        assertEquals("", PreferenceManager.INSTANCE.getString(activity, "cid"));

        // The stub records each SMS as {phone, sender, text}, and this registration sent exactly
        // one.
        String[] sms = stubs.api.sms().get(0);
        assertEquals("+79005556677", sms[0]);
        // The "pdus" and "format" extras have the shape that
        // Telephony.Sms.Intents.getMessagesFromIntent reads from an SMS_RECEIVED broadcast.
        activity.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{deliverPdu(sms[1], sms[2])}).putExtra("format", "3gpp"));
        Host.run(100);
        // The app filled the field with the code from the SMS body.
        assertEquals(code, text(R.id.activation_code));
        click(R.id.button_next);
        await(AddressFragment.class);
        String cid = String.valueOf(stubs.api.cid("79005556677"));
        assertEquals(cid, stubs.last("code").params.optString("cid"));
        assertEquals("sent over TLS", "ssl", stubs.last("code").server);
        assertEquals("application/json", stubs.last("code").contentType);
        assertEquals(cid, PreferenceManager.INSTANCE.getString(activity, "cid"));
        // The session cookie that the "code" reply set is sent back on the later "options" and
        // "config" requests.
        String sid = stubs.last("options").cookie("sid");
        assertNotNull(sid);
        assertEquals(sid, stubs.last("config").cookie("sid"));
    }

    @Test
    public void phoneFormattingBranches() {
        launch();
        await(RegisterFragment.class);
        // A leading 8 is taken as the country code and shown as +7.
        type(R.id.user_phone, "89001234567");
        assertEquals("leading 8", "+7 (900) 123-45-67", text(R.id.user_phone));
        // A twelfth digit does not fit the mask and is dropped.
        type(R.id.user_phone, "790012345678");
        assertEquals("twelfth digit dropped", "+7 (900) 123-45-67", text(R.id.user_phone));
        // Digits typed without a country code get +7 in front.
        type(R.id.user_phone, "900");
        assertEquals("without country code", "+7 (900", text(R.id.user_phone));
        EditText phone = (EditText) view(R.id.user_phone);
        type(R.id.user_phone, "79001");
        // "79001" shows as "+7 (900) 1", so deleting index 9 removes the "1", and the separators
        // left trailing are trimmed.
        phone.getText().delete(9, 10);
        assertEquals("last digit deleted", "+7 (900", text(R.id.user_phone));
        type(R.id.user_phone, "7900123");
        // Index 7 of "+7 (900) 123" is ")". Deleting that separator also removes the digit before
        // it, leaving the digits 90123.
        phone.getText().delete(7, 8);
        assertEquals("separator and the digit before it deleted", "+7 (901) 23", text(R.id.user_phone));
        // The cursor stays where the removed digit was, right after "+7 (90".
        assertEquals(6, phone.getSelectionEnd());
        // Typing 5 there gives the digits 905123.
        keys(R.id.user_phone, phone.getSelectionEnd(), "5");
        assertEquals("typing goes on at the cursor", "+7 (905) 123", text(R.id.user_phone));
    }

    @Test
    public void secondRegistrationWithinAMinuteShowsThePauseNotice() {
        register("Вера", "9007778899");
        // This is a code known to be wrong, as in activateByWrongTypedThenSmsCode.
        type(R.id.activation_code, stubs.api.lastCode("79007778899").equals("1111") ? "2222" : "1111");
        view(R.id.button_next).performClick();
        click(R.id.edit_user_name); // issue 14 find 18: left before the refusal comes
        await(RegisterFragment.class);
        waitFor("refusal", () -> activity.getString(R.string.send_api_data_error).equals(ShadowToast.getTextOfLatestToast()));
        // The form keeps the name and phone it was filled with.
        assertEquals("Вера", text(R.id.user_name));
        assertEquals("+7 (900) 777-88-99", text(R.id.user_phone));
        click(R.id.button_next);
        await(ActivationFragment.class);
        assertEquals(activity.getString(R.string.registration_pause), ShadowToast.getTextOfLatestToast());
        // The stub server makes a new code only when the last one is at least 60 s old, so the
        // second register call sends no SMS.
        assertEquals(2, stubs.requests("register").size());
        assertEquals(1, stubs.api.sms().size());
        // The code from the first SMS is still the valid one.
        type(R.id.activation_code, stubs.api.lastCode("79007778899"));
        view(R.id.button_next).performClick();
        click(R.id.edit_user_name); // left before the acceptance comes: it is kept, the screen stays
        // The activation completes and stores the cid even though the user already left the
        // screen.
        waitFor("activation", () -> !"".equals(PreferenceManager.INSTANCE.getString(activity, "cid")));
        Host.run(100);
        assertTrue(current() instanceof RegisterFragment);
    }

    @Test
    public void accessDeniedSendsTheUserBackToRegistration() {
        signIn("Глеб", "9001230000");
        controller.pause().stop().destroy();
        // Resetting the stubs forgets every client and session, so the sid the app kept no longer
        // opens a session.
        stubs.reset();
        launch();
        await(RegisterFragment.class);
        // The app still sends its old sid. Losing access sends it back to registration and clears
        // the stored cid.
        assertNotNull(stubs.last("current_orders").cookie("sid"));
        assertEquals("", PreferenceManager.INSTANCE.getString(activity, "cid"));
        // The phone it registered with is filled in again.
        assertEquals("+7 (900) 123-00-00", text(R.id.user_phone));
        click(R.id.button_next);
        await(ActivationFragment.class);
    }

    /** Puts the cursor at a place (-1: the end) and types the characters one by one there, as a keyboard does. */
    private void keys(int id, int at, String chars) {
        EditText field = (EditText) view(id);
        // -1 puts the cursor at the end of the text.
        field.setSelection(at < 0 ? field.length() : at);
        for (char c : chars.toCharArray()) {
            // Each character replaces the current selection, one edit per key, so the field's text
            // watchers run after every character just as with typing.
            field.getText().replace(field.getSelectionStart(), field.getSelectionEnd(), String.valueOf(c));
        }
        Host.run(50);
    }

    /** A GSM SMS-DELIVER PDU: alphanumeric sender (GSM 7-bit), UCS-2 text. */
    private static byte[] deliverPdu(String sender, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        byte[] address = pack7(sender);
        // A zero-length service-centre address comes first, as in the PDUs Android parses for the
        // "3gpp" format.
        pdu.write(0);
        pdu.write(0x04);
        // The address length is given in semi-octets of the packed septets. For a 10-character
        // sender, 70 bits give (70+3)/4 = 18 semi-octets, and pack7 gives (70+7)/8 = 9 bytes.
        pdu.write((sender.length() * 7 + 3) / 4);
        pdu.write(0xD0);
        pdu.write(address, 0, address.length);
        pdu.write(0);
        pdu.write(0x08);
        byte[] time = {0x42, 0x50, 0x21, 0x01, 0x00, 0x00, 0x00};
        pdu.write(time, 0, time.length);
        // UTF-16BE gives the two-byte UCS-2 characters, and for UCS-2 the user-data length counts
        // octets, so body.length is written as is.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(body.length);
        pdu.write(body, 0, body.length);
        return pdu.toByteArray();
    }

    private static byte[] pack7(String s) {
        // This is the byte count for length*7 bits, rounded up.
        byte[] out = new byte[(s.length() * 7 + 7) / 8];
        for (int i = 0; i < s.length(); i++) {
            // Septet i starts at bit i*7. The mask keeps its low 7 bits, so characters beyond
            // ASCII lose their high bits.
            int bit = i * 7, v = s.charAt(i) & 0x7F;
            out[bit / 8] |= (byte) (v << (bit % 8));
            // At offsets 0 and 1 the septet fits in its byte. From offset 2 it spills over: at bit
            // 7 (offset 7), one bit stays and v>>1 goes into the next byte.
            if (bit % 8 > 1) {
                out[bit / 8 + 1] |= (byte) (v >> (8 - bit % 8));
            }
        }
        return out;
    }
}
