/*
 * Checks that the encryptString Lua function pushes the Base64 text of its string argument
 * encrypted with DES in ECB mode with PKCS7 padding under a fixed key, and that it pushes nothing
 * when called without an argument.
 */
package com.valbetro.majormagnetarcade;

import com.naef.jnlua.LuaState;
import net.iharder.Base64;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import java.security.Security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

public class EncryptStringTest {

    @BeforeAll
    static void registerProvider() {
        // the Lua engine's platform supplies DES/ECB/PKCS7Padding
        Security.addProvider(new BouncyCastleProvider());
    }

    @Test
    void pushesBase64OfDesEncryptedString() throws Exception {
        LuaState L = new LuaState();
        L.pushString("high score: 12345");
        assertEquals(1, new encryptString().invoke(L));

        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS7Padding");
        cipher.init(Cipher.DECRYPT_MODE,
                SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec("24D3ED8B".getBytes())));
        // The argument stays at index 1 and the result is pushed above it at index 2, so
        // decrypting that value with the same key and cipher must give back the input text.
        assertEquals("high score: 12345", new String(cipher.doFinal(Base64.decode(L.checkString(2)))));
    }

    @Test
    void missingArgumentPushesNothingAndReturnsZero() {
        LuaState L = new LuaState();
        assertEquals(0, new encryptString().invoke(L));
        // The stack is still empty, so checkString(1) throws, which shows the function pushed no
        // result.
        assertThrows(RuntimeException.class, () -> L.checkString(1));
    }
}
