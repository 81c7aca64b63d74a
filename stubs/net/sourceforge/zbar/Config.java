// Stand-in for ZBar's Android binding (JNI, not served for this machine): only what
// QRCodeFragment uses. Decoding is handed to com.google.zxing:core.
package net.sourceforge.zbar;

public class Config {
    public static final int X_DENSITY = 0x100;
    public static final int Y_DENSITY = 0x101;
}
