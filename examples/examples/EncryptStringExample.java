package examples;

import com.naef.jnlua.LuaState;
import com.valbetro.majormagnetarcade.encryptString;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.security.Security;

/**
 * Does the Lua engine's part for encryptString: registers the BouncyCastle provider (the engine's
 * platform supplies "DES/ECB/PKCS7Padding"), puts each TEXT on a new LuaState, calls the function
 * and prints what it pushed. With no TEXT it calls the function once on an empty LuaState.
 * <p>
 * Usage: java -cp devtools.jar examples.EncryptStringExample TEXT...
 */
public class EncryptStringExample {

    public static void main(String[] args) {
        Security.addProvider(new BouncyCastleProvider());
        encryptString function = new encryptString();
        if (args.length == 0) {
            LuaState L = new LuaState();
            int results = function.invoke(L);
            try {
                System.out.println(function.getName() + "() returned " + results + ", pushed " + L.checkString(1));
            } catch (RuntimeException e) {
                System.out.println(function.getName() + "() returned " + results + ", nothing was pushed (" + e.getMessage() + ")");
            }
            return;
        }
        for (String text : args) {
            LuaState L = new LuaState();
            L.pushString(text);
            int results = function.invoke(L);
            StringBuilder pushed = new StringBuilder();
            for (int i = 2; i <= 1 + results; i++) {
                pushed.append(' ').append(L.checkString(i));
            }
            System.out.println(function.getName() + "(\"" + text + "\") returned " + results + ", pushed" + pushed);
        }
    }
}
