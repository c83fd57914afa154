/*
 * Gives Lua a function that DES-encrypts its string argument in ECB mode and returns the
 * ciphertext as Base64 text. invoke reads the first Lua argument, builds a new cipher on each
 * call, and pushes the encoded result.
 */
package com.valbetro.majormagnetarcade;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;
import net.iharder.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class encryptString implements NamedJavaFunction
{
	  @Override
	    public String getName()
	    {
	        return "encryptString";
	    }

	    @Override
	    public int invoke(LuaState luaState)
	    {
	         // Count of values pushed to Lua: 1 on success. Any exception sets it to 0, so nothing
	         // is returned.
	         int result = 1;

	         try
	         {
	       		 String myKeyString = "24D3ED8B";
	       		 
	       		 SecretKeyFactory mySecretKeyFactory = SecretKeyFactory.getInstance("DES");
	       		 // DESKeySpec takes the first 8 bytes of the key, encoded with the platform
	       		 // default charset.
	       		 SecretKey myKey = mySecretKeyFactory.generateSecret(new DESKeySpec(myKeyString.getBytes()));
	       		 
	       		 Cipher myCipher = Cipher.getInstance("DES/ECB/PKCS7Padding");
	       		 myCipher.init(Cipher.ENCRYPT_MODE, myKey);
	       		 
	       		 
	       		 String	unencryptedString = luaState.checkString(1);
	       		 // Padding rounds up to whole 8-byte blocks. For example, a 5-byte input gives 8
	       		 // cipher bytes and 12 Base64 characters, while an 8-byte input gives 16 cipher
	       		 // bytes.
	       		 String encryptedString =  Base64.encodeBytes(myCipher.doFinal(unencryptedString.getBytes()));

	             luaState.pushString(encryptedString);  
	         }
	         catch (Exception ex)
	         {
	             result = 0;
	         }
	         return result;

	    }
	    
	    private static String bytes2String(byte[] bytes) {
	        StringBuffer stringBuffer = new StringBuffer();
	        for (int i = 0; i< bytes.length; i++) {
	            stringBuffer.append((char) bytes[i]);
	        }
	        return stringBuffer.toString();
	    }
}
