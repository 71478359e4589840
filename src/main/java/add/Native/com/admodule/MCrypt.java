package add.Native.com.admodule;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class MCrypt {
    private Cipher cipher;
    private String ivString = "ubhcta2m9g5kmq8i";
    private String keyString = "YOUR_AES_KEY_16B";
    private IvParameterSpec ivSpec;
    private SecretKeySpec keySpec;
    private static char hexDigits[] = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    public MCrypt() {
        this.ivSpec = new IvParameterSpec(this.ivString.getBytes());
        this.keySpec = new SecretKeySpec(this.keyString.getBytes(), "AES");

        try {
            this.cipher = Cipher.getInstance("AES/CBC/NoPadding");
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        } catch (NoSuchPaddingException ex) {
            ex.printStackTrace();
        }

    }

    private static String padWithNulls(String text) {
        int padSize = 16 - text.getBytes().length % 16;

        for (int i = 0; i < padSize; ++i) {
            text = text + '\u0000';
        }

        return text;
    }

    public static String bytesToHex(byte[] data) {
        char[] out = new char[data.length << 1];

        for (int i = 0; i < data.length; ++i) {
            out[i << 1] = hexDigits[(240 & data[i]) >>> 4];
            out[(i << 1) + 1] = hexDigits[15 & data[i]];
        }

        return new String(out);
    }

    public static byte[] hexToBytes(String hex) {
        if (hex != null && hex.length() >= 2) {
            int len = hex.length() / 2;
            byte[] buffer = new byte[len];

            for (int i = 0; i < len; ++i) {
                buffer[i] = (byte) Integer.parseInt(hex.substring(i << 1, (i << 1) + 2), 16);
            }

            return buffer;
        } else {
            return null;
        }
    }

    public byte[] decrypt(String code) throws Exception {
        if (code != null && code.length() != 0) {
            byte[] decrypted;
            try {
                this.cipher.init(Cipher.DECRYPT_MODE, this.keySpec, this.ivSpec);
                decrypted = this.cipher.doFinal(hexToBytes(code));
                if (decrypted.length > 0) {
                    int trim = 0;

                    // count the trailing zero bytes to strip the null padding
                    for (int i = decrypted.length - 1; i >= 0 && decrypted[i] == 0; --i) {
                        ++trim;
                    }

                    if (trim > 0) {
                        int newLength = decrypted.length - trim;
                        byte[] trimmed = new byte[newLength];
                        System.arraycopy(decrypted, 0, trimmed, 0, newLength);
                        return trimmed;
                    }
                }

                return decrypted;
            } catch (Exception ex) {
                throw new Exception("[decrypt] " + ex.getMessage());
            }
        } else {
            throw new Exception("Empty string");
        }
    }

    public byte[] encrypt(String code) throws Exception {
        if (code != null && code.length() != 0) {
            try {
                this.cipher.init(Cipher.ENCRYPT_MODE, this.keySpec, this.ivSpec);
                return this.cipher.doFinal(padWithNulls(code).getBytes());
            } catch (Exception ex) {
                throw new Exception("[encrypt] " + ex.getMessage());
            }
        } else {
            throw new Exception("Empty string");
        }
    }
}
