/*
 * Opens the safe keyboard through a BridgePage and drives it the way a user would. The keyboard
 * lives in its own window, so each tap first finds that window and then clicks the key whose tag
 * is the character. Every key sends a kept-alive answer under the same callback id. The tests
 * decrypt each answer's cipherText with Bouncy Castle (SM4 with a shared key, SM2 with a freshly
 * generated key pair) to show the chosen mode was used. Further tests cover the error codes for
 * missing or malformed keys, and check that the R constants match the application's resource
 * table.
 */
package com.wellebex.safekeyboardgmu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;
import android.view.View;
import android.view.WindowManagerGlobal;

import com.wellebex.mediagmu.BridgePage;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.encoders.Hex;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.security.SecureRandom;
import java.util.List;

/** A page takes a password through the safe keyboard (safekeyboard.show) and gets it encrypted. */
@RunWith(RobolectricTestRunner.class)
public class SafeKeyboardTest {

    private BridgePage page;

    @Before
    public void setUp() {
        // A new page for each test, so answers left over from one test never reach the next.
        page = new BridgePage();
    }

    /** The keyboard panel in the page's window manager. */
    private static View keyboard() {
        // The panel is added as a separate window, not inside the page's views, so every window's
        // root view is searched for the number pad.
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (view.findViewById(R.id.numberpad_kb) != null) {
                return view;
            }
        }
        // The search has to fail loudly, because a missing window would otherwise show up as a
        // null view in the caller.
        throw new AssertionError("no keyboard shown");
    }

    /** Taps the keys, the answer to the last tap. */
    private JSONObject type(String keys) throws Exception {
        List<BridgePage.Answer> answers = null;
        for (char key : keys.toCharArray()) {
            // The keyboard is found again for every tap.
            keyboard().findViewWithTag(String.valueOf(key)).performClick();
            // Each tap is expected to give an answer; only the list gathered after the final tap
            // is kept. An empty keys string leaves answers null and fails on the next line.
            answers = page.answers(1);
        }
        BridgePage.Answer last = answers.get(answers.size() - 1);
        // Kept alive because the keyboard reports every keystroke on the same callback id.
        assertTrue(last.keepAlive);
        return last.data();
    }

    @Test
    public void aPasswordComesBackSm4EncryptedAndTheFinishKeyEndsTheInput() throws Exception {
        // 16 bytes, the SM4 key length.
        String key = "0123456789abcdef";
        page.call("safekeyboard.show", "kb", new JSONObject().put("keyboardType", "number").put("encryptMode", "SM4")
                .put("secretKey", key).put("oldEncryptStandard", true)
                .put("regulars", new org.json.JSONArray().put("^\\d{4}$").put("^\\d{6}$")).toString());
        assertEquals("inputStarted", page.answer("kb").data().getString("startText"));

        JSONObject typed = type("2580");
        assertEquals("****", typed.getString("text"));
        byte[] cipher = Base64.decode(typed.getString("cipherText"), Base64.NO_WRAP);
        PaddedBufferedBlockCipher sm4 = new PaddedBufferedBlockCipher(new SM4Engine());
        sm4.init(false, new KeyParameter(key.getBytes("UTF-8")));
        // getOutputSize is only an upper bound, so the string is built from the n bytes left after
        // the padding is removed; the four bytes of "2580" fill one 16-byte block and n ends at 4.
        byte[] plain = new byte[sm4.getOutputSize(cipher.length)];
        int n = sm4.processBytes(cipher, 0, cipher.length, plain, 0);
        n += sm4.doFinal(plain, n);
        assertEquals("2580", new String(plain, 0, n, "UTF-8"));

        keyboard().findViewById(R.id.finish).performClick();
        JSONObject finished = page.answer("kb").data();
        assertEquals("inputFinished", finished.getString("finishedText"));
        // "2580" matches the four-digit pattern at index 0 but not the six-digit one at index 1,
        // so only 1 is listed.
        assertEquals("[1]", finished.getJSONArray("failValidIndexs").toString());
    }

    @Test
    public void anSm2PasswordIsEncryptedWithThePublicKeyBeforeTheAmpersand() throws Exception {
        X9ECParameters curve = GMNamedCurves.getByName("sm2p256v1");
        ECDomainParameters domain = new ECDomainParameters(curve.getCurve(), curve.getG(), curve.getN(), curve.getH());
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(domain, new SecureRandom()));
        AsymmetricCipherKeyPair pair = generator.generateKeyPair();
        // Normalised so the uncompressed encoding holds affine coordinates: 04, then X, then Y.
        ECPoint q = ((ECPublicKeyParameters) pair.getPublic()).getQ().normalize();
        // the keyboard takes the key in two parts split on '&'; the crypto module gets the first, the encoded public key
        String secretKey = Hex.toHexString(q.getEncoded(false)) + "&0";

        page.call("safekeyboard.show", "kb", new JSONObject().put("keyboardType", "number").put("encryptMode", "SM2")
                .put("secretKey", secretKey).toString());
        // Discards the input-started answer so that type sees only keystroke answers.
        page.answer("kb");
        byte[] cipher = Base64.decode(type("7").getString("cipherText"), Base64.NO_WRAP);
        // Decrypting with the C1C3C2 layout checks that the keyboard produces that layout.
        SM2Engine sm2 = new SM2Engine(SM2Engine.Mode.C1C3C2);
        sm2.init(false, pair.getPrivate());
        assertEquals("7", new String(sm2.processBlock(cipher, 0, cipher.length), "UTF-8"));

        keyboard().findViewById(R.id.brand_close_iv).performClick();
        // Closing the keyboard sends one more answer, which is collected here.
        page.answers(1);
    }

    @Test
    public void aKeyThatTheModeNeedsMustBeThereAndAnSm2KeyHaveTwoParts() throws Exception {
        page.call("safekeyboard.show", "a", "{\"encryptMode\":\"AES\"}");
        // AES with no secretKey is refused with 10001.
        assertEquals("10001", page.answer("a").errorCode());
        page.call("safekeyboard.show", "b", "{\"encryptMode\":\"SM2\",\"secretKey\":\"04abcdef\"}");
        // An SM2 key with no '&' part is refused with 10002.
        assertEquals("10002", page.answer("b").errorCode());
    }

    /** The hand-written R classes name the resources by the ids the app's resource table gives them. */
    @Test
    public void theHandWrittenIdsAreTheResourceIds() throws Exception {
        int checked = 0;
        // Includes the string table of com.wellebex.mediagmu as well as this package's classes.
        for (Class<?> type : new Class<?>[]{com.wellebex.mediagmu.R.string.class, R.string.class, R.layout.class,
                R.id.class, R.drawable.class, R.color.class, R.style.class}) {
            for (Field field : type.getDeclaredFields()) {
                // The class's simple name serves as the resource type, such as "string", "layout"
                // or "id"; a result of 0 means the name is not in the table, and that field is
                // skipped.
                int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(field.getName(),
                        type.getSimpleName(), RuntimeEnvironment.getApplication().getPackageName());
                if (id != 0) {
                    // getInt(null) reads the static constant.
                    assertEquals(field.getName(), field.getInt(null), id);
                    checked++;
                }
            }
        }
        // A lower bound on matches, so the test cannot pass when the lookups find nothing.
        assertTrue(checked >= 34);
    }
}
